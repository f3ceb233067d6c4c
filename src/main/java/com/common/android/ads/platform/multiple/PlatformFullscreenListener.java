/*
 * Package-private callbacks for a MultipleAdController fullscreen ad: open, close, failure with
 * error text, and a show time-out.
 */
package com.common.android.ads.platform.multiple;

/**
 * callbacks for platform fullscreen ad
 */

interface PlatformFullscreenListener {
    void onClosed(MultipleAdController ad);
    void onFailed(MultipleAdController ad, String error);
    void onShowTimedOut(MultipleAdController ad);
    void onOpened(MultipleAdController ad);
}
