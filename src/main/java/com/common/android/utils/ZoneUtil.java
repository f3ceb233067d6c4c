/*
 * Reads two locale facts from the device: whether the system sets the time zone automatically, and
 * an upper-case country code taken from the first non-empty source among the SIM, the mobile
 * network and the default Locale.
 */
package com.common.android.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class ZoneUtil {

    /**
     * 是否开启了 "自动设置时区"
     */
    public static boolean isAutoTimeZone(Context context) {
        // When the setting is absent, the read returns the default of 0, so such a device counts
        // as not using an automatic time zone.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) == 1;
    }

    /**
     * 国家代码(大写): SIM 卡, 其次运营商网络, 最后系统语言设置
     */
    public static String getCountryCode() {
        String code = null;
        // Without an application context, both telephony lookups are skipped and only the Locale
        // supplies the code.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                code = tm.getSimCountryIso();
                if (TextUtils.isEmpty(code)) {
                    code = tm.getNetworkCountryIso();
                }
            }
        }
        // TextUtils.isEmpty treats both null and "" as missing, so an empty SIM value falls
        // through to the network value and then to the Locale.
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing independent of the device language, so SIM "gb" gives
        // "GB"; a null result becomes "", so callers never receive null.
        return code == null ? "" : code.toUpperCase(Locale.US);
    }
}
