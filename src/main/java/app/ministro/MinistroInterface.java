/*
 * Binder client plumbing for a remote service whose descriptor is
 * "org.kde.necessitas.ministro.IMinistro". asInterface turns a raw IBinder into a
 * MinistroInterface. The nested proxy marshals each sendRequest call into a Parcel and sends it
 * with transaction code 1. The proxy keeps the binder it wraps and hands it back through asBinder.
 */
package app.ministro;

public interface MinistroInterface extends android.os.IInterface {
    abstract public static class MinistroStub extends android.os.Binder implements app.ministro.MinistroInterface {
        /**
         * A null binder yields null. A binder whose local interface is already a
         * MinistroInterface, which happens only for a same-process binder, is returned as is. Any
         * other binder is wrapped in a new proxy.
         */
        static public app.ministro.MinistroInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin
                    = obj.queryLocalInterface("org.kde.necessitas.ministro.IMinistro");
            if (((iin != null) && (iin instanceof app.ministro.MinistroInterface))) {
                return ((app.ministro.MinistroInterface) iin);
            }
            return new app.ministro.MinistroInterface.MinistroStub.MinistroProxy(obj);
        }

        public static app.ministro.MinistroInterface getDefaultImpl() {
            return app.ministro.MinistroInterface.MinistroStub.MinistroProxy.defaultImpl;
        }

        private static class MinistroProxy implements app.ministro.MinistroInterface {
            public static app.ministro.MinistroInterface defaultImpl;
            private android.os.IBinder remote;

            MinistroProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void sendRequest(
                    MinistroCallback callback,
                    android.os.Bundle requirements)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    // The write order is the wire format: the descriptor token, then the callback
                    // binder (null when there is no callback), then a 1/0 flag, with the bundle
                    // following only when the flag is 1.
                    data.writeInterfaceToken("org.kde.necessitas.ministro.IMinistro");
                    data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
                    if ((requirements != null)) {
                        data.writeInt(1);
                        requirements.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // When transact reports false and a default implementation is set, the call
                    // goes to that implementation instead of reading a reply.
                    boolean _status = remote.transact(1, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().sendRequest(callback, requirements);
                        return;
                    }
                    // Rethrows any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels come from the pool via obtain and are returned in finally,
                    // whether the call succeeds, is delegated or throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }
        }
    }

    void sendRequest(MinistroCallback callback, android.os.Bundle requirements)
            throws android.os.RemoteException;
}
