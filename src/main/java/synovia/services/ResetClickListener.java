/*
 * On a click of its dialog, sets the route position back to 0 and refreshes the display; the click
 * index is ignored.
 */
package synovia.services;

import android.content.DialogInterface;

import de.dortetia.synovia.SynoVia;

import app.track.RouteManager;

public class ResetClickListener implements DialogInterface.OnClickListener {
    public ResetClickListener(SynoVia track) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        RouteManager.setRoutePosition(0);
        SynoVia.refreshDisplay();
    }
}
