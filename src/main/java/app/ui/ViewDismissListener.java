/*
 * Click listener for a view, such as a button in a custom dialog. Any click dismisses the dialog
 * passed to the constructor.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

// Simply close the dialog
public class ViewDismissListener implements View.OnClickListener {
	public final Dialog dialog;

	public ViewDismissListener(RouteFilterFragment routePropertiesFragment, Dialog routePropertiesDialog) {
		dialog = routePropertiesDialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
	}
}
