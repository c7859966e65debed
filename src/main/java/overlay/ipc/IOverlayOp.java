/*
 * Declares the overlay operations and their client side. asInterface gives the in-process object
 * when the binder holds one, and otherwise wraps the binder in a Proxy. Each Proxy method obtains
 * two Parcels and writes the interface token and its arguments. It then calls transact with its
 * own code, checks the reply with readException, unpacks any result and recycles both Parcels.
 * Codes 1 to 8 go to one method each, but not in declaration order, so each code must match the
 * receiving side number for number.
 */
package overlay.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOverlayOp extends IInterface {
	void restartSensor() throws RemoteException;
	int getStatus() throws RemoteException;
	boolean isActive() throws RemoteException;
	String getDescription() throws RemoteException;
	String getLabel() throws RemoteException;
	void showMessage(String message) throws RemoteException;
	void showTimedMessage(String message, long duration) throws RemoteException;
	void registerHandler(IPluginOverlayCommandHandler handler) throws RemoteException;
	
	public abstract static class Stub extends Binder implements
			IOverlayOp {
		public static final int FLAG_NONE = 0;

		/** The local object when the plugin runs in this process, otherwise a proxy to it. */
		public static IOverlayOp asInterface(IBinder binder) {
			// A null binder gives a null interface instead of a Proxy around nothing.
			if (binder == null) return null;
			// The lookup finds an object only when one was attached under this descriptor in this
			// process; calls on that object then skip marshalling entirely.
			IInterface local = binder.queryLocalInterface("de.dortetia.synovia.plugin.overlay.IOverlayOp");
			return (local instanceof IOverlayOp) ? (IOverlayOp) local : new Proxy(binder);
		}

		public static class Proxy implements IOverlayOp {
			public IBinder remote;

			public Proxy(IBinder binder) {
				remote = binder;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void restartSensor() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					// The token lets the receiver check with enforceInterface that the call is
					// meant for this interface before reading arguments.
					_data.writeInterfaceToken("de.dortetia.synovia.plugin.overlay.IOverlayOp");
					// An unsupported call on the remote side is ignored.
					if (!this.remote.transact(1,
							_data, _reply, 0)) {
						int unsupported = Stub.FLAG_NONE;
					}

					// This rethrows any exception the remote side reported; only when there was
					// none do the remaining bytes hold the results.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getStatus() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken("de.dortetia.synovia.plugin.overlay.IOverlayOp");
					if (!this.remote.transact(2, _data,
							_reply, 0)) {
						int unsupported = Stub.FLAG_NONE;
					}
					_reply.readException();
					// The status is returned exactly as the remote side wrote it, with no mapping.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isActive() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken("de.dortetia.synovia.plugin.overlay.IOverlayOp");
					if (!this.remote.transact(3, _data,
							_reply, 0)) {
						int unsupported = Stub.FLAG_NONE;
					}
					_reply.readException();
					// Any non-zero int reads as true.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getDescription() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken("de.dortetia.synovia.plugin.overlay.IOverlayOp");
					if (!this.remote.transact(4,
							_data, _reply, 0)) {
						int unsupported = Stub.FLAG_NONE;
					}
					_reply.readException();
					// A null string written by the remote side is read back as null.
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getLabel() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				String _result;
				try {
					_data.writeInterfaceToken("de.dortetia.synovia.plugin.overlay.IOverlayOp");

					// getLabel uses code 6 while showMessage, declared after it, uses 5; codes are
					// matched by number, so reordering the methods must keep each code.
					if (!this.remote.transact(6, _data,
							_reply, 0)) {
						int unsupported = Stub.FLAG_NONE;
					}
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void showMessage(String message) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("de.dortetia.synovia.plugin.overlay.IOverlayOp");
					_data.writeString(message);
					if (!this.remote.transact(5,
							_data, _reply, 0)) {
						int unsupported = Stub.FLAG_NONE;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void registerHandler(IPluginOverlayCommandHandler handler)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("de.dortetia.synovia.plugin.overlay.IOverlayOp");
					// A null handler is sent as a null binder; a handler that is not a Stub fails
					// the cast with ClassCastException.
					_data.writeStrongBinder((handler != null ? (IPluginOverlayCommandHandler.Stub) handler : null));

					if (!this.remote.transact(8,
							_data, _reply, 0)) {
						int unsupported = Stub.FLAG_NONE;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void showTimedMessage(String message, long duration)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("de.dortetia.synovia.plugin.overlay.IOverlayOp");
					_data.writeString(message);
					// The receiver must read the string before the long, because Parcel fields
					// have no names and are read purely in order.
					_data.writeLong(duration);

					if (!this.remote.transact(7,_data, 
							_reply, 0)) {
						int unsupported = Stub.FLAG_NONE;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}

	}

}
