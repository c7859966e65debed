/*
 * Lazily fetches the system LocationManager through a static activity and caches it for later
 * calls.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;

public class LocationDialog extends Dialog {

	public LocationDialog(Context context) {
		super(context);
	}
	
	public static Activity activity;
	public static Object locationManagerCache;

	/**
	 * activity must be set before the first call; after that the cached manager is returned no
	 * matter what activity holds.
	 */
	public static LocationManager getLocationManager() {

        if (locationManagerCache == null) {
        	locationManagerCache = 
                (LocationManager) activity.getSystemService(
                    Context.LOCATION_SERVICE);
        	
        }
        return (LocationManager) locationManagerCache;
     }
}
