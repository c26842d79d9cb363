/*
 * Drives the analytics entry points through Host.call, as the native core does, and compares the
 * exact messages logged under the GoogleAnalytics, FirebaseAnalytics and FirebaseCrashlytics tags.
 * setPlRelease picks the tracking id that prefixes each tracker line, and GAEnable creates the
 * tracker and switches Firebase collection. The first test covers every event form, the rating,
 * system information and device id, and checks that turning analytics off is stored in the
 * preferences. The second shows which map values are sent and that nothing is sent while disabled.
 */
package de.ralrazo;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private Dot3dActivity activity;

    /** Calls the private method taking these arguments, from the native core's thread. */
    private void call(String name, Object... args) throws Exception {
        Host.call(activity, name, args);
        Host.idle();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /**
     * Builds the tracker's line for one event hit, with its fields in alphabetical order. For
     * example, hit(id, "Scan", "Scan", "Scan", 2, null) gives id + "hit {action=Scan,
     * category=Scan, hitType=event, label=Scan, value=2} on screen null".
     */
    private static String hit(String id, String action, String category, String label, int value, String screen) {
        return id + "hit {action=" + action + ", category=" + category + ", hitType=event, label=" + label + ", value="
                + value + "} on screen " + screen;
    }

    @Test
    public void everyFormReachesTrackerAndFirebaseAndSwitchesAreKept() throws Exception {
        activity = Host.launch();
        // Drops the messages logged during launch, so only lines caused by the calls below are
        // compared.
        ShadowLog.clear();
        call("setPlRelease", true);
        call("GAEnable", true);
        // Missing fields come from what was given. With only a category, action and label are
        // "Scan". With an action, the label is "Start". Only the four-argument form sets the
        // label, "Fast", on its own.
        call("GAEvent", "Scan", 2);
        call("GAEvent", "Scan", "Start", 3);
        call("GAEvent", "Scan", "Start", "Fast", 4);
        // Each map entry becomes one hit with the key as action and the value as label, here
        // action=format and label=ply.
        call("GAEvent", "Export", Collections.singletonMap("format", "ply"), 5);
        call("GAScreen", "Main");
        // The rating becomes action Star_5 and category UserRating_App, with the email as label.
        // It is logged on screen Main, the screen set just before.
        call("GARating", "App", 5, "a@b.de");
        call("GASystemInformation");
        call("GASetDeviceId", "dev-1");
        // Turning analytics off adds no tracker or Firebase Analytics line. It disables
        // Crashlytics collection and stores AnalyticsTurnedOn as false.
        call("turnAnalyticsOnOrOff", false);
        call("setCloudDev", true);
        // After setCloudDev(true), the sign-in intent started off the main thread must carry
        // CLOUD_DEV true.
        Host.offMain(activity::tryAppleSignIn);
        Host.idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("CLOUD_DEV", false));

        String id = "YOUR_RELEASE_TRACKING_ID: ";
        // The first three lines come from creating the tracker: advertising id collection and
        // automatic activity tracking are switched off.
        assertEquals(Arrays.asList(id + "tracker created", id + "advertising id collection false",
                id + "auto activity tracking false", hit(id, "Scan", "Scan", "Scan", 2, null),
                hit(id, "Start", "Scan", "Start", 3, null), hit(id, "Start", "Scan", "Fast", 4, null),
                hit(id, "format", "Export", "ply", 5, null), id + "hit {hitType=screenview} on screen Main",
                hit(id, "Star_5", "UserRating_App", "a@b.de", 5, "Main"),
                hit(id, "Android " + Build.VERSION.RELEASE, "SystemInformation", Build.MODEL, 1, "Main"),
                id + "client id dev-1"), logs("GoogleAnalytics"));
        // Firebase Analytics gets the same events with Label, Value and Action parameters. The
        // screen becomes a screen_view event with screen_class and screen_name both Main.
        assertEquals(Arrays.asList("collection enabled true", "event Scan Label=Scan Value=2 Action=Scan",
                "event Scan Label=Start Value=3 Action=Start", "event Scan Label=Fast Value=4 Action=Start",
                "event Export Label=ply Value=5 Action=format", "event screen_view screen_class=Main screen_name=Main",
                "event UserRating_App Label=a@b.de Value=5 Action=Star_5",
                "event SystemInformation Label=" + Build.MODEL + " Value=1 Action=Android " + Build.VERSION.RELEASE,
                "user id dev-1"), logs("FirebaseAnalytics"));
        assertEquals(Arrays.asList("collection enabled false"), logs("FirebaseCrashlytics"));
        // The lookup defaults to true, so false proves the switch was written.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("AnalyticsTurnedOn", true));
    }

    @Test
    public void mapEventsSkipEmptyAndUnsupportedValuesAndNothingIsSentWhileDisabled() throws Exception {
        activity = Host.launch();
        ShadowLog.clear();
        call("setPlRelease", false);
        call("GAEnable", true);
        // Of the five entries, only the Integer and the Boolean reach either backend. The null and
        // "" entries are skipped, and the Double 1.5 is dropped.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("none", null);
        params.put("empty", "");
        params.put("count", 7);
        params.put("color", true);
        params.put("ratio", 1.5);
        call("GAEvent", "Export", params, 1);
        // After GAEnable(false), the five calls below log nothing. Firebase logs only that
        // collection is disabled.
        call("GAEnable", false);
        call("GAEvent", "Scan", 2);
        call("GAEvent", "Scan", "Start", 3);
        call("GAEvent", "Scan", "Start", "Fast", 4);
        call("GAEvent", "Export", params, 5);
        call("GAScreen", "Main");

        // With setPlRelease(false), the internal tracking id prefixes the tracker lines.
        String id = "YOUR_INTERNAL_TRACKING_ID: ";
        List<String> tracker = logs("GoogleAnalytics");
        // subList(3, ...) skips the three tracker-creation lines.
        assertEquals(Arrays.asList(hit(id, "count", "Export", "7", 1, null), hit(id, "color", "Export", "true", 1, null)),
                tracker.subList(3, tracker.size()));
        assertEquals(Arrays.asList("collection enabled true", "event Export Label=7 Value=1 Action=count",
                "event Export Label=true Value=1 Action=color", "collection enabled false"), logs("FirebaseAnalytics"));
    }
}
