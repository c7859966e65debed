/*
 * Dismisses whichever dialog reported the click; the SynoVia passed to the constructor is not
 * stored.
 */
package synovia.services;

import android.content.DialogInterface;

import de.dortetia.synovia.SynoVia;

/** Dialog schliessen */
public class CloseDialogListener implements DialogInterface.OnClickListener {

	public CloseDialogListener(SynoVia track) {
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}
}
