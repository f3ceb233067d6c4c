/*
 * Checks PermissionHelper's results through a listener that logs "granted <perms>" or "denied"
 * into results. answerPermissionRequest reads the request Robolectric recorded on the activity and
 * feeds back a result intent, so each request must be started, and given time to run, before it is
 * answered.
 */
package com.common.android.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.common.android.SdkTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 权限申请结果 */
public class PermissionHelperTest extends SdkTestCase {
    private final List<String> results = new ArrayList<>();
    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void onPermissionGranted(String... permissions) {
            results.add("granted " + String.join(",", permissions));
        }

        @Override
        public void onPermissionDenied() {
            results.add("denied");
        }
    };

    /** 系统权限对话框作答: 结果经 Activity 回到申请它的 Fragment; 返回所问的权限 */
    public static String[] answerPermissionRequest(Activity activity, int... grants) {
        // Android records requestPermissions as a startActivityForResult; if no request was
        // started this is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The helper's request must carry request code 170.
        assertEquals(170, request.requestCode);
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // No grants stands for a cancelled dialog, sent as an empty names array with an empty
        // results array.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, grants.length == 0 ? new String[0] : asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer); // 重复送达不再回调
        runFor(100);
        return asked;
    }

    @Test
    public void grantedPermissionIsReportedAtOnce() {
        startHost();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Already granted: the listener is called synchronously and no request is started.
        PermissionHelper.getInstance().requestPermission(host, listener, Manifest.permission.RECORD_AUDIO);
        assertEquals(Arrays.asList("granted android.permission.RECORD_AUDIO"), results);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void missingPermissionsAreAskedAndAnsweredOnce() {
        startHost();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String[] both = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

        PermissionHelper.getInstance().requestPermission(host, listener, both);
        runFor(100);
        // RECORD_AUDIO is granted, so only CAMERA is asked; granting it reports both requested
        // permissions.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(answerPermissionRequest(host, PackageManager.PERMISSION_GRANTED)));

        PermissionHelper.getInstance().requestPermission(host, listener, both);
        runFor(100);
        // CAMERA is still not granted in the shadow, so the same call asks again; denying it gives
        // "denied".
        answerPermissionRequest(host, PackageManager.PERMISSION_DENIED);

        PermissionHelper.getInstance().requestPermission(host, listener, both);
        runFor(100);
        answerPermissionRequest(host); // 对话框被取消: 没有结果
        // Exactly three entries, so the duplicate deliveries added nothing.
        assertEquals(Arrays.asList("granted android.permission.RECORD_AUDIO,android.permission.CAMERA", "denied", "denied"), results);
    }
}
