package app.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.gps.GPSService;

public class GpsBroadcastReceiver extends BroadcastReceiver {
	
	public final GPSService service;
	public GpsBroadcastReceiver(GPSService service) {
		this.service=service;
	}
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if(intent.getAction().equals("de.dortetia.windis.new_data")) {
			String data = intent.getStringExtra("data");
            // Intents without a data extra are ignored. A sentence turns windInstrumentActive on.
            if (data!=null) {
            	SynoVia.windInstrumentActive = true;
            	service.handleNmeaSentence(2, 4, data);
            }
        } else
        if(intent.getAction().equals("de.dortetia.windis.data_cancel")) {
        	// Cancel turns windInstrumentActive off and passes an empty sentence with -1 instead of 4.
        	SynoVia.windInstrumentActive = false;
        	service.handleNmeaSentence(2, -1, "");
        }
	}

}
