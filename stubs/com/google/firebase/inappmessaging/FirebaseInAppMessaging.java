// Stand-in for Firebase In-App Messaging (com.google.firebase.inappmessaging): logs triggers and keeps them in CALLS; no UI.
package com.google.firebase.inappmessaging;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseInAppMessaging {
    // stand-in only: {"triggerEvent", name}, for tests
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());
    private static FirebaseInAppMessaging instance;

    public static synchronized FirebaseInAppMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseInAppMessaging();
        }
        return instance;
    }

    public void triggerEvent(String eventName) {
        Log.i("FirebaseInAppMessaging", "triggerEvent: " + eventName);
        CALLS.add(new Object[]{"triggerEvent", eventName});
    }
}
