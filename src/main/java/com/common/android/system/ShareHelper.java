/*
 * Shares image or video bytes. It writes them to a fixed file in the app cache, exposes the file
 * through the app's FileProvider authority and sends an ACTION_SEND intent with read permission.
 * The intent targets a given component, a package, or a system chooser. The result returns under
 * REQ_CODE_SHARE.
 */
package com.common.android.system;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.common.android.ads.tools.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 分享图片/视频, 结果以 requestCode 161 回到 InternalInterfaceManager.handleActivityResult
 */
public class ShareHelper {
    private static final String TAG = "ShareHelper";
    public static final int REQ_CODE_SHARE = 161;

    private final Activity activity;

    private ShareHelper(Activity activity) {
        this.activity = activity;
    }

    // 不持有 Activity, 每次调用新建
    public static ShareHelper getInstance(Activity activity) {
        return new ShareHelper(activity);
    }

    public void shareImage(int platform, byte[] data, String platformPkg, String platformCls) {
        share(data, "share.png", "image/png", platformPkg, platformCls);
    }

    public void shareVideo(int platform, byte[] data, String platformPkg, String platformCls) {
        share(data, "share.mp4", "video/mp4", platformPkg, platformCls);
    }

    private void share(byte[] data, String fileName, String type, String pkg, String cls) {
        // Each type has a fixed file name, so every share overwrites the previous file of that
        // type.
        File file = new File(activity.getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            TLog.e(TAG, "write share file failed: " + e.getMessage());
            return;
        }
        // A FileProvider must be declared with the authority "<package>.fileprovider", or no URI
        // can be made for the file.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A package and class give an exact component, and a package alone lets that app pick the
        // activity. Anything else, including a class with no package, opens a chooser.
        if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(cls)) {
            intent.setClassName(pkg, cls);
        } else if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        } else {
            intent = Intent.createChooser(intent, null);
        }
        try {
            // Launch errors, such as no activity matching the intent, are logged instead of
            // thrown.
            activity.startActivityForResult(intent, REQ_CODE_SHARE);
        } catch (Exception e) {
            TLog.e(TAG, "share failed: " + e.getMessage());
        }
    }
}
