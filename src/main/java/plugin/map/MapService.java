/*
 * Defines the Binder protocol between the app and a map plugin, with the plugin's dispatcher and
 * the app's client in one interface. Each Proxy method passes a lambda that writes its arguments
 * into the request parcel, and call adds the interface token, runs the transaction and checks the
 * reply for a reported exception. Stub.onTransact reads the same arguments in the same order,
 * calls the implementation and writes the reply, so the ten codes and every argument order must
 * match on both ends. Calls that return a value send it after the no-exception marker; calls
 * without one send the marker alone.
 */
package plugin.map;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The IPC interface of a map plugin app (de.dortetia.synovia.plugin.map.IMapOp): the app passes
 * its viewport, selects one of the plugin's maps, hands downloaded tiles over for storage and
 * registers its callback. Stub is the plugin's side, Stub.Proxy the app's.
 */
public interface MapService extends IInterface {

    String DESCRIPTOR = "de.dortetia.synovia.plugin.map.IMapOp";

    String getName() throws RemoteException;

    void sendMessage(String text) throws RemoteException;

    boolean setViewport(String ownName, String script, int width, int height, double lat, double lon,
            double lat2, double lon2, int zoom) throws RemoteException;

    void selectMap(String name) throws RemoteException;

    void registerCallback(MapServiceCallback callback) throws RemoteException;

    boolean saveTile(String title, String source, String path, byte[] content) throws RemoteException;

    void downloadFinished() throws RemoteException;

    /** The plugin's maps as JSON. */
    String getMapJson() throws RemoteException;

    /** The definition (bounds, zooms, tile scheme) of one map. */
    String getMapDefinition(String name) throws RemoteException;

    /** One tile by its key, or null. */
    byte[] readTile(String key) throws RemoteException;

    abstract class Stub extends Binder implements MapService {
        /**
         * Ten consecutive codes starting at FIRST_CALL_TRANSACTION. onTransact relies on them
         * being contiguous to tell its own calls apart from Binder's.
         */
        static final int GET_NAME = FIRST_CALL_TRANSACTION, SEND_MESSAGE = FIRST_CALL_TRANSACTION + 1,
                SET_VIEWPORT = FIRST_CALL_TRANSACTION + 2, SELECT_MAP = FIRST_CALL_TRANSACTION + 3,
                REGISTER_CALLBACK = FIRST_CALL_TRANSACTION + 4, SAVE_TILE = FIRST_CALL_TRANSACTION + 5,
                DOWNLOAD_FINISHED = FIRST_CALL_TRANSACTION + 6, GET_MAP_JSON = FIRST_CALL_TRANSACTION + 7,
                GET_MAP_DEFINITION = FIRST_CALL_TRANSACTION + 8, READ_TILE = FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < GET_NAME || code > READ_TILE) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws when the request carries another interface token, before any argument is
            // read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case GET_NAME:
                    String name = getName();
                    reply.writeNoException();
                    reply.writeString(name);
                    // Calls with a result write their own reply and return here. Calls without one
                    // break out of the switch and share the writeNoException at the end.
                    return true;
                case SEND_MESSAGE:
                    sendMessage(data.readString());
                    break;
                case SET_VIEWPORT:
                    // The reads run left to right in the order the Proxy wrote them: two strings,
                    // width and height, four doubles, then zoom.
                    boolean done = setViewport(data.readString(), data.readString(), data.readInt(), data.readInt(),
                            data.readDouble(), data.readDouble(), data.readDouble(), data.readDouble(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(done ? 1 : 0);
                    return true;
                case SELECT_MAP:
                    selectMap(data.readString());
                    break;
                case REGISTER_CALLBACK:
                    // A null binder from the app becomes a null callback here, since asInterface
                    // returns null for it.
                    registerCallback(MapServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case SAVE_TILE:
                    boolean saved = saveTile(data.readString(), data.readString(), data.readString(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(saved ? 1 : 0);
                    return true;
                case GET_MAP_JSON:
                    String json = getMapJson();
                    reply.writeNoException();
                    reply.writeString(json);
                    return true;
                case GET_MAP_DEFINITION:
                    String definition = getMapDefinition(data.readString());
                    reply.writeNoException();
                    reply.writeString(definition);
                    return true;
                case READ_TILE:
                    byte[] tile = readTile(data.readString());
                    reply.writeNoException();
                    reply.writeByteArray(tile);
                    return true;
                // DOWNLOAD_FINISHED is the only in-range code without its own case, so it alone
                // lands here.
                default:
                    downloadFinished();
                    break;
            }
            reply.writeNoException();
            return true;
        }

        public static class Proxy implements MapService {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Runs one call; the writer fills the arguments, and the reply is returned read to its start. */
            private Parcel call(int code, java.util.function.Consumer<Parcel> writer, Parcel reply) throws RemoteException {
                // The request parcel is recycled in the finally block whether or not transact
                // throws; the reply stays the caller's to recycle.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writer.accept(data);
                    remote.transact(code, data, reply, 0);
                    // Throws an exception the plugin reported, so callers read a result only when
                    // the plugin reported none.
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String getName() throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // The empty lambda writes nothing beyond the interface token. The finally
                    // block recycles the reply even when call throws.
                    return call(GET_NAME, d -> { }, reply).readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void sendMessage(String text) throws RemoteException {
                Parcel reply = Parcel.obtain();
                // For calls without a result, the reply that call returns is recycled at once, as
                // nothing follows its exception header.
                call(SEND_MESSAGE, d -> d.writeString(text), reply).recycle();
            }

            @Override
            public boolean setViewport(String ownName, String script, int width, int height, double lat, double lon,
                    double lat2, double lon2, int zoom) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // The lambda writes in exactly the order onTransact reads for SET_VIEWPORT;
                    // reordering either side shifts every later value. The reply's int is read as
                    // a boolean, with non-zero meaning true.
                    return call(SET_VIEWPORT, d -> {
                        d.writeString(ownName);
                        d.writeString(script);
                        d.writeInt(width);
                        d.writeInt(height);
                        d.writeDouble(lat);
                        d.writeDouble(lon);
                        d.writeDouble(lat2);
                        d.writeDouble(lon2);
                        d.writeInt(zoom);
                    }, reply).readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void selectMap(String name) throws RemoteException {
                call(SELECT_MAP, d -> d.writeString(name), Parcel.obtain()).recycle();
            }

            @Override
            public void registerCallback(MapServiceCallback callback) throws RemoteException {
                // A null callback is sent as a null binder, which the Stub turns back into a null
                // callback.
                call(REGISTER_CALLBACK, d -> d.writeStrongBinder(callback == null ? null : callback.asBinder()), Parcel.obtain()).recycle();
            }

            @Override
            public boolean saveTile(String title, String source, String path, byte[] content) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    return call(SAVE_TILE, d -> {
                        d.writeString(title);
                        d.writeString(source);
                        d.writeString(path);
                        // writeByteArray also accepts null content, which the Stub reads back as
                        // null through createByteArray.
                        d.writeByteArray(content);
                    }, reply).readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void downloadFinished() throws RemoteException {
                // Sent with no arguments; the Stub handles it in its default branch.
                call(DOWNLOAD_FINISHED, d -> { }, Parcel.obtain()).recycle();
            }

            @Override
            public String getMapJson() throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    return call(GET_MAP_JSON, d -> { }, reply).readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getMapDefinition(String name) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    return call(GET_MAP_DEFINITION, d -> d.writeString(name), reply).readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public byte[] readTile(String key) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // createByteArray returns null when the plugin answered with a null array.
                    return call(READ_TILE, d -> d.writeString(key), reply).createByteArray();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
