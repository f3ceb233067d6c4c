/*
 * Exposes device and app services to the engine: toasts, in-app review and a rate-us dialog, mail
 * and link intents, alert and loading overlays, and asset and network queries. It holds the
 * application context, so activity launches go through start with FLAG_ACTIVITY_NEW_TASK, while
 * dialogs are built on the UI thread against the current top activity. The two dialog fields are
 * read and written only inside runOnUiThread tasks, and each new dialog replaces the previous one
 * of its kind. The first getInstance(context, appStoreCode) call fixes the context and the store
 * code.
 */
package com.common.android.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.Utils;
import com.common.android.view.LoadingView;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.drakeet.support.toast.ToastCompat;

/**
 * 系统功能: 提示、评分、邮件、链接、网络对话框等
 */
public class SystemFunction {
    private static final String TAG = "SystemFunction";
    private static final String PREFS = "SystemFunction";
    private static final String KEY_RATED = "rated";

    private static SystemFunction instance;

    private final Context context;
    private final int appStoreCode;
    private boolean networkReady = false;
    private boolean needRateUsDlg;
    private AlertDialog rateUsDialog;
    private AlertDialog alertDialog;

    private SystemFunction(Context context, int appStoreCode) {
        this.context = context.getApplicationContext();
        this.appStoreCode = appStoreCode;
        // Set at construction from MkSDK, and false if that SDK is not initialised; afterwards
        // only setNeedRateUsDlg changes it.
        this.needRateUsDlg = MkSDK.checkSDKInited() && MkSDK.getInstance().isNeedRateUsDlg();
    }

    /**
     * The arguments are used only when no instance exists; later calls return the existing
     * instance unchanged.
     */
    public static synchronized SystemFunction getInstance(Context context, int appStoreCode) {
        if (instance == null) {
            instance = new SystemFunction(context, appStoreCode);
        }
        return instance;
    }

    /**
     * Returns null before the first getInstance(context, appStoreCode) call and after release.
     */
    public static SystemFunction getInstance() {
        return instance;
    }

    public static synchronized void release() {
        // The instance is cleared at once and the old one is captured. Its dialogs can still be
        // dismissed on the UI thread even if a new instance has been created by then.
        final SystemFunction old = instance;
        instance = null;
        if (old != null) {
            BaseApplication.runOnUiThread(() -> {
                old.dismiss(old.rateUsDialog);
                old.dismiss(old.alertDialog);
            });
        }
    }

    // Cocos2d-x 引擎实现
    public native void initNativeEnv();

    public native void onNetworkReady();

    public float densityScale() {
        // The display density factor, for example 2.0 on an xhdpi screen.
        return context.getResources().getDisplayMetrics().density;
    }

    public void makeToast(final String content) {
        BaseApplication.runOnUiThread(() -> ToastCompat.makeText(context, content, Toast.LENGTH_SHORT).show());
    }

    public int getAppStoreCode() {
        return appStoreCode;
    }

    /**
     * Google Play 应用内评分, 失败时退回评分对话框
     */
    public void launchInAppReview() {
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        // If the review flow cannot be requested, the rate-us dialog is the fallback, and it still
        // shows only when needRateUsDlg is true. A successful launch gives no signal about whether
        // the user rated.
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                manager.launchReviewFlow(activity, task.getResult());
            } else {
                TLog.w(TAG, "requestReviewFlow failed: " + task.getException());
                showRateUsDialog();
            }
        });
    }

    public void showRateUsDialog() {
        // Checked on the calling thread before posting, so the flag's value at call time decides.
        if (!needRateUsDlg) {
            return;
        }
        BaseApplication.runOnUiThread(() -> {
            Activity activity = CustomActivityManager.getInstance().getTopActivity();
            if (activity == null) {
                return;
            }
            // Closing the previous dialog first keeps at most one rate-us dialog on screen.
            dismiss(rateUsDialog);
            rateUsDialog = new AlertDialog.Builder(activity)
                    .setTitle("Rate Us")
                    .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                    .setPositiveButton("Rate Now", (d, w) -> rateUs())
                    .setNegativeButton("Later", null)
                    .show();
        });
    }

    /**
     * 打开本应用的商店页并记录已评分
     */
    public void rateUs() {
        goToMarketDetail(context.getPackageName());
        // The rated flag is written as soon as the store page is requested, whatever the user does
        // there. isRated reads it back, with false as the default.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_RATED, true).apply();
    }

    public boolean isRated() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_RATED, false);
    }

    public void dismissRateUs() {
        BaseApplication.runOnUiThread(() -> dismiss(rateUsDialog));
    }

    public void setNeedRateUsDlg(boolean needRate) {
        needRateUsDlg = needRate;
    }

    // 唯一的推广页面: 更多游戏
    public void doNewsBlast() {
        InternalInterfaceManager.getInstance().showMoreGame();
    }

    public void endSession() {
        AnalyticsCenter.getInstace().sendEvent("session", "end");
    }

    public void sendEmailAndAssetPic(String receiver, String title, String picture) {
        // The cache copy is named by the asset's file name alone and overwrites any existing file
        // of that name.
        File file = new File(context.getCacheDir(), new File(picture).getName());
        try (InputStream in = context.getAssets().open(picture); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            TLog.e(TAG, "copy asset failed: " + e.getMessage());
            // A failed copy ends the call without sending mail.
            return;
        }
        sendEmail(receiver, title, file);
    }

    public void sendEmailAndFilePic(String receiver, String title, String picture) {
        File src = new File(picture);
        File file = new File(context.getCacheDir(), src.getName());
        // A picture already at its cache location is sent as it is; otherwise it is sent only when
        // Utils.copyFile returns true.
        if (file.equals(src) || Utils.copyFile(src, file)) {
            sendEmail(receiver, title, file);
        }
    }

    // 附件经 FileProvider (cache/) 共享
    private void sendEmail(String receiver, String title, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The authority is the package name plus ".fileprovider". The file must lie under a path
        // that this provider shares, or getUriForFile throws IllegalArgumentException.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
        // Lets the receiving mail app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(intent);
    }

    public void sendMailByIntent(String receiver, String title) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + receiver));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        start(intent);
    }

    public void openUrl(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void goNetworkSetting() {
        start(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    public void goToMarketDetail(String pkg) {
        AdsTools.openAppStore(context, "market://details?id=" + pkg);
    }

    private void start(Intent intent) {
        // Needed because activities are started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            TLog.e(TAG, "startActivity failed: " + e.getMessage());
        }
    }

    public void refreshDCIM(String picture) {
        // Asks the media scanner to index the file at that path, inferring the MIME type and
        // passing no completion callback.
        MediaScannerConnection.scanFile(context, new String[]{picture}, null, null);
    }

    public String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public void popAlertDialog(String message) {
        showAlert(null, message, false);
    }

    public void showNetworkAlertDlg() {
        showAlert("Network Unavailable", "Please check your network connection and try again.", true);
    }

    /**
     * popAlertDialog and showNetworkAlertDlg share this one alertDialog slot. The network variant
     * adds a Settings button that opens the wireless settings.
     */
    private void showAlert(final String title, final String message, final boolean networkSetting) {
        BaseApplication.runOnUiThread(() -> {
            Activity activity = CustomActivityManager.getInstance().getTopActivity();
            if (activity == null) {
                return;
            }
            dismiss(alertDialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
            if (networkSetting) {
                builder.setPositiveButton("Settings", (d, w) -> goNetworkSetting()).setNegativeButton(android.R.string.cancel, null);
            } else {
                builder.setPositiveButton(android.R.string.ok, null);
            }
            alertDialog = builder.show();
        });
    }

    private void dismiss(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public int listAssetFiles(String folder) {
        try {
            // Returns the number of entries, or -1 if listing throws.
            return context.getAssets().list(folder).length;
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isNetworkReady() {
        // Only setNetworkIsReady changes this flag; it does not depend on checkNetworkAvailable.
        return networkReady;
    }

    public void setNetworkIsReady(boolean isReady) {
        networkReady = isReady;
    }

    public boolean isResumedFromInAppActivity() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        // False when no activity is on top.
        return activity != null && CustomActivityManager.getInstance().resumeFromInAppActivity(activity);
    }

    public boolean isTablet() {
        return AdsTools.isTablet(context);
    }

    public boolean checkNetworkAvailable() {
        return Utils.checkNetwork(context);
    }

    public void showLoadingView() {
        BaseApplication.runOnUiThread(() -> {
            Activity activity = CustomActivityManager.getInstance().getTopActivity();
            if (activity != null) {
                LoadingView.getInstance().show(activity, -1000, 153);
            }
        });
    }

    public void closeLoadingView() {
        BaseApplication.runOnUiThread(() -> LoadingView.getInstance().hide());
    }
}
