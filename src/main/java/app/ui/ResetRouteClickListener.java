/*
 * Carries out a reset of all routes. It drops the selection and the shared RouteManager state,
 * then deletes route rows from the track, extension and point tables. Finally it empties the route
 * list adapter when one exists.
 */
package app.ui;

import android.content.DialogInterface;

import app.track.RouteManager;
import app.track.Track;
import app.track.TrackContract;
import app.track.TrackDatabase;

import java.util.ArrayList;

public class ResetRouteClickListener implements DialogInterface.OnClickListener
{
	public ResetRouteClickListener(RouteListFragment2  owner)
	{

	}

	@Override
	public void onClick(DialogInterface d, int whichButton)
	{
		RouteListFragment2.selectedId = -1;
					
		// Clear routes
		RouteManager.routes = new ArrayList<>();
		RouteManager.currentRouteIndex = -1;
		RouteManager.currentRouteId = -1;
		RouteManager.currentRoute = null;

		// Clear database
		TrackDatabase db = RouteManager.routeDatabase;
		// Tracks, segments and points are matched on type_id=1.
		db.database.delete(Track.CONTENT_URI, "type_id=1", null);
		db.database.delete(TrackContract.extensionUri, "type_id=1", null);
		db.database.delete(TrackContract.trackPointsUri, "type_id=1", null);

		// clear the adapter
		if (RouteListFragment2.routeAdapter != null)
		{
			RouteListFragment2.routeAdapter.clear();
			RouteListFragment2.routeAdapter.notifyDataSetChanged();
		}
		
	}
}
