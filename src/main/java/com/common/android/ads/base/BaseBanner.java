/*
 * Base for banner ads that follows Activity lifecycle events: on create and resume it places the
 * banner view into the activity's content view, and on resume and pause it notifies an optional
 * BannerListener. Each hook first checks AdsTools.isContextRegisteredForBanner and ignores
 * activities that are not registered. Subclasses supply the view through getAdView() and provide
 * the load, show, hide, pause, resume and destroy behaviour; the size queries read the view's
 * measured size.
 */
package com.common.android.ads.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.ads.view.MkAdContainer;

/*
 * 横幅广告的基类
 * 1、所有的横幅广告都继承此类
 *
 * 提供的基础特性
 * 1、 支持创建，重新创建，切换 activity, 暂停，继续恢复
 */
public abstract class BaseBanner {

    /**
     * Reassigned to the current activity's content view on every attach, even when the banner is
     * not added to it.
     */
    protected ViewGroup adContainer; // 用于在activity 创建的时候，重新attach到 activity里面
    protected boolean visible = false;
    protected FrameLayout.LayoutParams layoutParams;
    protected AdsListener adsListener; // 通知上层回调
    protected BannerListener bannerListener;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    protected String name;
    public String getName() { return name; }

    /**
     * 获取adView的高度
     * @return
     */
    public int getAdHeight() {
        // The result is 0 when there is no view, and also 0 until the view has gone through a
        // measure pass.
        int height = 0;
        if (getAdView() != null) {
            height = getAdView().getMeasuredHeight();
        }
        TLog.d("BaseBanner", "Banner width = " + height);
        return height;
    }

    /**
     * 获取adView的布局参数
     * @return
     */
    public FrameLayout.LayoutParams getLayoutParams() { return layoutParams; }
    /**
     * 获取adView的宽度
     * @return
     */
    public int getAdWidth() {
        int width = 0;
        if (getAdView() != null) {
            width = getAdView().getMeasuredWidth();
        }
        TLog.d("BaseBanner", "Banner width = " + width);
        return width;
    }

    public interface BannerListener {
        void onBannerPaused(Activity activity);
        void onBannerResumed(Activity activity);
    }

    /**
     * 给ADAPTER ADATERS 使用。
     * @return
     */
    public abstract View getAdView();

    /**
     * 基类关心的方法: 告诉所有的adapter 加载各自的广告
     */
    public abstract void load();
    /**
     * 设置布局参数
     * @return
     */
    public abstract void setLayoutParams(FrameLayout.LayoutParams params);
    /**
     * 强制显示
     */
    public abstract void show();
    /**
     * 强制隐藏
     */
    public abstract void hide();
    /**
     * 暂停
     */
    public abstract void pause();
    /**
     * 继续恢复
     */
    public abstract void resume();
    /**
     * 销毁
     */
    public abstract void destroy();

    /**
     * Empty default that subclasses supporting sizes override.
     */
    public void setAdSize(int size) {}


    /**
     * attach activity层级里面
     */
    protected void attachToActivity(Activity activity) {
        // The view is added only when all checks pass: it is not already a child of the content
        // view, it is an MkAdContainer, detachUnlessRemoved() returns false, and it is VISIBLE.
        // Because && short-circuits, detachUnlessRemoved() runs only after the earlier checks
        // pass, and a view of any other type is never attached.
        View adView = getAdView();
        adContainer = (ViewGroup) activity.findViewById(android.R.id.content);
        if (adView != null && adContainer != null && adContainer.indexOfChild(adView) < 0 && // 当前的viewgroup 里面不存在adview
                adView instanceof MkAdContainer && !((MkAdContainer) adView).detachUnlessRemoved() && // 如果当前的是广告容器，但是还没有添加任何view
                adView.getVisibility() == View.VISIBLE) {
            TLog.d("BaseBanner", "adViewContainer ->" + adContainer
                    + "\n[Add view] <-> adview =" + adView);
            adContainer.addView(adView); // 这里把当前的adView 加入进来
        }
    }

    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
    }

    /**
     * 当attch 到新的activity的时候调用此方法
     * @param activity
     */
    public void onActivityResumed(Activity activity){
        //如果此activity 不支持横幅广告 ，直接返回
        if(!AdsTools.isContextRegisteredForBanner(activity)){
            return;
        }
        TLog.d("BaseBanner", this+" ==>onActivityResumed->"+activity);
        // Attach comes before the listener call, so the listener runs after any attach to this
        // activity.
        attachToActivity(activity);
        if (bannerListener != null) {
            bannerListener.onBannerResumed(activity);
        }
    }

    /**
     * 当切换到新的activity 的时候会调用此方法
     * @param activity
     * @param bundle
     */
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if(!AdsTools.isContextRegisteredForBanner(activity)){
            return;
        }
        TLog.d("BaseBanner", this+" ==>onActivityCreated->"+activity);
        // Unlike onActivityResumed, this method makes no BannerListener callback.
        attachToActivity(activity);

    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    /**
     * 当前的activity 失去焦点和多选卡死的情况
     * @param activity
     */
    public void onActivityPaused(Activity activity) {
        //如果此activity 不支持横幅广告 ，直接返回
        if(!AdsTools.isContextRegisteredForBanner(activity)){
            return;
        }
        TLog.d("BaseBanner", this+" ==>onActivityPaused->"+activity);
        // This base does not detach the view on pause; it only notifies the listener.
        if (bannerListener != null) {
            bannerListener.onBannerPaused(activity);
        }

    }

    /**
     * 用户退出app 时候调用此方法
     * @param activity
     */
    public void onActivityDestroyed(Activity activity){}

    /**
     * The remaining lifecycle hooks are empty defaults for subclasses to override.
     */
    public void onActivityStarted(Activity activity){}

    public void onActivityStopped(Activity activity){}

    public void onWindowFocusChanged(boolean isFocus){}

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle){}

}
