// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads): loads native and custom-format ads.
// Custom-format creatives come from the JSON file named by the system property "gms.ads.creatives":
// {"<adUnitId>": {"image_url": "...", "video_url": "...", "target_txt": "..."}}.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.Reader;

public class AdLoader {
    private final Builder b;

    private AdLoader(Builder b) {
        this.b = b;
    }

    public void loadAd(AdRequest request) {
        LoadAdError error = StandInAds.loadError(b.adUnitId);
        JsonObject creative = null;
        if (error == null && b.customListener != null) {
            // Only the local creatives file can fill a custom-format request; the SDK fetches the
            // creative over the network.
            creative = readCreative(b.adUnitId);
        }
        if (error == null && creative == null && b.nativeListener == null) {
            error = StandInAds.noFillError();
        }
        final LoadAdError err = error;
        final JsonObject assets = creative;
        StandInAds.post(() -> {
            if (err != null) {
                if (b.adListener != null) {
                    b.adListener.onAdFailedToLoad(err);
                }
                return;
            }
            if (assets != null) {
                b.customListener.onCustomFormatAdLoaded(new CustomFormatAd(assets));
            } else {
                // Any native request that does not fail gets an empty NativeAd with no assets,
                // unlike the SDK, which fills it from a served creative.
                b.nativeListener.onNativeAdLoaded(new NativeAd() {
                });
            }
            if (b.adListener != null) {
                b.adListener.onAdLoaded();
            }
        });
    }

    // the unit's entry in the creatives file, or null (no property, no file, no entry)
    private static JsonObject readCreative(String adUnitId) {
        String path = System.getProperty("gms.ads.creatives");
        if (path == null) {
            return null;
        }
        try (Reader r = new FileReader(path)) {
            JsonElement all = JsonParser.parseReader(r);
            JsonElement entry = all.isJsonObject() ? all.getAsJsonObject().get(adUnitId) : null;
            return entry != null && entry.isJsonObject() ? entry.getAsJsonObject() : null;
        } catch (Exception e) {
            Log.w("AdLoader", "creatives file " + path + ": " + e);
            return null;
        }
    }

    private static class CustomFormatAd implements NativeCustomFormatAd {
        private final JsonObject assets;

        CustomFormatAd(JsonObject assets) {
            this.assets = assets;
        }

        @Override
        public CharSequence getText(String assetName) {
            JsonElement e = assets.get(assetName);
            return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
        }

        @Override
        public void destroy() {
            Log.d("AdLoader", "custom format ad destroyed");
        }
    }

    public static class Builder {
        private final String adUnitId;
        private NativeCustomFormatAd.OnCustomFormatAdLoadedListener customListener;
        private NativeCustomFormatAd.OnCustomClickListener clickListener;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private NativeAdOptions nativeAdOptions;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /**
         * formatId is ignored and the creative is looked up by ad unit id alone, whereas the SDK
         * matches on the format id.
         */
        public Builder forCustomFormatAd(String formatId, NativeCustomFormatAd.OnCustomFormatAdLoadedListener listener,
                                         NativeCustomFormatAd.OnCustomClickListener clickListener) {
            this.customListener = listener;
            this.clickListener = clickListener;
            return this;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.nativeAdOptions = options;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
