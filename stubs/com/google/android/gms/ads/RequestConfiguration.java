// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads): child-directed tag and max content rating.
package com.google.android.gms.ads;

public class RequestConfiguration {
    /**
     * Package-private fields stand in for the SDK's public getters, which this stub lacks.
     */
    final int tagForChildDirectedTreatment;
    final String maxAdContentRating;

    private RequestConfiguration(Builder b) {
        tagForChildDirectedTreatment = b.tag;
        maxAdContentRating = b.rating;
    }

    public static class Builder {
        private int tag = -1;
        private String rating = "";

        public Builder() {
        }

        public Builder setTagForChildDirectedTreatment(int tag) {
            this.tag = tag;
            return this;
        }

        public Builder setMaxAdContentRating(String rating) {
            this.rating = rating;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(this);
        }
    }
}
