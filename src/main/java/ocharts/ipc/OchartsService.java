/*
 * Defines the Binder protocol for the chart plugin, with both of its ends. On the app's side,
 * Stub.asInterface wraps the plugin's binder in a Proxy, whose methods write an interface token
 * and their arguments into a Parcel, run one transaction per call and read the answer back. On the
 * plugin's side, Stub.onTransact checks the token, reads the arguments in the same order, calls
 * the matching method and writes a no-exception marker ahead of the result. The six transaction
 * codes, counted upward from FIRST_CALL_TRANSACTION, must stay in step between the two ends.
 */
package ocharts.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The IPC interface of the oCharts plugin app (ocharts.ipc.IOchartsService): it renders the
 * charts it holds as tiles. The app asks whether it is ready, names the chart set to use, queries
 * a chart's info ("key=value" lines), the chart list and the plugin version, and fetches tiles.
 */
public interface OchartsService extends IInterface {

    String DESCRIPTOR = "ocharts.ipc.IOchartsService";

    boolean isReady() throws RemoteException;

    void setConfig(String chartSet) throws RemoteException;

    String query(String chartName) throws RemoteException;

    String getInfo() throws RemoteException;

    String getVersion() throws RemoteException;

    byte[] getTile(int x, int y, int zoom) throws RemoteException;

    abstract class Stub extends Binder implements OchartsService {
        /**
         * The codes are consecutive, so onTransact can treat everything from IS_READY to GET_TILE
         * as its own and hand any other code to Binder.
         */
        static final int IS_READY = FIRST_CALL_TRANSACTION, SET_CONFIG = FIRST_CALL_TRANSACTION + 1,
                QUERY = FIRST_CALL_TRANSACTION + 2, GET_INFO = FIRST_CALL_TRANSACTION + 3,
                GET_VERSION = FIRST_CALL_TRANSACTION + 4, GET_TILE = FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OchartsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Inside the plugin's own process the binder is the Stub itself and is returned
            // directly; across processes a Proxy forwards each call through transact.
            return local instanceof OchartsService ? (OchartsService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < IS_READY || code > GET_TILE) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws when the caller wrote a different interface token, before any argument is
            // read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case IS_READY:
                    boolean ready = isReady();
                    reply.writeNoException();
                    // A boolean travels as an int, 1 for true and 0 for false; the Proxy treats
                    // any non-zero value as true.
                    reply.writeInt(ready ? 1 : 0);
                    break;
                case SET_CONFIG:
                    setConfig(data.readString());
                    reply.writeNoException();
                    break;
                case QUERY:
                    String info = query(data.readString());
                    reply.writeNoException();
                    reply.writeString(info);
                    break;
                case GET_INFO:
                    String list = getInfo();
                    reply.writeNoException();
                    reply.writeString(list);
                    break;
                case GET_VERSION:
                    String version = getVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    break;
                // Only GET_TILE reaches the default branch, because the range check above lets six
                // codes through and five of them have their own case. The three reads run left to
                // right, matching the x, y, zoom order in which the Proxy writes them.
                default:
                    byte[] tile = getTile(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeByteArray(tile);
                    break;
            }
            return true;
        }

        static class Proxy implements OchartsService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes each Integer argument as an int and every other argument as a String, so the
             * argument order here must follow what onTransact reads. The request parcel is always
             * recycled here. The reply comes back with its exception header already read; it
             * belongs to the caller, which recycles it after reading its result.
             */
            private Parcel call(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object a : args) {
                        if (a instanceof Integer) {
                            data.writeInt((Integer) a);
                        } else {
                            data.writeString((String) a);
                        }
                    }
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the plugin reported in place of a result, before
                    // any value is read.
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean isReady() throws RemoteException {
                Parcel reply = call(IS_READY);
                boolean ready = reply.readInt() != 0;
                reply.recycle();
                return ready;
            }

            @Override
            public void setConfig(String chartSet) throws RemoteException {
                call(SET_CONFIG, chartSet).recycle();
            }

            @Override
            public String query(String chartName) throws RemoteException {
                Parcel reply = call(QUERY, chartName);
                String info = reply.readString();
                reply.recycle();
                return info;
            }

            @Override
            public String getInfo() throws RemoteException {
                Parcel reply = call(GET_INFO);
                String list = reply.readString();
                reply.recycle();
                return list;
            }

            @Override
            public String getVersion() throws RemoteException {
                Parcel reply = call(GET_VERSION);
                String version = reply.readString();
                reply.recycle();
                return version;
            }

            @Override
            public byte[] getTile(int x, int y, int zoom) throws RemoteException {
                Parcel reply = call(GET_TILE, x, y, zoom);
                // createByteArray gives null when the plugin wrote a null array.
                byte[] tile = reply.createByteArray();
                reply.recycle();
                return tile;
            }
        }
    }
}
