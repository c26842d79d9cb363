package de.ralrazo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import de.ralrazo.dot3d.internaldev.R;

import java.util.UUID;

public class AppleSignInActivity extends AppCompatActivity
{
    String FINAL_URL = "dot3d://";
    String CLIENT_ID = "YOUR_APPLE_SERVICES_ID";
    String REDIRECT_URI_DEV = "https://signin-dev.example/oauth2redirect/apple";
    String REDIRECT_URI_PROD = "https://signin-prod.example/oauth2redirect/apple";
    String REDIRECT_URI="";
    /**
     * Already percent-encoded, because it is concatenated into the query without any further
     * encoding.
     */
    String SCOPE = "name%20email";
    String AUTHURL = "https://appleid.apple.com/auth/authorize";
    String TOKENURL = "https://appleid.apple.com/auth/token";
    String firstName = "";
    String middleName = "";
    String lastName = "";
    String email = "";
    String idToken = "";
    String accessToken = "";
    int expiresIn = 0;
    String refreshToken = "";
    String error = "";
    String nonce = "";
    WebView mWebView;
    boolean mCloudDev = false;

    public static final String EXTRA_DATA_TAG = "SignInData";

    void finishActivity()
    {
        Intent resultData = new Intent();
        // Receivers read the array by index: 0 email, 1 first name, 2 last name, 3 access token, 4
        // refresh token, 5 id token, 6 nonce, 7 error. Fields that were never assigned keep their
        // initial empty strings.
        String[] extraData = new String[8];

        extraData[0] = email;
        extraData[1] = firstName;
        extraData[2] = lastName;
        extraData[3] = accessToken;
        extraData[4] = refreshToken;
        extraData[5] = idToken;
        extraData[6] = nonce;
        extraData[7] = error;

        resultData.putExtra(EXTRA_DATA_TAG, extraData);
        // RESULT_OK is sent for failures too, so the outcome is carried only by the array
        // contents, such as the error element.
        setResult(AppCompatActivity.RESULT_OK, resultData);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apple_sign_in);

        Intent myIntent = getIntent();
        Bundle args = myIntent.getExtras();
        // Selects the redirect URI named in the authorize request: true picks the dev URI, while
        // false or an absent extra picks the prod URI.
        mCloudDev = args.getBoolean("CLOUD_DEV", false);
        REDIRECT_URI = mCloudDev ? REDIRECT_URI_DEV : REDIRECT_URI_PROD;
        // The same random value is sent as state and is also returned to the caller as element 6
        // of the result.
        nonce = UUID.randomUUID().toString();
        String state = nonce;

        String url =
                AUTHURL +
                "?client_id=" + CLIENT_ID +
                "&redirect_uri=" + REDIRECT_URI +
                "&response_type=code" +
                "&scope=" + SCOPE +
                "&response_mode=form_post" +
                "&state=" + state
                ;

        mWebView = findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebViewClient()
        {

            @SuppressLint("LongLogTag")
            private void handleUrl(String url)
            {
                Uri uri = Uri.parse(url);
                // the query carries the tokens, so it is left out of the log
                Log.e("handleUrl", uri.buildUpon().clearQuery().build().toString());
                String success = uri.getQueryParameter("success");
                // Only the exact strings "true" and "false" change any fields. Any other value
                // leaves them as they were, and the activity still finishes.
                if (success.equals("true"))
                {
                    idToken = uri.getQueryParameter("id_token");

                    accessToken = uri.getQueryParameter("access_token");

                    refreshToken = uri.getQueryParameter("refresh_token");

                    email = uri.getQueryParameter("email");
                    Log.e("Apple User Email: ", email);

                    firstName = uri.getQueryParameter("first_name");
                    Log.e("Apple User First Name: ", firstName);

                    lastName = uri.getQueryParameter("last_name");
                    Log.e("Apple User Last Name: ", lastName);

                }
                else if(success.equals("false"))
                {
                    Log.e("ERROR", "We couldn't get the Auth Code");
                    error = uri.getQueryParameter("error");
                    Log.e("ERROR: ", error);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                Log.e("onPageFinished", url);
            }

            @SuppressLint("LongLogTag")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                String requestUrl = request.getUrl().buildUpon().clearQuery().build().toString();
                Log.e("shouldInterceptRequest with WebResourceRequest", requestUrl);

                // The full URL, query included, is needed here because handleUrl reads its
                // parameters.
                String url = request.getUrl().toString();

                if (url.startsWith(FINAL_URL))
                {
                    if (url.contains("success="))
                    {
                        handleUrl(url);
                        finishActivity();
                    }
                }

                // Returning the default response lets the WebView load every request normally,
                // including the intercepted one.
                return super.shouldInterceptRequest(view, request);
            }
        });


        mWebView.loadUrl(url);
    }
}
