/*
 * Makes the waypoint at a stored index current after resetting the waypoint manager's mode,
 * forwards to the map with code 4 and closes the dialog, then may finish the dialog's host
 * activity.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import app.track.WaypointManager;
import de.dortetia.synovia.SynoVia;

public class ActionDialogClickListener implements View.OnClickListener {
	
	public final int actionId;
	public final AlertDialog dialog;

	public ActionDialogClickListener(int id, AlertDialog dlg) {
		this.actionId = id;
		this.dialog = dlg;
	}

	@Override
	public void onClick(View listener) {
		WaypointManager.resetMode();
		WaypointManager.setCurrentByIndex(this.actionId);
		SynoVia.forwardToMap(4);
		this.dialog.dismiss();
		// The host is matched by simple class name, so renaming WaypointList or
		// WaypointTabFragmentDialog keeps it open; any other host stays open.
		if (WaypointEntryDialog.activity.getClass().getSimpleName().equals("WaypointList")||WaypointEntryDialog.activity.getClass().getSimpleName().equals("WaypointTabFragmentDialog"))
			WaypointEntryDialog.activity.finish();
	}
}
