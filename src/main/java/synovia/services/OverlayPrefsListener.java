/*
 * Applies a tick or untick in the overlay visibility list directly to stored settings, then
 * cancels the dialog. Each position maps to one visibility flag. Positions 0/1 and 4/5 are pairs
 * in which checking one clears the other, so this listener never leaves both of a pair enabled.
 * Position 7 writes the "aisvisible" key to the default shared preferences instead of going
 * through AppSettings.
 */
package synovia.services;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dortetia.synovia.SynoVia;

import app.settings.AppSettings;
import app.settings.EditorCompat;

public class OverlayPrefsListener implements DialogInterface.OnMultiChoiceClickListener {
    public OverlayPrefsListener(SynoVia track) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        SharedPreferences.Editor editor;
        // Indices outside 0 to 7 change nothing but still cancel the dialog.
        switch (which) {
            case 0:
                // Checking 0 turns waypoints on and waypoint groups off; unchecking turns only
                // waypoints off and leaves groups as they were.
                if (!isChecked) {
                    AppSettings.setWptVisible(SynoVia.getAppContext(), false);
                } else {
                    AppSettings.setWptVisible(SynoVia.getAppContext(), true);
                    AppSettings.setWptGrpVisible(SynoVia.getAppContext(), false);
                }
                break;
            case 1:
                if (!isChecked) {
                    AppSettings.setWptGrpVisible(SynoVia.getAppContext(), false);
                } else {
                    AppSettings.setWptGrpVisible(SynoVia.getAppContext(), true);
                    AppSettings.setWptVisible(SynoVia.getAppContext(), false);
                }
                break;
            case 2:
                if (!isChecked) {
                    AppSettings.setTrackVisible(SynoVia.getAppContext(), false);
                } else {
                    AppSettings.setTrackVisible(SynoVia.getAppContext(), true);
                }
                break;
            case 3:
                if (!isChecked) {
                    AppSettings.setRouteVisible(SynoVia.getAppContext(), false);
                } else {
                    AppSettings.setRouteVisible(SynoVia.getAppContext(), true);
                }
                break;
            case 4: // Flaechen
                if (!isChecked) {
                    AppSettings.setAreaVisible(SynoVia.getAppContext(), false);
                } else {
                    // Areas and the single-area view exclude each other in the same way as
                    // waypoints and groups.
                    AppSettings.setAreaVisible(SynoVia.getAppContext(), true);
                    AppSettings.setAreaSingleVisible(SynoVia.getAppContext(), false);
                }
                break;
            case 5: // Einzelne Flaeche
                if (!isChecked) {
                    AppSettings.setAreaSingleVisible(SynoVia.getAppContext(), false);
                } else {
                    AppSettings.setAreaSingleVisible(SynoVia.getAppContext(), true);
                    AppSettings.setAreaVisible(SynoVia.getAppContext(), false);
                }
                break;
            case 6: // Karte
                if (!isChecked) {
                    AppSettings.setMapVisible(SynoVia.getAppContext(), false);
                } else {
                    AppSettings.setMapVisible(SynoVia.getAppContext(), true);
                }
                break;
            case 7: // AIS
                if (!isChecked) {
                    // The editor is built in both branches and committed once below by
                    // EditorCompat.applyEditor; without that call the AIS change is not saved.
                    editor = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
                            .edit();
                    editor.putBoolean("aisvisible", false);
                } else {
                    editor = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
                            .edit();
                    editor.putBoolean("aisvisible", true);
                }
                EditorCompat.applyEditor(editor);
                break;
        }
        // Cancelling after every click means each opening of this dialog records a single change
        // before it closes.
        dialog.cancel();
    }
}
