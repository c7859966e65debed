/*
 * Applies a display-mode choice from a dialog. The clicked index becomes SynoVia.dockMode, then
 * the button layout, the dock fragment and the map fragment are updated from that value, in that
 * order.
 */
package synovia.services;

import android.content.DialogInterface;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DockFragment;

public class DisplayModeClickListener implements DialogInterface.OnClickListener {
    public final SynoVia track;

    public DisplayModeClickListener(SynoVia track) {
        this.track = track;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only indices 0 to 6 are accepted, and each is stored unchanged, so choosing 3 sets
        // dockMode to 3; any other index returns early and leaves the mode and layout untouched.
        switch (i) {
            case 0:
                SynoVia.dockMode = 0;
                break;
            case 1:
                SynoVia.dockMode = 1;
                break;
            case 2:
                SynoVia.dockMode = 2;
                break;
            case 3:
                SynoVia.dockMode = 3;
                break;
            case 4:
                SynoVia.dockMode = 4;
                break;
            case 5:
                SynoVia.dockMode = 5;
                break;
            case 6:
                SynoVia.dockMode = 6;
                break;
            default:
                return;
        }
        track.adjustButtonLayout();
        // Both fragments receive the newly stored SynoVia.dockMode, so the switch must assign it
        // before these calls.
        DockFragment.setDockMode(SynoVia.dockMode);
        SynoVia.mapFragment.applyMapMode(SynoVia.dockMode);
    }
}
