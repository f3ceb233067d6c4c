/*
 * Installs three packages into the shadow package manager, one of them flagged as system, and
 * registers com.example.game as handling the SDK's internal action. It then checks that
 * queryInstalledPackages lists only the non-system packages and that checkAppInstalled is true
 * only for the app that answers the action.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.atomic.AtomicInteger;

/** 已安装应用列表与应用是否安装 */
public class InstalledPackagesTest extends SdkTestCase {

    /**
     * Builds a minimal PackageInfo whose ApplicationInfo carries the given flags: 0 marks a user
     * app, FLAG_SYSTEM a system one.
     */
    private static void install(ShadowPackageManager pm, String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        pm.installPackage(info);
    }

    @Test
    public void userAppsAreListedAndSisterAppsAreSeenAsInstalled() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        install(pm, "com.example.game", 0);
        install(pm, "com.example.other", 0);
        install(pm, "com.android.system", ApplicationInfo.FLAG_SYSTEM);
        // Android 11 起只看得见声明了 SDK 动作的应用
        ResolveInfo sister = new ResolveInfo();
        sister.activityInfo = new ActivityInfo();
        sister.activityInfo.packageName = "com.example.game";
        sister.activityInfo.name = "com.example.game.Main";
        // Only com.example.game resolves this action, so it is the only app checkAppInstalled
        // accepts.
        pm.addResolveInfoForIntent(new Intent("com.ssc.moki.internal.AppInstalledAction"), sister);
        startSdk(builder(1));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();

        AtomicInteger queried = new AtomicInteger();
        iim.queryInstalledPackages(queried::incrementAndGet);
        // The callback has already run exactly once when queryInstalledPackages returns.
        assertEquals(1, queried.get());
        assertTrue(iim.getPackages().contains("com.example.game"));
        assertTrue(iim.getPackages().contains("com.example.other"));
        // The FLAG_SYSTEM package is left out of the list.
        assertFalse(iim.getPackages().contains("com.android.system"));

        assertTrue(iim.checkAppInstalled("com.example.game"));
        // com.example.other is installed but does not declare the action, so it reads as not
        // installed.
        assertFalse(iim.checkAppInstalled("com.example.other"));
        // Empty and null names give false rather than throwing.
        assertFalse(iim.checkAppInstalled(""));
        assertFalse(iim.checkAppInstalled(null));
    }
}
