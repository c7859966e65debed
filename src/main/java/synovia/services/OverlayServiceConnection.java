/*
 * Connects to an overlay plugin service. When the binder offers an in-process IBinaryOp2
 * implementation, that implementation is used directly; otherwise the binder is wrapped in a
 * proxy. After connecting, the plugin is asked isSupported with an empty string, then the callback
 * is registered. Both callback methods do nothing. On disconnect, the plugin reference is cleared.
 */
package synovia.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import de.dortetia.synovia.SynoVia;

import overlay.ipc.IBinaryOp2;
import overlay.ipc.IPluginOverlayCommandHandler;

/**
 * Connection to an overlay plugin service.
 */
public class OverlayServiceConnection implements ServiceConnection {
	
	public IBinaryOp2 overlayPlugin;
	public IPluginOverlayCommandHandler.Stub callback = new IPluginOverlayCommandHandler.Stub() {
		
		@Override
		public void transformFloats(int touchedX, long touchedY, float[] aCrossHairCenter) {
		}
		
		@Override
		public void handleCommand(int id, int relId, String arg) {
		}
	};
	
	public OverlayServiceConnection(SynoVia track) {}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
    	// Find possible local implementation instance first
    	IInterface localInterface = (service == null) ? null
    			: service.queryLocalInterface("de.dortetia.synovia.plugin.overlay.IBinaryOp");
    	overlayPlugin = (service == null) ? null : (localInterface 
    	instanceof IBinaryOp2)
    			?	(IBinaryOp2) localInterface
    			:	new IBinaryOp2.Stub.Proxy(service);
    	// Register callback with the service
    	try {
    		// isSupported is called before registerHandler. A RemoteException from either call
    		// skips what follows and is printed, while overlayPlugin stays set.
    		overlayPlugin.isSupported("");
    		overlayPlugin.registerHandler(callback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	        overlayPlugin = null;
	}

}
