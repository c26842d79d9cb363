package com.google.firebase.auth;

/**
 * Stand-in for a Firebase sign-in credential.
 */
public class AuthCredential {
    final String mIdToken;

    AuthCredential(String idToken) {
        mIdToken = idToken;
    }
}
