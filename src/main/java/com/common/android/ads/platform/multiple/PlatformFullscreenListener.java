package com.common.android.ads.platform.multiple;

/**
 * callbacks for platform fullscreen ad
 */

interface PlatformFullscreenListener {
    void onLoaded(MultipleAdController ad);
    void onFailed(MultipleAdController ad, String error);
    void onClicked(MultipleAdController ad);
    void onClosed(MultipleAdController ad);
}
