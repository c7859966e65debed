/*
 * Hands the checkbox state to MapPrefs.setWindCloudOverlayVisible with the wind cloud activity as
 * context.
 */
package app.ui;

import android.widget.CompoundButton;

import de.dortetia.synovia.display.WindCloudActivity;
import de.dortetia.synovia.prefs.MapPrefs;

public class WindCloudToggleListener implements
		CompoundButton.OnCheckedChangeListener {
	public final WindCloudActivity activity;

	public WindCloudToggleListener(WindCloudActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton source, boolean isChecked) {
		MapPrefs.setWindCloudOverlayVisible(this.activity, isChecked);
	}
}
