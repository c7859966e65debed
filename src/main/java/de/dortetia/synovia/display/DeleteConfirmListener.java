/*
 * Carries out a confirmed delete. Position -1 hides the whole waypoint overlay, and any other
 * position deletes the referenced waypoint by id. The map is refreshed in both cases.
 */
package de.dortetia.synovia.display;

import android.content.DialogInterface;

import de.dortetia.synovia.SynoVia;

import app.track.WaypointManager;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {
	
	public DeleteConfirmListener(DeleteClickListener deleteClickListener) {
		outer = deleteClickListener;
	}	
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		SynoVia.gotoState = 0;
		
		if (outer.position == -1)
			MapFragmentBase.waypointOverlay.setVisibility(false);
		else
			WaypointManager.deleteWaypoint(outer.waypoint.wayPointId);

		MapFragmentBase.refreshMap();
	}
	
	public final DeleteClickListener outer;
}
