// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.admanager): an Ad Manager interstitial; show() shows no UI,
// so its creative sends no app event.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInAds;

public abstract class AdManagerInterstitialAd {
    private FullScreenContentCallback callback;
    private AppEventListener appEventListener;

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            final AdManagerInterstitialAdLoadCallback cb) {
        final LoadAdError error = StandInAds.loadError(adUnitId);
        StandInAds.post(() -> {
            if (error != null) {
                cb.onAdFailedToLoad(error);
            } else {
                cb.onAdLoaded(new AdManagerInterstitialAd() {
                });
            }
        });
    }

    public void setAppEventListener(AppEventListener listener) {
        appEventListener = listener;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Ignores the activity, unlike the SDK, which presents the ad in it; the app event listener is
     * never called.
     */
    public void show(Activity activity) {
        StandInAds.show(callback, null);
    }
}
