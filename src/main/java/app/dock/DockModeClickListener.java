/*
 * Saves the item picked in the dock position dialog, both in memory and in the default shared
 * preferences, then redraws the owning DockView so the new position shows at once.
 */
package app.dock;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.settings.EditorCompat;

public class DockModeClickListener implements DialogInterface.OnClickListener {
    public final DockView owner;

    public DockModeClickListener(DockView dockView) {
        this.owner = dockView;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int selectedMode) {
        // positionMode is static, so the new position applies to every DockView and not only to
        // the owner.
        DockView.positionMode = selectedMode;

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this.owner.context).edit();
        // The index is stored as a string under "nonedockmode", so any reader must parse it back
        // to an int.
        prefs.putString("nonedockmode", Integer.toString(selectedMode));
        EditorCompat.applyEditor(prefs);
        this.owner.invalidate();
    }
}
