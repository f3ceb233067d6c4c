/*
 * Interstitial counterpart of the banner bridge: a lazily created singleton that registers itself
 * as its own AdsListener and forwards loaded, failed, clicked, collapsed and expanded events to
 * protected native methods, discarding the AdType.
 */
package com.common.android.ads.jni;

import com.common.android.ads.AdError2;
import com.common.android.ads.AdType;
import com.common.android.ads.InterstitialAdController;
import com.common.android.ads.listener.AdsListener;

public class InterstitialAdsJni extends InterstitialAdController implements AdsListener {
    protected InterstitialAdsJni() {
        // An UnsatisfiedLinkError from nativeInit is swallowed, so construction continues and the
        // listener is still registered.
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
            // 当.so加载失败的时候不抛异常
        }
        super.setAdsListener(this);
    }

    public static InterstitialAdController getInstance() {
        // Double-checked locking on the shared instance field, so only one InterstitialAdsJni is
        // created even when first calls run concurrently.
        if (instance == null) {
            synchronized (InterstitialAdsJni.class) {
                if (instance == null) {
                    instance = new InterstitialAdsJni();
                }
            }
        }
        return instance;
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        nativeOnInterstitialLoaded();
    }

    @Override
    public void onAdsFailed(AdType adType, AdError2 errorCode) {
        // errorCode must be non-null, because its toString() text is what reaches native code.
        nativeOnInterstitialFailed(errorCode.toString());
    }

    @Override
    public void onAdsClicked(AdType adType) {
        nativeOnInterstitialClicked();
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        nativeOnInterstitialCollapsed();
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        nativeOnInterstitialExpanded();
    }

    @Override
    @Deprecated
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
    }

    protected native void nativeInit();

    protected native void nativeOnInterstitialLoaded();

    protected native void nativeOnInterstitialFailed(String errorCode);

    protected native void nativeOnInterstitialClicked();

    protected native void nativeOnInterstitialCollapsed();

    protected native void nativeOnInterstitialExpanded();
}
