/*
 * Callback that receives the IabResult of a billing connection attempt.
 */
package com.common.android.iap;

/**
 * Billing连接结果, 在主线程回调
 */
public interface OnCustomIabSetupFinishedListener {

    void onIabSetupFinished(IabResult result);
}
