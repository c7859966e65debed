/*
 * Declares a two-call binder interface and a client Proxy that turns each call into a Parcel sent
 * with transact, then reads the reply. Each call writes the interface token first, then its
 * arguments in a fixed order that the receiving side must read in the same order. Transaction code
 * 1 selects isSupported and code 2 selects registerHandler.
 */
package overlay.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBinaryOp2 extends IInterface {
	boolean isSupported(String protocolIdentifier) throws RemoteException;
	void registerHandler(IPluginOverlayCommandHandler handler) throws RemoteException;

	public static abstract class Stub extends Binder implements IBinaryOp2
	{
		public static final int FLAG_NONE = 0;

		public static class Proxy implements IBinaryOp2 {
			public IBinder remote;

			public Proxy(IBinder binder) {
				remote = binder;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public boolean isSupported(String protocolIdentifier)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;

				try {
					_data.writeInterfaceToken("de.dortetia.synovia.plugin.overlay.IBinaryOp");
					_data.writeString(protocolIdentifier);
					// An unsupported call on the remote side is ignored.
					if (!this.remote.transact(1, _data, _reply, 0)) {
						int unsupported = Stub.FLAG_NONE;
					}

					_reply.readException();
					// The boolean arrives as an int, and any non-zero value reads as true.
					_result = (0 != _reply.readInt());
				} finally {
					// Both Parcels come from a shared pool and are recycled in finally, so they
					// are returned even when readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void registerHandler(IPluginOverlayCommandHandler handler)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("de.dortetia.synovia.plugin.overlay.IBinaryOp");
					// The handler is sent as a binder so the remote side can call back into it. A
					// null handler is written as null, and a handler that is not a Stub fails the
					// cast with ClassCastException.
					_data.writeStrongBinder((handler != null ? (IPluginOverlayCommandHandler.Stub) handler : null));
					if (!this.remote.transact(2, _data, _reply, 0)) {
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
