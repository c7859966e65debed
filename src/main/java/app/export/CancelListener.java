/*
 * Dialog button handler that only dismisses the dialog it belongs to; the overlay argument goes
 * unused.
 */
package app.export;

import android.content.DialogInterface;

public class CancelListener implements DialogInterface.OnClickListener {

	public CancelListener(NotesOverlay overlay) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
	}

}
