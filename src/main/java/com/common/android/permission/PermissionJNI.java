/*
 * Lets the engine ask for runtime permissions: each request hops to the UI thread, asks
 * PermissionHelper on the current top activity, and answers with a single boolean through
 * nativeOnPermissionResult. setup must run first; until it does, every request reports false.
 */
package com.common.android.permission;

import android.app.Activity;

import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;

/**
 * Cocos2d-x 与 PermissionHelper 之间的桥 (AppPlateform 2)
 */
public class PermissionJNI {
    /**
     * Set only by setup and never cleared here.
     */
    private static boolean registered = false;

    public static void setup() {
        registered = true;
    }

    /**
     * 由引擎调用; 结果通过 nativeOnPermissionResult 返回
     */
    public static void requestPermissions(final String[] permissions) {
        BaseApplication.runOnUiThread(() -> {
            Activity activity = CustomActivityManager.getInstance().getTopActivity();
            // Without setup or a foreground activity, the request is answered false at once, so
            // the engine still gets a result.
            if (!registered || activity == null) {
                nativeOnPermissionResult(false);
                return;
            }
            PermissionHelper.getInstance().requestPermission(activity, new PermissionListener() {
                @Override
                public void onPermissionGranted(String... granted) {
                    nativeOnPermissionResult(true);
                }

                @Override
                public void onPermissionDenied() {
                    nativeOnPermissionResult(false);
                }
            }, permissions);
        });
    }

    private static native void nativeOnPermissionResult(boolean granted);
}
