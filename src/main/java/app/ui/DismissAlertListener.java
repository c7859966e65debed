/*
 * Click handler that dismisses the alert dialog given at construction whenever the view it is set
 * on is clicked.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

public class DismissAlertListener implements android.view.View.OnClickListener {
	private final AlertDialog dialog;

	public DismissAlertListener(RouteListFragment2 fragment, AlertDialog dialog) {

		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
