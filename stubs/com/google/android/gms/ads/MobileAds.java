// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads): SDK init and the global request configuration.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static volatile RequestConfiguration requestConfiguration;

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        Log.i("MobileAds", "initialize (stand-in)");
        if (listener != null) {
            // The status passed on has no members of its own here, unlike the SDK's map of adapter
            // statuses.
            StandInAds.post(() -> listener.onInitializationComplete(new InitializationStatus() {
            }));
        }
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
        Log.i("MobileAds", "setRequestConfiguration: tagForChild=" + configuration.tagForChildDirectedTreatment
                + ", maxAdContentRating=" + configuration.maxAdContentRating);
    }
}
