/*
 * The Builder keeps only the interval: the priority and the other three settings are ignored,
 * unlike Play services, which applies them.
 */
package com.google.android.gms.location;

/**
 * Stand-in for a fused location request; the client uses its interval.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    final long mIntervalMillis;

    private LocationRequest(long intervalMillis) {
        mIntervalMillis = intervalMillis;
    }

    public static final class Builder {
        private final long mIntervalMillis;

        public Builder(int priority, long intervalMillis) {
            mIntervalMillis = intervalMillis;
        }

        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(mIntervalMillis);
        }
    }
}
