// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.nativead): a loaded native ad (no assets in the stand-in).
package com.google.android.gms.ads.nativead;

import android.util.Log;

public abstract class NativeAd {
    /**
     * Only logs; the real destroy() is abstract.
     */
    public void destroy() {
        Log.d("NativeAd", "destroy");
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
