/*
 * Merges fused-provider locations from Google Play services with platform GPS fixes into one
 * shared FinalLocationInfo and reports it through a LocationUpdateCallback. startLocationUpdate
 * registers the fused request first. Only if that succeeds does it register the GPS listener, plus
 * a satellite-status callback and an NMEA listener on API 24+, all on the constructor's looper.
 * NMEA sentences feed the inner parser, whose GGA fix quality decides whether GPS fixes are
 * accepted; fused fixes take over only after GPS has gone quiet. stopLocationUpdate removes every
 * registration and is also called internally on failure or when GPS is disabled.
 */
package de.ralrazo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Map;

public class UnifiedLocationManager {
    private LocationManager mLocationManager;
    private FusedLocationProviderClient mFusedLocationClient;
    String TAG = "UnifiedLocationManager";
    private OnNmeaMessageListener mNmeaListener;
    private GnssStatus.Callback mGnssStatusCallback;
    /**
     * All fused, GPS, GNSS-status and NMEA callbacks run on this looper. Only the constructor sets
     * it.
     */
    Looper mLooper = null;
    /**
     * In milliseconds. startLocationUpdate replaces it, and updateLocationFused uses it to decide
     * when GPS counts as silent.
     */
    int mReportInterval = 1000;
    /**
     * Ends up false if either registration failed, and stopLocationUpdate(true) clears it.
     */
    boolean mIsLocationUpdates = false;
    /**
     * A single parser instance whose position accumulates fields across sentences, so the quality
     * read from it is the last GGA value seen.
     */
    NMEA mParser = new NMEA();
    private LocationUpdateCallback mCallback;
    /**
     * The same object is handed to every callback and its fields are overwritten in place, so a
     * consumer that keeps it will see later updates.
     */
    private FinalLocationInfo mFinalLocation = new FinalLocationInfo();

    /**
     * Copies each delivered fused location into a fresh LocationInfo before offering it to
     * mFinalLocation.
     */
    private LocationCallback mFusedLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            for (Location location : locationResult.getLocations()) {
                LocationInfo li = new LocationInfo();
                li.latitude = location.getLatitude();
                li.longitude = location.getLongitude();
                li.altitude = location.getAltitude();
                li.hrms = location.getAccuracy();
                li.provider = location.getProvider();
                li.timestamp = location.getTime();
                mFinalLocation.updateLocationFused(li);
                // Notifies only while GPS is not the chosen source; while GPS is chosen, fused
                // fixes stay silent.
                if (mCallback != null && !mFinalLocation.isGpsLocation) {
                    mCallback.onCallbackTriggered(mFinalLocation);
                }
            }
        }
    };

    /**
     * Unlike the fused path, this notifies on every GPS fix. It does so even when low NMEA quality
     * made updateLocationGps ignore the fix, in which case getFinalLocation still returns the
     * fused fix.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationInfo li = new LocationInfo();
            li.latitude = location.getLatitude();
            li.longitude = location.getLongitude();
            li.altitude = location.getAltitude();
            li.hrms = location.getAccuracy();
            li.provider = location.getProvider();
            li.timestamp = location.getTime();
            mFinalLocation.updateLocationGps(li);
            if (mCallback != null) {
                mCallback.onCallbackTriggered(mFinalLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (mCallback != null) {
                mCallback.onGpsDisabled();
            }
            // Disabling GPS tears down both the GPS and the fused registrations and clears
            // mIsLocationUpdates, after the callback has been told.
            stopLocationUpdate(true);
        }
    };

    /**
     * Each implementation writes parsed fields straight into the shared position. It returns false
     * when a field is missing or unparsable, and fields already written before the failure stay in
     * place.
     */
    interface SentenceParser {
        boolean parseSentence(String[] tokens, NMEA.GPSPosition position);
    }

    /**
     * Failure to initialize either provider, GPS being switched off, or a new location.
     */
    public interface LocationUpdateCallback {
        void onInitializeFailed();
        void onGpsDisabled();
        void onCallbackTriggered(FinalLocationInfo finalLocation);
    }

    public class LocationInfo {
        public double latitude;
        public double longitude;
        public double altitude;
        public double hrms;
        public long timestamp;
        public String provider;
    }

    /**
     * Holds the latest fused and GPS fixes plus the NMEA quality and the count of satellites used.
     * isGpsLocation selects which fix getFinalLocation returns.
     */
    public class FinalLocationInfo {
        public LocationInfo locationFused = new LocationInfo();
        public LocationInfo locationGps = new LocationInfo();
        boolean isGpsLocation = false;
        public int quality = QUALITY_INVALID;
        public int noOfSatellites = 0;
        double hdop = 0;

        static final int QUALITY_INVALID = 0;
        /**
         * Exclusive upper bound of the GGA quality values for which GPS fixes are accepted.
         */
        static final int QUALITY_RANGE = 3;


        public LocationInfo getFinalLocation() {
            if (isGpsLocation)
                return locationGps;
            return locationFused;
        }

        // Fused location only takes over once GPS has been silent for longer than the report interval plus one second
        void updateLocationFused(LocationInfo locationFused) {
            // Example with mReportInterval 1000: a fused fix 1500 ms after the last accepted GPS
            // fix is dropped, while one 2500 ms after it replaces locationFused. Until a GPS fix
            // is accepted, locationGps.timestamp is 0, so fused fixes pass.
            if (locationFused.timestamp - locationGps.timestamp > mReportInterval + 1000) {
                this.locationFused = locationFused;
                isGpsLocation = false;
            }
        }
        
        void updateLocationGps(LocationInfo locationGps) {
            // Only a last GGA quality of 1 or 2 passes. Quality 0 or 4 keeps the previous GPS fix
            // and leaves the source choice unchanged.
            if (quality > QUALITY_INVALID && quality < QUALITY_RANGE) {
                this.locationGps = locationGps;
                isGpsLocation = true;
            }
        }

        void updateQuality(int quality) {
            this.quality = quality;
        }

        void updateSatellites(int satellites) {
            this.noOfSatellites = satellites;
        }
    }

    /*
    Convert Latitude string like 5115.29607,N into a decimal latitude
    @param {String} latitude string to parse
    @return {Float} decimal latitude
    */
    static float Latitude2Decimal(String value, String suffix) {
        // Expects degrees in two digits followed by minutes. Input shorter than three characters,
        // such as an empty field, gives 0. Example: 5115.29607 gives 15.29607/60 = 0.25493, plus
        // 51 = 51.25493, and S makes it negative.
        if (value.length() < 3)
            return 0;

        float D = Float.parseFloat(value.substring(2)) / 60;
        D += Float.parseFloat(value.substring(0, 2));

        if (suffix.startsWith("S"))
            D = -D;
        return D;
    }

    /**
     * Convert Longitude string like 1241.34210,E into a decimal longitude
     *
     * @param {String} longitude string to parse
     * @return {Float} decimal longitude
     */
    static float Longitude2Decimal(String value, String suffix) {
        // Same scheme with three degree digits. Example: 01241.34210 gives 12 + 41.3421/60 =
        // 12.68904, and W makes it negative. Input shorter than four characters gives 0.
        if (value.length() < 4)
            return 0;

        float D = Float.parseFloat(value.substring(3)) / 60;
        D += Float.parseFloat(value.substring(0, 3));

        if (suffix.startsWith("W"))
            D = -D;

        return D;
    }

    /**
     * Dispatches sentences by their type token to parsers that all update one GPSPosition. Fields
     * persist between sentences, so the position mixes the latest values from each sentence type.
     */
    public static class NMEA {

        GPSPosition position = new GPSPosition();

        /*
        GPS position data
        */
        public class GPSPosition {
            /**
             * Holds the hhmmss.ss field as a plain number; for example, 123519.00 becomes
             * 123519.0.
             */
            public float time;
            public float lat;
            public float lon;
            public boolean fixed;
            public int quality;
            public float dir;
            public float altitude;
            public float velocity;

            public GPSPosition() {
                time = 0.0F;
                lat = 0.0F;
                lon = 0.0F;
                fixed = false;
                quality = 0;
                dir = 0.0F;
                altitude = 0.0F;
                velocity = 0.0F;

            }

            @Override
            public String toString() {
                return String.format("POSITION: lat: %f, lon: %f, time: %f, Q: %d, dir: %f, alt: %f, vel: %f", lat, lon, time, quality, dir, altitude, velocity);
            }

            /**
             * Runs after every parsed sentence so that fixed follows quality. Only GgaParser
             * changes quality.
             */
            public void updatefix() {
                fixed = quality > 0;
            }
        }

        /*
        * Parsers for the supported NMEA sentence types
        */
        private final Map<String, SentenceParser> sentenceParsers = new HashMap<>();

        /**
         * Initializes Parser
         */
        public NMEA() {
            // Both GP and GN talker GGA sentences share the GGA parser. The other types are
            // registered only for the GP talker, so, for example, a GNRMC sentence changes nothing
            // but updatefix.
            sentenceParsers.put("GPGGA", new GgaParser());
            sentenceParsers.put("GNGGA", new GgaParser());
            sentenceParsers.put("GPGLL", new GllParser());
            sentenceParsers.put("GPRMC", new RmcParser());
            sentenceParsers.put("GPRMZ", new RmzParser());
            sentenceParsers.put("GPVTG", new VtgParser());
        }

        /*
        Try to parse data read from the GPS to get the location
        */
        public boolean parse(String nmeaSentence) {
            // Returns true for any $-prefixed sentence that yields at least one token, whether or
            // not its type is known or its fields parsed; the parser's own result is discarded.
            if (nmeaSentence.startsWith("$")) {
                // split drops trailing empty fields, so a short sentence makes a parser index past
                // the end, which its catch absorbs.
                String[] tokens = nmeaSentence.substring(1).split(",");
                if (tokens.length > 0) {
                    String type = tokens[0];
                    if (sentenceParsers.containsKey(type)) {
                        sentenceParsers.get(type).parseSentence(tokens, position);
                    }
                    position.updatefix();
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        }

        /**
         * Reads time, latitude, longitude and fix quality, then altitude as sea-level altitude
         * plus geoid separation (fields 9 and 11). For example, 545.4 + 46.9 gives 592.3, the
         * height above the ellipsoid.
         */
        class GgaParser implements SentenceParser {
            @Override
            public boolean parseSentence(String[] tokens, GPSPosition position) {
                try {
                    position.time = Float.parseFloat(tokens[1]);
                    position.lat = Latitude2Decimal(tokens[2], tokens[3]);
                    position.lon = Longitude2Decimal(tokens[4], tokens[5]);
                    position.quality = Integer.parseInt(tokens[6]);
                    position.altitude = Float.parseFloat(tokens[9]);
                    float geoid_height = Float.parseFloat(tokens[11]);
                    position.altitude = position.altitude + geoid_height;
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        }

        /**
         * GLL orders its fields differently from GGA: latitude in 1–2, longitude in 3–4 and time
         * in 5. Quality is left untouched.
         */
        class GllParser implements SentenceParser {
            @Override
            public boolean parseSentence(String[] tokens, GPSPosition position) {
                try {
                    position.lat = Latitude2Decimal(tokens[1], tokens[2]);
                    position.lon = Longitude2Decimal(tokens[3], tokens[4]);
                    position.time = Float.parseFloat(tokens[5]);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        }

        /**
         * Skips status field 2 and sets speed over ground (in knots in NMEA) and track angle.
         * Altitude and quality are left as they were.
         */
        class RmcParser implements SentenceParser {
            @Override
            public boolean parseSentence(String[] tokens, GPSPosition position) {
                try {
                    position.time = Float.parseFloat(tokens[1]);
                    position.lat = Latitude2Decimal(tokens[3], tokens[4]);
                    position.lon = Longitude2Decimal(tokens[5], tokens[6]);
                    position.velocity = Float.parseFloat(tokens[7]);
                    position.dir = Float.parseFloat(tokens[8]);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        }

        /**
         * Uses only the first field, the true track in degrees.
         */
        class VtgParser implements SentenceParser {
            @Override
            public boolean parseSentence(String[] tokens, GPSPosition position) {
                try {
                    position.dir = Float.parseFloat(tokens[1]);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        }

        /**
         * Overwrites altitude with the first field, replacing any value that came from GGA.
         */
        class RmzParser implements SentenceParser {
            @Override
            public boolean parseSentence(String[] tokens, GPSPosition position) {
                try {
                    position.altitude = Float.parseFloat(tokens[1]);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Requests high-accuracy updates with the interval, the minimum interval and the maximum
     * batching delay all equal, so fixes arrive one at a time at that pace. Any failure, such as a
     * SecurityException without location permission, reports onInitializeFailed and stops
     * everything, which also nulls mFusedLocationClient.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdatesFused(int reportInterval) {
        try {
            LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, reportInterval)
                    .setWaitForAccurateLocation(false)
                    .setMinUpdateIntervalMillis(reportInterval)
                    .setMaxUpdateDelayMillis(reportInterval)
                    .build();

            mFusedLocationClient.requestLocationUpdates(locationRequest,
                    mFusedLocationCallback, mLooper);
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onInitializeFailed();
            }
            stopLocationUpdate(true);
        }
    }

    /**
     * Registers GPS with zero minimum time and distance, so every fix is delivered. The
     * GNSS-status and NMEA listeners exist only on API 24+, hence the version check. A failure
     * reports onInitializeFailed and stops everything, which also nulls mLocationManager.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdatesGps(int reportInterval) {

        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener, mLooper);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mLocationManager.registerGnssStatusCallback(mGnssStatusCallback, new Handler(mLooper));
                mLocationManager.addNmeaListener(mNmeaListener, new Handler(mLooper));
            }

        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onInitializeFailed();
            }
            stopLocationUpdate(true);
        }
    }

    /**
     * Checks for GPS hardware, regardless of whether the provider is switched on.
     */
    boolean hasGpsSensor(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public boolean isGpsEnabled(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    void openLocationSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Location permission must already be granted, since the request methods only report failure
     * through onInitializeFailed.
     */
    public void startLocationUpdate(Context context, int reportInterval, LocationUpdateCallback callback) {
        mReportInterval = reportInterval;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mCallback = callback;

        // Fused goes first. If it fails, stopLocationUpdate nulls mFusedLocationClient and the
        // check below skips GPS registration.
        requestLocationUpdatesFused(reportInterval);
        if (mFusedLocationClient == null)
            return;
        requestLocationUpdatesGps(reportInterval);
        // A GPS failure also nulls mLocationManager, so this is true only when both registrations
        // succeeded.
        mIsLocationUpdates = mLocationManager != null;

    }

    /**
     * Each source is removed only while its handle is set, and the handle is then nulled, so a
     * repeated call only touches the flag. With enableStop false, mIsLocationUpdates stays as it
     * was.
     */
    public void stopLocationUpdate(boolean enableStop) {

        //Fused location
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mFusedLocationCallback);
            mFusedLocationClient = null;
        }

        //GPS location
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
            // Mirrors the API 24+ check under which these listeners were registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
                mLocationManager.removeNmeaListener(mNmeaListener);
            }
            mLocationManager = null;
        }
        if (enableStop)
            mIsLocationUpdates = false;

    }


    /**
     * The GNSS-status and NMEA listeners are built only on API 24+. Below that they stay null and
     * are never registered.
     */
    public UnifiedLocationManager(Looper looper) {
        mLooper = looper;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mGnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    super.onStarted();
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    super.onFirstFix(ttffMillis);
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    super.onSatelliteStatusChanged(status);
                    // Counts only the satellites used in the current fix; for example, 14 reported
                    // with 8 used in the fix stores 8.
                    final int satellites = status.getSatelliteCount();
                    int satUsed = 0;
                    for (int i = 0; i < satellites; ++i) {
                        if (status.usedInFix(i))
                            ++satUsed;
                    }
                    mFinalLocation.updateSatellites(satUsed);
                }
            };
            mNmeaListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    if (mParser.parse(message)) {
                        // Every sentence accepted by parse refreshes quality, so the value is the
                        // last GGA quality even when this message was of another type.
                        mFinalLocation.updateQuality(mParser.position.quality);

                    }
                }
            };
        }
    }
}
