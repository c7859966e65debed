/*
 * Saves the trimmed text of the name field as the waypoint's description, stores the changed
 * waypoint through WaypointManager and closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Message;
import android.widget.EditText;

import app.track.Waypoint;
import app.track.WaypointManager;

public class WaypointNameConfirmListener implements
		DialogInterface.OnClickListener {
	public final EditText nameField;
	public final Waypoint waypoint;

	public WaypointNameConfirmListener(EditText nameField, Waypoint waypoint) {
		this.nameField = nameField;
		this.waypoint = waypoint;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = EditTextUtil.readText(this.nameField);
		this.waypoint.description = name;
		WaypointManager.updateWaypoint(this.waypoint);
		// Message 2 is sent to a new PositionUpdateHandler only after the waypoint has been
		// updated.
		Message.obtain(
				new WaypointEntryDialog.PositionUpdateHandler(),
				2).sendToTarget();
		dialog.dismiss();
	}
}
