/*
 * Carries out a clear-all of waypoints. It resets the owner's selection and the shared waypoint
 * state, with -1 meaning none selected. It then deletes the stored groups and waypoints and
 * empties and reloads the owner's list to match.
 */
package app.ui;

import android.content.DialogInterface;

import app.track.TrackDatabase;
import app.track.Waypoint;
import app.track.WaypointGroup;
import app.track.WaypointManager;

public class ClearWaypointsClickListener implements DialogInterface.OnClickListener
{
	public final WaypointGroupsFragment owner;
	public ClearWaypointsClickListener(WaypointGroupsFragment myOwner)
	{
		owner = myOwner;
	}

	@Override
	public void onClick(DialogInterface d, int whichButton)
	{
		owner.selectedId = -1;
		
		// clear all waypoints
		WaypointManager.groups.clear();
		WaypointManager.waypoints.clear();
		WaypointManager.currentGroupIndex = -1;
		WaypointManager.currentIndex = -1;
		WaypointManager.currentId = -1;

		// Clear database
		TrackDatabase db = WaypointManager.db;
		db.database.delete(WaypointGroup.contentUri, "", null);
		db.database.delete(Waypoint.CONTENT_URI, "", null);

		// clear the adapter
		owner.adapter.clear();
		owner.reloadList();
		owner.adapter.notifyDataSetChanged();
		
	}
}
