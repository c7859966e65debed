/*
 * Handles the result of the map layout dialog: a result of 1 closes the map view's overlay, and
 * any other value does nothing.
 */
package synovia.services;

import de.dortetia.synovia.SynoVia;

import app.ui.MapLayoutDialog;

public class OverlayEventListener implements MapLayoutDialog.LayoutResultCallback {
    public OverlayEventListener(SynoVia track) {
    }

    @Override
    public void onResult(int imod) {
        if (imod == 1) {
            SynoVia.mapFragment.mapView.closeOverlay();
        }
    }
}
