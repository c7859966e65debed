/*
 * Declares a Binder interface with two calls, getNMEA and setCallbackHandler, along with its
 * client-side marshalling. Stub.asInterface returns the local object when the service lives in the
 * same process. Otherwise it wraps the binder in Proxy, which packs each call into a Parcel and
 * sends it with the matching transaction code. The receiving side must read the same codes and
 * field order.
 */
package de.dortetia.synovia.plugin.gps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBinaryOp extends IInterface {

    String DESCRIPTOR = "de.dortetia.synovia.plugin.gps.IBinaryOp";

    void setCallbackHandler(IPluginCommandHandler handler) throws RemoteException;

    boolean getNMEA(String value) throws RemoteException;

    abstract class Stub extends Binder implements IBinaryOp {
        /**
         * Transaction codes name the call on the wire; the receiver must use the same numbers,
         * getNMEA first and setCallbackHandler second.
         */
        private static final int TRANSACTION_getNMEA = (IBinder.FIRST_CALL_TRANSACTION);
        private static final int TRANSACTION_setCallbackHandler = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /** The local object when the service runs in this process, otherwise a proxy to it. */
        public static IBinaryOp asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IBinaryOp) ? (IBinaryOp) local : new Proxy(binder);
        }

        public static class Proxy implements de.dortetia.synovia.plugin.gps.IBinaryOp {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean getNMEA(String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(value);
                    remote.transact(TRANSACTION_getNMEA, data, reply, 0);
                    // Rethrows any exception the remote side reported, before the result is read.
                    reply.readException();
                    // The boolean travels as an int, and any nonzero value means true.
                    result = reply.readInt() != 0;
                } finally {
                    // Both Parcels go back to the pool in every case, including when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setCallbackHandler(IPluginCommandHandler handler) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // handler may be null
                    data.writeStrongBinder((handler != null) ? handler.asBinder() : null);
                    remote.transact(TRANSACTION_setCallbackHandler, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
