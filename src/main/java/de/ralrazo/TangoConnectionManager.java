/*
 * Gives the native core's Tango client what it needs in two steps. It loads tango_client_api into
 * the process, and it binds the Tango service with a caller-supplied ServiceConnection, whose
 * callbacks receive the service binder. The native methods pass the activity, pause events and the
 * binder to the core.
 */
package de.ralrazo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Loads the Tango client library and binds the Tango service for the native core's Tango client.
 */
public class TangoConnectionManager {
    private static final int TANGO_LIBRARY_LOADED = 0;
    static final int TANGO_LIBRARY_NOT_FOUND = -2;

    private static final String TANGO_SERVICE_PACKAGE = "com.google.tango";
    private static final String TANGO_SERVICE_CLASS = "com.google.atap.tango.TangoService";

    private final ServiceConnection mConnection;

    public TangoConnectionManager(ServiceConnection connection) {
        mConnection = connection;
    }

    /**
     * Returns TANGO_LIBRARY_NOT_FOUND (-2) instead of throwing when the library is absent,
     * otherwise TANGO_LIBRARY_LOADED (0).
     */
    public static int loadTangoSharedLibrary() {
        try {
            System.loadLibrary("tango_client_api");
        } catch (UnsatisfiedLinkError e) {
            return TANGO_LIBRARY_NOT_FOUND;
        }
        return TANGO_LIBRARY_LOADED;
    }

    // Hand-overs to the native core's Tango client
    public native static void tangoOnCreate(Activity callerActivity);
    public native static void tangoOnPause();
    public native static void onTangoServiceConnected(IBinder binder);

    public boolean bindTangoService(Context context) {
        Intent intent = new Intent();
        intent.setClassName(TANGO_SERVICE_PACKAGE, TANGO_SERVICE_CLASS);
        // BIND_AUTO_CREATE starts the service if needed. A false result means the service was not
        // bound, and the connection gets no callback.
        return context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindTangoService(Context context) {
        // unbindService throws IllegalArgumentException for a connection that is not bound.
        context.unbindService(mConnection);
    }
}
