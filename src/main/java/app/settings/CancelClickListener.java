/*
 * Cancels the dialog on button press; the HTTPPrefs constructor argument is not kept.
 */
package app.settings;

import android.content.DialogInterface;

import de.dortetia.synovia.prefs.HTTPPrefs;

public class CancelClickListener implements DialogInterface.OnClickListener {

    public CancelClickListener(HTTPPrefs httpPrefs) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
