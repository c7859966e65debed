/*
 * Dialog button handler that only dismisses the dialog; the fragment argument is not kept.
 */
package app.settings;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(MapPrefsFragment mapPrefsFragment) { }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
