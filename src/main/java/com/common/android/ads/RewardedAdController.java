/*
 * Builds one RewardedAd per configured unit on the first preload, loads them all, and shows the
 * first one that reports loaded. Every ad shares the same AdUnitHolder relay, so setListener or
 * setAdsListener reaches callbacks from all of them. The enabled and preload flags must both be
 * set before preload does anything. stopAd holds preloads back until resume, which preloads again.
 */
package com.common.android.ads;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.RewardedAd;
import com.common.android.utils.CustomActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 激励视频控制器：按meta-data "Pad Rewarded"/"Phone Rewarded"（测试模式"TestAds_Rewarded"）创建RewardedAd，
 * 奖励经AdsManager.onRewarded发出。
 */
public class RewardedAdController {
    protected static RewardedAdController instance;

    private final AdUnitHolder relay = new AdUnitHolder();
    private final List<RewardedAd> ads = new ArrayList<>();
    private boolean enabled = false;
    private boolean preloadEnabled = false;
    private boolean stopped = false;

    protected RewardedAdController() {
    }

    public static RewardedAdController getInstance() {
        if (instance == null) {
            synchronized (RewardedAdController.class) {
                if (instance == null) {
                    instance = new RewardedAdController();
                }
            }
        }
        return instance;
    }

    /**
     * Destroys and forgets the created ads before dropping the singleton, so the next instance
     * reads the unit list afresh.
     */
    public static void release() {
        RewardedAdController c = instance;
        if (c != null) {
            for (RewardedAd ad : c.ads) {
                ad.destroy();
            }
            c.ads.clear();
        }
        instance = null;
    }

    // 单元可带或不带网络前缀（"ADMOB-..."或原始id）
    private void loadAdUnits() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // Passes no remote value, so the list comes from the test entry in test mode and from
        // meta-data otherwise.
        for (String key : AdUnitHolder.unitKeys("Rewarded", null)) {
            key = key.trim();
            if (!TextUtils.isEmpty(key)) {
                String id = new AdUnitHolder.Unit(key).getAdUnitId();
                // When the key cannot be parsed to an id, the trimmed key itself is used as the
                // unit id.
                ads.add(new RewardedAd(context, id != null ? id : key, relay));
            }
        }
    }

    public void stopAd() {
        stopped = true;
    }

    public void resume() {
        stopped = false;
        preload();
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
        relay.listener = listener;
    }

    public boolean isReady() {
        return enabled && preloadEnabled;
    }

    public void preload() {
        if (!isReady() || stopped) {
            return;
        }
        // Units are read only while the list is empty, so later preloads reuse the same ads
        // instead of adding duplicates.
        if (ads.isEmpty()) {
            loadAdUnits();
        }
        for (RewardedAd ad : ads) {
            ad.load();
        }
    }

    public boolean show() {
        // Only enabled is checked, so an ad that loaded before stopAd can still be shown while
        // stopped.
        if (!enabled) {
            return false;
        }
        for (RewardedAd ad : ads) {
            if (ad.isLoaded()) {
                // Returns the result of that ad's show on the top activity; later loaded ads are
                // not tried if it returns false.
                return ad.show(CustomActivityManager.getInstance().getTopActivity());
            }
        }
        return false;
    }
}
