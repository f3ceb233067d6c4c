/*
 * Package-private callbacks that report a BannerAd's load, failure with error text, click,
 * expansion and close.
 */
package com.common.android.ads.platform.multiple;

/**
 * Callbacks for platform ad events
 */
interface PlatformAdListener {
    void onLoaded(BannerAd ad);
    void onFailed(BannerAd ad, String error);
    void onClicked(BannerAd ad);
    void onExpanded(BannerAd ad);
    void onClosed(BannerAd ad);
}
