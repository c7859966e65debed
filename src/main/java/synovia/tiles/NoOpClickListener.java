/*
 * Dialog click listener whose handler ignores the dialog and the button and does nothing.
 */
package synovia.tiles;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {

    }
}
