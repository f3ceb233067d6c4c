package com.common.android.ads.platform.multiple.videonative;

public interface VideoNativeListener {
    void onVideoStart(String adPlatform);

    void onVideoEnd(String adPlatform);

    void onVideoError(String adPlatform);

    void onVideoShown(String adPlatform);
}
