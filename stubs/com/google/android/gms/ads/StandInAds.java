// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads): stand-in-only switches and helpers shared by the loads and shows.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class StandInAds {
    // tests set this to make every load fail with "No fill."
    public static volatile boolean noFill;

    private StandInAds() {
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // null when the unit fills, else the error the load reports
    public static LoadAdError loadError(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return new LoadAdError(1, "Invalid request.");
        }
        return noFill ? noFillError() : null;
    }

    static LoadAdError noFillError() {
        return new LoadAdError(3, "No fill.");
    }

    // full-screen show: showed, impression, (reward), dismissed; no UI
    public static void show(final FullScreenContentCallback cb, final Runnable reward) {
        if (cb != null) {
            post(cb::onAdShowedFullScreenContent);
            post(cb::onAdImpression);
        }
        if (reward != null) {
            post(reward);
        }
        if (cb != null) {
            post(cb::onAdDismissedFullScreenContent);
        }
    }
}
