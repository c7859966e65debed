/*
 * Handles a GribOverlay's stop button: it leaves step mode, sets the wind data time to now,
 * returns the map to state 0, hides the owner's buttons and refreshes the display.
 */
package app.export;

import android.view.View;

import de.dortetia.synovia.SynoVia;

import app.track.WindDataManager;

public class StopTrackListener implements View.OnClickListener {
       public final GribOverlay owner;
        public StopTrackListener(GribOverlay gribOverlay) {
            owner = gribOverlay;
        }

        @Override
        public void onClick(View view) {
            WindDataManager.stepMode=false;
            WindDataManager.setTime(System.currentTimeMillis());
            SynoVia.gotoState = 0;
            SynoVia.forwardToMap(0);
            owner.buttonsView.setVisibility(View.INVISIBLE);
            SynoVia.refreshDisplay();

        }
    }
