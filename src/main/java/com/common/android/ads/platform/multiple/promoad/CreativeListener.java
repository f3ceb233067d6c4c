/*
 * Callback for promo creatives: one method reports a change of the current creative, the other
 * reports a creative that has finished loading.
 */
package com.common.android.ads.platform.multiple.promoad;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;

public interface CreativeListener {
    void onCurrentCreativeChanged(DfpCustomPromo cachedCreative);

    void onCreativeLoaded(DfpCustomPromo cachedCreative);
}
