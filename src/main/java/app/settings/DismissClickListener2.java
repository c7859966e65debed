/*
 * Dismisses the dialog on button press, which unlike cancel() does not fire its cancel listener;
 * the MapPrefs argument is ignored.
 */
package app.settings;

import android.content.DialogInterface;

import de.dortetia.synovia.prefs.MapPrefs;

public class DismissClickListener2 implements DialogInterface.OnClickListener {

	public DismissClickListener2(MapPrefs mapPrefs) {
	}

	public void onClick(DialogInterface dialog, int which) {
	    dialog.dismiss();
	}

    }
