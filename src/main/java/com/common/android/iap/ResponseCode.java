/*
 * Maps billing response codes to readable names, which IabResult uses in its log text.
 */
package com.common.android.iap;

public class ResponseCode {

    // BillingResponseCode -3..8
    private static final String[] NAMES = {"SERVICE_TIMEOUT", "FEATURE_NOT_SUPPORTED", "SERVICE_DISCONNECTED", "OK",
            "USER_CANCELED", "SERVICE_UNAVAILABLE", "BILLING_UNAVAILABLE", "ITEM_UNAVAILABLE", "DEVELOPER_ERROR",
            "ERROR", "ITEM_ALREADY_OWNED", "ITEM_NOT_OWNED"};

    public static String getMessage(int code) {
        if (code >= -3 && code <= 8) {
            // The code is shifted by 3, so code -3 reads index 0 and code 8 reads index 11, the
            // last entry.
            return NAMES[code + 3];
        }
        // 11: 未setup/未配置, 无网络, 无数据
        if (code == 11) {
            return "IAP_NOT_READY";
        }
        // Any other code, for example 9, gives "UNKNOWN_9".
        return "UNKNOWN_" + code;
    }
}
