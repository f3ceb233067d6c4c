/*
 * Banner controller that bridges ad events to native code. It is a lazily created singleton that
 * registers itself as its own AdsListener and forwards each callback to a matching native method,
 * dropping the AdType and passing a failure on as errorCode.toString().
 */
package com.common.android.ads.jni;

import com.common.android.ads.AdError2;
import com.common.android.ads.AdType;
import com.common.android.ads.BannerAdController;
import com.common.android.ads.listener.AdsListener;

public class BannerAdsJni extends BannerAdController implements AdsListener {
    protected BannerAdsJni() {
        // A missing native library is swallowed so the controller can still be built; the
        // self-registration below runs either way.
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
            // 当.so加载失败的时候不抛异常
        }
        super.setAdsListener(this);
    }

    public static BannerAdController getInstance() {
        // Double-checked locking on the shared instance field: the unlocked check skips the lock
        // once the object exists, and the locked check stops two threads from both constructing
        // it.
        if (instance == null) {
            synchronized (BannerAdsJni.class) {
                if (instance == null) {
                    instance = new BannerAdsJni();
                }
            }
        }
        return instance;
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        nativeOnBannerLoaded();
    }

    @Override
    public void onAdsFailed(AdType adType, AdError2 errorCode) {
        nativeOnBannerFailed(errorCode.toString());
    }

    @Override
    public void onAdsClicked(AdType adType) {
        nativeOnBannerClicked();
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        nativeOnBannerCollapsed();
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        nativeOnBannerExpanded();
    }

    @Override
    @Deprecated
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
    }

    public native void nativeOnBannerLoaded();

    public native void nativeOnBannerFailed(String errorCode);

    public native void nativeOnBannerClicked();

    public native void nativeOnBannerCollapsed();

    public native void nativeOnBannerExpanded();

    public native void nativeInit();
}
