/*
 * Checks Google sign-in and ID-token requests from the native core: each runs through
 * Dot3dActivity, often through GoogleSignInActivity, and ends in a call recorded by NativeCore.
 * signIn makes the core's request from another thread, confirms GoogleSignInActivity was started,
 * builds it, answers its sign-in screen if it opened one, and passes its result back to the
 * launching activity. signOut clears the last account, and getSignedInAccountFromIntent(account())
 * sets it, so that silent sign-in and token requests can be tested without a screen. Each test
 * launches through Host, which resets the recorded calls, so indexes into callsOf count from that
 * launch.
 */
package de.ralrazo;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.CommonStatusCodes;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /**
     * A three-part dotted token whose middle part is unpadded URL-safe base64 of a JSON object
     * with sub, email and name; the ID-token callback must hand back this exact string.
     */
    private static final String TOKEN = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(
            "{\"sub\":\"g-42\",\"email\":\"ann@example.org\",\"name\":\"Ann Lee\"}".getBytes(StandardCharsets.UTF_8)) + ".s";

    /** What the sign-in screen returns for the account. */
    private static Intent account() {
        return new Intent().putExtra("email", "ann@example.org").putExtra("givenName", "Ann")
                .putExtra("familyName", "Lee").putExtra("idToken", TOKEN);
    }

    private static void signOut(Activity activity) {
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        Host.idle();
    }

    /** Runs the started GoogleSignInActivity, answering its sign-in screen if it opens one, and hands its result back. */
    private static IntentForResult signIn(Dot3dActivity activity, boolean silent, int screenResult, Intent screenData) throws Exception {
        // The core calls in from its own thread; offMain keeps running the main looper until
        // tryUserGoogleSignIn returns, so work it posts to the main thread can finish.
        Host.offMain(() -> activity.tryUserGoogleSignIn(silent));
        // Runs whatever the call posted, so that the request for GoogleSignInActivity has been
        // recorded before it is read.
        Host.idle();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, where it may open the sign-in
        // screen.
        GoogleSignInActivity signIn = Robolectric.buildActivity(GoogleSignInActivity.class, started.intent).setup().get();
        IntentForResult screen = shadowOf(signIn).getNextStartedActivityForResult();
        // A silent sign-in opens no screen, so screen is null and the tests assert that null.
        if (screen != null) {
            assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.intent.getAction());
            shadowOf(signIn).receiveResult(screen.intent, screenResult, screenData);
            Host.idle();
        }
        // Whatever GoogleSignInActivity set as its result code and data is delivered to
        // Dot3dActivity as the answer to its request.
        shadowOf(activity).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        return screen;
    }

    private static Object[] lastSignInResult() {
        // Each recorded call is its argument array, and the newest one is taken; this throws if
        // the callback was never called.
        return NativeCore.callsOf("onReturnedFromGoogleSignIn").get(NativeCore.callsOf("onReturnedFromGoogleSignIn").size() - 1);
    }

    @Test
    public void signInThroughTheScreenReturnsTheAccountToTheCore() throws Exception {
        Dot3dActivity activity = Host.launch();

        signIn(activity, false, Activity.RESULT_OK, account());

        assertArrayEquals(new Object[] {true}, lastSignInResult());
        assertEquals("ann@example.org", activity.getGoogleSignInEmail());
        assertEquals("Ann Lee", activity.getGoogleSignInDisplayName());
    }

    @Test
    public void cancelledOrAccountlessSilentSignInReturnsFalseAndSilentUsesTheLastAccount() throws Exception {
        Dot3dActivity activity = Host.launch();
        signOut(activity);

        // A cancelled screen with no data reports false and leaves the email as an empty string,
        // not null.
        signIn(activity, false, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[] {false}, lastSignInResult());
        assertEquals("", activity.getGoogleSignInEmail());

        // With no last account, a silent sign-in opens no screen and still reports false.
        assertNull(signIn(activity, true, 0, null));
        assertArrayEquals(new Object[] {false}, lastSignInResult());

        // After this the last account is set, so the silent attempt below succeeds without a
        // screen.
        GoogleSignIn.getSignedInAccountFromIntent(account());
        assertNull(signIn(activity, true, 0, null));
        assertArrayEquals(new Object[] {true}, lastSignInResult());
        assertEquals("Ann Lee", activity.getGoogleSignInDisplayName());
    }

    @Test
    public void idTokenComesAtOnceFromTheLastAccount() throws Exception {
        Dot3dActivity activity = Host.launch();
        GoogleSignIn.getSignedInAccountFromIntent(account());

        activity.tryGetGoogleIdToken();

        // Argument order: email, given name, family name, token, status code 0 and an empty status
        // name.
        assertArrayEquals(new Object[] {"ann@example.org", "Ann", "Lee", TOKEN, 0, ""}, NativeCore.callsOf("onReturnedFromGoogleIdToken").get(0));
        // No screen was opened, because the token came straight from the last account.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void withoutALastAccountTheIdTokenComesFromTheScreenOrItsFailureStatus() throws Exception {
        Dot3dActivity activity = Host.launch();
        signOut(activity);

        activity.tryGetGoogleIdToken();
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.intent.getAction());
        // The failure status travels as the "status" extra of a cancelled result.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("status", CommonStatusCodes.NETWORK_ERROR));
        // A second request opens the screen again, because the failed one left no account.
        activity.tryGetGoogleIdToken();
        screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, account());

        // The failed request reports empty strings, the numeric code and its name; the second
        // request, index 1, carries the full account.
        assertArrayEquals(new Object[] {"", "", "", "", CommonStatusCodes.NETWORK_ERROR, "NETWORK_ERROR"}, NativeCore.callsOf("onReturnedFromGoogleIdToken").get(0));
        assertArrayEquals(new Object[] {"ann@example.org", "Ann", "Lee", TOKEN, 0, ""}, NativeCore.callsOf("onReturnedFromGoogleIdToken").get(1));
    }
}
