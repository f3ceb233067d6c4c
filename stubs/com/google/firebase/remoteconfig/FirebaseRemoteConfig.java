// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): fetchAndActivate reads, on a worker thread,
// the flat JSON object (key -> string/number/boolean) in the file named by the system property "firebase.remoteconfig.file".
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private volatile Map<String, String> activated = Collections.emptyMap();
    private volatile FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The settings are stored but never used, so fetch interval and timeout values have no effect
     * here, unlike Firebase.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /**
     * The task always completes with true on success, whereas Firebase gives false when the
     * fetched values were already activated.
     */
    public Task<Boolean> fetchAndActivate() {
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                activated = read(System.getProperty("firebase.remoteconfig.file"));
                tcs.setResult(true);
            } catch (Exception e) {
                tcs.setException(e instanceof IOException ? e : new IOException(e));
            }
        }, "RemoteConfigFetch").start();
        return tcs.getTask();
    }

    private static Map<String, String> read(String path) throws IOException {
        if (path == null) {
            throw new IOException("firebase.remoteconfig.file is not set");
        }
        JsonElement root;
        try (Reader r = new FileReader(path)) {
            root = JsonParser.parseReader(r);
        }
        if (!root.isJsonObject()) {
            throw new IOException(path + " is not a JSON object");
        }
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            values.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return values;
    }

    public String getString(String key) {
        String v = activated.get(key);
        return v == null ? "" : v;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(activated.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
