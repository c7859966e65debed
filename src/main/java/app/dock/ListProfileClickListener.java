/*
 * Saves the profile picked in a list dialog to the owner and to the default shared preferences. It
 * then switches the owning DockView to mode 2 and redraws it, so the chosen profile is shown at
 * once.
 */
package app.dock;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.settings.EditorCompat;

public class ListProfileClickListener implements DialogInterface.OnClickListener {
    public final DockView owner;
    public ListProfileClickListener(DockView dockView) {
        this.owner = dockView;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int selectedProfile) {
        owner.profileMode = selectedProfile;
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this.owner.context).edit();
        // The index is stored as a string under "profileview_list", so any reader must parse it
        // back to an int.
        prefs.putString("profileview_list", Integer.toString(selectedProfile));
        EditorCompat.applyEditor(prefs);
        // The profile is saved before the mode switch and the redraw, so both already see the new
        // profileMode.
        this.owner.setMode(2);
        this.owner.invalidate();
    }
}
