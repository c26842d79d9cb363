/*
 * Checks how the activity ties screen and system events to the native core: binding the sensor
 * service on resume, orientation locks, focus, the wake lock, volume keys and the periodic
 * rotation poll. Calls the core would make run through Host.offMain. The core's side is read back
 * from the calls recorded by NativeCore.callsOf.
 */
package de.ralrazo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.Surface;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void resumeBindsTheTangoServiceAndItsConnectionReachesTheCore() throws Exception {
        Dot3dActivity activity = Host.launch();
        // The first service started after launch is the bind to the sensor service. Its connection
        // is then fetched from the application shadow so the test can call it by hand.
        Intent bind = shadowOf(activity).getNextStartedService();
        assertEquals(new ComponentName("com.google.tango", "com.google.atap.tango.TangoService"), bind.getComponent());
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        // Launch already connected the service, and the core was told with 0, 0, the device name
        // and two empty strings.
        assertArrayEquals(new Object[] {0, 0, "TangoDevice", "", ""}, NativeCore.callsOf("onJavaSensorConnected").get(0));
        // Calling onServiceDisconnected directly stands for the service dropping. The idle lets
        // the activity's posted work reach the core.
        bound.get(0).onServiceDisconnected(bind.getComponent());
        Host.idle();
        assertArrayEquals(new Object[] {0, 0, "TangoDevice"}, NativeCore.callsOf("onJavaSensorDisconnected").get(0));
    }

    @Test
    public void orientationFocusWakeLockAndVolumeKeysReachTheirTargets() throws Exception {
        Dot3dActivity activity = Host.launch();
        // The lock calls come off the main thread, as the core's do, and the requested orientation
        // is read right after each one.
        Host.offMain(activity::lockScreenOrientationPortrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Host.offMain(activity::lockScreenOrientationLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Host.offMain(activity::unlockScreenOrientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // Gaining focus sets landscape and losing it sets sensor orientation, whatever the lock
        // calls set before. The core receives each focus change in order.
        activity.onWindowFocusChanged(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.onWindowFocusChanged(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertEquals(true, NativeCore.callsOf("onJavaAppFocusChanged").get(0)[0]);
        assertEquals(false, NativeCore.callsOf("onJavaAppFocusChanged").get(1)[0]);

        // Wake lock changes need an idle before the held state is read. getLatestWakeLock is the
        // lock most recently created.
        Host.offMain(activity::wakeLock);
        Host.idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Host.offMain(activity::wakeUnLock);
        Host.idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Volume down is consumed and forwarded as keycode, action and two zeros. The key-up of A
        // is not forwarded, so only one call is recorded.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertArrayEquals(new Object[] {KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_DOWN, 0, 0}, NativeCore.callsOf("handleDispatchedKeyEvents").get(0));
        assertEquals(1, NativeCore.callsOf("handleDispatchedKeyEvents").size());
    }

    @Test
    public void rotationIsPolledEveryTwoSecondsWhileResumed() throws Exception {
        ActivityController<Dot3dActivity> controller = Host.launch(Host.launchIntent());
        Dot3dActivity activity = controller.get();
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // Rotation is sampled every 2000 ms. At 1900 ms the field still holds ROTATION_0, and at
        // 2000 ms it has picked up 270.
        Host.idleFor(1900);
        assertEquals(Surface.ROTATION_0, (int) ReflectionHelpers.getField(activity, "mDeviceOrientation"));
        Host.idleFor(100);
        assertEquals(Surface.ROTATION_270, (int) ReflectionHelpers.getField(activity, "mDeviceOrientation"));
        // After pause the polling stops. Even 4000 ms later, two full periods, the new rotation 90
        // is never read.
        controller.pause();
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Host.idleFor(4000);
        assertEquals(Surface.ROTATION_270, (int) ReflectionHelpers.getField(activity, "mDeviceOrientation"));
    }
}
