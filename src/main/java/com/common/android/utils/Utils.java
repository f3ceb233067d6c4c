/*
 * Static helpers for build-mode flags, checking for Google Play services, checking connectivity,
 * copying files and checking that an image decodes. checkPlayServices and copyFile catch their
 * expected exceptions and return false instead of throwing.
 */
package com.common.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.common.android.ads.tools.TLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    private static final String TAG = "Utils";

    public static boolean isDebug(Context context) {
        // The context argument is ignored; the answer comes from AppUtils alone.
        return AppUtils.isDebug();
    }

    /**
     * Google Play 服务 (com.google.android.gms) 已安装且可用
     */
    public static boolean checkPlayServices(Context context) {
        try {
            // A package that is installed but disabled also gives false, through its enabled flag.
            return context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            TLog.w(TAG, "Google Play services is not installed");
            return false;
        }
    }

    public static boolean isDisableAllToastInDebugMode() {
        // Both toast switches are fixed to false, so this check never turns debug toasts off.
        return false;
    }

    public static boolean isDisableAdsEventToastInDebugMode() {
        return false;
    }

    public static boolean checkNetwork(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean copyFile(File src, File dst) {
        // try-with-resources closes both streams on success and on failure; opening dst empties
        // any file already there before bytes are copied.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            TLog.e(TAG, "copyFile failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean isValidBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded to read the size, so no pixel memory is allocated; a missing
        // or undecodable file leaves a size that is not positive, and the result is false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
