package com.google.firebase.auth;

/**
 * Stand-in for a signed-in Firebase user.
 */
public class FirebaseUser {
    private final String mUid;
    private final String mEmail;
    private final String mDisplayName;
    private final String mProviderId;

    FirebaseUser(String uid, String email, String displayName, String providerId) {
        mUid = uid;
        mEmail = email;
        mDisplayName = displayName;
        mProviderId = providerId;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Gives the sign-in provider, where Firebase's own user always gives "firebase".
     */
    public String getProviderId() {
        return mProviderId;
    }
}
