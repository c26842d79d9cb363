package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google sign-in, a sign-in service that is not rebuilt here. The sign-in screen is
 * the client's sign-in intent; its result carries the account as the extras "email", "givenName",
 * "familyName" and "idToken", or a failure as the int extra "status". The account last signed in
 * is kept until signOut.
 */
public final class GoogleSignIn {
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_GIVEN_NAME = "givenName";
    static final String EXTRA_FAMILY_NAME = "familyName";
    static final String EXTRA_ID_TOKEN = "idToken";
    static final String EXTRA_STATUS = "status";

    static GoogleSignInAccount sLastSignedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR)));
        }
        if (data.hasExtra(EXTRA_STATUS) || !data.hasExtra(EXTRA_EMAIL)) {
            int statusCode = data.getIntExtra(EXTRA_STATUS, CommonStatusCodes.INTERNAL_ERROR);
            return Tasks.forException(new ApiException(new Status(statusCode)));
        }
        sLastSignedInAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_GIVEN_NAME), data.getStringExtra(EXTRA_FAMILY_NAME),
                data.getStringExtra(EXTRA_ID_TOKEN));
        return Tasks.forResult(sLastSignedInAccount);
    }
}
