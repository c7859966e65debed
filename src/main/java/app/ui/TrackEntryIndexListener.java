/*
 * Writes a spinner's selected position into the type of the waypoint at a fixed index in
 * WaypointManager.waypoints.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.track.WaypointManager;

public class TrackEntryIndexListener implements AdapterView.OnItemSelectedListener {

	public TrackEntryIndexListener(int anIndex) {
		index = anIndex;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Nothing changes when index is -1 or the waypoint list is empty.
		if ((WaypointManager.waypoints.size() > 0) && (index != -1)) {
			WaypointManager.waypoints.get(index).type = position; 
		}
	}

	public final int index;

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
