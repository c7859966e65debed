/*
 * Starts or stops going to the current waypoint. In goto state 2 it sets tracking mode 0 and the
 * idle icon. Otherwise it sets mode 2 and the stop icon, but only if a current waypoint exists.
 * The fragment passed to the constructor is not kept.
 */
package app.ui;

import android.view.View;

import app.track.WaypointManager;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

public class ModeToggleClickListener implements View.OnClickListener {
	public ModeToggleClickListener(GotoSailingFragment gotoSailingFragment) {
	}

	@Override
	public void onClick(View v) {
		if (SynoVia.gotoState == 2) {
			SynoVia.setTrackingMode(0);
			GotoSailingFragment.startGotoButton.setImageResource(R.drawable.ic_tovmc_dark);
		} else if (WaypointManager.currentWpt != null) {
			SynoVia.setTrackingMode(2);
			GotoSailingFragment.startGotoButton.setImageResource(R.drawable.ic_action_stop);
			GotoSailingFragment.startGotoButton.setBackgroundResource(R.drawable.ic_tovmc_dark);
		}
	}
}
