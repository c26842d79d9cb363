/*
 * Tests that gravity and gyroscope samples reach the core, with axes turned for the device model
 * and display rotation, and that the sensors stop again. launch sets the accelerometer and
 * gyroscope features and registers one sensor of each type before the activity starts. Start calls
 * run on a separate native-core thread. startFeeding sends samples while the start call waits,
 * because startGravity, for one, returns only after a sample arrives. Gravity readings are checked
 * through the recorded javaGravityUpdate calls; gyroscope readings are read from the activity's
 * field.
 */
package de.ralrazo;

import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {

    /**
     * Created per test instance and added to the sensor manager in launch, before the activity
     * starts and looks for them.
     */
    private final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    private final Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private ShadowSensorManager sensors;
    private Dot3dActivity activity;

    private void launch(boolean accelerometer, boolean gyroscope) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, accelerometer);
        pm.setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, gyroscope);
        sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        sensors.addSensor(gravity);
        sensors.addSensor(gyro);
        activity = Host.launch();
    }

    private void sample(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    /** Calls start from the native core's thread and feeds samples until it returns; gives how many it took. */
    private int startFeeding(Runnable start, Sensor sensor, float... values) throws Exception {
        FutureTask<Void> call = new FutureTask<>(start, null);
        new Thread(call, "native-core").start();
        // At most ten samples are sent, one per round, and each round waits up to 300 ms for start
        // to return.
        for (int sent = 0; sent < 10; ) {
            Host.idle();
            // A sample sent before the activity registered its listener would reach nobody, so it
            // is not counted.
            if (sensors.hasListener(activity, sensor)) {
                sample(sensor, values);
                sent++;
            }
            try {
                call.get(300, TimeUnit.MILLISECONDS);
                return sent;
            } catch (TimeoutException e) {
                // not yet
            }
        }
        throw new AssertionError("start did not return");
    }

    private float[] gyroValues() {
        return ReflectionHelpers.getField(activity, "mGyroscopeValues");
    }

    private static Object[] lastGravity() {
        List<Object[]> updates = NativeCore.callsOf("javaGravityUpdate");
        return updates.get(updates.size() - 1);
    }

    @Test
    public void gravityAndGyroSamplesReachTheCoreTurnedForTheDevice() throws Exception {
        ShadowBuild.setModel("Nexus 10");
        launch(true, true);
        // One sample was enough for startGravity to return; on a Nexus 10 at rotation 0, gravity
        // (1, 2, 3) becomes (2, 1, 3).
        assertEquals(1, startFeeding(activity::startGravity, gravity, 1, 2, 3));
        assertArrayEquals(new Object[] {2f, 1f, 3f}, lastGravity());
        // A second start while gravity runs returns without any new sample, otherwise offMain
        // would time out.
        Host.offMain(activity::startGravity);
        startFeeding(activity::startGyro, gyro, 4, 5, 6);
        // The gyroscope (4, 5, 6) becomes (-5, -4, 6) at rotation 0.
        assertArrayEquals(new float[] {-5, -4, 6}, gyroValues(), 0);

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // The new rotation is expected to apply once the looper clock has moved on 2000 ms.
        Host.idleFor(2000);
        sample(gravity, 1, 2, 3);
        // At rotation 270 the gravity axes change sign compared with rotation 0: (-2, -1, 3).
        assertArrayEquals(new Object[] {-2f, -1f, 3f}, lastGravity());
        sample(gyro, 4, 5, 6);
        // The gyroscope at rotation 270 gives (5, 4, 6).
        assertArrayEquals(new float[] {5, 4, 6}, gyroValues(), 0);

        Host.offMain(activity::stopGravity);
        Host.offMain(activity::stopGyro);
        Host.idle();
        // Stopping both sensors unregistered every listener.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void withoutTheSensorFeaturesStartReturnsAtOnce() throws Exception {
        // With the gyroscope feature off, both start calls return without samples and neither
        // registers a listener.
        launch(true, false);
        Host.offMain(activity::startGravity);
        Host.offMain(activity::startGyro);
        assertTrue(sensors.getListeners().isEmpty());
    }
}
