/*
 * Callbacks through which an ad controller reports load, failure with an AdError2, click, collapse
 * and expand, each tagged with the AdType.
 */
package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdError2;

public interface AdsListener {
    void onAdsLoaded(AdType adType);
    void onAdsFailed(AdType adType, AdError2 errorCode);
    void onAdsClicked(AdType adType);
    void onAdsCollapsed(AdType adType);
    void onAdsExpanded(AdType adType);
}
