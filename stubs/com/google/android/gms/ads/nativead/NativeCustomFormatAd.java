// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.nativead): a custom-format ad, text assets by name.
package com.google.android.gms.ads.nativead;

public interface NativeCustomFormatAd {
    CharSequence getText(String assetName);

    void destroy();

    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
