package app.ui;

import android.content.DialogInterface;

/**
 * OK of the dialog with the elements of a map style: the check boxes have already stored their
 * state, so this closes the dialog and marks the change (status 1).
 */
public class ElementsConfirmListener implements DialogInterface.OnClickListener {
	public final BaseDialog.Marker marker;

	public ElementsConfirmListener(BaseDialog.Marker marker) {
		this.marker = marker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		marker.mark(1);
	}
}
