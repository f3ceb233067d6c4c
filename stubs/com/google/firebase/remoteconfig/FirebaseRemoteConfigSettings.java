// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): fetch settings.
package com.google.firebase.remoteconfig;

/**
 * Keeps only a minimum fetch interval, twelve hours unless set.
 */
public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long seconds) {
        minimumFetchIntervalInSeconds = seconds;
    }

    public static class Builder {
        private long seconds = 12 * 3600;

        public Builder() {
        }

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            this.seconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(seconds);
        }
    }
}
