/*
 * Receives close, show, click and video-shown events for a video native creative, each identified
 * by its ad unit id.
 */
package com.common.android.ads.platform.multiple.videonative;

public interface VideoNativeListener {
    void onCreativeClosed(String adUnitId);

    void onCreativeShown(String adUnitId);

    void onCreativeClicked(String adUnitId);

    void onVideoShown(String adUnitId);
}
