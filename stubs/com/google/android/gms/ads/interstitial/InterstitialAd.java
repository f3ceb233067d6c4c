// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.interstitial): an AdMob interstitial; show() shows no UI.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInAds;

public abstract class InterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback cb) {
        final LoadAdError error = StandInAds.loadError(adUnitId);
        StandInAds.post(() -> {
            if (error != null) {
                cb.onAdFailedToLoad(error);
            } else {
                cb.onAdLoaded(new InterstitialAd() {
                });
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Ignores the activity, unlike the SDK, which presents the ad in it.
     */
    public void show(Activity activity) {
        StandInAds.show(callback, null);
    }
}
