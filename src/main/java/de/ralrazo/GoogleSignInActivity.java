/*
 * Signs in in two steps. A Google account comes either from the picker screen, started in onCreate
 * and answered in onActivityResult, or silently from the last signed-in account. Its ID token is
 * then exchanged for a Firebase credential. Each failure and each finished Firebase attempt go
 * through finishWithUser, which sets the activity result and finishes.
 */
package de.ralrazo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

/**
 * Signs in with a Google account and then to Firebase with it. The result is RESULT_OK with the
 * user's data in the order of Dot3dActivity's googleSignInDataIndex_* constants, or
 * RESULT_CANCELED. In silent mode only the last signed-in account is used and no screen is shown.
 */
public class GoogleSignInActivity extends AppCompatActivity
{
    private static final String TAG = "GoogleSignInActivity";
    /**
     * Request code that onActivityResult compares against, to recognise the picker's answer among
     * other results.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Key under which finishWithUser puts the String[] of user data in the result intent.
     */
    public static final String EXTRA_DATA_TAG = "SignInData";

    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();

        // The ID token is requested because firebaseAuthWithGoogle builds the Firebase credential
        // from account.getIdToken(). requestEmail adds the email to the account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);

        // The silentMode extra defaults to false when absent, so the picker is shown unless the
        // caller asks otherwise.
        if (getIntent().getBooleanExtra("silentMode", false))
        {
            // A null account means no Google account is cached for this app, and the activity
            // returns RESULT_CANCELED without showing anything.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account != null)
                firebaseAuthWithGoogle(account);
            else
                finishWithUser(null);
        }
        else
        {
            startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN)
            return;

        // When the user backs out or Google sign-in fails, getResult throws ApiException, which is
        // caught below and ends in RESULT_CANCELED.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try
        {
            firebaseAuthWithGoogle(task.getResult(ApiException.class));
        }
        catch (ApiException e)
        {
            Log.i(TAG, "Google sign in failed, status " + e.getStatusCode());
            finishWithUser(null);
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount account)
    {
        // Only the ID token is passed; the access token argument is null.
        mAuth.signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>()
                {
                    @Override
                    public void onComplete(Task<AuthResult> task)
                    {
                        // On success, getCurrentUser is the user just signed in. A failed task
                        // passes null, which leads to RESULT_CANCELED.
                        finishWithUser(task.isSuccessful() ? mAuth.getCurrentUser() : null);
                    }
                });
    }

    private void finishWithUser(FirebaseUser user)
    {
        if (user == null)
        {
            setResult(RESULT_CANCELED);
        }
        else
        {
            // Four slots indexed by Dot3dActivity's constants, so the receiver reads each field by
            // the same index. A value the user lacks, such as a display name, stays null in its
            // slot.
            String[] signInData = new String[4];
            signInData[Dot3dActivity.googleSignInDataIndex_email] = user.getEmail();
            signInData[Dot3dActivity.googleSignInDataIndex_uid] = user.getUid();
            signInData[Dot3dActivity.googleSignInDataIndex_displayName] = user.getDisplayName();
            signInData[Dot3dActivity.googleSignInDataIndex_provider] = user.getProviderId();
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATA_TAG, signInData));
        }
        // Finishing after setResult delivers the result to the caller's onActivityResult.
        finish();
    }
}
