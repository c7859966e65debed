/*
 * Each click flips the shared LaylineCalculator.windCorrected flag and shows image w on
 * GotoSailingFragment's static genStartButton when it becomes true, and image g when it becomes
 * false.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import app.track.LaylineCalculator;

import de.dortetia.synovia.sailtimer.R;

public class ToggleImageClickListener implements View.OnClickListener {

	public ToggleImageClickListener(GotoSailingFragment fragment) {
	}

	@Override
	public void onClick(View view) {
		if (LaylineCalculator.windCorrected) {
			LaylineCalculator.windCorrected = false;
			GotoSailingFragment.genStartButton.setImageResource(R.drawable.g);
		} else {
			LaylineCalculator.windCorrected = true;
			GotoSailingFragment.genStartButton.setImageResource(R.drawable.w);

		}

	}
}
