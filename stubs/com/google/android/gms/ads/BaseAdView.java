// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads): a banner view. It stays empty (sized to its AdSize);
// loadAd follows the stand-in fill rule and reports to the AdListener; nothing fires after destroy().
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private volatile boolean destroyed;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize size) {
        setMinimumWidth(size.getWidthInPixels(getContext()));
        setMinimumHeight(size.getHeightInPixels(getContext()));
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        final LoadAdError error = StandInAds.loadError(adUnitId);
        StandInAds.post(() -> {
            AdListener l = adListener;
            if (destroyed || l == null) {
                return;
            }
            if (error != null) {
                l.onAdFailedToLoad(error);
            } else {
                l.onAdLoaded();
            }
        });
    }

    public void pause() {
        Log.d("BaseAdView", "pause " + adUnitId);
    }

    public void resume() {
        Log.d("BaseAdView", "resume " + adUnitId);
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
