package com.common.android.iap;

/**
 * Marker interface with no methods, so implementing it adds no callback.
 */
public interface OnConsumeFinishedListener {
}
