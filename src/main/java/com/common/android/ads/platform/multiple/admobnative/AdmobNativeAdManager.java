/*
 * Keeps loaded native ads in a concurrent map keyed by ad unit id, so an owner can store an ad and
 * AdmobNativeInterstitialActivity can fetch it by the same id. At most one ad is kept per unit id.
 * release destroys every stored ad and drops the singleton.
 */
package com.common.android.ads.platform.multiple.admobnative;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 按广告单元id保存已加载的AdMob原生广告，给AdmobNativeInterstitialActivity展示
 */
public class AdmobNativeAdManager {
    private static AdmobNativeAdManager instance = null;
    private final ConcurrentHashMap<String, NativeAdInfo> nativeAds = new ConcurrentHashMap<>();

    public static AdmobNativeAdManager getInstance() {
        if (instance == null) {
            synchronized (AdmobNativeAdManager.class) {
                if (instance == null) {
                    instance = new AdmobNativeAdManager();
                }
            }
        }
        return instance;
    }

    public static void release() {
        AdmobNativeAdManager manager = instance;
        if (manager != null) {
            for (NativeAdInfo info : manager.nativeAds.values()) {
                if (info.getNativeAd() != null) {
                    info.getNativeAd().destroy();
                }
            }
            manager.nativeAds.clear();
        }
        instance = null;
    }

    // the owner destroys the ad it replaces
    public void addNativeAd(NativeAdInfo info) {
        // An info or id that is null is ignored; an entry with the same id is replaced without
        // being destroyed here.
        if (info != null && info.getAdUnitId() != null) {
            nativeAds.put(info.getAdUnitId(), info);
        }
    }

    public void removeNativeAd(String adUnitId) {
        if (adUnitId != null) {
            // Removes the entry only; the NativeAd itself is not destroyed.
            nativeAds.remove(adUnitId);
        }
    }

    public NativeAdInfo getNativeAd(String adUnitId) {
        // A null id returns null instead of reaching ConcurrentHashMap, which does not accept null
        // keys.
        return adUnitId != null ? nativeAds.get(adUnitId) : null;
    }
}
