/*
 * Dialog button listener that dismisses the dialog raising the click for any button; the
 * constructor keeps nothing.
 */
package synovia.services;

import android.content.DialogInterface;

import de.dortetia.synovia.SynoVia;

public class DismissListener implements android.content.DialogInterface.OnClickListener {
	
	public DismissListener(final SynoVia track) {

	}

		@Override
	   	public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}  
	}
