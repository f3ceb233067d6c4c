/*
 * Checks device services exposed by InternalInterfaceManager: the intents it starts (browser,
 * network settings, mail, file share, store page), the toasts, dialogs and loading view shown on
 * the host activity, and device values such as the storage path, asset counts, density and tablet
 * detection. Started activities are read one at a time from the application shadow through
 * nextStarted.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** 经 InternalInterfaceManager 的设备服务 */
public class DeviceServicesTest extends SdkTestCase {

    private static Intent nextStarted() {
        // Pops the next intent the application started, or returns null when none is left, so each
        // call consumes one intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void intentsReachTheSystem() throws Exception {
        startSdk(builder(1));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        // Drains an intent queued during startup, so the next read is the one from openUrl.
        nextStarted();

        iim.openUrl("https://example.com/page");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());

        iim.goNetworkSetting();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());

        // SENDTO with a mailto URI carries the address in the data and the subject as an extra.
        iim.sendMailByIntent("a@example.com", "Hi");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@example.com", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // 附件先复制进 cache/ 再经 FileProvider 共享
        iim.sendEmailAndAssetPic("a@example.com", "Pic", "moregames.json");
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // ACTION_SEND carries the address inside an EXTRA_EMAIL array, not in the data.
        assertEquals("a@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The asset name appears under the FileProvider's cache path, and the file check below
        // confirms that the copy exists in getCacheDir().
        assertEquals("content://com.common.android.fileprovider/cache/moregames.json", stream.toString());
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "moregames.json").length() > 0);
        String pic = tempFile("pic.png", "png");
        iim.sendEmailAndFilePic("a@example.com", "Pic", pic);
        Uri filePic = nextStarted().getParcelableExtra(Intent.EXTRA_STREAM);
        // A file from outside the cache is shared under its own file name inside cache/.
        assertEquals("content://com.common.android.fileprovider/cache/" + new File(pic).getName(), filePic.toString());
        iim.sendEmailAndAssetPic("a@example.com", "Pic", "missing.png");
        // An asset that does not exist starts nothing.
        assertNull(nextStarted());

        // 商店页: Play 商店未安装时提示, 安装后打开其详情页
        iim.go2MarketDetail();
        assertNull(nextStarted());
        assertEquals("Google Play store is not installed!!!", ShadowToast.getTextOfLatestToast());
        // Registers a store activity that resolves the market details intent, so the next call can
        // target it.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.common.android")), store);
        iim.go2MarketDetail();
        Intent market = nextStarted();
        assertEquals("market://details?id=com.common.android", market.getDataString());
        // The intent carries the explicit component of the resolved store activity.
        assertEquals(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), market.getComponent());

        iim.refreshDCIM("/sdcard/DCIM/a.png");
        // The path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/a.png"));
    }

    @Test
    public void toastDialogsAndLoadingViewShowOnTheTopActivity() {
        startSdk(builder(1));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        iim.makeToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        iim.popAlertDialog("message");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("message", shadowOf(alert).getMessage().toString());

        // 无网络提示: "Settings" 打开网络设置
        iim.showNetworkAlertDlg();
        // Showing the network alert closes the earlier alert, so only one dialog is visible.
        assertFalse(alert.isShowing());
        AlertDialog network = ShadowAlertDialog.getLatestAlertDialog();
        // Clears queued intents, so the one started by the button is read next.
        nextStarted();
        network.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper tasks, so the button's settings intent has been started before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());

        ViewGroup content = host.findViewById(android.R.id.content);
        int children = content.getChildCount();
        iim.showLoadingView();
        iim.showLoadingView();
        // Two calls add only one view, because the loading view is not stacked.
        assertEquals(children + 1, content.getChildCount());
        iim.closeLoadingView();
        // A single close removes it, which restores the original child count.
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void deviceValues() {
        startSdk(builder(1));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), iim.getSdCardPath());
        // The root asset folder has at least two entries, and an unknown folder counts 0 instead
        // of failing.
        assertTrue(iim.listAssetFiles("") >= 2);
        assertEquals(0, iim.listAssetFiles("none"));
        // The default qualifiers give a density of 1.0 and a screen that is not a tablet.
        assertEquals(1.0f, iim.densityScale(), 0.001f);
        assertFalse(iim.isTablet());
        // xlarge makes the device a tablet and xhdpi doubles the density to 2.0; both values are
        // read again after the qualifier change.
        RuntimeEnvironment.setQualifiers("xlarge-xhdpi");
        assertTrue(iim.isTablet());
        assertEquals(2.0f, iim.densityScale(), 0.001f);
    }
}
