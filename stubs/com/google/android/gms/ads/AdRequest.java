// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads): an ad request (no targeting the stand-in reads).
package com.google.android.gms.ads;

public class AdRequest {
    protected AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
