package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckedTextView;

/**
 * Object that receives the click events from the confirmation dialog.
 */
public class ConfirmCheckClickListener implements View.OnClickListener {

	public final RouteListFragment2 routeListFragment2;

	public final AlertDialog dialog;

	public final long rowId;

	public final CheckedTextView ctv;

	/**
	 * The on click listener.
	 *
	 * @param routeListFragment2 the route list fragment
	 * @param dialog             the dialog
	 * @param rowId              the row ID of the currently clicked entry
	 * @param ctv                the {@link CheckedTextView} to be clicked
	 */
	public ConfirmCheckClickListener(RouteListFragment2 routeListFragment2, AlertDialog dialog, long rowId,
			CheckedTextView ctv) {
		this.routeListFragment2 = routeListFragment2;
		this.dialog = dialog;
		this.rowId = rowId;
		this.ctv = ctv;
	}

	@Override
	public void onClick(View v) {
		// The dialog is closed before the work starts, so it is not left open over the progress
		// display.
		this.dialog.dismiss();
		// The checkbox state is read at click time, not when this listener was built.
		RouteListFragment2.resampleRoute(this.routeListFragment2, this.rowId, 6, this.ctv.isChecked());
	}
}
