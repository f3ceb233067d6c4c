/*
 * Keeps an ordered queue of interstitial ad controllers built from a comma-separated unit list,
 * and shows the first one that is loaded and unexpired. hide() triggers setup: initHandler reads
 * the unit list on first use, then hide posts message 60101 for each controller one second apart,
 * and the main-thread handler requests each one and starts the AdsManager queue timer after the
 * last. isReady() both checks and shows. Callbacks keep the static
 * BaseAdapter.isInterstitialOnScreen flag, re-request a closed ad and request another unit after a
 * show timeout. show() destroys all controllers, unregisters lifecycle callbacks and clears the
 * singleton.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.base.AdsEventReporter;
import com.common.android.ads.base.BaseAdapter;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * House插屏广告管理器：按配置顺序创建并请求插屏广告，
 * 展示第一个已加载且未过期的广告。
 */
public class MultipleInterstitialManager extends BaseAdapter implements
        PlatformFullscreenListener,
        Application.ActivityLifecycleCallbacks {
    private static MultipleInterstitialManager instance = null;
    private static String logTag = "HouseLog";
    /**
     * Parsed configs kept only for the duplicate check and the queue size.
     */
    private List<AdUnitParser> adUnitConfigs = new ArrayList<AdUnitParser>();
    /**
     * Controllers in config order; list position decides which ready ad isReady shows first.
     */
    private List<MultipleAdController> interstitialAds = new ArrayList<MultipleAdController>();
    private boolean adUnitsLoaded = false;
    /**
     * Counts handled 60101 messages; when it equals the queue length the queue timer starts.
     */
    private int loadedCount = 0;

    public static MultipleInterstitialManager getInstance() {
        if (instance == null) {
            synchronized (MultipleInterstitialManager.class) {
                if (instance == null) {
                    instance = new MultipleInterstitialManager();
                }
            }
        }
        return instance;
    }

    /**
     * Lifecycle callbacks are registered only when MkSDK already has the application; show()
     * unregisters them.
     */
    private MultipleInterstitialManager() {
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * 解析config里面的adUnit地址,顺序创建广告,并添加广告监听器
     */
    private void loadAdUnits() {
        Context context =
                CustomActivityManager.getInstance().getApplicationContext();

        String unitIds = null;
        if (AdsTools.isTestAds(context)) {
            unitIds = AdsTools.getTestAdsInfo(context, "TestAds_House_Interstital");
        } else {
            String key = null;
            if (AdsTools.isTablet(context)) {
                key = "Pad House Interstitial";
            } else {
                key = "Phone House Interstitial";
            }
            AdsRemoteConfig adsRemoteConfig = AdsManager.getInstance().getRemoteConfig();
            unitIds = AdsTools.getMetaData(context, key);
            if (adsRemoteConfig != null) {
                String temp = null;
                if (AdsTools.isTablet(context)) {
                    temp = adsRemoteConfig.getTabletHouseInterstitialId();
                } else {
                    temp = adsRemoteConfig.getPhoneHouseInterstitialId();
                }
                if (!TextUtils.isEmpty(temp)) {
                    unitIds = temp;
                }
            }
        }
        if (unitIds != null) {
            String[] addUnits = unitIds.split(",");
            if (addUnits != null) {
                for (int i = 0; i < addUnits.length; i++) {
                    String adUnit = addUnits[i].trim();
                    TLog.d(logTag, "Initiate: Ad unit["
                            + i + "] = " + adUnit);
                    // Empty and duplicate entries are skipped, and setAdIndex(i) uses the raw
                    // entry position, so "a,,b" gives controllers with indices 0 and 2.
                    if (!TextUtils.isEmpty(adUnit) && adUnitConfigs != null && !isDuplicate(adUnit)) {
                        AdUnitParser parser = new AdUnitParser(adUnit);
                        adUnitConfigs.add(parser);
                        MultipleAdController fullscreenAd
                                = new MultipleAdController
                                .AdBuilder(context)
                                .setAdListener(listener).setEventListener(this)
                                .setNetworkId(parser.getNetworkId())
                                .setAdUnitId(parser.getAdUnitId())
                                .setAdIndex(i)
                                .setAdQueue(interstitialAds)

                                .setCustomFormatId(parser.getSubUnitId())
                                .setAdType(1)
                                .build();
                        interstitialAds.add(fullscreenAd);
                    }
                }
            }
        }
    }

    private boolean hasAdUnits() {
        return (interstitialAds != null && !interstitialAds.isEmpty());
    }

    /**
     * 判断广告单元是否为空或重复
     */
    private boolean isDuplicate(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return true;
        }
        if (adUnitConfigs != null) {
            for (int i = 0, len = adUnitConfigs.size(); i < len; i++) {
                AdUnitParser parser = adUnitConfigs.get(i);
                if (parser != null && adUnitId.equals(parser.getAdUnitId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private int getQueueSize() {
        return adUnitConfigs.size();
    }

    /**
     * 初始化，并每隔1秒依次请求列表中的广告
     */
    @Override
    public void hide() {
        initHandler();
        if (hasAdUnits()) {
            for (int i = 0; i < interstitialAds.size(); i++) {
                Message msg = handler.obtainMessage();
                msg.obj = interstitialAds.get(i);
                msg.what = 60101;
                handler.sendMessageDelayed(msg, (i * 1000));
            }
        }
    }

    @Override
    public void destroy() {
        for (MultipleAdController ad : interstitialAds) {
            ad.recover();
        }
    }

    /**
     * 如果有已加载且未过期的广告,显示第一个这样的广告,
     * 已过期的广告重新请求
     */
    @Override
    public boolean isReady() {
        if (!hasReadyAd()) {
            return false;
        }
        if (BaseAdapter.isInterstitialOnScreen) {
            AdsEventReporter.reportShowFailure("show_exist");
            return true;
        }
        if (hasAdUnits()) {
            for (int i = 0, len = interstitialAds.size(); i < len; i++) {
                MultipleAdController fullscreenAd = interstitialAds.get(i);
                if (fullscreenAd != null && fullscreenAd.isLoaded() && !fullscreenAd.isExpired()) {
                    boolean shown = fullscreenAd.showAd();
                    if (!shown) {
                        AdsEventReporter.reportShowFailure("loaded_failed");
                    } else {
                        AdsEventReporter.reportShowFailure(null);
                    }
                    return shown;
                } else if (fullscreenAd.isLoaded() && fullscreenAd.isExpired()) {
                    fullscreenAd.requestAd("Expired");
                }
            }
        }
        // Reached when no controller could be shown in this pass.
        AdsEventReporter.reportShowFailure("loaded_failed");
        return false;
    }

    /**
     * Public so configuration and handler can be prepared without posting requests; each is
     * created only once.
     */
    public void initHandler() {
        //如果没有初始化,先加载广告配置
        if (!adUnitsLoaded) {
            loadAdUnits();
            adUnitsLoaded = true;
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 60101: //初始化广告
                            if (msg.obj instanceof MultipleAdController) {
                                MultipleAdController ad =
                                        (MultipleAdController) msg.obj;
                                ad.requestAd("initiate");
                                loadedCount++;
                                // The queue timer starts only after every controller has received
                                // its initial request.
                                if (interstitialAds != null && loadedCount == interstitialAds.size()) {
                                    TLog.d(logTag, "Start House Interstitial queue timer");
                                    AdsManager.getInstance().startQueueTimer(8);
                                }
                            }
                            break;
                    }
                }
            };
        }
    }

    /**
     * 检查是否有可用广告
     */
    public boolean hasReadyAd() {
        if (hasAdUnits()) {
            for (int i = 0; i < interstitialAds.size(); i++) {
                MultipleAdController ad = interstitialAds.get(i);
                if (ad.isLoaded() && !ad.isExpired()) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------
    // Application part
    // ---------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Returning from an in-app activity is ignored, and controllers that are showing are left
        // alone.
        if (CustomActivityManager.getInstance().resumeFromInAppActivity(activity)) {
            return;
        }
        if (adUnitsLoaded) {
            TLog.d(logTag, "Native App Resumed,resume all interstitial ads");
            for (MultipleAdController ad : interstitialAds) {
                if (ad != null && !ad.isShowing()) {
                    ad.resume();
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pauses only when the whole app has gone to the background, not on every activity stop.
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(logTag, "App Paused,pause all interstitial ads");
            for (MultipleAdController ad : interstitialAds) {
                if (ad != null) {
                    ad.pause();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * 给列表中所有的广告增加监听器
     */
    @Override
    public void setListener(AdsListener adsListener) {
        super.setListener(adsListener);
        if (hasAdUnits()) {
            for (MultipleAdController ad : interstitialAds) {
                ad.setAdListener(adsListener);
            }
        }
    }

    @Override
    public void load() {
        for (MultipleAdController ad : interstitialAds) {
            ad.releaseHandler();
        }
    }

    /**
     * 释放所有的广告并注销Activity生命周期监听
     */
    @Override
    public void show() {
        if (interstitialAds != null) {
            for (MultipleAdController ad : interstitialAds) {
                ad.destroy();
            }
            interstitialAds.clear();
            interstitialAds = null;
        }
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        instance = null;
    }

    /**
     * Log numbers are 1-based: a failure at index 0 is logged as Ad_1.
     */
    private void requestNextOnFailure(MultipleAdController pending) {
        if (hasAdUnits() && pending != null) {
            MultipleAdController nextAd = findNextAd(pending.getAdIndex());
            if (nextAd != null && (!nextAd.isLoaded() || nextAd.isExpired())) {
                TLog.d(logTag,
                        "Ad_" + (pending.getAdIndex() + 1) + " *Failed*,trigger to request Ad_" + (nextAd.getAdIndex() + 1));
                nextAd.requestAd("show time out, request next ad_" + (nextAd.getAdIndex() + 1));
            }
        }
    }

    @Override
    public void onShowTimedOut(MultipleAdController adController) {
        // Clearing the flag first lets isReady show again instead of returning on "show_exist".
        BaseAdapter.isInterstitialOnScreen = false;
        requestNextOnFailure(adController);
    }

    @Override
    public synchronized void onFailed(MultipleAdController adController,
                                      String message) {
    }

    /**
     * The closed controller is requested again right away so it can be shown next time.
     */
    private void handleAdClosed(MultipleAdController adController) {
        if (hasAdUnits() && adController != null) {
            TLog.i(logTag, "Ad_" + (adController.getAdIndex() + 1) + " *Closed*,trigger to request itself one more time right now!");
            adController.requestAd("ads_closed");
        }
    }

    @Override
    public void onOpened(MultipleAdController adController) {
        BaseAdapter.isInterstitialOnScreen = true;
    }

    /**
     * 寻找下一个要加载的广告,如果广告已经加载好了就不在加载
     */
    private MultipleAdController findNextAd(int pos) {
        MultipleAdController nextAd = null;
        for (int i = 0; i < interstitialAds.size(); i++) {
            MultipleAdController ad = interstitialAds.get(i);
            if ((!ad.isLoaded() || ad.isExpired()) && i != pos) {
                nextAd = ad;
                break;
            }
        }
        return nextAd;

    }

    @Override
    public void onClosed(MultipleAdController adController) {
        BaseAdapter.isInterstitialOnScreen = false;
        handleAdClosed(adController);
    }
}
