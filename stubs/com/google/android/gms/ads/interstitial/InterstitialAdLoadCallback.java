// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.interstitial): interstitial load result (subclasses call super).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
