/*
 * Wraps one Google Mobile Ads rewarded unit. load posts a request to the UI thread unless one is
 * already pending, an ad is cached, or the wrapper has been destroyed. Each loaded ad gets the
 * shared full-screen callback, which reports expand, collapse and show failure to the listener and
 * loads the next ad after a dismissal or failed show. show takes the cached ad and clears it at
 * once, so each loaded ad is shown at most once and isLoaded stays false until the next load
 * finishes.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;

import com.common.android.ads.AdError2;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * 一个激励视频广告单元：加载、展示、关闭后重新加载。奖励交给AdsManager.onRewarded。
 */
public class RewardedAd {
    private static final String TAG = "RewardedLog";
    private final Context context;
    private final String adUnitId;
    /**
     * Set to null by destroy; load and the load callback treat null as destroyed.
     */
    private volatile AdsListener listener;
    private volatile com.google.android.gms.ads.rewarded.RewardedAd ad;
    /**
     * Set under the lock in load and cleared in the load callbacks; it stops a second request
     * while one is in flight.
     */
    private volatile boolean loading = false;

    private final FullScreenContentCallback callback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            AdsListener l = listener;
            if (l != null) {
                l.onAdsExpanded(AdType.AdTypeRewardedAds);
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            AdsListener l = listener;
            if (l != null) {
                l.onAdsCollapsed(AdType.AdTypeRewardedAds);
            }
            // A new load starts after a dismissal, so the next show can find an ad.
            load();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            AdsListener l = listener;
            if (l != null) {
                // A failed show is reported with the same no-fill code as a failed load.
                l.onAdsFailed(AdType.AdTypeRewardedAds, AdError2.NETWORK_NO_FILL);
            }
            load();
        }
    };

    public RewardedAd(Context context, String adUnitId, AdsListener listener) {
        // Only the application context is kept, so the wrapper does not hold an activity.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public boolean isLoaded() {
        return ad != null;
    }

    public synchronized void load() {
        // Any one of these conditions makes load a no-op, including after destroy.
        if (loading || ad != null || listener == null) {
            return;
        }
        loading = true;
        TLog.d(TAG, "Requesting rewarded ad, id = " + adUnitId);
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                com.google.android.gms.ads.rewarded.RewardedAd.load(context, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd rewardedAd) {
                        super.onAdLoaded(rewardedAd);
                        // Cleared before the destroyed check, so a later load is never blocked by
                        // a stale flag.
                        loading = false;
                        AdsListener l = listener;
                        if (l == null) {
                            return; // destroyed
                        }
                        // The callback is attached before the ad is cached, so any ad that gets
                        // shown reports its events.
                        rewardedAd.setFullScreenContentCallback(callback);
                        ad = rewardedAd;
                        TLog.d(TAG, "Rewarded ad loaded, id = " + adUnitId);
                        l.onAdsLoaded(AdType.AdTypeRewardedAds);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        super.onAdFailedToLoad(error);
                        loading = false;
                        TLog.d(TAG, "Rewarded ad failed, id = " + adUnitId + ", error = " + error);
                        AdsListener l = listener;
                        if (l != null) {
                            l.onAdsFailed(AdType.AdTypeRewardedAds, AdError2.NETWORK_NO_FILL);
                        }
                    }
                });
            }
        });
    }

    /**
     * @return 是否展示了广告
     */
    public boolean show(final Activity activity) {
        final com.google.android.gms.ads.rewarded.RewardedAd shown = ad;
        if (activity == null || shown == null) {
            return false;
        }
        // Cleared before the show is posted, so a second call returns false even before the UI
        // thread has run.
        ad = null;
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shown.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem reward) {
                        AdsManager.getInstance().onRewarded(reward.getType(), reward.getAmount(), false);
                    }
                });
            }
        });
        // true only means a show was posted; a failure to display arrives later through the
        // callback.
        return true;
    }

    /**
     * A request already in flight is not cancelled; when it finishes, its callback sees the null
     * listener and does not cache the ad.
     */
    public void destroy() {
        listener = null;
        ad = null;
    }
}
