package nativecore;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import de.ralrazo.Dot3dActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does from the launcher, with the native core stand-in in place, runs
 * the main looper, closes it again and prints what reached the native core and what was installed.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDot3d {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launching " + launch.getComponent().flattenToShortString());

        ActivityController<Dot3dActivity> controller = Robolectric.buildActivity(Dot3dActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();

        System.out.println("Calls that reached the native core:");
        for (NativeCore.Call call : NativeCore.calls()) {
            System.out.println("  " + call);
        }

        File drivers = new File(context.getFilesDir(), "niDrivers");
        System.out.println("Driver files in " + drivers + ":");
        for (File file : drivers.listFiles()) {
            System.out.println("  " + file.getName());
        }
        for (String line : Files.readAllLines(new File(drivers, "PS1080.ini").toPath())) {
            if (line.startsWith("MaxDepth=")) System.out.println("  PS1080.ini: " + line);
        }

        File projDb = new File(Environment.getExternalStorageDirectory(), "Dot3D/proj_db");
        System.out.println("PROJ data in " + projDb + ":");
        for (File file : projDb.listFiles()) {
            System.out.println("  " + file.getName());
        }
    }
}
