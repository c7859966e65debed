/*
 * Toggles the alarm for a clicked waypoint. The waypoint becomes current and SynoVia.gotoState
 * flips to 2, or back to 0, in which case WaypointAlarmService is stopped. The optional handler
 * then gets message 5 and the dialog closes.
 */
package app.ui;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import app.track.Waypoint;
import app.track.WaypointManager;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.WaypointAlarmService;

public class AlarmServiceToggleListener implements View.OnClickListener {
	
	public final Waypoint state;
	public final Handler handler;
	public final LocationDialog dialog;

	public AlarmServiceToggleListener(Waypoint state, Handler handler, LocationDialog dialog) {
		this.state = state;
		this.handler = handler;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		WaypointManager.currentWpt = this.state;
		// Any value other than 2, including 0, becomes 2; only the path from 2 stops the service.
		if (SynoVia.gotoState == 2) {
			SynoVia.gotoState = 0;
			LocationDialog.activity.stopService(new Intent(
					LocationDialog.activity.getApplicationContext(),
					WaypointAlarmService.class));
		} else {
			SynoVia.gotoState = 2;
		}
		// A null handler just skips the message.
		if (this.handler != null) {
			this.handler.sendEmptyMessage(5);
		}
		this.dialog.dismiss();
	}
}
