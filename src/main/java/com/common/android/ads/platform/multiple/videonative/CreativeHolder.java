/*
 * Carries one creative for the video-native flow: a key, a listener, and either a native custom
 * format ad or a DfpCustomPromo. CreativeStore indexes holders by key, and the interstitial
 * activity reads the target and the native ad from them. The native-ad constructor also uses the
 * key as the display name. The promo constructor leaves the display name null until setDisplayName
 * is called.
 */
package com.common.android.ads.platform.multiple.videonative;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

public class CreativeHolder {
    private String key = null;
    private String displayName = null;
    private VideoNativeListener target;
    private DfpCustomPromo promo;
    private NativeCustomFormatAd nativeAd;

    public CreativeHolder() {
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public DfpCustomPromo getPromo() {
        return this.promo;
    }

    public VideoNativeListener getTarget() {
        return this.target;
    }

    public NativeCustomFormatAd getNativeAd() {
        return this.nativeAd;
    }

    public String getKey() {
        return this.key;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public CreativeHolder(final String key, final VideoNativeListener target, final NativeCustomFormatAd nativeAd) {
        this.key = key;
        // The display name starts equal to the key, for example "unitA" for both, until
        // setDisplayName changes it.
        this.displayName = key;
        this.target = target;
        this.nativeAd = nativeAd;
    }

    public CreativeHolder(final String key, final VideoNativeListener target, final DfpCustomPromo promo) {
        this.key = key;
        this.target = target;
        this.promo = promo;
    }
}
