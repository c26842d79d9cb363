/*
 * Checks that sendUserRegistrationData, called off the main thread, signs in and records the
 * registration fields. It reads what reached the database and analytics from log lines under the
 * FirebaseDatabase and FirebaseAnalytics tags, and reads the plog lines from the recorded core
 * calls.
 */
package de.ralrazo;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.firebase.auth.FirebaseAuth;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void registrationSignsInAndStoresTheFieldsUnderTheUserAndSetsTheUserProperties() throws Exception {
        Dot3dActivity activity = Host.launch();

        // The fields are key=value pairs joined by ^&^. Host.offMain hands back the call's boolean
        // result.
        assertTrue(Host.offMain(() -> activity.sendUserRegistrationData("USER_ORG=Acme^&^USER_UCASE=Survey")));
        Host.idle();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        List<String> written = logs("FirebaseDatabase");
        assertEquals(1, written.size());
        String entry = written.get(0);
        // There is exactly one database write, stored under user_reg_data/ plus the signed-in
        // user's id, and it holds both fields.
        assertTrue(entry, entry.startsWith("user_reg_data/" + uid + " = {"));
        assertTrue(entry, entry.contains("USER_ORG=Acme") && entry.contains("USER_UCASE=Survey"));
        List<String> analytics = logs("FirebaseAnalytics");
        // USER_ORG and USER_UCASE become the Organization and Usecase user properties.
        assertTrue(analytics.toString(), analytics.contains("user property Organization=Acme") && analytics.contains("user property Usecase=Survey"));
        List<Object[]> plog = NativeCore.callsOf("writeToPlog");
        assertEquals("sendUserRegistrationData(): Successfully signed-in and registered user " + uid, plog.get(plog.size() - 1)[0]);
    }

    @Test
    public void withoutNetworkRegistrationFailsWithTheNoInternetToast() throws Exception {
        Dot3dActivity activity = Host.launch();
        // With a null active network the call returns false, shows the no-internet toast and
        // writes nothing to the database.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(Host.offMain(() -> activity.sendUserRegistrationData("USER_ORG=Acme^&^USER_UCASE=Survey")));
        Host.idle();

        assertEquals("No internet connection. Please connect to the internet and try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(logs("FirebaseDatabase").isEmpty());
    }
}
