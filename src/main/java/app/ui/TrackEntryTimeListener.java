package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.track.WaypointManager;

public class TrackEntryTimeListener implements AdapterView.OnItemSelectedListener {

	public TrackEntryTimeListener(int anIndex) {
		index = anIndex;
	}

	/**
	 * Moves the waypoint to the group chosen in the group spinner. Nothing changes when index is -1 or the
	 * waypoint list is empty.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if ((WaypointManager.waypoints.size() > 0) && (index != -1)) {
			WaypointManager.waypoints.get(index).sourceId = WaypointManager.getGroupId(position); 
		}
	}

	public final int index;

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
