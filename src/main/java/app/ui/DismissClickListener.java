/*
 * Closes the dialog held in InfoDialog.current whenever the view is clicked.
 */
package app.ui;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		InfoDialog.current.dismiss();
	}
}
