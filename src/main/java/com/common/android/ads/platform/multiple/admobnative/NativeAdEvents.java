/*
 * Callback an ad owner implements to learn that the full-screen native ad for a unit id was
 * closed.
 */
package com.common.android.ads.platform.multiple.admobnative;

public interface NativeAdEvents {
    void onNativeAdClosed(String adUnitId);
}
