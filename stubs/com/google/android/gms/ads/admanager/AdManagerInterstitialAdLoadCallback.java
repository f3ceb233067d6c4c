// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.admanager): Ad Manager interstitial load result (subclasses call super).
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.LoadAdError;

public abstract class AdManagerInterstitialAdLoadCallback {
    public void onAdLoaded(AdManagerInterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
