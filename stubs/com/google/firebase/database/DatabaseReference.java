// Stand-in for Firebase Realtime Database (com.google.firebase.database): a path in the in-memory tree. setValue writes
// at once; addValueEventListener posts one onDataChange with the node as it is then.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference {
    // listeners whose delivery is still pending (one entry per add)
    private static final List<ValueEventListener> PENDING = Collections.synchronizedList(new ArrayList<>());

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * The key is not checked here, whereas Firebase throws a DatabaseException for keys containing
     * '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String key) {
        return new DatabaseReference(path + "/" + key);
    }

    public Task<Void> setValue(Object value) {
        JsonElement el = value == null ? null : FirebaseDatabase.GSON.toJsonTree(value);
        String[] keys = keys();
        synchronized (FirebaseDatabase.ROOT) {
            JsonObject node = FirebaseDatabase.ROOT;
            for (int i = 0; i < keys.length - 1; i++) {
                JsonElement next = node.get(keys[i]);
                if (next == null || !next.isJsonObject()) {
                    if (el == null || el.isJsonNull()) {
                        return Tasks.forResult(null);
                    }
                    next = new JsonObject();
                    node.add(keys[i], next);
                }
                node = next.getAsJsonObject();
            }
            String last = keys[keys.length - 1];
            if (el == null || el.isJsonNull()) {
                node.remove(last);
            } else {
                node.add(last, el);
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * Unlike Firebase, which calls onDataChange with the current data and then again after each
     * change at the path, this stub delivers one snapshot only; later setValue calls do not reach
     * the listener, and removeEventListener only cancels that first delivery if it has not yet
     * run.
     */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        PENDING.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (PENDING.remove(listener)) {
                listener.onDataChange(new DataSnapshot(read()));
            }
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        PENDING.removeAll(Collections.singleton(listener));
    }

    // a copy of the node, or null when absent
    private JsonElement read() {
        synchronized (FirebaseDatabase.ROOT) {
            JsonElement node = FirebaseDatabase.ROOT;
            for (String key : keys()) {
                node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
            }
            return node == null ? null : node.deepCopy();
        }
    }

    private String[] keys() {
        List<String> keys = new ArrayList<>();
        for (String k : path.split("/")) {
            if (!k.isEmpty()) {
                keys.add(k);
            }
        }
        return keys.toArray(new String[0]);
    }
}
