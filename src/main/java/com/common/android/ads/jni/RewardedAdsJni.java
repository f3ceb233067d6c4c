/*
 * Rewarded-ad bridge to native code: a lazily created singleton that sets itself as its own
 * AdsListener and forwards each event to a public native method, passing only the error text on
 * failure.
 */
package com.common.android.ads.jni;

import com.common.android.ads.AdError2;
import com.common.android.ads.AdType;
import com.common.android.ads.RewardedAdController;
import com.common.android.ads.listener.AdsListener;

public class RewardedAdsJni extends RewardedAdController implements AdsListener {

    protected RewardedAdsJni() {
        // Link errors from a missing native library are ignored, so the object is still built and
        // registered.
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
            // 当.so加载失败的时候不抛异常
        }
        super.setAdsListener(this);
    }

    public static RewardedAdController getInstance() {
        // Double-checked locking on the shared instance field; the inner check keeps concurrent
        // first callers from creating two objects.
        if (instance == null) {
            synchronized (RewardedAdsJni.class) {
                if (instance == null) {
                    instance = new RewardedAdsJni();
                }
            }
        }
        return instance;
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        nativeOnRewardedLoaded();
    }

    @Override
    public void onAdsFailed(AdType adType, AdError2 errorCode) {
        nativeOnRewardedFailed(errorCode.toString());
    }

    @Override
    public void onAdsClicked(AdType adType) {
        nativeOnRewardedClicked();
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        nativeOnRewardedCollapsed();
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        nativeOnRewardedExpanded();
    }

    public native void nativeOnRewardedLoaded();

    public native void nativeOnRewardedFailed(String errorCode);

    public native void nativeOnRewardedClicked();

    public native void nativeOnRewardedCollapsed();

    public native void nativeOnRewardedExpanded();

    public native void nativeInit();
}
