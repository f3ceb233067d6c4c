/*
 * Supplies the verification config and reads a test-mode switch from application meta-data.
 */
package com.common.android.realname.verify;

import com.common.android.analyticscenter.utils.Util;
import com.common.android.utils.CustomActivityManager;

public class RealNameHelper {

    // 本地校验, 无需在线服务配置
    public static Object getConfig() {
        return null;
    }

    // application meta-data "RealNameTestMode", 缺省 false
    public static boolean isTestMode() {
        // parseBoolean returns true only for the text "true" in any letter case; null or any other
        // text gives false.
        return Boolean.parseBoolean(Util.getMetaData(CustomActivityManager.getInstance().getApplicationContext(), "RealNameTestMode"));
    }
}
