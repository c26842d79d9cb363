/*
 * Checks small helpers of the app one at a time under Robolectric: the spinner adapter's row
 * colouring, the repeating progress updater, the names of the depth camera states, regex-based
 * file rewriting, per-device GL sizes and flags, and NMEA sentence parsing. Each test builds its
 * object directly, mostly against Host.context(), and reads the results back through that object
 * or the views it fills. The progress test drives time with Host.idleFor on the main looper,
 * because the updater's Handler posts to that looper.
 */
package de.ralrazo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.ralrazo.devices.DefaultDeviceInfo;
import de.ralrazo.devices.DeviceInfo;
import de.ralrazo.devices.HpSlate7ExtremeInfo;
import de.ralrazo.devices.Nexus7Info;
import de.ralrazo.devices.NvidiaTegraNoteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void spinnerAdapterHighlightsOnlyEntryZero() {
        Context context = Host.context();
        String[] entries = {"choose", "a", "b"};
        FrameLayout parent = new FrameLayout(context);
        // The colour is opaque green in ARGB. The plain ArrayAdapter, built from the same layout
        // and entries, gives the default row colour to compare against.
        ColoredSpinnerAdapter<String> adapter = new ColoredSpinnerAdapter<>(context, android.R.layout.simple_spinner_item, entries, 0xFF00FF00);
        ArrayAdapter<String> plain = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, entries);

        TextView first = (TextView) adapter.getView(0, null, parent);
        assertEquals("choose", first.getText().toString());
        assertEquals(0xFF00FF00, first.getCurrentTextColor());
        // The default colour is read from the plain adapter first, and the next assertion makes
        // sure it differs from the highlight. Without that check, the equality test after it would
        // pass even if every row were coloured.
        int asIs = ((TextView) plain.getView(2, null, parent)).getCurrentTextColor();
        assertTrue(asIs != 0xFF00FF00);
        assertEquals(asIs, ((TextView) adapter.getView(2, null, parent)).getCurrentTextColor());
    }

    @Test
    public void progressUpdaterShowsPercentEveryDelayUntilCancelled() {
        Context context = Host.context();
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        TextView label = new TextView(context);
        float[] progress = {0.456f};
        // The progress source is a one-element array, so the lambda reads a value the test changes
        // later. The updater posts to a main-looper Handler with a 500 ms delay.
        ProgressUpdater updater = new ProgressUpdater(new Handler(Looper.getMainLooper()), bar, 500, () -> progress[0], label);

        // A direct run() updates at once: 0.456 is 45.6 percent and shows as 46. This means the
        // value is rounded to a whole percent, not truncated.
        updater.run();
        assertEquals(46, bar.getProgress());
        assertEquals("46 %", label.getText().toString());
        progress[0] = 0.7f;
        // After 499 ms the re-posted run has not fired, so the label still shows 46. One more
        // millisecond reaches the 500 ms delay and picks up 0.7, shown as 70.
        Host.idleFor(499);
        assertEquals("46 %", label.getText().toString());
        Host.idleFor(1);
        assertEquals(70, bar.getProgress());
        assertEquals("70 %", label.getText().toString());
        // After cancel no further run fires. A full second later the bar and label still show 70,
        // although the source now returns 1.
        updater.cancel();
        progress[0] = 1f;
        Host.idleFor(1000);
        assertEquals(70, bar.getProgress());
        assertEquals("70 %", label.getText().toString());
    }

    @Test
    public void depthCameraStateNamesItsStates() {
        DepthCameraState state = new DepthCameraState();
        assertEquals(DepthCameraState.CAMERA_DISCONNECTED, state.get());
        assertEquals("CAMERA_DISCONNECTED", state.toString());
        state.set(DepthCameraState.CAMERA_CONNECTED);
        assertEquals("CAMERA_CONNECTED", state.toString());
        state.set(DepthCameraState.CAMERA_STREAMING);
        assertEquals("CAMERA_STREAMING", state.toString());
        // 3 is outside the three named states. get() still returns it, but toString() falls back
        // to NO State.
        state.set(3);
        assertEquals(3, state.get());
        assertEquals("NO State", state.toString());
    }

    @Test
    public void fileContentReplacerWritesEveryMatchToDestOnlyWhenFound() throws Exception {
        File src = new File(Host.context().getFilesDir(), "src.ini");
        File dest = new File(Host.context().getFilesDir(), "dest.ini");
        Files.write(src.toPath(), "a=1\nVerbosity=3\nb=3\n".getBytes("UTF-8"));

        // The pattern =3 matches twice, and both matches are replaced in the copy written to dest.
        // src keeps its original text.
        assertTrue(FileContentReplacer.replaceInFile(src.getPath(), dest.getPath(), "=3", "=0"));
        assertEquals("a=1\nVerbosity=0\nb=0\n", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
        assertEquals("a=1\nVerbosity=3\nb=3\n", new String(Files.readAllBytes(src.toPath()), "UTF-8"));
        // With no match the call returns false and the destination file is never created.
        assertFalse(FileContentReplacer.replaceInFile(src.getPath(), src.getPath() + "x", "c=", "d="));
        assertFalse(new File(src.getPath() + "x").exists());
        // The search string is used as a regular expression: the alternation matches Verbosity,
        // and only the matched text is replaced. dest is rebuilt from src, so the earlier =0
        // replacements are gone.
        assertTrue(FileContentReplacer.replaceInFile(src.getPath(), dest.getPath(), "c=|Verbosity", "V"));
        assertEquals("a=1\nV=3\nb=3\n", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
    }

    @Test
    public void devicesGiveTheirDocumentedSizesAndFlags() {
        DeviceInfo plain = new DefaultDeviceInfo(1920, 1200);
        // For 1920 x 1200 the fullscreen GL width stays 1920, while the height is 1168, 32 less
        // than the screen height.
        assertArrayEquals(new int[] {1920, 1168, 1512, 1092}, new int[] {plain.getReqFullscreenGLWidth(),
                plain.getReqFullscreenGLHeight(), plain.getReqSmallGLWidth(), plain.getReqSmallGLHeight()});
        assertFalse(plain.hasTegra3or4());
        int[][] gyro = plain.getGyroRotationTransform();
        assertArrayEquals(new int[][] {{-1, 0, 0}, {0, 1, 0}, {0, 0, 1}}, gyro);
        // Changing the returned matrix leaves the next call's result unchanged, so each call hands
        // out a fresh array.
        gyro[0][0] = 1;
        assertEquals(-1, plain.getGyroRotationTransform()[0][0]);

        DeviceInfo note = new NvidiaTegraNoteInfo(1280, 800);
        assertArrayEquals(new int[] {872, 692}, new int[] {note.getReqSmallGLWidth(), note.getReqSmallGLHeight()});
        DeviceInfo slate = new HpSlate7ExtremeInfo(1280, 800);
        // The slate reports the same descriptor as the note and sets both Tegra 4 flags.
        assertEquals("NVIDIA_TEGRA_NOTE", slate.getStringDescriptor());
        assertTrue(slate.hasTegra4() && slate.hasTegra3or4());

        // A width of 1500 still counts as the older model, while 1501 gives the 2013 model. The
        // two models differ in descriptor, Tegra 3 flag and small GL size.
        DeviceInfo older = new Nexus7Info(1500, 1000);
        DeviceInfo newer = new Nexus7Info(1501, 1000);
        assertEquals("NEXUS_7", older.getStringDescriptor());
        assertTrue(older.hasTegra3());
        assertArrayEquals(new int[] {872, 628}, new int[] {older.getReqSmallGLWidth(), older.getReqSmallGLHeight()});
        assertEquals("NEXUS_7_2013", newer.getStringDescriptor());
        assertFalse(newer.hasTegra3());
        assertArrayEquals(new int[] {1280, 960}, new int[] {newer.getReqSmallGLWidth(), newer.getReqSmallGLHeight()});
    }

    @Test
    public void nmeaParsesGgaPositionQualityAndAltitude() {
        UnifiedLocationManager.NMEA nmea = new UnifiedLocationManager.NMEA();
        // A string without the leading dollar sign and with a single field is rejected.
        assertFalse(nmea.parse("GPGGA,1"));
        // Latitude 4807.038 S is 48 + 7.038/60, negated for south, giving -48.1173. Longitude
        // 01131.000 W gives -(11 + 31/60) = -11.516667. The altitude is 545.4 plus the 46.9 geoid
        // separation, giving 592.3, and quality 2 counts as fixed.
        assertTrue(nmea.parse("$GPGGA,123519,4807.038,S,01131.000,W,2,08,0.9,545.4,M,46.9,M,,*47"));
        UnifiedLocationManager.NMEA.GPSPosition p = nmea.position;
        assertEquals(123519f, p.time, 0);
        assertEquals(-48.1173f, p.lat, 1e-4);
        assertEquals(-11.516667f, p.lon, 1e-4);
        assertEquals(592.3f, p.altitude, 1e-3);
        assertEquals(2, p.quality);
        assertTrue(p.fixed);

        // The RMC sentence updates the same position object. 5115.29607 N gives 51 + 15.29607/60 =
        // 51.254935, and speed 22.4 and track 84.4 fill velocity and dir. The quality taken from
        // the earlier GGA stays 2.
        assertTrue(nmea.parse("$GPRMC,123520,A,5115.29607,N,01241.34210,E,022.4,084.4,230394,003.1,W*6A"));
        assertEquals(51.254935f, p.lat, 1e-4);
        assertEquals(12.689035f, p.lon, 1e-4);
        assertEquals(22.4f, p.velocity, 1e-4);
        assertEquals(84.4f, p.dir, 1e-4);
        assertEquals(2, p.quality);
        // A GGA sentence with empty fields and quality 0 still parses, and it clears fixed.
        assertTrue(nmea.parse("$GNGGA,123521,,,,,0,00,,,M,,M,,*66"));
        assertEquals(0, p.quality);
        assertFalse(p.fixed);
    }
}
