package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for the Play services location API, whose real client talks to the Google Play
 * services app. This one hands on to Android's LocationManager.
 */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
