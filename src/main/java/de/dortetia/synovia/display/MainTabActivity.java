/*
 * Base activity for the main screens. onCreate records which sensors the device has in static
 * flags, and onDestroy unregisters this listener from the sensor manager. The dialog and settings
 * helpers send the user to system or app settings screens. Static fields are shared by every
 * instance and by other classes, so their values outlive any single activity. Subclasses supply
 * the four request…Access methods, which openSettingsFor calls for ids 3 to 6.
 */
package de.dortetia.synovia.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import app.track.GpsState;

public abstract class MainTabActivity extends AppCompatActivity implements SensorEventListener {
	
    public static boolean sensorListenersOn;
    public SensorManager sensorManager;
	public static GpsState locationHelper;
	public static int compassAccuracy;
	public static boolean hasOrientationSensor;
	public static boolean hasPressureSensor;
	public static boolean hasAccelerometer;
	public static boolean recording;
	public static boolean compassActive;
	public static boolean useCompass = true;
	public static double compassHeading;
    public static long gpsIntervalMs = 500L;
    public static long gpsBackgroundIntervalMs = 1000L;
    public static float gpsMinDistance;
    public static float gpsBackgroundMinDistance = 3.0f;
    public Sensor triggerSensor = null;
    public static int lastWholeHeading = -1;
    public boolean needsRecreate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (needsRecreate) {
            needsRecreate = false;
        }
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		// The has… flags are only ever set to true here and never reset, so once any instance
		// finds a sensor, the flag stays on for the process.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null)
			hasOrientationSensor = true;
		
		if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null)
			hasPressureSensor = true;
		
		sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		
		if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)	!= null)
			hasAccelerometer = true;
		
		sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// triggerSensor (significant motion, type 17) is null when the device has none.
		triggerSensor = sensorManager.getDefaultSensor(17);
	}
	
	
	// XOR checksum over all characters except '$' and '*'
	public static String nmeaChecksum(String string) {
		// For "$AB*", the '$' and '*' are skipped. cs becomes 0x41 for A, then 0x41^0x42 = 0x03
		// for B, which is returned as "3" because toHexString gives lowercase with no leading
		// zero. Assigning when cs is 0 equals XOR with 0, so that branch does not change the
		// result.
		int cs = 0;
		int len = string.length();
		
		for (int i = 0; i < len; i++) {
			char c = string.charAt(i);
			
			if ((c != '$') && (c != '*')) {
				if (cs == 0)
					cs = (byte) c;
					
				else
					cs ^= (byte) c;
			}
		}
		
		return (Integer.toHexString(cs));
	}
	
	public abstract boolean requestBatteryAccess();
	public abstract boolean requestLocationAccess();
	public abstract boolean requestSensorAccess();
	public abstract boolean requestStorageAccess();
	
	// 1011: battery saver, 1003: location settings, 1002: storage settings
	public void showGpsDialog(final int code) {
		
		// Any failure while building or showing the dialog sets SynoVia.canSwitch instead of
		// propagating.
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.gps_state);
			
			if (code == 1011)
				alert.setMessage(R.string.power_disable);
			
			else
				alert.setMessage(R.string.gps_enable);
			
			// The dialog cannot be cancelled, so the user has to pick yes or no.
			alert.setCancelable(false);
			
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
					dialog.dismiss();
					
					// For 1003, yes opens location settings. For 1002, it opens
					// SettingsTabFragmentActivity on set 8 with request 114. For 1011, it opens
					// the system battery saver screen with request 17. Any other code just closes
					// the dialog.
					if (code == 1003)
						openSettingsFor(1);
					
					else if (code == 1002) {
						Bundle bundle = new Bundle();
						bundle.putInt("set", 8);
						Intent intent = new Intent(SynoVia.getAppContext(), SettingsTabFragmentActivity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, 114);
					}
					
					else if (code == 1011) {
						String action;
						action = "android.settings.BATTERY_SAVER_SETTINGS";
						Intent myIntent = new Intent(action);
						startActivityForResult(myIntent, 17);
					}
				}
			});
			
			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			
			alert.create().show();
		}
		
		catch (Exception e) {
			SynoVia.canSwitch = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// unregisterListener with only the listener removes it from every sensor it was registered
		// for.
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}
	
    public final void openSettingsFor(int intentId) {
    	
    	// Ids 1 and 2 both open system location settings with request 17, 3 to 6 defer to the
    	// subclass request methods, and any other id does nothing.
    	switch (intentId) {
	    	case 1:
	     		startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 17);
	    		break;    			
	    	
	    	case 2:
	    		startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 17);
	    		break;
	    		
	    	case 3:
	    		requestSensorAccess();
	    		break;
	    		
	    	case 4:
	    		requestBatteryAccess();
	    		break;
	    		
	    	case 5:
	    		requestStorageAccess();
	    		break;
	    		
	    	case 6:
	    		requestLocationAccess();
	    		break;
    	}
    }
}
