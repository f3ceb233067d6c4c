/*
 * Has one constant, which BannerAd and RectAdController report whenever a load fails.
 */
package com.common.android.ads;

/**
 * 与广告平台无关的加载错误
 */
public enum AdError2 {
    NETWORK_NO_FILL
}
