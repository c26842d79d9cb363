/*
 * Checks what launching the activity sets up and passes to the native core. This covers the temp
 * directory, the depth driver files installed in app storage with settings written into them, the
 * proj database in external storage, and the core callbacks for each lifecycle step.
 */
package de.ralrazo;

import android.content.Context;
import android.os.Environment;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchInstallsDriverFilesAndProjDataAndHandsOverTheTempDir() throws Exception {
        Dot3dActivity activity = Host.launch();
        Context context = Host.context();

        String tempDir = context.getCacheDir() + "/Dot3DTemp";
        // The temp directory is Dot3DTemp in the cache directory. It is created and handed to the
        // core in the first onHaveTempFilePath call.
        assertEquals(tempDir, NativeCore.callsOf("onHaveTempFilePath").get(0)[0]);
        assertTrue(new File(tempDir).isDirectory());

        File drivers = new File(context.getFilesDir(), "niDrivers");
        for (String name : new String[] {"OpenNI.ini", "PS1080.ini", "libOniFile.so", "libPS1080.so", "libPSLink.so"}) {
            assertTrue(name, new File(drivers, name).isFile());
        }
        String ps1080 = new String(Files.readAllBytes(new File(drivers, "PS1080.ini").toPath()));
        // With no stored preference, the default 4.1 is saved and written as MaxDepth 4633. A
        // stored 5.0 in the next test gives 5650, and both values are 1130 times the stored depth.
        assertTrue(ps1080, ps1080.contains("MaxDepth=4633"));
        assertEquals(4.1f, activity.getPreferences(Context.MODE_PRIVATE).getFloat("OpenNI2MaxDepth", 0), 1e-6);
        String openNi = new String(Files.readAllBytes(new File(drivers, "OpenNI.ini").toPath()));
        // OpenNI.ini is rewritten so its repository points at the installed driver directory.
        assertTrue(openNi, openNi.contains("Repository=" + drivers.getPath()));
        assertTrue(openNi, openNi.contains("Verbosity=0") && openNi.contains("LogToConsole=1") && openNi.contains("LogToFile=1"));

        File projDb = new File(Environment.getExternalStorageDirectory(), "Dot3D/proj_db/proj.db");
        assertTrue(projDb.isFile());
        assertEquals(1, NativeCore.callsOf("onJavaAppResume").size());
    }

    @Test
    public void keptMaxDepthPreferenceAndLifecycleReachTheCore() throws Exception {
        // The value is written before launch because it must already be there when the activity
        // starts. The test relies on this file being the one behind the activity's getPreferences.
        Host.context().getSharedPreferences("de.ralrazo.Dot3dActivity", Context.MODE_PRIVATE).edit()
                .putFloat("OpenNI2MaxDepth", 5.0f).commit();
        ActivityController<Dot3dActivity> controller = Host.launch(Host.launchIntent());
        String ps1080 = new String(Files.readAllBytes(new File(Host.context().getFilesDir(), "niDrivers/PS1080.ini").toPath()));
        assertTrue(ps1080, ps1080.contains("MaxDepth=5650"));

        // The test runs a full pause, stop and restart cycle, then a recreate that saves and
        // restores state, then a final destroy. Each step's core callback must appear at least
        // once, and the restart also writes Android: Restart. to the plog.
        controller.pause().stop().restart().start().resume();
        controller.recreate();
        controller.pause().stop().destroy();
        for (String call : new String[] {"onJavaAppPause", "saveState", "onJavaAppStop", "onJavaAppRestart",
                "onReceivedStartWithSaveState", "onOsRequestsAppDestroy"}) {
            assertTrue(call, NativeCore.callsOf(call).size() > 0);
        }
        assertTrue(NativeCore.callsOf("writeToPlog").stream().anyMatch(args -> "Android: Restart.".equals(args[0])));
    }
}
