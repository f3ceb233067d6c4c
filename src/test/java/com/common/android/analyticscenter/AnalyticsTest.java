/*
 * Checks that MkSDK forwards game and ads analytics to Firebase, and that ads_ events follow a
 * remote switch over the host's choice. Logged calls are read back from FirebaseAnalytics.CALLS,
 * where each entry holds the event name at index 1 and its Bundle at index 2. events() renders
 * them as sorted text so that whole lists can be compared as strings.
 */
package com.common.android.analyticscenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.common.android.InternalInterfaceManager;
import com.common.android.SdkTestCase;
import com.common.android.ads.base.AdsEventReporter;
import com.common.android.utils.MkSDK;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/** 游戏统计事件与广告事件上报 */
public class AnalyticsTest extends SdkTestCase {

    private static List<String> events(String prefix) {
        List<String> events = new ArrayList<>();
        // Iteration holds the list's lock, so calls logged from other threads cannot change it
        // mid-loop.
        synchronized (FirebaseAnalytics.CALLS) {
            for (Object[] call : FirebaseAnalytics.CALLS) {
                if (((String) call[1]).startsWith(prefix)) {
                    Bundle b = (Bundle) call[2];
                    // A TreeMap orders parameters by key, so each event prints the same way every
                    // run.
                    TreeMap<String, Object> params = new TreeMap<>();
                    for (String key : b.keySet()) {
                        params.put(key, b.get(key));
                    }
                    events.add(call[1] + " " + params);
                }
            }
        }
        return events;
    }

    @Test
    public void gameEventsReachFirebase() {
        MkSDK.init(builder(1));
        // The first argument becomes the event name, and action, label and value become
        // parameters.
        MkSDK.getInstance().onAnalytics("level", "start", "l1", 3);
        MkSDK.getInstance().onAnalytics("menu", "open");
        HashMap<String, Object> ad = new HashMap<>();
        ad.put("Category", "ads");
        ad.put("Action", "click");
        ad.put("Label", "banner");
        MkSDK.getInstance().onAdsAnalytics(ad);
        // An empty map logs nothing; the expected list holds three events.
        MkSDK.getInstance().onAdsAnalytics(new HashMap<>());
        assertEquals("[level {action=start, label=l1, value=3}, menu {action=open}, ads {action=click, label=banner}]",
                events("").toString());
    }

    @Test
    public void nothingIsLoggedWithoutTheFirebaseType() {
        // This analytic type set leaves out Firebase, so no call is logged.
        MkSDK.init(builder(1).setAnalyticTypes(8));
        MkSDK.getInstance().onAnalytics("level", "start");
        assertTrue(FirebaseAnalytics.CALLS.isEmpty());
    }

    @Before
    public void adsEventsOff() {
        AdsEventReporter.disable(); // 开关是静态的, 不随 SDK 重置
    }

    private static final String LOADED = "ads_loaded {ads_id=/1000/example/interstitial}";

    @Test
    public void adsEventsFollowTheRemoteSwitch() throws Exception {
        // The remote file turns enable_ads_event on, and the loaded interstitial then produces
        // both ads_request and ads_loaded.
        System.setProperty("firebase.remoteconfig.file", tempFile("rc.json", "{\"enable_ads_event\": 1}"));
        startSdk(builder(1));
        runUntil(() -> events("ads_").contains(LOADED), 20000);
        assertTrue(events("ads_").contains("ads_request {AdID=/1000/example/interstitial}"));
    }

    @Test
    public void remoteSwitchOffWinsOverTheHost() throws Exception {
        System.setProperty("firebase.remoteconfig.file", tempFile("rc.json", "{\"enable_ads_event\": 0}"));
        // The host enables ads events twice over, yet the fetched value 0 overrides both.
        AdsEventReporter.enable();
        startSdk(builder(1).enableAdsEvent(true));
        // Ads initialization is reached first, and the extra second gives any ads_ event time to
        // appear.
        runUntil(() -> InternalInterfaceManager.getInstance().isNetworkIsReady(), 20000); // 广告已初始化
        runFor(1000);
        assertEquals("[]", events("ads_").toString());
    }

    @Test
    public void hostSwitchIsUsedWhenTheFetchFails() {
        // No remote file is named here, so the fetch fails and the builder's enableAdsEvent(true)
        // decides.
        startSdk(builder(1).enableAdsEvent(true));
        runUntil(() -> events("ads_").contains(LOADED), 20000);
    }
}
