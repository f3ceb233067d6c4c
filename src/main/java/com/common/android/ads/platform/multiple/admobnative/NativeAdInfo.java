/*
 * Immutable record tying a loaded NativeAd to its unit id and owner; the unit id is its key in
 * AdmobNativeAdManager, and the owner is notified when the full-screen activity closes.
 */
package com.common.android.ads.platform.multiple.admobnative;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * 已加载的AdMob原生广告及其所有者
 */
public class NativeAdInfo {
    private final String adUnitId;
    private final NativeAdEvents owner;
    private final NativeAd nativeAd;

    public NativeAdInfo(String adUnitId, NativeAdEvents owner, NativeAd nativeAd) {
        this.adUnitId = adUnitId;
        this.owner = owner;
        this.nativeAd = nativeAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public NativeAdEvents getOwner() {
        return owner;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
