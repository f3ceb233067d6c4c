/*
 * Maps the store code in the app's manifest meta-data to a short store name, and reports which
 * package installed the app. Unknown codes fall back to their decimal text, and a failure to read
 * the meta-data falls back to the Google Play code.
 */
package com.common.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PlatformCode {
    private static final int GOOGLE_PLAY = 32;
    private static final int AMAZON = 33;

    /**
     * 商店简称, 用于 CDN 路径和 moregames-<name>.json
     */
    public static String getAppStoreShortNameByCode(int code) {
        switch (code) {
            case GOOGLE_PLAY:
                return "gp";
            case AMAZON:
                return "amazon";
            default:
                // Example: code 45 gives "45".
                return String.valueOf(code);
        }
    }

    public static String getAppStoreName(Context context) {
        return getAppStoreShortNameByCode(getStoreCode(context));
    }

    /**
     * application meta-data "PlatformCode", 缺省为 32 (Google Play)
     */
    public static int getStoreCode(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // A missing key also gives 32, so a missing bundle and a missing key end up the
                // same.
                return info.metaData.getInt("PlatformCode", GOOGLE_PLAY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return GOOGLE_PLAY;
    }

    /**
     * 安装本应用的商店客户端包名; 45 的调用方需要 "pkgA|pkgB" 格式
     */
    public static String getAppStorePkgName(Context context) {
        String pkg = null;
        try {
            pkg = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Null means the system does not know the installer; the empty string keeps "null" out of
        // the joined result below.
        if (pkg == null) {
            pkg = "";
        }
        // Example: store code 45 with installer "x" returns "x|x", and an unknown installer gives
        // "|".
        return getStoreCode(context) == 45 ? pkg + "|" + pkg : pkg;
    }
}
