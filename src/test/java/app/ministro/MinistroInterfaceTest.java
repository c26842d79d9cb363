/*
 * Tests the Ministro client proxy by putting a Binder subclass in place of the remote service.
 * Remote reads each transaction in the proxy's order (interface token, callback binder, then a
 * presence flag and the Bundle) and records what it read. One test compares the recorded code,
 * binder and bundle entry. The other makes the remote write an exception into the reply, expects
 * the proxy to rethrow it, and checks that null arguments arrive as null markers.
 */
package app.ministro;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MinistroInterfaceTest {

    /** The remote side: reads the request in its order, answers with the failure if set. */
    private static class Remote extends Binder {
        final List<Object> read = new ArrayList<>();
        RuntimeException failure;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Reads the interface token first and rejects a transaction written for a different
            // descriptor.
            data.enforceInterface("org.kde.necessitas.ministro.IMinistro");
            read.add(code);
            read.add(data.readStrongBinder());
            // A zero int marks a null Bundle. Otherwise the Bundle follows, and only its abi entry
            // is kept.
            read.add(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data).getString("abi") : null);
            if (failure != null) {
                // The exception is written into the reply only after the request has been read.
                // The test expects the proxy to rethrow it as the same SecurityException with its
                // message.
                reply.writeException(failure);
            } else {
                reply.writeNoException();
            }
            return true;
        }
    }

    @Test
    public void sendRequestMarshalsTokenCallbackAndBundle() throws Exception {
        Remote remote = new Remote();
        IBinder callbackBinder = new Binder();
        Bundle requirements = new Bundle();
        requirements.putString("abi", "x86");

        // The lambda implements asBinder, the single method of MinistroCallback's IInterface, so
        // the proxy sends callbackBinder.
        MinistroInterface.MinistroStub.asInterface(remote).sendRequest(() -> callbackBinder, requirements);

        // Code 1 is IBinder.FIRST_CALL_TRANSACTION.
        assertEquals(1, remote.read.get(0));
        assertSame(callbackBinder, remote.read.get(1));
        assertEquals("x86", remote.read.get(2));
    }

    @Test
    public void remoteExceptionIsRethrownAndNullsPassAsMarkers() throws Exception {
        // A null binder gives a null interface, not a proxy.
        assertNull(MinistroInterface.MinistroStub.asInterface(null));
        Remote remote = new Remote();
        remote.failure = new SecurityException("not allowed");
        try {
            MinistroInterface.MinistroStub.asInterface(remote).sendRequest(null, null);
            fail("no exception");
        } catch (SecurityException e) {
            assertEquals("not allowed", e.getMessage());
        }
        // The reads were recorded before the failure was written, so the nulls are present even
        // though the call threw.
        assertNull(remote.read.get(1));
        assertNull(remote.read.get(2));
    }
}
