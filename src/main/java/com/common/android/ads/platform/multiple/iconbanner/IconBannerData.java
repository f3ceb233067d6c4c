/*
 * Local image paths for the banner. App icons are keyed by the app's index in the config list.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import java.util.concurrent.ConcurrentHashMap;

public class IconBannerData {
    public String btnImagePath;
    public ConcurrentHashMap<Integer, String> appIconPaths = new ConcurrentHashMap();
    public String secondaryBtnImagePath;
    public String defaultAppIconPath;
}
