/*
 * Links to an NMEA plugin service in both directions. On connection it sends a fixed NMEA string
 * through IBinaryOp and registers commandCallback. The plugin then hands sentences back through
 * that callback, which appends a checksum and writes them to the Bluetooth GPS link when that link
 * is connected. sendNmea forwards any string to the plugin and needs a live connection.
 */
package synovia.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.plugin.gps.IBinaryOp;
import de.dortetia.synovia.plugin.gps.IPluginCommandHandler;

import app.gps.BluetoothGpsLink;

public class NmeaServiceConnection implements ServiceConnection {
    public final SynoVia track;
    public IBinaryOp binaryOp;

    public NmeaServiceConnection(SynoVia track) {
        this.track = track;
    }

    /** Verbindung hergestellt */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.binaryOp = IBinaryOp.Stub.asInterface(service);
        try {
            // If this call throws, the callback registration on the next line is skipped as well.
            binaryOp.getNMEA("$PMTK182,2,1*");
            binaryOp.setCallbackHandler(this.commandCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Verbindung zu Plugin abgebrochen */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.binaryOp = null;

    }

    /** Kommando-Handler als Datensender */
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
            // Only para2 is used; cmd and para1 are ignored, and nothing is written unless both
            // track and the GPS service exist.
            if (track!= null && SynoVia.gpsService != null) {
                // NMEA-Satz mit Pruefsumme ueber Bluetooth schreiben
                final String nmeavalue;
                // A one-character checksum is left-padded with "0" so the suffix always has two
                // characters, e.g. "7" becomes "07"; nmeaChecksum may be called twice here.
                if (MainTabActivity.nmeaChecksum(para2).length() == 1) {
                    nmeavalue = "0" + MainTabActivity.nmeaChecksum(para2);
                } else {
                    nmeavalue = MainTabActivity.nmeaChecksum(para2);
                }
                // The sentence is para2, '*', the two-character checksum and CR LF, e.g. "$ABC,1"
                // with checksum "07" becomes "$ABC,1*07\r\n".
                String nmeasen = String.format("%s*%s\r\n", para2, nmeavalue);
                BluetoothGpsLink bt = SynoVia.gpsService.bluetoothClient;
                if (bt != null) {
                    BluetoothGpsLink.ConnectedThread btclient = null;
                    // The link state and the connected thread are read under the lock on bt, and
                    // the write happens outside it; only state 3 proceeds, and any other state
                    // returns silently.
                    synchronized (bt) {
                        if (BluetoothGpsLink.state != 3)
                            return;
                        btclient = BluetoothGpsLink.connectedThread;
                    }
                    btclient.write(nmeasen);
                }
            }
		}
	};

	/**
	 * Returns the plugin's answer, or false when the remote call throws; binaryOp must be set, so
	 * call this only between onServiceConnected and a disconnect.
	 */
	public boolean sendNmea(String nmeaString) {
		boolean result = false;
		try {
			// Daten an Plugin senden
			result = this.binaryOp.getNMEA(nmeaString);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}
}
