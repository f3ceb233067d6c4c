/*
 * Sits between an ad controller and an outer listener, forwarding each callback to whichever
 * listener is current and remembering the id of the unit that last opened. Plain callbacks reach
 * any AdsListener. The WithInfo callbacks reach only a listener that implements
 * AdsListenerWithInfo, except expanded, which falls back to the plain onAdsExpanded. unitKeys
 * picks the comma-separated unit list from test settings, a remote value or meta-data, and Unit
 * exposes the parsed id of one key.
 */
package com.common.android.ads;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.AdsListenerWithInfo;
import com.common.android.ads.platform.multiple.AdUnitParser;
import com.common.android.ads.platform.multiple.BannerAd;
import com.common.android.ads.platform.multiple.MultipleAdController;
import com.common.android.ads.tools.AdsTools;
import com.common.android.utils.CustomActivityManager;

/**
 * 控制器与广告之间的中转监听器：把回调转给外层listener（AdsManager或JNI类），
 * 并记住最后展示的广告单元id（AdsManager.getAdid）。
 */
class AdUnitHolder implements AdsListenerWithInfo {
    /**
     * Written only in onAdsExpandedWithInfo; stays null until a BannerAd or MultipleAdController
     * has opened.
     */
    volatile String adUnitId;
    /**
     * Replaced by the controllers' setListener at any time; volatile so callback threads see the
     * latest value.
     */
    volatile AdsListener listener;

    public String getAdUnitId() {
        return adUnitId;
    }

    private AdsListenerWithInfo withInfo() {
        // Read once into a local, so the type check and the cast act on the same object even if
        // the field changes in between.
        AdsListener l = listener;
        return l instanceof AdsListenerWithInfo ? (AdsListenerWithInfo) l : null;
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        // Each plain callback copies the volatile field once, so the null check and the call act
        // on the same listener even if setListener runs in between; a null listener silently drops
        // the event.
        AdsListener l = listener;
        if (l != null) {
            l.onAdsLoaded(adType);
        }
    }

    @Override
    public void onAdsFailed(AdType adType, AdError2 errorCode) {
        AdsListener l = listener;
        if (l != null) {
            l.onAdsFailed(adType, errorCode);
        }
    }

    @Override
    public void onAdsClicked(AdType adType) {
        AdsListener l = listener;
        if (l != null) {
            l.onAdsClicked(adType);
        }
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        AdsListener l = listener;
        if (l != null) {
            l.onAdsCollapsed(adType);
        }
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        AdsListener l = listener;
        if (l != null) {
            l.onAdsExpanded(adType);
        }
    }

    // a listener without info (JNI) still learns that the ad opened
    @Override
    public void onAdsExpandedWithInfo(AdType adType, Object adObj) {
        // Any other adObj type leaves the previous id in place.
        if (adObj instanceof BannerAd) {
            adUnitId = ((BannerAd) adObj).getAdUnitId();
        } else if (adObj instanceof MultipleAdController) {
            adUnitId = ((MultipleAdController) adObj).getAdUnitId();
        }
        AdsListenerWithInfo l = withInfo();
        if (l != null) {
            l.onAdsExpandedWithInfo(adType, adObj);
        } else {
            // With no info-aware listener, the event is delivered through the plain callback
            // instead; the other WithInfo callbacks are simply dropped in this case.
            onAdsExpanded(adType);
        }
    }

    @Override
    public void onAdsLoadedWithInfo(AdType adType, Object adObj) {
        AdsListenerWithInfo l = withInfo();
        if (l != null) {
            l.onAdsLoadedWithInfo(adType, adObj);
        }
    }

    @Override
    public void onAdsFailedWithInfo(AdType adType, AdError2 errorCode, Object adObj) {
        AdsListenerWithInfo l = withInfo();
        if (l != null) {
            l.onAdsFailedWithInfo(adType, errorCode, adObj);
        }
    }

    @Override
    public void onAdsClickedWithInfo(AdType adType, Object adObj) {
        AdsListenerWithInfo l = withInfo();
        if (l != null) {
            l.onAdsClickedWithInfo(adType, adObj);
        }
    }

    @Override
    public void onAdsCollapsedWithInfo(AdType adType, Object adObj) {
        AdsListenerWithInfo l = withInfo();
        if (l != null) {
            l.onAdsCollapsedWithInfo(adType, adObj);
        }
    }

    /**
     * 广告单元key列表（逗号分隔）：测试模式用"TestAds_<name>"，否则远程配置不为空时用远程配置，
     * 再否则用meta-data "Pad <name>"/"Phone <name>"
     */
    static String[] unitKeys(String name, String remote) {
        // Example for name Rewarded: outside test mode, a remote value "A,B" yields {"A","B"};
        // with a null or empty remote value the meta-data key is "Pad Rewarded" on a tablet and
        // "Phone Rewarded" otherwise.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String unitIds;
        if (AdsTools.isTestAds(context)) {
            unitIds = AdsTools.getTestAdsInfo(context, "TestAds_" + name);
        } else if (!TextUtils.isEmpty(remote)) {
            unitIds = remote;
        } else {
            unitIds = AdsTools.getMetaData(context, (AdsTools.isTablet(context) ? "Pad " : "Phone ") + name);
        }
        // A null or empty list gives an empty array rather than the single empty string that split
        // would return. split keeps spaces and inner empty entries (" A,,B" gives {" A","","B"}),
        // so callers trim and skip empties.
        return TextUtils.isEmpty(unitIds) ? new String[0] : unitIds.split(",");
    }

    // AdUnitParser.getAdUnitId() is protected
    static final class Unit extends AdUnitParser {
        /**
         * key is a single entry from unitKeys; getAdUnitId may return null, and callers then fall
         * back to the raw key.
         */
        Unit(String key) {
            super(key);
        }

        @Override
        public String getAdUnitId() {
            return super.getAdUnitId();
        }
    }
}
