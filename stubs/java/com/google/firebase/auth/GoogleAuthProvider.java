package com.google.firebase.auth;

/**
 * Stand-in for the Google provider of Firebase sign-in.
 */
public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
