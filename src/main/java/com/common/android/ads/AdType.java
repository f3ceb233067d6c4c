/*
 * Maps each ad kind to an int taken from the AdsManager bit constants, with AdTypeNone fixed at 0;
 * getValue returns that int.
 */
package com.common.android.ads;

/**
 * 广告类型，值与AdsManager的AD_*位相同（AdTypeNone为0）
 */
public enum AdType {
    AdTypeNone(0),
    AdTypeBannerAds(AdsManager.AD_BANNER),
    AdTypeRectAds(AdsManager.AD_RECT),
    AdTypeInterstitialAds(AdsManager.AD_INTERSTITIAL),
    AdTypeHouseInterstitialAds(AdsManager.AD_HOUSE_INTERSITIAL),
    AdTypeRewardedAds(AdsManager.AD_REWARDED),
    AdTypeNativeAds(AdsManager.AD_NATIVEBANNER);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
