/*
 * Extends AdsListener with five parallel callbacks that carry an untyped Object payload, so
 * implementers must provide both the plain and the payload variants.
 */
package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdError2;

public interface AdsListenerWithInfo extends AdsListener{
    void onAdsExpandedWithInfo(AdType adType, Object data);
    void onAdsLoadedWithInfo(AdType adType, Object data);
    void onAdsFailedWithInfo(AdType adType, AdError2 errorCode, Object data);
    void onAdsClickedWithInfo(AdType adType, Object data);
    void onAdsCollapsedWithInfo(AdType adType, Object data);
}
