/*
 * Static gate for ad analytics: each send method returns at once unless enable() has been called,
 * and otherwise forwards scene/action events or named Bundle events to the AnalyticsCenter
 * singleton. reportShowFailure builds on sendEventToFirebase, so the same gate applies to it.
 */
package com.common.android.ads.base;

import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.utils.Utils;

public class AdsEventReporter {

    /**
     * Process-wide switch that is off by default, so nothing is reported until enable() runs.
     */
    private static boolean enabled = false;

    public static void disable() { enabled = false; }

    public static void enable() { enabled = true; }

    public static void sendAdsEvent(String scene, String action) {
        if (!enabled) return;
        AnalyticsCenter.getInstace().sendAdsEvents(scene, action);
    }

    public static void sendAdsEventWithExtra(String scene, String action, Bundle data) {
        if (!enabled) return;
        AnalyticsCenter.getInstace().sendAdsEventsWithExtra(scene, action, data);
    }

    /**
     * 传递数据给Firebase
     * @param eventName
     * @param data
     */
    public static void sendEventToFirebase(String eventName, Bundle data) {
        if (!enabled) return;
        // When this debug switch is on, the event is only logged and not sent; data must be
        // non-null here because toString() is called on it.
        if (Utils.isDisableAdsEventToastInDebugMode()) {
            TLog.i("TAG", "AdsEventToast Disabled: eventName = " + eventName +
                    ", data:" + data.toString());
            return;
        }
        AnalyticsCenter.getInstace().sendEvent2Firebase(eventName, data);
    }

    /**
     * 上报广告播放失败的统计，并且把失败原因放进data, 如果有值的话
     * @param reason
     */
    public static void reportShowFailure(String reason) {
        Bundle data = new Bundle();
        // A null or empty reason leaves the key out, so call_ads_show is sent with an empty
        // Bundle.
        if (!TextUtils.isEmpty(reason)) {
            data.putString("show_failed_reason", reason);
        }
        sendEventToFirebase("call_ads_show", data);

    }

}
