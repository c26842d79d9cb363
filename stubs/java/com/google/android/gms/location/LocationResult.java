package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/**
 * Stand-in for a batch of fused location fixes.
 */
public final class LocationResult {
    private final List<Location> mLocations;

    LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public List<Location> getLocations() {
        return mLocations;
    }
}
