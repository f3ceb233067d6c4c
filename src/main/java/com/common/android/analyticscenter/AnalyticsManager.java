/*
 * Lazily created singleton that copies a string map into a Bundle and forwards the event to
 * AnalyticsCenter for Firebase.
 */
package com.common.android.analyticscenter;

import android.os.Bundle;

import java.util.Map;

public class AnalyticsManager {
    private static AnalyticsManager instance;

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * The next getInstance call creates a new manager.
     */
    public static synchronized void destroy() {
        instance = null;
    }

    public void sendEventByMap(String eventName, Map<String, String> params) {
        Bundle bundle = new Bundle();
        // A null map still sends the event, with an empty bundle.
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                bundle.putString(e.getKey(), e.getValue());
            }
        }
        AnalyticsCenter.getInstace().sendEvent2Firebase(eventName, bundle);
    }
}
