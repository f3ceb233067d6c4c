/*
 * Wraps android.util.Log so that info, debug, warning and error messages are written only while
 * AppUtils.isDebug() returns true.
 */
package com.common.android.ads.tools;

import android.util.Log;

import com.common.android.utils.AppUtils;

public class TLog {

    public static void i(String tag, String content) {
        if (isDebug()) {
            Log.i(tag, content);
        }
    }

    public static void d(String tag, String content) {
        if (isDebug()) {
            Log.d(tag, content);
        }
    }

    public static void w(String tag, String content) {
        if (isDebug()) {
            Log.w(tag, content);
        }
    }

    public static void e(String tag, String content) {
        if (isDebug()) {
            Log.e(tag, content);
        }
    }

    /**
     * Queried on every log call rather than cached, so each message follows the current AppUtils
     * result.
     */
    public static boolean isDebug() {
        return AppUtils.isDebug();
    }
}
