/*
 * Declares a Binder interface for a plugin's sensor. It can restart the sensor, report its type,
 * report whether it is in use, and register a callback handler. Stub.asInterface returns the
 * in-process object when there is one, and otherwise a Proxy that sends each call as a transaction
 * headed by the interface token. Each proxy method passes flags 0, so it waits for the reply,
 * rethrows a remote exception, and returns both Parcels to the pool in its finally block.
 */
package de.dortetia.synovia.plugin.gps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISensorOp extends IInterface {

    String DESCRIPTOR = "de.dortetia.synovia.plugin.gps.ISensorOp";

    void setCallbackHandler(IPluginCommandHandler handler) throws RemoteException;

    void restartSensor() throws RemoteException;
    int getSensorType() throws RemoteException;
    boolean getUseSensor() throws RemoteException;

    abstract class Stub extends Binder implements ISensorOp {
        /**
         * Codes are counted per interface, so setCallbackHandler is FIRST_CALL_TRANSACTION + 3
         * here but + 1 in IBinaryOp; the service's onTransact must use these values.
         */
        private static final int TRANSACTION_restartSensor = (IBinder.FIRST_CALL_TRANSACTION);
        private static final int TRANSACTION_getSensorType = (IBinder.FIRST_CALL_TRANSACTION + 1);
        private static final int TRANSACTION_getUseSensor = (IBinder.FIRST_CALL_TRANSACTION + 2);
        private static final int TRANSACTION_setCallbackHandler = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /** The local object when the service runs in this process, otherwise a proxy to it. */
        public static ISensorOp asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check avoids a proxy when the binder already belongs to this process.
            return (local instanceof ISensorOp) ? (ISensorOp) local : new Proxy(binder);
        }

        public static class Proxy implements ISensorOp {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getSensorType() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getSensorType, data, reply, 0);
                    reply.readException();
                    // The sensor type comes back as a plain int whose meaning is set by the
                    // service.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean getUseSensor() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getUseSensor, data, reply, 0);
                    reply.readException();
                    // Any nonzero int is read as true.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void restartSensor() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_restartSensor, data, reply, 0);
                    // Even with no result, the reply is read so that a remote exception still
                    // reaches the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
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
