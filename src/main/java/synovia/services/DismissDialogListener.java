/*
 * Dismisses the AlertDialog captured at construction, not the DialogInterface handed to onClick;
 * SendPositionClickListener attaches it as the Cancel button of its comment dialog.
 */
package synovia.services;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.dortetia.synovia.SynoVia;

public class DismissDialogListener implements DialogInterface.OnClickListener {

	public final AlertDialog dialog;

	public DismissDialogListener(SynoVia track, AlertDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialog.dismiss();
	}
}
