/*
 * Dialog button handler whose click does nothing; any dismissal comes from the dialog itself.
 */
package app.ui;

import android.content.DialogInterface;

import de.dortetia.synovia.display.MapFragmentBase;

public class NoOpClickListener implements DialogInterface.OnClickListener {
	public NoOpClickListener(MapFragmentBase map) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
