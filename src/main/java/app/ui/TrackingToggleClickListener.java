/*
 * Sets the GPS source's sensorStale flag from whether the source is moving, and updates the
 * buttons to match. When moving, the flag is cleared and the wind button shows only if
 * windAdjustAllowed. When stopped, the flag is set and the wind button is hidden. In goto state 2
 * the tracking mode is then set to 5.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

public class TrackingToggleClickListener implements View.OnClickListener {
	public final ImageView imageView;

	/**
	 * The fragment argument is not used; only the button is kept.
	 */
	public TrackingToggleClickListener(GotoSailingFragment gotoSailingFragment, ImageView startFollowButton) {
		imageView = startFollowButton;
	}

	@Override
	public void onClick(View v) {
		if (SynoVia.getActiveGpsSource().isMoving()) {
			SynoVia.getActiveGpsSource().sensorStale = false;
			imageView.setImageResource(R.drawable.ic_button_red);
			if(GotoSailingFragment.windAdjustAllowed)
			{
				GotoSailingFragment.adjustWindButton.setVisibility(View.VISIBLE);
			}
			else
			{
				GotoSailingFragment.adjustWindButton.setVisibility(View.GONE);
			}
		} else {

			SynoVia.getActiveGpsSource().sensorStale = true;
			imageView.setImageResource(R.drawable.ic_action_stop);
			imageView.setBackgroundResource(R.drawable.ic_button_red);
			GotoSailingFragment.adjustWindButton.setVisibility(View.GONE);

		}
		if (SynoVia.gotoState == 2) {
			SynoVia.setTrackingMode(5);
		}

	}
}
