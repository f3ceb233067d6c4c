/*
 * Wraps the shared MultipleInterstitialManager behind enabled and preload flags, with one
 * AdUnitHolder relaying its callbacks to the listener set here. The manager is fetched and wired
 * to the relay lazily, on the first preload or show that passes the flags. Until then, stopAd and
 * resume do nothing.
 */
package com.common.android.ads;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.MultipleInterstitialManager;

/**
 * House插屏控制器：MultipleInterstitialManager的外观。
 * 它的方法体在别的名字下：hide()预加载，isReady()展示，load()停止，destroy()恢复。
 */
public class HouseInterstitialAdController {
    private static HouseInterstitialAdController instance;

    /**
     * Created with the controller, so setListener works before the manager exists.
     */
    final AdUnitHolder handler = new AdUnitHolder();

    private MultipleInterstitialManager manager;
    private boolean enabled = false;
    private boolean preloadEnabled = false;

    private HouseInterstitialAdController() {
    }

    public static HouseInterstitialAdController getInstance() {
        if (instance == null) {
            synchronized (HouseInterstitialAdController.class) {
                if (instance == null) {
                    instance = new HouseInterstitialAdController();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so the relay is attached to the manager exactly once, even when two threads
     * reach this at the same time.
     */
    private synchronized MultipleInterstitialManager manager() {
        if (manager == null) {
            manager = MultipleInterstitialManager.getInstance();
            manager.setListener(handler);
        }
        return manager;
    }

    public void stopAd() {
        if (manager != null) {
            manager.load();
        }
    }

    public void resume() {
        if (manager != null) {
            manager.destroy();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPreloadEnabled(boolean preloadEnabled) {
        this.preloadEnabled = preloadEnabled;
    }

    public void setListener(AdsListener listener) {
        handler.listener = listener;
    }

    public void preload() {
        if (enabled && preloadEnabled) {
            manager().hide();
        }
    }

    public boolean show() {
        // The && short-circuits, so a disabled controller never creates the manager.
        return enabled && manager().isReady();
    }
}
