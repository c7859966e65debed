/*
 * Confirm button handler for an alert dialog: it closes the dialog, then asks the route list
 * fragment to resample the route with this id.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckedTextView;

public class ConfirmCheckListener implements android.view.View.OnClickListener {
	private final RouteListFragment2 owner;
	private final AlertDialog dialog;
	private final long id;
	private final CheckedTextView checkbox;

	public ConfirmCheckListener(RouteListFragment2 owner, AlertDialog dialog, long id,
								CheckedTextView checkbox) {
		this.owner = owner;
		this.dialog = dialog;
		this.id = id;
		this.checkbox = checkbox;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		// The checkbox is read at click time, so its latest state is passed.
		RouteListFragment2.resampleRoute(owner, id, 2, checkbox.isChecked());
	}
}
