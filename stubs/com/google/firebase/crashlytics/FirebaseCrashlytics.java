// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): logs recorded throwables and keeps them in CALLS.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {
    // stand-in only: {"recordException", throwable}, for tests
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());
    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void recordException(Throwable t) {
        Log.e("FirebaseCrashlytics", "recordException", t);
        CALLS.add(new Object[]{"recordException", t});
    }
}
