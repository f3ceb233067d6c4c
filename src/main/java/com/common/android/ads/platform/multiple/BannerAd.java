/*
 * Drives a single banner unit. load requests one ad for the configured network on the UI thread,
 * the ad listener turns results into onLoaded and onFailed, and showAd places the loaded view in
 * the container and starts an expiry timer. The flags loading, loaded and showing refuse a second
 * request while one is in flight or an unused ad is loaded. expireTask, closeAd, markHidden and
 * the Expired state clear loaded so that the next show reloads. Failures are queued back to
 * AdsManager, activate and pause follow the host's lifecycle, and BannerAdBuilder fills the fields
 * before use.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.AdError2;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.base.BaseBanner;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.AdsListenerWithInfo;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AppEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个网络的一个banner广告单元（DFP-: AdManagerAdView, ADMOB-: AdView）。
 * 不是View：它的广告View由MultipleBannerManager轮流放进adContainer。
 */
public class BannerAd {
    private static final String TAG = "BannerLog";
    private final Context context;
    private BaseBanner.BannerListener bannerListener;
    private PlatformAdListener platformListener;
    private AdsListener adsListener;
    /**
     * Selects the view type in createAdView: 1 builds an AdManagerAdView, 5 builds an AdView, and
     * any other value, including the default -1, builds none.
     */
    private int networkId = -1;
    private String adUnitId;
    private String subUnitId;
    /**
     * Only its size is used here, as the first argument when a failed ad is handed to
     * AdsManager.cacheToQueue.
     */
    private List<BannerAd> adQueue = new ArrayList<>();
    private MkAdContainer container;
    /**
     * Milliseconds a show lasts before expireTask clears loaded; 15000 unless the builder or
     * setRefreshMillis changes it. A change takes effect on the next showAd.
     */
    private int refreshMillis = 15000;
    /**
     * Zero-based; logs print index + 1, so the default -1 appears as Ad_0.
     */
    private int index = -1;

    private BaseAdView adView;
    /**
     * loading means a request is in flight, loaded means an unused ad is ready, and showing means
     * showAd has placed the view; activated and paused are set together by activate and pause.
     */
    private volatile boolean loading, loaded, showing, activated, paused;
    /**
     * Main-looper handler, so expireTask runs on the UI thread whichever thread posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // 展示满refreshMillis后，这次展示用完
    private final Runnable expireTask = new Runnable() {
        @Override
        public void run() {
            // Leaves the view attached and showing unchanged; only the next showAd or request
            // notices the cleared flag.
            loaded = false;
        }
    };

    private BannerAd(Context context) {
        // Keeps the application context, and the ad views are built from it.
        this.context = context.getApplicationContext();
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getAdIndex() {
        return index;
    }

    /**
     * Returns the same index as getAdIndex.
     */
    public int getId() {
        return index;
    }

    public int getType() {
        return networkId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isReady() {
        // True between activate and pause; unrelated to whether an ad has loaded.
        return activated;
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isResumable() {
        // True before the first pause and after every activate.
        return !paused;
    }

    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
    }

    /**
     * "initiate": 开始加载; "Expired": 正在展示的这次展示已用完
     */
    public void setState(String state) {
        // Any other string, such as "initiate", starts a load with that string as the logged
        // source.
        if ("Expired".equals(state)) {
            loaded = false;
        } else {
            load(state);
        }
    }

    /**
     * @return 是否发起了请求
     */
    public boolean requestAdFromQueue(int queueType) {
        // Returns false when a request is already in flight or an unused ad is loaded. For
        // example, queueType 2 logs the source as queue_2.
        return load("queue_" + queueType);
    }

    private synchronized boolean load(String source) {
        // Checked inside the synchronized method, so two callers cannot both pass and issue two
        // requests. loading is set before the UI post, so a call made before the post runs is
        // refused.
        if (loading || loaded) {
            return false;
        }
        loading = true;
        TLog.d(TAG, "Requesting Ad_" + (index + 1) + " ==> [request from " + source + "], id = " + adUnitId);
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is created lazily on the UI thread on the first request and reused
                // afterwards until destroy.
                if (adView == null) {
                    adView = createAdView();
                }
                if (adView instanceof AdManagerAdView) {
                    ((AdManagerAdView) adView).loadAd(new AdManagerAdRequest.Builder().build());
                } else if (adView != null) {
                    adView.loadAd(new AdRequest.Builder().build());
                } else {
                    // With no view, onFailed resets loading; because adView stays null, the ad is
                    // not put back in the queue.
                    onFailed("no banner for network " + networkId);
                }
            }
        });
        return true;
    }

    private BaseAdView createAdView() {
        // On a tablet the size comes from AdsTools; otherwise it is 320 by 50.
        int[] size = AdsTools.isTablet(context) ? AdsTools.getAdjustBannerSize4Tablet(context) : new int[]{320, 50};
        BaseAdView view;
        if (networkId == 1) {
            AdManagerAdView dfp = new AdManagerAdView(context);
            dfp.setAdSizes(new AdSize(size[0], size[1]));
            dfp.setAppEventListener(new AppEventListener() {
                @Override
                public void onAppEvent(String name, String data) {
                    // An app event named click carries the store target in data. It is counted as
                    // a click and also reported to the platform listener as an expansion.
                    if ("click".equals(name)) {
                        AdsTools.openAppStore(context, data);
                        onClicked();
                        if (platformListener != null) {
                            platformListener.onExpanded(BannerAd.this);
                        }
                    }
                }
            });
            view = dfp;
        } else if (networkId == 5) {
            view = new AdView(context);
            view.setAdSize(new AdSize(size[0], size[1]));
        } else {
            return null;
        }
        // Applies to either network's view, so adUnitId must be set through the builder before the
        // first load.
        view.setAdUnitId(adUnitId);
        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                onLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                onFailed("" + error);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                onClicked();
            }

            @Override
            public void onAdOpened() { // 点击后离开了app
                super.onAdOpened();
                if (platformListener != null) {
                    platformListener.onExpanded(BannerAd.this);
                }
            }

            @Override
            public void onAdClosed() { // 回到app
                super.onAdClosed();
                if (platformListener != null) {
                    platformListener.onClosed(BannerAd.this);
                }
                if (bannerListener != null) {
                    // After the user returns, the banner listener receives whichever activity is
                    // on top at that moment.
                    bannerListener.onBannerResumed(CustomActivityManager.getInstance().getTopActivity());
                }
            }
        });
        return view;
    }

    private void onLoaded() {
        // With loading cleared and loaded set, showAd can place the view, while load refuses
        // further requests until the ad is used.
        loading = false;
        loaded = true;
        TLog.d(TAG, "Ad_" + (index + 1) + " Loaded, id = " + adUnitId);
        if (platformListener != null) {
            platformListener.onLoaded(this);
        }
        if (adsListener != null) {
            adsListener.onAdsLoaded(AdType.AdTypeBannerAds);
        }
    }

    private void onFailed(String error) {
        loading = false;
        // Both flags are cleared, so a later load is allowed to retry.
        loaded = false;
        TLog.d(TAG, "Ad_" + (index + 1) + " Failed, id = " + adUnitId + ", error = " + error);
        if (platformListener != null) {
            platformListener.onFailed(this, error);
        }
        if (adsListener != null) {
            adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdError2.NETWORK_NO_FILL);
        }
        if (adView != null) { // 没有该网络的banner时不再排队重试
            // Queued with the current queue size as the first argument, for example 3 when adQueue
            // holds three ads.
            AdsManager.getInstance().cacheToQueue(adQueue.size(), this);
        }
    }

    private void onClicked() {
        TLog.d(TAG, "Ad_" + (index + 1) + " Clicked, id = " + adUnitId);
        if (platformListener != null) {
            platformListener.onClicked(this);
        }
        if (adsListener != null) {
            adsListener.onAdsClicked(AdType.AdTypeBannerAds);
        }
    }

    /**
     * 把广告View放进adContainer。这次展示已用完时在原处重新加载。
     */
    public void showAd(String reason) {
        // Nothing happens, not even a load, until a view exists. The view is created by the first
        // load, so setState or requestAdFromQueue must run before the first showAd.
        if (adView == null || container == null) {
            return;
        }
        // If the show expired while the view is still showing, a new request starts and the view
        // stays in place with a fresh timer; if nothing was showing, only the request is made.
        if (!loaded) {
            load(reason);
            if (!showing) {
                return;
            }
        }
        // The view is moved only when it sits elsewhere; when it is already in the container it is
        // left as is, so repeated shows don't re-add it.
        if (adView.getParent() != container) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        showing = true;
        // Cancelled first so only one expiry is ever pending; with refreshMillis 15000, the show
        // expires 15 s after the latest showAd.
        cancelTimer();
        handler.postDelayed(expireTask, refreshMillis);
        TLog.d(TAG, "Ad_" + (index + 1) + " Showed ==> [" + reason + "], id = " + adUnitId);
        // Only an info-aware listener hears of the show; passing this lets AdUnitHolder record the
        // unit id.
        if (adsListener instanceof AdsListenerWithInfo) {
            ((AdsListenerWithInfo) adsListener).onAdsExpandedWithInfo(AdType.AdTypeBannerAds, this);
        }
    }

    /**
     * 从adContainer移除并重新加载
     */
    public void closeAd(String reason) {
        cancelTimer();
        showing = false;
        // loaded is cleared before load; otherwise the load guard would refuse the new request.
        loaded = false;
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        load(reason);
    }

    public void setRefreshMillis(int refreshMillis) {
        this.refreshMillis = refreshMillis;
    }

    public void cancelTimer() {
        handler.removeCallbacks(expireTask);
    }

    // 被点击的广告不再算作展示中，换一个新的
    public void markHidden() {
        // Unlike closeAd, this keeps the view attached and the timer running; only the flags reset
        // and a new request starts, unless one is already in flight.
        showing = false;
        loaded = false;
        load("clicked");
    }

    public void activate() {
        activated = true;
        paused = false;
        if (adView != null) {
            adView.resume();
        }
    }

    public void pause() {
        activated = false;
        paused = true;
        // The pending expiry is dropped and activate does not repost it; the next showAd starts a
        // new timer.
        cancelTimer();
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        activate();
    }

    public void destroy() {
        // loading is reset even if a request is in flight, and adView becomes null, so the next
        // load builds a fresh view.
        cancelTimer();
        loading = false;
        loaded = false;
        showing = false;
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
    }

    public void release() {
        destroy();
        // Also drops every listener, so callbacks after release reach nobody.
        adsListener = null;
        platformListener = null;
        bannerListener = null;
    }

    /**
     * Writes straight into one BannerAd, and build returns that same object each time, so one
     * builder yields one ad.
     */
    public static class BannerAdBuilder {
        private final BannerAd ad;

        public BannerAdBuilder(Context context) {
            ad = new BannerAd(context);
        }

        public BannerAdBuilder setBannerListener(BaseBanner.BannerListener listener) {
            ad.bannerListener = listener;
            return this;
        }

        public BannerAdBuilder setPlatformListener(PlatformAdListener listener) {
            ad.platformListener = listener;
            return this;
        }

        public BannerAdBuilder setAdsListener(AdsListener listener) {
            ad.adsListener = listener;
            return this;
        }

        public BannerAdBuilder setNetworkId(int networkId) {
            ad.networkId = networkId;
            return this;
        }

        public BannerAdBuilder setAdUnitId(String adUnitId) {
            ad.adUnitId = adUnitId;
            return this;
        }

        public BannerAdBuilder setAdQueue(List<BannerAd> adQueue) {
            ad.adQueue = adQueue;
            return this;
        }

        public BannerAdBuilder setContainer(MkAdContainer container) {
            ad.container = container;
            return this;
        }

        public BannerAdBuilder setRefreshMillis(int refreshMillis) {
            ad.refreshMillis = refreshMillis;
            return this;
        }

        public BannerAdBuilder setIndex(int index) {
            ad.index = index;
            return this;
        }

        public BannerAdBuilder setSubUnitId(String subUnitId) {
            ad.subUnitId = subUnitId;
            return this;
        }

        public BannerAd build() {
            return ad;
        }
    }
}
