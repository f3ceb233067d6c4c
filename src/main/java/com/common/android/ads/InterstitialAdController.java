/*
 * Singleton for ordinary interstitials. On the first preload it builds one MultipleAdController
 * per non-blank key in the remote interstitial list and spaces their first requests one second
 * apart on the main thread. After the last request it starts the AdsManager interstitial queue
 * timer once. show walks the list in config order and shows the first loaded, unexpired ad, and
 * re-requests any loaded but expired ads it reaches before that one. The ad that was shown is
 * remembered, so its close triggers a new request.
 */
package com.common.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.MultipleAdController;
import com.common.android.ads.tools.TLog;
import com.common.android.utils.CustomActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 普通（非House）插屏控制器：像MultipleInterstitialManager一样按配置顺序创建MultipleAdController（adType 0），
 * 展示第一个已加载且未过期的广告。
 */
public class InterstitialAdController {
    protected static InterstitialAdController instance;
    private static final String TAG = "InterstitialLog";

    final AdUnitHolder handler = new AdUnitHolder() {
        @Override
        public void onAdsCollapsed(AdType adType) {
            // super runs first, so the game listener hears about the close before the new request.
            super.onAdsCollapsed(adType);
            MultipleAdController ad = shownAd;
            if (ad != null) {
                ad.requestAd("ads_closed"); // 关闭后立即重新请求
            }
        }
    };

    /**
     * Kept in config order. Every controller receives this same list as its queue.
     */
    private final List<MultipleAdController> ads = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last ad handed to showAd; the close callback reads it.
     */
    private volatile MultipleAdController shownAd;
    private boolean enabled = false;
    private boolean preloadEnabled = false;
    /**
     * Makes sure the queue timer starts once per controller, even if preload runs again.
     */
    private boolean queueStarted = false;

    protected InterstitialAdController() {
    }

    public static InterstitialAdController getInstance() {
        if (instance == null) {
            synchronized (InterstitialAdController.class) {
                if (instance == null) {
                    instance = new InterstitialAdController();
                }
            }
        }
        return instance;
    }

    /**
     * Cancels any pending staggered requests, destroys every ad, empties the list and drops the
     * singleton.
     */
    public static void release() {
        InterstitialAdController c = instance;
        if (c != null) {
            c.mainHandler.removeCallbacksAndMessages(null);
            for (MultipleAdController ad : c.ads) {
                ad.destroy();
            }
            c.ads.clear();
        }
        instance = null;
    }

    private void loadAdUnits() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        AdsRemoteConfig config = AdsManager.getInstance().getRemoteConfig();
        // With no config, null is passed to unitKeys.
        String[] keys = AdUnitHolder.unitKeys("Interstitial", config != null ? config.getInterstitialId() : null);
        for (int i = 0; i < keys.length; i++) {
            // Keys are trimmed and blank ones skipped, but i is still the key's position, so ad
            // indices can have gaps: "a,,b" gives indices 0 and 2.
            String key = keys[i].trim();
            TLog.d(TAG, "Initiate: Ad unit[" + i + "] = " + key);
            if (!TextUtils.isEmpty(key)) {
                AdUnitHolder.Unit unit = new AdUnitHolder.Unit(key);
                ads.add(new MultipleAdController.AdBuilder(context)
                        .setAdListener(handler)
                        .setNetworkId(unit.getNetworkId())
                        .setAdUnitId(unit.getAdUnitId())
                        .setAdIndex(i)
                        .setAdQueue(ads)
                        .setCustomFormatId(unit.getSubUnitId())
                        .setAdType(0)
                        .build());
            }
        }
    }

    public void stopAd() {
        for (MultipleAdController ad : ads) {
            ad.releaseHandler();
        }
    }

    public void resume() {
        for (MultipleAdController ad : ads) {
            ad.recover();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPreloadEnabled(boolean preloadEnabled) {
        this.preloadEnabled = preloadEnabled;
    }

    public void setListener(AdsListener listener) {
        setAdsListener(listener);
    }

    public void setAdsListener(AdsListener listener) {
        handler.listener = listener;
    }

    public boolean isReady() {
        return enabled && preloadEnabled;
    }

    /**
     * 每隔1秒依次请求列表中的广告，最后一个请求后启动插屏队列计时器
     */
    public void preload() {
        if (!isReady()) {
            return;
        }
        // Units are built only once; later preloads just request the existing ones again.
        if (ads.isEmpty()) {
            loadAdUnits();
        }
        for (int i = 0, len = ads.size(); i < len; i++) {
            final MultipleAdController ad = ads.get(i);
            // With three ads the requests run at 0, 1000 and 2000 ms, and the third one starts the
            // queue timer.
            final boolean last = i == len - 1;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ad.requestAd("initiate");
                    if (last && !queueStarted) {
                        queueStarted = true;
                        TLog.d(TAG, "Start Interstitial queue timer");
                        AdsManager.getInstance().startQueueTimer(AdsManager.AD_INTERSTITIAL);
                    }
                }
            }, i * 1000L);
        }
    }

    public boolean show() {
        if (!enabled) {
            return false;
        }
        for (MultipleAdController ad : ads) {
            // For the list [loaded but expired A, loaded B], A is re-requested and B is shown. Ads
            // that are not loaded are passed over, and the result is false if nothing qualifies.
            if (ad.isLoaded() && !ad.isExpired()) {
                shownAd = ad;
                return ad.showAd();
            } else if (ad.isLoaded()) {
                ad.requestAd("Expired");
            }
        }
        return false;
    }
}
