/*
 * Drives the activity's permission flow the way the native core does. A reflective call runs on a
 * separate daemon thread and waits there, while the test, on the main looper, clicks explainer
 * dialogs and answers the permission requests Robolectric records. The helpers poll for the next
 * dialog or started request with a timeout. They then feed back results in the extras the platform
 * uses, and also grant in the shadow application, so the activity sees each grant.
 */
package de.ralrazo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * These are the extra keys the platform puts on a permission request intent and its result.
     * answer() reads the names from the request and returns both keys.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** Runs the main looper until the call gives a value. */
    private static <T> T await(Callable<T> found) throws Exception {
        // Polling gives up after ten seconds. Each round idles the main looper so posted dialogs
        // and requests appear, then sleeps briefly so the core thread can move on.
        long end = System.currentTimeMillis() + 10000;
        T value;
        while ((value = found.call()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.idle();
            Thread.sleep(2);
        }
        return value;
    }

    /** Calls in from the native core's thread without waiting for the call to return. */
    private static Thread callFromCore(Dot3dActivity activity, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // Every parameter type is taken as boolean, so only methods whose parameters are all
        // booleans can be reached. invoke unboxes the boxed arguments.
        Arrays.fill(types, boolean.class);
        Method method = Dot3dActivity.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        Thread core = new Thread(() -> {
            try {
                method.invoke(activity, args);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }, "native-core");
        // The thread is a daemon, so a core thread left waiting, as in the denial test, does not
        // keep the test run alive.
        core.setDaemon(true);
        core.start();
        return core;
    }

    private static AlertDialog nextDialog(AlertDialog previous) throws Exception {
        return await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog must differ from the one already handled and must be showing. This stops
            // a stale or dismissed dialog from being taken as the next one.
            return dialog != previous && dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    /** Answers the next permission request as the user does in the system's dialog. */
    private static IntentForResult answer(Dot3dActivity activity, int result) throws Exception {
        IntentForResult request = await(() -> shadowOf(activity).getNextStartedActivityForResult());
        String[] names = request.intent.getStringArrayExtra(NAMES);
        // Granting in the shadow application, besides the result extras, lets permission checks
        // made after the result see the grant too.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, new int[] {result}));
        return request;
    }

    @Test
    public void basePermissionsShowTheExplainerRequestEachAndReturnOnceGranted() throws Exception {
        Dot3dActivity activity = Host.launch();
        Thread core = callFromCore(activity, "obtainBasePermissions");

        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        String[] titles = {"Permission to read from storage", "Permission to write to storage", "Permission to read Phone State"};
        AlertDialog dialog = null;
        // Each of the three permissions gets its own explainer in this order. After the
        // explainer's positive button comes a separate request with request code 0 that names only
        // that permission.
        for (int i = 0; i < permissions.length; i++) {
            dialog = nextDialog(dialog);
            assertEquals(titles[i], shadowOf(dialog).getTitle());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            IntentForResult request = answer(activity, PackageManager.PERMISSION_GRANTED);
            assertEquals(0, request.requestCode);
            assertArrayEquals(new String[] {permissions[i]}, request.intent.getStringArrayExtra(NAMES));
        }
        // The core thread's call returns after the third grant, so the join ends well before its
        // limit.
        core.join(10000);
        assertFalse(core.isAlive());
        // The explainer being shown is recorded per permission under this key prefix; the test
        // checks the last permission's key.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("HaveShownPermissionExplainer_" + permissions[2], false));
    }

    @Test
    public void grantedOnesAreSkippedTheExplainerOnlyOnceAndADenialShowsPermissionsRequired() throws Exception {
        Dot3dActivity activity = Host.launch();
        // Camera is granted up front and the location explainer is marked as already shown. So the
        // first thing to appear is a request for location alone, with no dialog before it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putBoolean("HaveShownPermissionExplainer_" + Manifest.permission.ACCESS_FINE_LOCATION, true).commit();
        callFromCore(activity, "obtainSpecificPermissions", false, true, true);

        // The request for these specific permissions uses request code 1, unlike the base flow's
        // 0. A denial then brings up the dialog checked below.
        IntentForResult request = answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.intent.getStringArrayExtra(NAMES));
        // The core's thread stays waiting under this dialog until Quit ends the app.
        AlertDialog dialog = nextDialog(null);
        assertEquals("Permissions Required", shadowOf(dialog).getTitle());
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }
}
