/*
 * Runs Apple sign-in end to end. open() triggers tryAppleSignIn off the main thread, builds
 * AppleSignInActivity from the intent it started, and reads the authorize URL and its state from
 * the WebView. request() feeds a URL to the WebView client as the page would navigate. returned()
 * hands the result back to Dot3dActivity and takes the latest onReturnedFromAppleIdToken call.
 * Because of these shared fields, open() must run before request() or returned().
 */
package de.ralrazo;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppleSignInTest {
    /**
     * Fixed start of the authorize URL; open() checks the redirect and query that follow it.
     */
    private static final String AUTH = "https://appleid.apple.com/auth/authorize?client_id=YOUR_APPLE_SERVICES_ID&redirect_uri=";

    private IntentForResult started;
    private AppleSignInActivity signIn;
    private WebView page;

    /** Opens the sign-in page as the core does; returns the state it was loaded with. */
    private String open(Dot3dActivity activity, String redirect) throws Exception {
        Host.offMain(() -> activity.tryAppleSignIn());
        Host.idle();
        started = shadowOf(activity).getNextStartedActivityForResult();
        signIn = Robolectric.buildActivity(AppleSignInActivity.class, started.intent).setup().get();
        page = signIn.findViewById(de.ralrazo.dot3d.internaldev.R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        // The query is checked literally and in order: redirect_uri, response_type=code, scope
        // "name email" with a %20 space, response_mode=form_post, then state.
        assertTrue(url, url.startsWith(AUTH + redirect + "&response_type=code&scope=name%20email&response_mode=form_post&state="));
        // The decoded state is expected back as the fifth argument the core receives.
        return Uri.parse(url).getQueryParameter("state");
    }

    /** The page requests the url, as the WebView asks its client for each request. */
    private void request(String url) {
        // Calls shouldInterceptRequest directly with a GET main-frame redirect. Its return value
        // is ignored; only the activity's reaction to the URL is checked.
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }
            public boolean isForMainFrame() {
                return true;
            }
            public boolean isRedirect() {
                return true;
            }
            public boolean hasGesture() {
                return false;
            }
            public String getMethod() {
                return "GET";
            }
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
    }

    private Object[] returned(Dot3dActivity activity) {
        // Delivers the sign-in activity's result code and intent to Dot3dActivity for the request
        // started in open().
        shadowOf(activity).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        List<Object[]> calls = NativeCore.callsOf("onReturnedFromAppleIdToken");
        // The latest call, since earlier calls from the same test may be recorded too.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void signInPageRedirectReturnsTheAccountAndTokensToTheCore() throws Exception {
        Dot3dActivity activity = Host.launch();
        String nonce = open(activity, "https://signin-prod.example/oauth2redirect/apple");

        request("dot3d://apple?success=true&email=ann%40example.org&first_name=Ann&last_name=Lee&id_token=ID&access_token=AT&refresh_token=RT");

        assertTrue(signIn.isFinishing());
        assertArrayEquals(new Object[] {"ann@example.org", "Ann", "Lee", "ID", nonce, ""}, returned(activity));
    }

    @Test
    public void devRedirectFailureErrorAndCancelReachTheCore() throws Exception {
        Dot3dActivity activity = Host.launch();
        // With cloud dev on, the redirect goes to the dev host.
        Host.call(activity, "setCloudDev", true);
        String nonce = open(activity, "https://signin-dev.example/oauth2redirect/apple");

        request("https://appleid.apple.com/auth/authorize/submit?success=true");
        request("dot3d://apple");
        assertFalse(signIn.isFinishing());
        request("dot3d://apple?success=false&error=user_cancelled_authorize");
        // On failure the four user fields are empty, the nonce still comes back, and the error
        // parameter is the last argument.
        assertArrayEquals(new Object[] {"", "", "", "", nonce, "user_cancelled_authorize"}, returned(activity));

        open(activity, "https://signin-dev.example/oauth2redirect/apple");
        // Back press ends with RESULT_CANCELED. The core gets an empty nonce and a fixed cancel
        // message.
        signIn.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
        assertArrayEquals(new Object[] {"", "", "", "", "", "Apple sign in was cancelled!"}, returned(activity));
    }
}
