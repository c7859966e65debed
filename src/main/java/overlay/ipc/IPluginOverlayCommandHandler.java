/*
 * Declares a callback interface and its receiving-side Stub, which unpacks incoming binder
 * transactions into calls on handleCommand or transformFloats implemented by subclasses.
 */
package overlay.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPluginOverlayCommandHandler extends IInterface {
	void handleCommand(int cmd, int state, String text);
	void transformFloats(int operation, long timestamp, float[] values);
	
	
	public abstract class Stub extends Binder implements IPluginOverlayCommandHandler{
		public Stub(){
			// Attaching under the descriptor lets a same-process queryLocalInterface return this
			// object directly instead of a proxy.
			this.attachInterface(this, "de.dortetia.synovia.plugin.overlay.IPluginOverlayCommandHandler");
		}
		
		@Override
		public IBinder asBinder(){
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
			switch (code){
			
			// This standard code asks for the descriptor, which is answered without running any
			// handler method.
			case INTERFACE_TRANSACTION:{
				reply.writeString("de.dortetia.synovia.plugin.overlay.IPluginOverlayCommandHandler");
				return true;
			}
			
			case 1:{
				// enforceInterface throws SecurityException when the caller's token differs, so no
				// arguments are read.
				data.enforceInterface("de.dortetia.synovia.plugin.overlay.IPluginOverlayCommandHandler");
				
				final int _arg0;
				_arg0 = data.readInt();
				
				final int _arg1;
				_arg1 = data.readInt();
				
				final String _arg2;
				_arg2 = data.readString();
				// Arguments are read as int, int, String, the order the caller must write them.
				this.handleCommand(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			
			case 2:{
			    data.enforceInterface("de.dortetia.synovia.plugin.overlay.IPluginOverlayCommandHandler");
				
			    final int _arg0;
			    _arg0 = data.readInt();
			    
			    final long _arg1;
			    _arg1 = data.readLong();
			    
			    final float[] _arg2;
			    _arg2 = data.createFloatArray();
			    
			    this.transformFloats(_arg0, _arg1, _arg2);
			    reply.writeNoException();
			    // The array is written back after the call, so in-place changes reach the caller:
			    // a handler doubling each value turns [1, 2] into [2, 4].
			    reply.writeFloatArray(_arg2);
			    return true;
			}
			
				
			}
			// Unrecognised codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
