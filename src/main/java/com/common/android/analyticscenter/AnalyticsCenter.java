/*
 * Sends events to Firebase Analytics when bit 64 of analyticsType is set, and in debug mode also
 * logs them through DebugUtil. sendEvent uses the category as the Firebase event name and packs
 * action, label and value into a Bundle; sendAdsEvents packs the ad unit id. The context comes
 * from startSession or, before that, from CustomActivityManager. setDebugMode must be called
 * before startSession for the start-up check to run.
 */
package com.common.android.analyticscenter;

import android.content.Context;
import android.os.Bundle;

import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.utils.DebugUtil;
import com.common.android.utils.CustomActivityManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计入口; analyticsType 的 64 位为 Firebase Analytics
 */
public class AnalyticsCenter {
    private static final String TAG = "AnalyticsCenter";
    private static final int FIREBASE = 64;

    protected static AnalyticsCenter instance;

    private Context context;
    private boolean debugMode = false;
    private int plateform = 32;
    /**
     * Defaults to the Firebase bit, so events reach Firebase even before startSession sets a
     * value.
     */
    private int analyticsType = FIREBASE;

    protected AnalyticsCenter() {
    }

    public static AnalyticsCenter getInstace() {
        // Locks on every call, so creation and destroy never overlap.
        synchronized (AnalyticsCenter.class) {
            if (instance == null) {
                instance = new AnalyticsCenter();
            }
            return instance;
        }
    }

    public static void destroy() {
        synchronized (AnalyticsCenter.class) {
            instance = null;
        }
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * @param storeCode 商店代码 (getAppStoreCode())
     */
    public void setPlateform(int storeCode) {
        plateform = storeCode;
    }

    public void startSession(Context context, int analyticsType) {
        // Only the application context is kept.
        this.context = context.getApplicationContext();
        this.analyticsType = analyticsType;
        TLog.d(TAG, "startSession: store = " + plateform + ", analyticsType = " + analyticsType);
        if (debugMode) {
            DebugUtil.checkSdkInitInfo(this.context, platforms(), true);
        }
    }

    public void sendEvent(String category, String action, String label, long value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        // label is left out when null, and value when negative; sendEvent(category, action) passes
        // null and -1, so only action is sent.
        if (label != null) {
            params.putString("label", label);
        }
        if (value >= 0) {
            params.putLong("value", value);
        }
        if (debugMode) {
            DebugUtil.logEvent(getContext(), platforms(), true, category, action, label, value);
        }
        sendEvent2Firebase(category, params);
    }

    public void sendEvent(String category, String action) {
        sendEvent(category, action, null, -1);
    }

    public void sendEvent2Firebase(String eventName, Bundle params) {
        Context ctx = getContext();
        // Example: an analyticsType of 8 has bit 64 clear, so nothing is sent to Firebase.
        if (ctx == null || (analyticsType & FIREBASE) == 0) {
            return;
        }
        TLog.d(TAG, "Firebase event: " + eventName + " " + params);
        FirebaseAnalytics.getInstance(ctx).logEvent(eventName, params);
    }

    public void sendAdsEvents(String eventName, String adUnitId) {
        sendAdsEventsWithExtra(eventName, adUnitId, null);
    }

    public void sendAdsEventsWithExtra(String eventName, String adUnitId, Bundle extra) {
        Bundle params = new Bundle();
        params.putString("ads_id", adUnitId);
        if (extra != null) {
            // Extra is added after ads_id, so an ads_id key in extra overrides the given unit id.
            params.putAll(extra);
        }
        sendEvent2Firebase(eventName, params);
    }

    private Context getContext() {
        return context != null ? context : CustomActivityManager.getInstance().getApplicationContext();
    }

    private List<Integer> platforms() {
        List<Integer> list = new ArrayList<>();
        // Collects the bits of analyticsType among 4, 8 and 64, in that order; for example, 72
        // gives [8, 64].
        for (int p : new int[]{4, 8, FIREBASE}) {
            if ((analyticsType & p) != 0) {
                list.add(p);
            }
        }
        return list;
    }
}
