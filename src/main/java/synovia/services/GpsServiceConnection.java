/*
 * Binds to a sensor plugin service and relays its status and commands to a Handler. On connection
 * it wraps the binder as ISensorOp, reads the sensor type and whether the sensor is in use, and
 * registers commandCallback with the plugin. It then posts a what=10 status message, and later
 * plugin commands arrive through commandCallback as what=13 messages. sensorOp is null before a
 * connection and after a disconnect.
 */
package synovia.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.plugin.gps.IPluginCommandHandler;
import de.dortetia.synovia.plugin.gps.ISensorOp;

/**
 * Verbindung zu Sensor-Plugin
 */
public class GpsServiceConnection implements ServiceConnection {
	/** Kommando-Handler */
	public Handler handler;
	/** Schnittstelle zu Sensor-Plugin */
	public ISensorOp sensorOp;
	/** Sensor-Typ */
	public int sensorType = 0;

	/**
	 * Verbindung hergestellt
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		sensorOp = ISensorOp.Stub.asInterface(service);
		try {
			sensorType = sensorOp.getSensorType();
			boolean isactive = sensorOp.getUseSensor();
			sensorOp.setCallbackHandler(commandCallback);
			if (handler != null) {
				// Status des Plugins melden
				Message msg = Message.obtain(handler, 10);
				msg.arg1 = sensorType;
				// arg1 carries the sensor type; arg2 is 0 when the plugin reports the sensor in
				// use and -1 otherwise.
				msg.arg2 = isactive ? 0 : -1;
				msg.sendToTarget();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Verbindung zu Sensor-Plugin abgebrochen
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.sensorOp = null;

	}

	/**
	 * Kommando-Handler
	 * 
	 * @param commandHandler
	 *            Handler
	 */
	public GpsServiceConnection(GPSService service, Handler commandHandler) {
		// The service argument is not kept; with a null handler, both status and command messages
		// are silently dropped.
		super();
		handler = commandHandler;
	}

	public IPluginCommandHandler.Stub commandCallback = new IPluginCommandHandler.Stub() {

		/**
		 * Kommando von externem Plugin-Service
		 * 
		 * @param cmd
		 *            Kommandocode
		 * @param para1
		 *            Parameter1
		 * @param para2
		 *            Parameter2
		 */
		@Override
		public void handleCommand(int cmd, int para1, String para2) {
			// Posting to the handler moves each command off the binder thread onto the handler's
			// thread; cmd goes in arg1, para1 in arg2 and para2 in obj.
			if (handler != null) {
				Message msg = Message.obtain(handler, 13);
				msg.arg1 = cmd;
				msg.arg2 = para1;
				msg.obj = para2;
				msg.sendToTarget();
			}
		}
	};
}
