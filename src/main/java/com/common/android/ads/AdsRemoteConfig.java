/*
 * Gson model of the ad settings in "remote_config": ad unit key lists, queue-1 rules and interval
 * seconds. The getters protect callers from missing values. The rule getters never return null,
 * and each interval getter falls back to its default when the parsed value is zero or negative, so
 * an explicit 0 in the JSON still yields the default. The house interstitial getter chooses the
 * tablet or phone list from the current application context.
 */
package com.common.android.ads;

import android.content.Context;

import com.common.android.ads.tools.AdsTools;
import com.common.android.utils.CustomActivityManager;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 远程配置 "remote_config"（Gson）。广告单元列表为逗号分隔的AdUnitParser key；间隔单位为秒。
 */
public class AdsRemoteConfig {
    @SerializedName("admob_app_id")
    private String admobAppId;
    @SerializedName("pad_banner")
    private String tabletBannerId;
    @SerializedName("phone_banner")
    private String phoneBannerId;
    @SerializedName("pad_house_interstitial")
    private String tabletHouseInterstitialId;
    @SerializedName("phone_house_interstitial")
    private String phoneHouseInterstitialId;
    @SerializedName("interstitial")
    private String interstitialId;
    @SerializedName("banner_queue1_rule")
    private List<Integer> bannerQueue1Rule;
    @SerializedName("house_interstitial_queue1_rule")
    private List<Integer> houseInterstitialQueue1Rule;
    @SerializedName("interstitial_queue1_rule")
    private List<Integer> interstitialQueue1Rule;
    /**
     * The initial values cover a key that is absent, and seconds() repeats the same defaults for
     * non-positive values, so the two must be kept in step when a default changes.
     */
    @SerializedName("q1_q2_interval")
    private int q1Q2Interval = 3;
    @SerializedName("banner_q1_interval")
    private int bannerQ1Interval = 10;
    @SerializedName("banner_q2_interval")
    private int bannerQ2Interval = 10;
    @SerializedName("interstitial_q1_interval")
    private int interstitialQ1Interval = 10;
    @SerializedName("interstitial_q2_interval")
    private int interstitialQ2Interval = 10;
    @SerializedName("banner_refresh_interval")
    private int bannerRefreshInterval = 15;

    public String getAdmobAppId() {
        return admobAppId;
    }

    public String getTabletBannerId() {
        return tabletBannerId;
    }

    public String getPhoneBannerId() {
        return phoneBannerId;
    }

    // house list of this device (tablet or phone)
    public String getHouseInterstitialId() {
        // If no application context is available yet, the tablet check is skipped and the phone
        // list is returned.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        return context != null && AdsTools.isTablet(context) ? getTabletHouseInterstitialId() : getPhoneHouseInterstitialId();
    }

    public String getInterstitialId() {
        return interstitialId;
    }

    public List<Integer> getBannerQueue1Rule() {
        // An absent or null JSON list becomes an empty list, so callers can iterate without a null
        // check.
        return rule(bannerQueue1Rule);
    }

    public List<Integer> getHouseInterstitialQueue1Rule() {
        return rule(houseInterstitialQueue1Rule);
    }

    public List<Integer> getInterstitialQueue1Rule() {
        return rule(interstitialQueue1Rule);
    }

    public int getQ1Q2Interval() {
        return seconds(q1Q2Interval, 3);
    }

    public int getBannerQ1Interval() {
        return seconds(bannerQ1Interval, 10);
    }

    public int getBannerQ2Interval() {
        return seconds(bannerQ2Interval, 10);
    }

    public int getInterstitialQ1Interval() {
        return seconds(interstitialQ1Interval, 10);
    }

    public int getInterstitialQ2Interval() {
        return seconds(interstitialQ2Interval, 10);
    }

    // banner refresh interval
    public int getBannerRefreshInterval() {
        return seconds(bannerRefreshInterval, 15);
    }

    // tablet house interstitial list
    public String getTabletHouseInterstitialId() {
        return tabletHouseInterstitialId;
    }

    // phone house interstitial list
    public String getPhoneHouseInterstitialId() {
        return phoneHouseInterstitialId;
    }

    /**
     * A parsed list is returned as-is and shared across calls; only a missing list yields a new
     * empty one on each call.
     */
    private static List<Integer> rule(List<Integer> list) {
        return list != null ? list : new ArrayList<Integer>();
    }

    // timers need a positive period
    private static int seconds(int value, int def) {
        // With def 10, a value of 0 or -5 returns 10, while 20 returns 20.
        return value > 0 ? value : def;
    }
}
