/*
 * Makes a tapped AIS target the navigation goal. It passes the target to WaypointManager, makes
 * tempWpt the hidden current waypoint, switches tracking mode and closes the notice dialog.
 */
package app.ui;

import android.view.View;

import track.AisTarget;
import app.track.WaypointManager;
import de.dortetia.synovia.SynoVia;

public class WaypointClickListener implements View.OnClickListener
{
	private final AisTarget waypoint;


	public WaypointClickListener(AisTarget wpt)
	{
		waypoint = wpt;
	}

	@Override
	public void onClick(View v)
	{
		if(NoticeDialog.instance == null)
	    	return;
	    		
		// Falls back to the MMSI when the prefix text is empty.
		String name = waypoint.prefixText.length() > 0 ? waypoint.prefixText : waypoint.mmsi;
		
		WaypointManager.setPendingWaypoint(name,waypoint.latitude, waypoint.longitude, waypoint);
		WaypointManager.currentWpt = WaypointManager.tempWpt;
		WaypointManager.currentWpt.visible = false;
		
		
		if(SynoVia.gotoState == 2)
			SynoVia.setTrackingMode(0);
		else
			SynoVia.setTrackingMode(2);
		
		NoticeDialog.instance.dismiss();
		// Cleared so that the null check at the top ignores any later tap once the dialog is gone.
		NoticeDialog.instance = null;
	}
}
