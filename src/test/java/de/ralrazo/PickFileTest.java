/*
 * Exercises the activity's file pickers from the core's side. A find call runs off the main
 * thread, the picker intent it starts is captured, and a result is delivered back. The test then
 * checks what the activity passes to the core's onReturnedFromFindFile. It covers opening,
 * creating, folder choice, image choice, cancelling and a vanished file.
 */
package de.ralrazo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickFileTest {

    private Dot3dActivity mActivity;
    /**
     * The intent is kept between start and answer, because the result must be delivered for the
     * same intent that was started.
     */
    private Intent mStarted;

    /** Runs the core's call as the core does and returns the picker it started. */
    private Intent start(Runnable call) throws Exception {
        Host.offMain(call);
        Host.idle();
        mStarted = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // When the picker comes wrapped in a chooser, the inner intent is returned, so callers
        // check its action, type and extras directly.
        return Intent.ACTION_CHOOSER.equals(mStarted.getAction()) ? mStarted.getParcelableExtra(Intent.EXTRA_INTENT) : mStarted;
    }

    /** Answers the started picker and returns what the core got back. */
    private String answer(int resultCode, Intent result) {
        // Recorded core calls are cleared first, so exactly one callback is counted for this
        // result. The return value joins the success flag and the path with a space.
        NativeCore.clear();
        shadowOf(mActivity).receiveResult(mStarted, resultCode, result);
        assertEquals(1, NativeCore.callsOf("onReturnedFromFindFile").size());
        Object[] args = NativeCore.callsOf("onReturnedFromFindFile").get(0);
        return args[0] + " " + args[1];
    }

    @Test
    public void openedContentFileWithoutLocalPathIsCopiedAndHandedBack() throws Exception {
        mActivity = Host.launch();
        Uri picked = Scans.uri(Scans.file("picked.dp"));
        // A content URI has no local path, so the expected result is a copy with the same file
        // name in the cache directory.
        String copy = mActivity.getCacheDir() + "/picked.dp";

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, start(() -> mActivity.findDataFile("Open scan", false, false, "/sdcard", "", "open")).getAction());
        assertEquals("true " + copy, answer(Activity.RESULT_OK, new Intent().setData(picked)));
        assertEquals("picked.dp", Scans.read(copy));
    }

    @Test
    public void createFolderAndImagePickersHandBackThePick() throws Exception {
        mActivity = Host.launch();
        Uri scan = Uri.fromFile(Scans.file("created.dp"));

        Intent create = start(() -> mActivity.findDataFile("Save scan", false, true, "", "created.dp", "save"));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("created.dp", create.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("true " + scan.getPath(), answer(Activity.RESULT_OK, new Intent().setData(scan)));

        Intent folder = start(() -> mActivity.findDataFile("Folder", true, false, "/sdcard/Dot3d", "", "folder"));
        // The folder picker is set up through plain string extras for the choice type and the
        // start directory.
        assertEquals("DIRECTORIES /sdcard/Dot3d", folder.getStringExtra("choiceType") + " " + folder.getStringExtra("startDirectory"));
        // The folder result comes as a path plus a list of names. The expected path is
        // /sdcard/Dot3d/ and Scans joined directly, so the trailing slash in the path acts as the
        // separator.
        Intent chosen = new Intent().putExtra("path", "/sdcard/Dot3d/").putStringArrayListExtra("names", new ArrayList<>(Arrays.asList("Scans")));
        assertEquals("true /sdcard/Dot3d/Scans", answer(Activity.RESULT_OK, chosen));

        assertEquals("image/*", start(() -> mActivity.findImageFile()).getType());
        assertEquals("true " + scan.getPath(), answer(Activity.RESULT_OK, new Intent().setData(scan)));
    }

    @Test
    public void cancelledOrUnreadablePickHandsBackFalse() throws Exception {
        mActivity = Host.launch();
        File gone = Scans.file("gone.dp");
        gone.delete();

        start(() -> mActivity.findDataFile("Open scan", false, false, "", "", "open"));
        // A cancelled pick hands back false with an empty path, for the file picker and the folder
        // picker alike.
        assertEquals("false ", answer(Activity.RESULT_CANCELED, null));
        start(() -> mActivity.findDataFile("Folder", true, false, "", "", "folder"));
        assertEquals("false ", answer(Activity.RESULT_CANCELED, null));
        start(() -> mActivity.findDataFile("Open scan", false, false, "", "", "open"));
        // An OK result for a file that no longer exists also yields false.
        assertEquals("false ", answer(Activity.RESULT_OK, new Intent().setData(Scans.uri(gone))));
    }
}
