package com.google.firebase.database;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for a location in the Firebase realtime database.
 */
public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(mDatabase, mPath + "/" + pathString);
    }

    /**
     * Keeps the value only in memory; Firebase sends it to the server.
     */
    public Task<Void> setValue(Object value) {
        synchronized (mDatabase.mValues) {
            mDatabase.mValues.put(mPath, value);
        }
        Log.i("FirebaseDatabase", mPath + " = " + value);
        return Tasks.forResult(null);
    }
}
