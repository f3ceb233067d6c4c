/*
 * Callback that reports the granted permissions, or a denial with no permission names.
 */
package com.common.android.permission;

public interface PermissionListener {
    void onPermissionGranted(String... permissions);

    void onPermissionDenied();
}
