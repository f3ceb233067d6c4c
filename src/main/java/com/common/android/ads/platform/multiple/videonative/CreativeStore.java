/*
 * Process-wide list of CreativeHolder objects, looked up by their key with linear scans.
 * addCreative keeps at most one holder per key by removing any older holder with the same key
 * before appending the new one. The interstitial activity reads holders from this list using its
 * unit id.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.text.TextUtils;

import java.util.ArrayList;

public class CreativeStore {
    private static CreativeStore instance = null;
    private ArrayList<CreativeHolder> creatives = new ArrayList<>();

    public static CreativeStore getInstance() {
        if (instance == null) {
            synchronized (CreativeStore.class) {
                if (instance == null) {
                    instance = new CreativeStore();
                }
            }
        }


        return instance;
    }

    public boolean hasCreative(String key) {
        // Null and empty keys report false without scanning. A holder whose own key is null never
        // matches, because the comparison is called on the argument.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        boolean bResult = false;
        for (CreativeHolder creative : creatives) {
            if (key.equals(creative.getKey())) {
                bResult = true;
                break;
            }
        }

        return bResult;
    }

    public void removeCreative(String key) {
        CreativeHolder creative = getCreative(key);
        if (creative != null) {
            creatives.remove(creative);
        }
    }

    public void addCreative(CreativeHolder creative) {
        if (creative == null) {
            return;
        }
        // A holder that replaces another is appended at the end, not put in the old position. For
        // example, with keys [a, b], adding a new a gives [b, a].
        if (hasCreative(creative.getKey())) {
            removeCreative(creative.getKey());
        }
        creatives.add(creative);
    }

    /**
     * The key must be non-null, because unlike hasCreative this method calls equals on it without
     * a check. It returns the first holder whose key matches, or null.
     */
    public CreativeHolder getCreative(String key) {
        for (CreativeHolder creative : creatives) {
            if (key.equals(creative.getKey())) {
                return creative;
            }
        }

        return null;
    }

}
