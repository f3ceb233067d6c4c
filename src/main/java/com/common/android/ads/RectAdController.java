/*
 * Keeps enabled, preload and stopped flags for rect ads without loading anything. preload, when
 * the flags allow it and a listener is set, reports a rect failure to that listener straight away
 * on the calling thread.
 */
package com.common.android.ads;

import com.common.android.ads.listener.AdsListener;

/**
 * Rect控制器。没有任何矩形广告来源，所以请求的结果总是NETWORK_NO_FILL。
 */
public class RectAdController {
    private static RectAdController instance;

    private AdsListener listener;
    private boolean enabled = false;
    private boolean preloadEnabled = false;
    private boolean stopped = false;

    private RectAdController() {
    }

    public static RectAdController getInstance() {
        if (instance == null) {
            synchronized (RectAdController.class) {
                if (instance == null) {
                    instance = new RectAdController();
                }
            }
        }
        return instance;
    }

    public static void release() {
        // The next getInstance builds a fresh controller with every flag false and no listener.
        instance = null;
    }

    public void stopAd() {
        stopped = true;
    }

    public void resume() {
        stopped = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPreloadEnabled(boolean preloadEnabled) {
        this.preloadEnabled = preloadEnabled;
    }

    public void setListener(AdsListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        // True once both flags are set; it says nothing about a loaded ad.
        return enabled && preloadEnabled;
    }

    public void preload() {
        AdsListener l = listener;
        // The listener is copied into a local so the null check and the call see the same object.
        if (isReady() && !stopped && l != null) {
            l.onAdsFailed(AdType.AdTypeRectAds, AdError2.NETWORK_NO_FILL);
        }
    }
}
