/*
 * Handles a choice from a share list. Entry 0 sends the current position as an NMEA message, and
 * each later entry maps to items at one index lower.
 */
package synovia.services;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.Toast;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import java.util.List;

import app.track.WaypointLabel;
import app.track.SmsTracker;

public class ShareItemClickListener implements	android.content.DialogInterface.OnClickListener {

	public final SynoVia track;
	public final Context context;
	public final Location location;
	public final List items;
	
	public ShareItemClickListener(SynoVia track, Context context, Location location, List items) {
		this.track = track;
		this.context = context;
		this.location = location;
		this.items = items;
	}

		@Override
	   	public void onClick(DialogInterface dialog, int which) {
				// For which > 0, items[which - 1] is a WaypointLabel. Its title and subtitle go to
				// SmsTracker.sendSms, and a toast shows the send label followed by its state.
				if (which != 0) {
					
					final WaypointLabel sms = (WaypointLabel) items.get(which - 1);
					
					SmsTracker.sendSms(context, sms.title, sms.subtitle);
					
					String msg = track.getResources().getText(R.string.menu_send) + " " + sms.state;
					Toast.makeText(track, msg, Toast.LENGTH_LONG).show();
					
				}
				else {
					
					SynoVia.sendPosition(track, SynoVia.buildNmeaMessage(context, location), false);
					
				}
			
		}  
	}
