/*
 * Click handler that toggles go-to mode. In state 2 it sets tracking mode 0 and shows the compass
 * icon. In any other state, and only when a current waypoint exists, it turns off auto docking,
 * sets tracking mode 2 and shows the marker over a compass background.
 */
package app.ui;

import android.view.View;

import app.track.WaypointManager;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.GoToFragment;
import de.dortetia.synovia.sailtimer.R;

public class ToggleStateListener implements View.OnClickListener {
	public ToggleStateListener(GoToFragment fragment) {

	}

	@Override
	public void onClick(View v) {
		if (SynoVia.gotoState == 2) {
			SynoVia.setTrackingMode(0);
			GoToFragment.iconView.setImageResource(R.drawable.compass64x64);
		} else if (WaypointManager.currentWpt != null) {
			SynoVia.autoDock = false;
			SynoVia.setTrackingMode(2);
			GoToFragment.iconView.setImageResource(R.drawable.marker30x30_16_h);
			GoToFragment.iconView.setBackgroundResource(R.drawable.compass64x64);
		}
	}
}
