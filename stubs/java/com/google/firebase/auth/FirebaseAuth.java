package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Firebase sign-in, a sign-in service that is not rebuilt here. E-mail and password
 * sign-ins are accepted as given; a Google credential signs in the user that its ID token's
 * payload names ("sub", "email", "name"), and a token without one fails.
 */
public class FirebaseAuth {
    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        return signIn(new FirebaseUser(uid, email, null, "password"));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String payload = credential.mIdToken.split("\\.")[1];
            JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8));
            return signIn(new FirebaseUser(claims.getString("sub"), claims.optString("email", null),
                    claims.optString("name", null), GoogleAuthProvider.PROVIDER_ID));
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed", e));
        }
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        mCurrentUser = user;
        return Tasks.forResult((AuthResult) new AuthResult() {
        });
    }
}
