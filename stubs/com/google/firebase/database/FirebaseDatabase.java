// Stand-in for Firebase Realtime Database (com.google.firebase.database): one in-memory JSON tree per process.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class FirebaseDatabase {
    static final Gson GSON = new Gson();
    // the tree; also the lock for every read and write
    static final JsonObject ROOT = new JsonObject();
    private static FirebaseDatabase instance;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    // stand-in only: tests start from an empty tree
    public static void clear() {
        synchronized (ROOT) {
            for (String key : new ArrayList<>(ROOT.keySet())) {
                ROOT.remove(key);
            }
        }
    }
}
