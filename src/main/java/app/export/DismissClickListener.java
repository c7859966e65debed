/*
 * Dialog button handler that simply dismisses the dialog it belongs to.
 */
package app.export;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(TideCurrentOverlay overlay) {
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        dlg.dismiss();
    }
}
