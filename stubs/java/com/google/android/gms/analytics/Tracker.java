/*
 * Nothing is sent: each call only logs, and setScreenName just stores the name that later hits
 * print.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for an analytics tracker: logs each setting and hit under its tracking id.
 */
public class Tracker {
    private static final String TAG = "GoogleAnalytics";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
        Log.i(TAG, mTrackingId + ": tracker created");
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i(TAG, mTrackingId + ": advertising id collection " + enabled);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.i(TAG, mTrackingId + ": auto activity tracking " + enabled);
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void setClientId(String clientId) {
        Log.i(TAG, mTrackingId + ": client id " + clientId);
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, mTrackingId + ": hit " + params + " on screen " + mScreenName);
    }
}
