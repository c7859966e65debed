package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckedTextView;

/**
 * Click handler for a checkable row in a dialog.
 */
public class CheckedItemClickListener implements View.OnClickListener {

	public final RouteListFragment2 owner;
	public final AlertDialog dialog;
	public final long rowId;
	public final CheckedTextView checkBox;

	public CheckedItemClickListener(RouteListFragment2 owner, AlertDialog dialog, long rowId, CheckedTextView checkBox) {
		this.owner = owner;
		this.dialog = dialog;
		this.rowId = rowId;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(View view) {
		// The dialog is closed first. Then the row id, code 3 and the box's checked state go to
		// resampleRoute.
		dialog.dismiss();
		RouteListFragment2.resampleRoute(owner, rowId, 3, checkBox.isChecked());
	}
}
