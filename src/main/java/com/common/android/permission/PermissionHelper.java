/*
 * Checks each requested permission on the given Activity and reports straight away when none are
 * missing. Otherwise it hands the listener and both arrays to a headless RequestFragment, which
 * asks only for the missing permissions and then removes itself. The listener lives only in that
 * fragment object's memory, so a fragment recreated by the system drops the request without any
 * callback. The singleton also stores an application context and a Unity message listener through
 * its setters.
 */
package com.common.android.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.common.android.analyticscenter.listener.UnityMessageListener;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private static final String FRAGMENT_TAG = "PermissionHelper";
    /**
     * onRequestPermissionsResult checks this code, so results for any other request code are
     * ignored.
     */
    private static final int REQ_CODE = 170;
    private static PermissionHelper instance;

    private Context context;
    private UnityMessageListener unityMessageListener;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /**
     * Clears the singleton, so the next getInstance builds a fresh one with no context and no
     * listener.
     */
    public static synchronized void destroy() {
        instance = null;
    }

    public void setUnityMessageListener(UnityMessageListener listener) {
        unityMessageListener = listener;
    }

    public void setContext(Context context) {
        // Keeps the application context rather than the passed one, so holding it does not keep an
        // Activity alive.
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * 已授权(或 API < 23)时立即回调, 否则通过一个无界面 Fragment 申请, 结果只回调一次
     */
    public void requestPermission(Activity activity, PermissionListener listener, String... permissions) {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each permission is checked on its own. For example, with CAMERA granted and
            // RECORD_AUDIO not, only RECORD_AUDIO is requested.
            for (String p : permissions) {
                if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(p);
                }
            }
        }
        if (missing.isEmpty()) {
            // The listener gets the full requested array; with no permissions passed, this also
            // reports success at once.
            listener.onPermissionGranted(permissions);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        // Fields are set directly rather than through fragment arguments, so they exist only on
        // this object.
        fragment.listener = listener;
        fragment.permissions = permissions;
        fragment.missing = missing.toArray(new String[0]);
        // commitAllowingStateLoss lets the request go ahead even after the Activity's state was
        // saved, and onCreate runs once the transaction executes.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Public and static with an implicit no-argument constructor, which the framework needs in
     * order to recreate fragments.
     */
    public static class RequestFragment extends Fragment {
        private PermissionListener listener;
        private String[] permissions;
        private String[] missing;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (listener == null) {
                // 重建后的实例没有监听, 直接移除
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // Only the missing permissions are requested, so grantResults cover just that subset.
            requestPermissions(missing, REQ_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
            if (requestCode != REQ_CODE || listener == null) {
                return;
            }
            // Empty results, as when the request is interrupted, count as denial; otherwise every
            // result must be GRANTED, so [GRANTED, DENIED] gives denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            PermissionListener l = listener;
            // Cleared before the fragment is removed, so a repeated result on this instance hits
            // the null check and cannot notify twice.
            listener = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (granted) {
                // Success reports the original full array, including permissions that were already
                // granted.
                l.onPermissionGranted(permissions);
            } else {
                l.onPermissionDenied();
            }
        }
    }
}
