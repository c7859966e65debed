/*
 * Click listener that dismisses the dialog it was built with; the SynoVia argument is not kept.
 */
package synovia.services;

import android.app.Dialog;
import android.view.View;

import de.dortetia.synovia.SynoVia;

public class CloseDialogListener2 implements View.OnClickListener {

	public final Dialog dialog;
	
	public CloseDialogListener2(final SynoVia track, final Dialog dialog) {
		this.dialog = dialog;		
	}
	
	@Override
	public void onClick(final View v) {
		dialog.dismiss();		
	}
	
}
