// Stand-in for Firebase Realtime Database (com.google.firebase.database): an immutable copy of one node.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps one JSON node: getValue() turns it recursively into maps, lists and primitives, while
 * getValue(Class) maps it with Gson rather than Firebase's own class mapper.
 */
public class DataSnapshot {
    private final JsonElement node;

    DataSnapshot(JsonElement node) {
        this.node = node;
    }

    // null, String, Long/Double, Boolean, Map or List
    public Object getValue() {
        return toObject(node);
    }

    public <T> T getValue(Class<T> cls) {
        return node == null ? null : FirebaseDatabase.GSON.fromJson(node, cls);
    }

    private static Object toObject(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                map.put(c.getKey(), toObject(c.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement c : e.getAsJsonArray()) {
                list.add(toObject(c));
            }
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            double d = p.getAsDouble();
            long l = p.getAsLong();
            return d == l ? (Object) l : (Object) d;
        }
        return p.getAsString();
    }
}
