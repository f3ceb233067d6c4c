/*
 * Robolectric tests of app and device queries on InternalInterfaceManager. The first test sets a
 * version name and storage stats before the SDK starts, then checks the app name, version, free
 * space and the icon that is saved in the background. The second test changes the default Locale,
 * the shadow TelephonyManager's country values and the auto-time-zone setting to check the country
 * code and the China decision, and it restores the JVM defaults in finally.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/** 应用与设备信息, 应用图标的保存与路径 */
public class AppInfoTest extends SdkTestCase {

    @Test
    public void appAndDeviceInfoAndTheSavedIcon() {
        Context app = RuntimeEnvironment.getApplication();
        // The version name is set before the host and SDK start, so getAppCurrentVersion sees
        // 2.3.4.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3.4";
        // ShadowStatFs uses 4096-byte blocks, so the 2560 available blocks are 10,485,760 bytes,
        // exactly the 10 MiB asserted below; the 5000 free blocks would give a different figure.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 2560);
        startHost();
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        // Before startSdk no icon has been saved, so the path is an empty string rather than null.
        assertEquals("", iim.getAppIconPath());

        startSdk(builder(1));
        assertEquals("Common SDK", iim.getAppName());
        assertEquals("2.3.4", iim.getAppCurrentVersion());
        assertEquals(10, iim.getFreeSpace());
        // 启动时在后台保存应用图标
        runUntil(() -> !iim.getAppIconPath().isEmpty(), 20000);
        File icon = new File(iim.getAppIconPath());
        // The icon is written as appicon.png under the AppIcon folder of the app's external files
        // directory.
        assertEquals(new File(app.getExternalFilesDir("AppIcon"), "appicon.png"), icon);
        assertTrue(icon.length() > 0);
    }

    @Test
    public void countryCodeAndChinaRules() {
        // The default time zone and Locale are JVM-wide and this test changes both, so they are
        // saved here and restored in finally.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            Context app = RuntimeEnvironment.getApplication();
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            startSdk(builder(1));
            InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
            // 国家代码: SIM 卡, 其次运营商网络, 最后系统语言
            Locale.setDefault(Locale.US);
            // With a US Locale and no SIM or network country, the code is US, so the device is not
            // China.
            assertFalse(iim.isCN());
            Locale.setDefault(Locale.CHINA);
            assertEquals("CN", iim.getCountryCode());
            assertTrue(iim.isCN());
            // A network country takes priority over the Locale, and the lower-case "gb" comes back
            // as "GB".
            shadowOf(tm).setNetworkCountryIso("gb");
            assertEquals("GB", iim.getCountryCode());
            // The SIM country takes priority over the network value, so the code switches back to
            // CN.
            shadowOf(tm).setSimCountryIso("cn");
            assertEquals("CN", iim.getCountryCode());
            assertTrue(iim.isCN());

            // 自动时区时只看时区
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
            // With automatic time zone on, New York gives false even though the SIM still says cn;
            // Asia/Urumqi counts as China.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            assertFalse(iim.isCN());
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Urumqi"));
            assertTrue(iim.isCN());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }
}
