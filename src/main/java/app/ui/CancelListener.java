/*
 * Dialog button listener that cancels the dialog, so the dialog's cancel listener, if set, runs.
 */
package app.ui;

import android.content.DialogInterface;

public class CancelListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
