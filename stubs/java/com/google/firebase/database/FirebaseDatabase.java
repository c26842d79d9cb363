package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Firebase realtime database, a server that is not rebuilt here. It keeps what
 * is written, under its path, and logs it.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    final Map<String, Object> mValues = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return sInstance;
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
