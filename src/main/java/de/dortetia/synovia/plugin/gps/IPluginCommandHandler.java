/*
 * Declares the callback through which a plugin sends commands back, each with a message id, a
 * value and an NMEA line. Subclasses of Stub implement handleCommand. onTransact unpacks each
 * incoming call, passes it on, and replies with no exception.
 */
package de.dortetia.synovia.plugin.gps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPluginCommandHandler extends IInterface {

    String DESCRIPTOR = "de.dortetia.synovia.plugin.gps.IPluginCommandHandler";

    void handleCommand(int msgId, int value, String nmeaLine);

    /** Local-side implementation of the callback interface */
    abstract class Stub extends Binder implements IPluginCommandHandler {
        private static final int TRANSACTION_handleCommand = (IBinder.FIRST_CALL_TRANSACTION);

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object when caller and
            // handler share a process.
            attachInterface(this, DESCRIPTOR);
        }


        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(IPluginCommandHandler.Stub.DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_handleCommand: {
                    // Throws if the caller's interface token does not match DESCRIPTOR, so the
                    // arguments are read only after that check.
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the caller wrote them: two ints, then the
                    // string.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    this.handleCommand(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
