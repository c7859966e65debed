/*
 * Shows a chosen waypoint on the map: closes the dialog, makes the waypoint at the stored index
 * current, sets the waypoint mode and the map view mode to 3, and reports RESULT_OK with
 * waypoint=show to the dialog's host activity.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import app.track.WaypointManager;
import de.dortetia.synovia.display.MapFragmentBase;

public class WaypointShowListener implements View.OnClickListener {

	public final AlertDialog dialog;
	public final int actionId;

	public WaypointShowListener(AlertDialog dialog, int actionId) {
		this.dialog = dialog;
		this.actionId = actionId;
	}

	@Override
	public void onClick(View listener) {
		this.dialog.dismiss();
		WaypointManager.setCurrentByIndex(this.actionId);
		WaypointManager.setMode(3);
		MapFragmentBase.setViewMode(3);
		Intent intent = new Intent();
		intent.putExtra("waypoint", "show");
		// The result is set for any non-null host, but the host is finished only when its simple
		// class name is WaypointList or WaypointTabFragmentDialog.
		if (WaypointEntryDialog.activity != null)
			WaypointEntryDialog.activity.setResult(Activity.RESULT_OK, intent);
		if (WaypointEntryDialog.activity != null && (WaypointEntryDialog.activity.getClass().getSimpleName().equals("WaypointList")||WaypointEntryDialog.activity.getClass().getSimpleName().equals("WaypointTabFragmentDialog")))
			WaypointEntryDialog.activity.finish();
	}
}
