/*
 * Abstract base for ad adapters: subclasses implement load, show, hide, destroy and isReady, while
 * the base holds a name, an optional Handler and the AdsListener set through setListener.
 */
package com.common.android.ads.base;

import android.os.Handler;

import com.common.android.ads.listener.AdsListener;

/**
 * adapter service 基类
 */
abstract public class BaseAdapter {

    protected String name;
    protected Handler handler = null;
    protected AdsListener listener;

    protected BaseAdapter() {}

    public void onVisibilityChanged(boolean isVisible){}

    abstract public void load();
    abstract public void show();
    abstract public void hide();
    abstract public void destroy();
    abstract public boolean isReady();

    /**
     * These two flags are static, so every adapter in the process shares them.
     */
    public static boolean initialized = false;
    public static boolean isInterstitialOnScreen = false;

    public void setListener(AdsListener listener) {
        this.listener = listener;
    }


    public String getName() {
        return name;
    }
}
