/*
 * Static helpers: a cached debug flag from application meta-data, string resources through the
 * application context, Gson conversion through one shared instance, and file name and extension
 * parsing from URL paths.
 */
package com.common.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;

public class AppUtils {
    private static final Gson GSON = new Gson();
    /**
     * volatile, so a value set by syncIsDebug on one thread is seen by isDebug on other threads.
     * It stays false until syncIsDebug runs.
     */
    private static volatile boolean debug = false;

    /**
     * 读取 application meta-data "DebugMode" 并缓存, 缺省为 false
     */
    public static void syncIsDebug(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getBoolean gives false when the key is missing or is not a boolean.
            debug = info.metaData != null && info.metaData.getBoolean("DebugMode", false);
        } catch (PackageManager.NameNotFoundException e) {
            debug = false;
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    public static String getString(int resId) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // Returns an empty string when no application context is available.
        return context == null ? "" : context.getString(resId);
    }

    /**
     * @return 解析失败或输入为空时返回 null
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    /**
     * 最后一段路径中最后一个 '.' 起的扩展名(小写), 如 ".png"; 没有则返回 ""
     */
    public static String getFileExtFromUrl(String url) {
        String name = getFileNameFromUrl(url);
        int index = name.lastIndexOf('.');
        // For "a/b/photo.PNG" the name is "photo.PNG" and the result is ".png"; "x.tar.gz" gives
        // ".gz".
        return index >= 0 ? name.substring(index).toLowerCase() : "";
    }

    public static String getFileNameFromUrl(String url) {
        // With no '/', lastIndexOf gives -1, so the whole string is returned; a trailing '/' gives
        // an empty string.
        return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
    }
}
