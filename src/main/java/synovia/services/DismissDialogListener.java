package synovia.services;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.dortetia.synovia.SynoVia;

public class DismissDialogListener implements DialogInterface.OnClickListener {

	public final AlertDialog dialog;

	public DismissDialogListener(SynoVia track, AlertDialog dialog1) {
		this.dialog = dialog1;
	}
	/**
	 * Dismisses the dialog given at construction, not the one passed to onClick.
	 */
	@Override
	public void onClick(DialogInterface dialog1, int which) {
		dialog.dismiss();
	}
}
