// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.admanager): an Ad Manager banner view (see BaseAdView);
// the empty view sends no app event.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public final class AdManagerAdView extends BaseAdView {
    private AppEventListener appEventListener;

    public AdManagerAdView(Context context) {
        super(context);
    }

    // the first size is the one the view takes
    public void setAdSizes(AdSize... sizes) {
        if (sizes.length > 0) {
            setAdSize(sizes[0]);
        }
    }

    public void setAppEventListener(AppEventListener listener) {
        appEventListener = listener;
    }

    public void loadAd(AdManagerAdRequest request) {
        super.loadAd(request);
    }
}
