/*
 * Checks the activity's sharing and hand-off calls, made off the main thread as the core makes
 * them. Each call is checked by the activity it starts, or by the absence of one. Files come from
 * Scans and are expected as FileProvider URIs inside a Send... chooser, or as raw paths in extras
 * for the app hand-offs. Missing files are dropped, and when nothing is left to send, no activity
 * starts.
 */
package de.ralrazo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private Dot3dActivity mActivity;

    /** Runs the core's call as the core does and returns the activity it started, or null. */
    private Intent started(Runnable call) throws Exception {
        Host.offMain(call);
        Host.idle();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /** The intent a "Send..." chooser offers. */
    private static Intent sent(Intent chooser) {
        // Every send goes through a chooser titled Send.... Its wrapped intent carries the subject
        // and the read grant as its only flag.
        assertEquals("Send...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("PointWorks Scan Data", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags());
        return send;
    }

    @Test
    public void dpFilesAreMailedAsFileProviderUris() throws Exception {
        mActivity = Host.launch();
        File one = Scans.file("one.dp");
        File two = Scans.file("two.dp");

        // The list is newline-separated and ends with a newline. The trailing empty entry adds no
        // URI, and each path becomes a FileProvider URI in the same order.
        Intent send = sent(started(() -> mActivity.sendDpFiles(one + "\n" + two + "\n")));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(".DP point cloud files"));
        assertEquals(Arrays.asList(Scans.uri(one), Scans.uri(two)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void oneFileGoesAsSingleStreamAndMissingFilesAreLeftOut() throws Exception {
        mActivity = Host.launch();
        File shot1 = Scans.file("shot1.png");
        File shot2 = Scans.file("shot2.png");
        String missing = shot1 + ".missing";

        // The latest screenshot is the last entry in the list, shot2, sent alone with ACTION_SEND.
        Intent latest = sent(started(() -> mActivity.sendLatestScreenShot(shot1 + "\n" + shot2)));
        assertEquals(Intent.ACTION_SEND, latest.getAction());
        assertEquals(Scans.uri(shot2), latest.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent dp = sent(started(() -> mActivity.sendDpFile(shot1.getPath())));
        assertEquals(Intent.ACTION_SEND, dp.getAction());
        assertEquals(Scans.uri(shot1), dp.getParcelableExtra(Intent.EXTRA_STREAM));
        // The missing middle entry is dropped, and the other entries keep their order.
        Intent all = sent(started(() -> mActivity.sendAllScreenShots(shot1 + "\n" + missing + "\n" + shot2)));
        assertEquals(Arrays.asList(Scans.uri(shot1), Scans.uri(shot2)), all.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // When the entry to send is missing, or when every entry is, nothing is started at all.
        assertNull(started(() -> mActivity.sendLatestScreenShot(shot1 + "\n" + missing)));
        assertNull(started(() -> mActivity.sendDpFile(missing)));
        assertNull(started(() -> mActivity.sendAllScreenShots(missing + "\n" + missing)));
        assertNull(started(() -> mActivity.sendDpFiles(missing)));
    }

    @Test
    public void filesAreHandedToOtherApps() throws Exception {
        mActivity = Host.launch();
        File scan = Scans.file("handed.pts");
        File image = Scans.file("view.png");

        // The point-cloud hand-off passes the raw path as an extra rather than a URI.
        Intent infipoints = started(() -> mActivity.sendToInfipoints(scan.getPath()));
        assertEquals("android.intent.action.infipoints.CREATEPRIMITIVES", infipoints.getAction());
        assertEquals(scan.getPath(), infipoints.getStringExtra("point_data_path"));
        // With the target app not installed, the intent still carries the path, but its data is a
        // market URI for the app's package.
        Intent platinum = started(() -> mActivity.sendToPlatinumStairlifts(scan.getPath()));
        assertEquals(Uri.parse("market://details?id=cloud.vertx.platinum"), platinum.getData());
        assertEquals(scan.getPath(), platinum.getStringExtra("point_data_path"));
        Intent external = started(() -> mActivity.openFileExternally(image.getPath()));
        assertEquals(Intent.ACTION_VIEW + " " + Scans.uri(image) + " image/png", external.getAction() + " " + external.getData() + " " + external.getType());
        assertTrue((external.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent view = started(() -> mActivity.openViewImageIntentForFile(image.getPath()));
        assertEquals(Intent.ACTION_VIEW + " " + Scans.uri(image) + " image/*", view.getAction() + " " + view.getData() + " " + view.getType());
    }

    @Test
    public void installedPlatinumAppIsLaunchedWithTheFile() throws Exception {
        mActivity = Host.launch();
        ComponentName main = new ComponentName("cloud.vertx.platinum", "cloud.vertx.platinum.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for the package makes the app count as installed, so the
        // hand-off targets that component directly.
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        Intent platinum = started(() -> mActivity.sendToPlatinumStairlifts("/sdcard/scan.pts"));
        assertEquals(main, platinum.getComponent());
        assertEquals("/sdcard/scan.pts", platinum.getStringExtra("point_data_path"));
        assertTrue((platinum.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
