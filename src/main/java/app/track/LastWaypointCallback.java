/*
 * Restores the selected waypoint from the stored preference "lastwptid" when a message arrives. If
 * the anchor alarm is active and set to use a waypoint, it points the alarm at that waypoint. It
 * then refreshes the display.
 */
package app.track;

import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import app.settings.AppSettings;

public class LastWaypointCallback implements Handler.Callback {
	public LastWaypointCallback(WaypointManager wm) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		// With no stored id (-1) or an empty list, currentWpt keeps its previous value, and the
		// anchor step below uses that.
		WaypointManager.currentId = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getLong("lastwptid",-1);
		if (WaypointManager.currentId!=-1 && WaypointManager.waypoints.size()>0) {
			WaypointManager.currentIndex=WaypointManager.indexOfId(WaypointManager.currentId);
			// An id that is no longer in the list falls back to the first waypoint.
			if (WaypointManager.currentIndex>=WaypointManager.waypoints.size() || (WaypointManager.currentIndex==-1 && WaypointManager.waypoints.size()>0)) {
				WaypointManager.currentIndex=0;
			}
			if (WaypointManager.currentIndex!=-1) {
				WaypointManager.currentWpt = WaypointManager.waypoints.get(WaypointManager.currentIndex);
				WaypointManager.currentId = WaypointManager.currentWpt.wayPointId;
			}
		}
		if (SynoVia.anchorActive && AppSettings.isAnchorAlarmFromWpt(SynoVia.getAppContext())){
			SynoVia.setAnchorWaypoint(WaypointManager.currentWpt);
			if (SynoVia.mapFragment!=null)
				MapFragmentBase.updateBoatLocation(AppSettings.isAnchorAlarmFromWpt(SynoVia.getAppContext()));
		}

		SynoVia.refreshDisplay();
		// Returning true tells the Handler the message was handled.
		return true;
	}


}
