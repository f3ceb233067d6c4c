// Stand-in for Firebase Analytics (com.google.firebase.analytics): logs the calls and keeps them in CALLS; no network.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    // stand-in only: {"setUserId", id} and {"logEvent", name, Bundle copy or null}, for tests
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId: " + id);
        CALLS.add(new Object[]{"setUserId", id});
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? null : new Bundle(params);
        Log.i(TAG, "logEvent: " + name + " " + copy);
        CALLS.add(new Object[]{"logEvent", name, copy});
    }
}
