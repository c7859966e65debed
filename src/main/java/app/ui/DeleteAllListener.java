package app.ui;

import android.content.DialogInterface;

import app.track.Waypoint;
import app.track.WaypointManager;

import java.util.ArrayList;

/**
 * Yes of the "delete all" question of the waypoint list: deletes every waypoint that the list
 * shows, then reloads the list.
 */
public class DeleteAllListener implements DialogInterface.OnClickListener {
	public final WaypointListFragment owner;

	public DeleteAllListener(WaypointListFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ArrayList<Waypoint> shown = new ArrayList<Waypoint>(owner.waypoints);
		for (Waypoint w : shown)
			WaypointManager.deleteWaypoint(w.wayPointId);
		owner.reloadWaypoints();
	}
}
