/*
 * Binder glue for one remote call. Stub.asInterface turns an IBinder into this interface, and the
 * Proxy it may return writes the call into a Parcel. On the receiving side, Stub.onTransact reads
 * the Parcel back in the same order and calls the implementation.
 */
package btools.routingapp;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The routing service of the BRouter app (its AIDL interface) as this app calls it: the params
 * bundle holds lats, lons, v (profile), fast, trackFormat, ...; the answer is the track as text.
 */
public interface IBRouterService extends IInterface {
	String DESCRIPTOR = "btools.routingapp.IBRouterService";

	String getTrackFromParams(Bundle params) throws RemoteException;

	abstract class Stub extends Binder implements IBRouterService {
		/**
		 * This is the only transaction code; onTransact hands any other code to Binder.
		 */
		static final int TRANSACTION_getTrackFromParams = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IBRouterService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			// A binder in the same process returns the object itself here, so calls skip
			// parceling; any other binder is wrapped in a Proxy.
			return local instanceof IBRouterService ? (IBRouterService) local : new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != TRANSACTION_getTrackFromParams)
				return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			// Reads the layout the Proxy writes: an int flag, then the bundle only when that flag
			// is nonzero, so a null argument comes back as null.
			Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
			String result = getTrackFromParams(params);
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}

		static class Proxy implements IBRouterService {
			final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public String getTrackFromParams(Bundle params) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The flag is 1 when a bundle follows and 0 when params is null.
					data.writeInt(params != null ? 1 : 0);
					if (params != null)
						params.writeToParcel(data, 0);
					remote.transact(TRANSACTION_getTrackFromParams, data, reply, 0);
					// If the remote side wrote an exception in place of writeNoException, it is
					// rethrown here before the string is read.
					reply.readException();
					return reply.readString();
				} finally {
					// Both parcels go back to the pool on every outcome, including a thrown
					// RemoteException.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
