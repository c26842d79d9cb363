/*
 * Checks how Dot3dActivity handles intents that hand it a file. launch() first asserts that the
 * manifest resolves the intent to Dot3dActivity, then starts it. only() asserts that the core got
 * exactly one call of a kind and returns its path. Content URIs of .dp files are copied into the
 * cached storage dir under a free name, while file URIs at launch and SENDDATA paths are passed as
 * they are. The first intent reaches onReceivedStartWithFileLoadIntent and later ones
 * onReceivedFileLoadIntent. A non-.dp file loads nothing and is not copied.
 */
package de.ralrazo;

import android.content.Intent;
import android.net.Uri;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileIntentTest {

    /** Launches the app as Android does for an intent the manifest gives to it. */
    static ActivityController<Dot3dActivity> launch(Intent intent) {
        assertEquals(Dot3dActivity.class.getName(), Host.context().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Host.launch(intent);
    }

    static String only(String call) {
        // The failure message lists all recorded calls, showing what arrived instead when the
        // count is not 1.
        assertEquals(NativeCore.calls().toString(), 1, NativeCore.callsOf(call).size());
        return (String) NativeCore.callsOf(call).get(0)[0];
    }

    @Test
    public void contentDpAtLaunchAndLaterIsCopiedIntoCachedUnderAFreeName() throws Exception {
        File file = Scans.file("viewed.dp");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Scans.uri(file), "application/octet-stream");
        ActivityController<Dot3dActivity> controller = launch(view);
        String cached = controller.get().getCachedStorageDir();

        // A second view of the same file keeps the first copy, and the new copy gets _1 before the
        // extension.
        assertEquals(cached + "/viewed.dp", only("onReceivedStartWithFileLoadIntent"));
        NativeCore.clear();
        controller.newIntent(view);
        assertEquals(cached + "/viewed_1.dp", only("onReceivedFileLoadIntent"));
        // The copy holds the same content as viewed.dp, which the test expects to be the text
        // "viewed.dp".
        assertEquals("viewed.dp", Scans.read(cached + "/viewed_1.dp"));
    }

    @Test
    public void fileUriSendDataAndUntypedContentHandOverTheirDpFile() throws Exception {
        File file = Scans.file("handed.dp");
        // A file: URI at launch is passed by its path, without copying.
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertEquals(file.getPath(), only("onReceivedStartWithFileLoadIntent"));

        // The path in the shared_file_path extra is used as it is, both at launch and again on
        // newIntent.
        Intent sendData = new Intent("de.ralrazo.SENDDATA").putExtra("shared_file_path", "/sdcard/s.dp");
        launch(sendData).newIntent(sendData);
        assertEquals("/sdcard/s.dp", only("onReceivedStartWithFileLoadIntent"));
        assertEquals("/sdcard/s.dp", only("onReceivedFileLoadIntent"));

        String cached = launch(new Intent(Intent.ACTION_VIEW, Scans.uri(file))).get().getCachedStorageDir();
        assertEquals(cached + "/handed.dp", only("onReceivedStartWithFileLoadIntent"));
        assertEquals("handed.dp", Scans.read(cached + "/handed.dp"));
        // A newIntent with only a file URI as data, and no action or type, is copied into cached
        // and becomes handed_1.dp, since handed.dp already exists there from the launch above.
        launch(sendData).newIntent(new Intent().setData(Uri.fromFile(file)));
        assertEquals(cached + "/handed_1.dp", only("onReceivedFileLoadIntent"));
    }

    @Test
    public void nonDpFileGivesAToastAndLoadsNothing() throws Exception {
        File text = Scans.file("notes.txt");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Scans.uri(text), "application/octet-stream");
        ActivityController<Dot3dActivity> controller = launch(view);
        controller.newIntent(view);
        assertEquals("The requested file could not be loaded in Dot3D", ShadowToast.getTextOfLatestToast());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(text)));
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Of the four intents sent to this activity, only two produce a toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(NativeCore.callsOf("onReceivedStartWithFileLoadIntent").isEmpty());
        assertTrue(NativeCore.callsOf("onReceivedFileLoadIntent").isEmpty());
        // No file starting with "notes" was written into the cached dir.
        assertEquals(0, new File(controller.get().getCachedStorageDir()).list((dir, name) -> name.startsWith("notes")).length);
    }
}
