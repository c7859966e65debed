/*
 * Dialog button handler that sets the edited waypoint's sourceId to the value given at
 * construction, then closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;

public class SetLongValueListener implements android.content.DialogInterface.OnClickListener {

	private final long value;

	public SetLongValueListener(long value) {
		this.value = value;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		long currentSource = WaypointEntryDialog.waypoint.sourceId;
		currentSource = value;
		WaypointEntryDialog.waypoint.sourceId = currentSource;
		dialog.dismiss();
	}
}
