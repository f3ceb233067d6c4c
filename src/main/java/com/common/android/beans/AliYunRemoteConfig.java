/*
 * Gson model of the remote configuration served from a CDN, with the same key names as Firebase
 * Remote Config. It holds nested ad, rating, icon-banner and more-games configs plus raw string
 * values, and ten numbered common keys that can be looked up by index.
 */
package com.common.android.beans;

import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.platform.multiple.AdRatingConfig;
import com.common.android.ads.platform.multiple.iconbanner.IconBannerConfig;
import com.common.android.moregame.MoreGameBean;
import com.google.gson.annotations.SerializedName;

/**
 * 国内 CDN 上的远程配置, 键名同 Firebase Remote Config
 */
public class AliYunRemoteConfig {
    @SerializedName("tag_for_child")
    public AdRatingConfig tagForChild;
    @SerializedName("remote_config")
    public AdsRemoteConfig remoteConfig;
    @SerializedName("enable_ads_event")
    public String enableAdsEvent;
    /**
     * Kept as an ordered map so the game receives entries in file order.
     */
    @SerializedName("main_app_urls")
    public MainAppUrls mainAppUrls;
    @SerializedName("disable_subscription")
    public String disableSubscription;
    @SerializedName("more_games")
    public MoreGameBean moreGames;
    @SerializedName("common_key")
    public String commonKey;
    @SerializedName("common_key1")
    public String commonKey1;
    @SerializedName("common_key2")
    public String commonKey2;
    @SerializedName("common_key3")
    public String commonKey3;
    @SerializedName("common_key4")
    public String commonKey4;
    @SerializedName("common_key5")
    public String commonKey5;
    @SerializedName("common_key6")
    public String commonKey6;
    @SerializedName("common_key7")
    public String commonKey7;
    @SerializedName("common_key8")
    public String commonKey8;
    @SerializedName("common_key9")
    public String commonKey9;
    @SerializedName("common_key10")
    public String commonKey10;
    @SerializedName("custom_icon_banner")
    public IconBannerConfig customIconBanner;
    @SerializedName("exclude_events")
    public String excludeEvents;
    @SerializedName("iap_config")
    public String iapConfig;

    /**
     * @param index 1 ~ 10, 对应 common_key1 ~ common_key10
     */
    public String getCommonKeyByIndex(int index) {
        // The array is rebuilt on each call from the current fields. Index 1 maps to commonKey1
        // and 10 to commonKey10; 0, 11 or any negative index returns null. The unnumbered
        // commonKey cannot be reached here.
        String[] keys = {commonKey1, commonKey2, commonKey3, commonKey4, commonKey5,
                commonKey6, commonKey7, commonKey8, commonKey9, commonKey10};
        return index >= 1 && index <= keys.length ? keys[index - 1] : null;
    }
}
