/*
 * Tests how the activity forwards positions from the GPS and fused providers to the core's
 * onLocationUpdate, how it reports GPS status, and the NMEA parser in UnifiedLocationManager.
 * start can grant fine location permission, then launches the activity and requests updates every
 * 1000 ms from the core's thread. fix can send a GGA sentence with the given fix quality before
 * the location, so that the quality is known when the position arrives. The expected update arrays
 * read latitude, longitude, altitude, accuracy, a flag, quality, another value and time.
 */
package de.ralrazo;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Shadow of the location manager from the latest start, used to feed fixes and to inspect
     * listeners.
     */
    private ShadowLocationManager gps;

    private Dot3dActivity start(boolean permitted) throws Exception {
        if (permitted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Dot3dActivity activity = Host.launch();
        gps = shadowOf(activity.getSystemService(LocationManager.class));
        Host.offMain(() -> activity.startLocationUpdates(1000));
        Host.idle();
        return activity;
    }

    private void fix(String provider, int quality, double lat, long time) {
        // A quality below zero sends no sentence, so the quality already held stays in force.
        if (quality >= 0) gps.simulateNmeaMessage("$GPGGA,123519,4807.038,N,01131.000,E," + quality + ",08,0.9,545.4,M,46.9,M,,*47", time);
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(13.4);
        l.setAltitude(35);
        l.setAccuracy(4);
        l.setTime(time);
        // The elapsed time is the same moment in nanoseconds: 10000 ms gives 10,000,000,000 ns.
        l.setElapsedRealtimeNanos(time * 1000000);
        gps.simulateLocation(l);
        Host.idle();
    }

    private static Object[] last() {
        List<Object[]> updates = NativeCore.callsOf("onLocationUpdate");
        return updates.isEmpty() ? null : updates.get(updates.size() - 1);
    }

    private boolean listening() {
        // Listening on either provider counts.
        return !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
                || !gps.getLocationUpdateListeners(LocationManager.FUSED_PROVIDER).isEmpty();
    }

    @Test
    public void gpsAndFusedFixesReachTheCoreUntilStopped() throws Exception {
        Dot3dActivity activity = start(true);
        fix(LocationManager.GPS_PROVIDER, 1, 48.1, 10000);
        // A GPS fix of quality 1 reports its own position with the flag true.
        assertArrayEquals(new Object[] {48.1, 13.4, 35.0, 4.0, true, 1, 0, 10000L}, last());
        fix(LocationManager.FUSED_PROVIDER, -1, 52.5, 20000);
        // The fused fix sends no sentence, so quality 1 is carried over and the flag is false.
        assertArrayEquals(new Object[] {52.5, 13.4, 35.0, 4.0, false, 1, 0, 20000L}, last());
        Host.offMain(activity::stopLocationUpdates);
        assertFalse(listening());
    }

    @Test
    public void noPermissionIsDeniedAndGpsSwitchedOffStopsBoth() throws Exception {
        start(false);
        // Without permission the first status sent is "access_denied".
        assertEquals("access_denied", NativeCore.callsOf("onGpsStatusUpdate").get(0)[0]);
        // Launching again clears the recorded calls, so index 0 below is the first status of this
        // second launch.
        start(true);
        assertTrue(listening());
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.idle();
        assertArrayEquals(new Object[] {"disabled"}, NativeCore.callsOf("onGpsStatusUpdate").get(0));
        // Switching off GPS removed the listeners of both providers.
        assertFalse(listening());
    }

    @Test
    public void gpsLeadsOnlyWithQualityOneOrTwoAndFusedWaitsTillGpsIsQuiet() throws Exception {
        start(true);
        fix(LocationManager.GPS_PROVIDER, 0, 48.0, 10000);
        // A GPS fix of quality 0 reports latitude 0.0 with the flag false.
        assertArrayEquals(new Object[] {0.0, false, 0}, new Object[] {last()[0], last()[4], last()[5]});
        fix(LocationManager.GPS_PROVIDER, 2, 48.2, 11000);
        assertArrayEquals(new Object[] {48.2, true, 2}, new Object[] {last()[0], last()[4], last()[5]});
        fix(LocationManager.FUSED_PROVIDER, -1, 52.0, 13000);
        fix(LocationManager.GPS_PROVIDER, 2, 48.3, 12000);
        fix(LocationManager.FUSED_PROVIDER, -1, 52.1, 14001);
        assertEquals(52.1, last()[0]);
        fix(LocationManager.GPS_PROVIDER, 3, 48.4, 15000);
        // A GPS fix of quality 3 does not lead: the update repeats the fused latitude 52.1 with
        // the flag false, carrying only the new quality.
        assertArrayEquals(new Object[] {52.1, false, 3}, new Object[] {last()[0], last()[4], last()[5]});
        // Six fixes give five updates, so one is dropped; the fused fix at 14001 comes 2001 ms
        // after the GPS fix at 12000 and does get through.
        assertEquals(5, NativeCore.callsOf("onLocationUpdate").size());
    }

    @Test
    public void nmeaSentencesFillOnePosition() {
        UnifiedLocationManager.NMEA nmea = new UnifiedLocationManager.NMEA();
        UnifiedLocationManager.NMEA.GPSPosition p = nmea.position;
        // A sentence without a leading "$" is rejected.
        assertFalse(nmea.parse("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"));
        assertTrue(nmea.parse("$GNGGA,123519,4807.038,S,01131.000,W,2,08,0.9,545.4,M,46.9,M,,*47"));
        // ddmm.mmm becomes degrees: 48 + 7.038/60 = 48.1173, and S or W makes it negative; the
        // altitude is 545.4 + 46.9 = 592.3.
        assertArrayEquals(new float[] {123519, -48.1173f, -11.516667f, 592.3f}, new float[] {p.time, p.lat, p.lon, p.altitude}, 1e-4f);
        assertTrue(p.fixed && p.quality == 2);
        // Empty fields are still accepted but leave fixed and time as they were.
        assertTrue(nmea.parse("$GPGGA,,,,,,0,,,,,,,,*47"));
        assertTrue(p.fixed && p.time == 123519);
        nmea.parse("$GPRMC,123520,A,5115.29607,N,01241.34210,E,022.4,084.4,230394,003.1,W*6A");
        // 51 + 15.29607/60 = 51.254935 and 12 + 41.34210/60 = 12.689035; speed and course are
        // taken as given.
        assertArrayEquals(new float[] {123520, 51.254935f, 12.689035f, 22.4f, 84.4f}, new float[] {p.time, p.lat, p.lon, p.velocity, p.dir}, 1e-4f);
        nmea.parse("$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48");
        // The true-track field overwrites the direction.
        assertEquals(54.7f, p.dir, 1e-4f);
        assertTrue(nmea.parse("$GPGLL,4916.45,N,12311.12,W,225444,A"));
        // Longitude 123 + 11.12/60 = 123.18533, negated for W.
        assertArrayEquals(new float[] {225444, 49.274166f, -123.18533f}, new float[] {p.time, p.lat, p.lon}, 1e-4f);
        assertTrue(nmea.parse("$GPGLL,,,,,,V,N"));
        // An empty GLL with status V leaves the time unchanged.
        assertEquals(225444f, p.time, 0f);
        // Empty value and hemisphere give 0.
        assertEquals(0f, UnifiedLocationManager.Latitude2Decimal("", ""), 0f);
    }
}
