package synovia.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import de.dortetia.synovia.SynoVia;

import java.util.ArrayList;

import plugin.map.MapService;
import plugin.map.MapServiceCallback;

/**
 * Calls made while no plugin is bound return null or false, or do nothing.
 */
public class MapServiceConnection implements ServiceConnection {
    public MapService mapPlugin;
    public Handler handler;
    public String name;
    public String settingKey;
	public String selectedName;
	
	public boolean connected;
	
	/**
	 * Actions queued here run once after the next successful connect and are then cleared.
	 */
	public ArrayList<Runnable> pendingActions;
	
	public MapServiceCallback.Stub callback = new MapServiceCallback.Stub() {

		
		
	};
	
	public MapServiceConnection(SynoVia track, String settingKey, String selectedName, Handler handler) {
		this.handler = handler;
		this.settingKey = settingKey;
		this.selectedName = selectedName;
		this.pendingActions = new ArrayList<Runnable>();
	}
	/**
	 * Send a text message to this service (implementation-dependent)
	 * @param text 
	 */
	public void sendMessage(String text) { if (mapPlugin == null) return;
		try {
			mapPlugin.sendMessage(text);
		} catch (RemoteException e) {
			e.printStackTrace();
		} }
	
	/**
	 * Returns the human readable name of this plugin.
	 * @return The name of this plugin.
	 */
	public String getName() {  if (mapPlugin == null) { if (this.name != null) return this.name; return null; }
	try {
		return mapPlugin.getName();
	} catch (RemoteException e) {
		e.printStackTrace();
	} return null; }
	/**
	 * Passes the viewport to the map plugin.
	 * 
	 * @return the plugin's answer, false if no plugin is connected or the call failed
	 */
	public boolean setViewport(String ownName, String scrptPrc, int w, int h,
			double lat, double lng, double lat2, double lng2, int zoom) {
		if (mapPlugin == null) return false;
		boolean retval = false;
		try {
			retval = mapPlugin.setViewport(ownName, scrptPrc, w, h, lat, lng, lat2, lng2, zoom);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	// Called when the connection with the service is established
    public void onServiceConnected(ComponentName className, IBinder service) {
    	// Find possible local implementation instance first
    	IInterface localInterface = (service == null) ? null
    			: service.queryLocalInterface("de.dortetia.synovia.plugin.map.IMapOp");
    	// A service in the same process hands back its own object; otherwise calls go through a
    	// binder proxy.
    	mapPlugin = (service == null) ? null
    			:
    				(localInterface instanceof MapService)
    				?	(MapService) localInterface
    				:	new MapService.Stub.Proxy(service);
    	if (mapPlugin == null) return;
    	// Register callback with the service
    	try {
			mapPlugin.registerCallback(callback);
			this.connected=true;
			// The selected map is applied before pending actions run, so they already see it.
			if (selectedName != null) {
				mapPlugin.selectMap(selectedName);
			}
			// Cached so getName can still answer after a disconnect.
			this.name = mapPlugin.getName();

			// If any remote call above throws, the pending actions stay queued.
			for (Runnable r: pendingActions) {
				r.run();
			}
			pendingActions.clear();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

    // Called when the connection with the service disconnects unexpectedly
    public void onServiceDisconnected(ComponentName className) {
        // Pending actions are kept; calls fall back to defaults until the next connect.
        this.connected=false;
        mapPlugin = null;
    }
}
