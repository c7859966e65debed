/*
 * Selects the overlay map from a multi-choice list. Checking an item stores its index as the
 * selection in the overlay layer and in settings; unchecking any item resets the selection to -1.
 * Either way the display is refreshed and the dialog is cancelled.
 */
package synovia.services;

import android.content.DialogInterface;

import de.dortetia.synovia.SynoVia;

import app.track.MapManager;

import app.settings.AppSettings;

public class OverlaySelectionListener implements DialogInterface.OnMultiChoiceClickListener {
    public OverlaySelectionListener(SynoVia track) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (!isChecked) {
            // Only the unchecking branch updates MapManager's overlay index; checking leaves it as
            // it was.
            MapManager.setOverlayIndex(-1);
            SynoVia.mapFragment.overlayLayer.setOverlaySelection(-1);
            AppSettings.setOverlayMapSelection(SynoVia.getAppContext(), -1);
            SynoVia.refreshDisplay();
        } else {
            SynoVia.mapFragment.overlayLayer.setOverlaySelection(which);
            SynoVia.refreshDisplay();
            AppSettings.setOverlayMapSelection(SynoVia.getAppContext(), which);
        }
        dialog.cancel();
    }
}
