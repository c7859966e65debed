package app.ui;

import android.content.DialogInterface;

/**
 * Object that receives the click events emitted by the cancel button of
 * a dialog.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {

	/**
	 * Instantiates a new cancel click listener.
	 *
	 * @param waypointListFragment the waypoint list fragment
	 */
	public CancelClickListener(WaypointListFragment waypointListFragment) {
	}

	/**
	 * cancel() is used rather than dismiss() so any cancel listener on the dialog also runs.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
