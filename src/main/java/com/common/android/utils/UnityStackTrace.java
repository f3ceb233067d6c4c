/*
 * Turns a Unity-style stack trace string into a list with one map per frame, reading one line per
 * frame. Lines that the pattern cannot match are skipped, so an empty or unparsable trace gives an
 * empty list, not null.
 */
package com.common.android.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnityStackTrace {
    // Class:Method (args) (at File:Line)
    private static final Pattern FRAME = Pattern.compile(
            "^\\s*([^(]+?)[:.](\\.?[^:.(\\s]+)\\s*\\([^)]*\\)(?:\\s*\\(at (.*):(\\d+)\\))?");

    /**
     * 每一帧一个 map: "class", "method", "file"(未知为 ""), "line"(未知为 "0")
     */
    public static List<Map<String, String>> parseStackTraceString(String stackTrace) {
        List<Map<String, String>> nodes = new ArrayList<>();
        if (TextUtils.isEmpty(stackTrace)) {
            return nodes;
        }
        for (String line : stackTrace.split("\n")) {
            Matcher m = FRAME.matcher(line);
            if (!m.find()) {
                continue;
            }
            Map<String, String> node = new HashMap<>();
            // The lazy class group stretches to the last ':' or '.' that still lets "(...)" follow
            // the method, so "Foo.Bar:Baz ()" gives class "Foo.Bar" and method "Baz".
            node.put("class", m.group(1).trim());
            node.put("method", m.group(2));
            String file = m.group(3);
            // File text that begins with "<" counts as unknown and is stored as empty.
            node.put("file", file == null || file.startsWith("<") ? "" : file);
            node.put("line", m.group(4) == null ? "0" : m.group(4));
            nodes.add(node);
        }
        return nodes;
    }
}
