/*
 * Dialog button listener for the track list. Any button press dismisses the dialog, whichever
 * button it was.
 */
package app.ui;

import android.content.DialogInterface;

// Simply close the dialog
public class DialogDismissListener implements DialogInterface.OnClickListener {
	public DialogDismissListener(TrackListFragment trackPropertiesFragment) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
