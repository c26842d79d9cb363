/*
 * Tests the activity's file and app housekeeping as the native core triggers it from its own
 * thread. Saved files and folders are passed to the media scanner, temp files are removed, the
 * activation key and calibration path are stored, the privacy-policy dialog is shown once, and
 * quitting empties the cached directory, finishes the activity and exits. Work the activity posts
 * to the main thread only runs when the tests call Host.idle, so each check of an effect follows
 * one. NoExit turns the exit into an exception the test can catch.
 */
package de.ralrazo;

import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

    /** Turns the app's System.exit into an exception, so that the test run goes on. */
    @DoNotInstrument
    static class NoExit extends SecurityManager {
        /**
         * Allows every other permission check, so that installing this manager affects nothing but
         * exit.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // The status goes into the message, where the quit test expects "exit 0".
            throw new SecurityException("exit " + status);
        }
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    @Test
    public void savedFileIsScannedTempFilesRemovedAndInfoSet() throws Exception {
        Dot3dActivity activity = Host.launch();
        File saved = Scans.file("saved.dp");
        // createNewFile fails if the directory is missing, so this depends on the launch having
        // created Dot3DTemp in the cache.
        File temp = new File(activity.getCacheDir(), "Dot3DTemp/frame.bin");
        temp.createNewFile();

        Host.offMain(() -> activity.onSavedFileNative(saved.getPath()));
        Host.idle();
        // Only the saved path was scanned, with the mime type "file" for a single file.
        assertEquals(set(saved.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(set("file"), ShadowMediaScannerConnection.getSavedMimeTypes());
        Host.offMain(() -> activity.removeTempFiles());
        // The directory itself stays; only its contents are gone.
        assertArrayEquals(new String[0], temp.getParentFile().list());
        Host.offMain(() -> activity.setDot3dInfo("KEY-1", "/sdcard/calib.xml"));
        Host.idle();
        // The two fields are read by reflection and joined with a space, so both are checked in
        // one assertion.
        assertEquals("KEY-1 /sdcard/calib.xml", ReflectionHelpers.getField(activity, "mActivationKey") + " " + ReflectionHelpers.getField(activity, "mCalibrationFilePath"));
    }

    @Test
    public void sdcardPathsAndFoldersAreScannedAndAMissingFileThrows() throws Exception {
        Dot3dActivity activity = Host.launch();
        Scans.file("card.dp");

        // A /sdcard path is scanned under the external storage root, as the expected set below
        // shows.
        Host.offMain(() -> activity.onSavedFileNative("/sdcard/card.dp"));
        Host.offMain(() -> activity.updateFileSystem("/sdcard"));
        Host.idle();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(set(root + "/card.dp", root), ShadowMediaScannerConnection.getSavedPaths());
        // The folder from updateFileSystem is scanned with the mime type "folder".
        assertEquals(set("file", "folder"), ShadowMediaScannerConnection.getSavedMimeTypes());
        assertThrows(RuntimeException.class, () -> {
            // An exception from the call itself would arrive wrapped in the checked
            // ExecutionException, so this RuntimeException comes from running the main looper,
            // inside offMain or in the idle after it.
            Host.offMain(() -> activity.onSavedFileNative("/sdcard/none.dp"));
            Host.idle();
        });
    }

    @Test
    public void privacyPolicyDialogIsShownOnceOnly() throws Exception {
        Dot3dActivity activity = Host.launch();
        // Invoked by name through Host.call, which runs it on a separate thread like the core
        // does.
        Host.call(activity, "showPrivacyPolicyDlgIfNecessary");
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("privacy policy"));
        dialog.dismiss();
        Host.call(activity, "showPrivacyPolicyDlgIfNecessary");
        Host.idle();
        // The second call shows nothing, so the count of dialogs shown so far stays at one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void quitAppEmptiesCachedFinishesAndExits() throws Exception {
        Dot3dActivity activity = Host.launch();
        File cached = new File(activity.getCachedStorageDir(), "left.dp");
        cached.createNewFile();

        // The previous manager is kept so that the finally block can restore it for later tests.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            // The exit comes on the main looper, while the call is under way or just after it.
            SecurityException exit = assertThrows(SecurityException.class, () -> {
                Host.offMain(activity::quitApp);
                Host.idle();
            });
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The cached directory was emptied before the exit.
        assertArrayEquals(new String[0], cached.getParentFile().list());
        assertTrue(activity.isFinishing());
    }
}
