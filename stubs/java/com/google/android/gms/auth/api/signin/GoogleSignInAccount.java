/*
 * A plain holder for the four strings taken from the sign-in result.
 */
package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for a signed-in Google account.
 */
public class GoogleSignInAccount {
    private final String mEmail;
    private final String mGivenName;
    private final String mFamilyName;
    private final String mIdToken;

    GoogleSignInAccount(String email, String givenName, String familyName, String idToken) {
        mEmail = email;
        mGivenName = givenName;
        mFamilyName = familyName;
        mIdToken = idToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getGivenName() {
        return mGivenName;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
