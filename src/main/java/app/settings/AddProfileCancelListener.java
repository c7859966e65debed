/*
 * Cancels the dialog when its button is pressed; the fragment passed to the constructor is not
 * kept.
 */
package app.settings;

import android.content.DialogInterface;

public class AddProfileCancelListener implements DialogInterface.OnClickListener {

    public AddProfileCancelListener(HttpPrefsFragment httpPrefs) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
