/*
 * Makes the waypoint at the stored index current, forwards to the map with code 3 and sets the map
 * view mode to 4, then closes the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import app.track.WaypointManager;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;

public class WaypointDialogOkListener implements View.OnClickListener {
	
	public final int actionId;
	public final AlertDialog dialog;

	public WaypointDialogOkListener(int actionId, AlertDialog dialog) {
		this.actionId = actionId;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View listener) {
		WaypointManager.setCurrentByIndex(this.actionId);
		SynoVia.forwardToMap(3);
		MapFragmentBase.setViewMode(4);
		this.dialog.dismiss();
		// The host is finished only when its simple class name is WaypointList or
		// WaypointTabFragmentDialog, so renaming those classes keeps it open.
		if (WaypointEntryDialog.activity.getClass().getSimpleName().equals("WaypointList")||WaypointEntryDialog.activity.getClass().getSimpleName().equals("WaypointTabFragmentDialog"))
			WaypointEntryDialog.activity.finish();
	}
}
