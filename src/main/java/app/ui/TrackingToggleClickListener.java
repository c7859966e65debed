package app.ui;

import android.view.View;
import android.widget.ImageView;

import de.dortetia.synovia.SynoVia;

public class TrackingToggleClickListener implements View.OnClickListener {
	public final ImageView imageView;

	public TrackingToggleClickListener(GotoSailingFragment gotoSailingFragment, ImageView startFollowButton2) {
		imageView = startFollowButton2;
	}

	@Override
	public void onClick(View v) {
		// While moving, sensorStale is cleared and the wind button follows windAdjustAllowed. When
		// not moving, the source is marked stale and the button hidden.
		if (SynoVia.getActiveGpsSource().isMoving()) {
			SynoVia.getActiveGpsSource().sensorStale = false;
			imageView.setImageResource(2131230876);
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
			imageView.setImageResource(2131230880);
			imageView.setBackgroundResource(2131230876);
			GotoSailingFragment.adjustWindButton.setVisibility(View.GONE);

		}
		// In goto mode 2, either branch ends by switching to mode 5.
		if (SynoVia.gotoState == 2) {
			SynoVia.setTrackingMode(5);
		}

	}
}
