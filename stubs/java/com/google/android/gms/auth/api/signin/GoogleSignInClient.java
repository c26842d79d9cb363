/*
 * signOut clears the stored account only when the main looper runs the posted task, so its Task
 * stays incomplete until then.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for the Google sign-in client. Signing out completes later on the main thread, as the
 * service's answer does.
 */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", mOptions.mServerClientId);
    }

    public Task<Void> signOut() {
        final TaskCompletionSource<Void> signedOut = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GoogleSignIn.sLastSignedInAccount = null;
                signedOut.setResult(null);
            }
        });
        return signedOut.getTask();
    }
}
