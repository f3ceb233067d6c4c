/*
 * Base for rectangle ads that relays Activity lifecycle events to an optional RectListener: pause
 * and resume are forwarded only for activities that pass AdsTools.isContextRegisteredForRect,
 * while create only logs. Unlike BaseBanner, it attaches no view, and setAdsListener and the other
 * hooks are empty defaults. Subclasses implement load, show, hide, pause and destroy.
 */
package com.common.android.ads.base;

import android.app.Activity;
import android.os.Bundle;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;

public abstract class BaseRect {
    public interface RectListener {
        void onRectPaused(Activity activity);
        void onRectResumed(Activity activity);
    }

    protected RectListener listener;

    public void setRectListener(RectListener listener) {
        this.listener = listener;
    }

    /**
     * Empty default, so the listener is discarded unless a subclass overrides this method.
     */
    public void setAdsListener(AdsListener adsListener){}

    abstract public void load(); // 目的是为了重新加载广告
    abstract public void show(); // 目的是为了显示
    abstract public void hide(); // 目的是为了隐藏
    abstract public void pause(); // 目的是为了暂停广告用
    abstract public void destroy(); // 目的是为了销毁。

    /**
     * 当切换到新的activity 的时候会调用此方法
     * @param activity
     * @param bundle
     */
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // There is no registration check here, so every created activity is logged.
        TLog.d("BaseRect", this + " ==>onActivityCreated->" + activity);

    }
    public void onActivityStarted(Activity activity){}

    /**
     * 当前的activity 失去焦点和多选卡死的情况
     * @param activity
     */
    public void onActivityPaused(Activity activity) {
        //如果此activity 不支持矩形广告 ，直接返回
        if(!AdsTools.isContextRegisteredForRect(activity)){
            return;
        }
        TLog.d("BaseRect", this+" ==>onActivityPaused->"+activity);
        // With no RectListener set, a registered pause is only logged.
        if (listener != null) {
            listener.onRectPaused(activity);
        }

    }
    public void onActivityStopped(Activity activity){}

    /**
     * 当attch 到新的activity的时候调用此方法
     * @param activity
     */
    public void onActivityResumed(Activity activity){
        //如果此activity 不支持矩形广告 ，直接返回
        if(!AdsTools.isContextRegisteredForRect(activity)){
            return;
        }
        TLog.d("BaseRect", this+" ==>onActivityResumed->"+activity);
        if (listener != null) {
            listener.onRectResumed(activity);
        }
    }
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle){}
    /**
     * 用户退出app 时候调用此方法
     * @param activity
     */
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Empty default hook for subclasses.
     */
    public void onVisibilityChanged(boolean isVisible){}

}
