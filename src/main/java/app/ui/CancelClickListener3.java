/*
 * Dialog button listener that cancels the dialog, whichever button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

public class CancelClickListener3 implements DialogInterface.OnClickListener {
	// cancel

		@Override
	public void onClick(DialogInterface dialog, int which) {

		dialog.cancel();
	}
}
