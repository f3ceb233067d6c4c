// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.admanager): an Ad Manager request with custom targeting.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

public class AdManagerAdRequest extends AdRequest {
    /**
     * Never read in this stub; the SDK exposes it through getCustomTargeting.
     */
    private final Map<String, String> customTargeting;

    private AdManagerAdRequest(Map<String, String> targeting) {
        customTargeting = targeting;
    }

    public static class Builder {
        private final Map<String, String> targeting = new HashMap<>();

        public Builder() {
        }

        public Builder addCustomTargeting(String key, String value) {
            targeting.put(key, value);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(new HashMap<>(targeting));
        }
    }
}
