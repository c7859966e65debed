/*
 * Stores whether wind clouds are colored under "clouduseColor" and sets
 * WindDataManager.useCloudColor right away, so the flag does not wait for apply, which writes the
 * preference in the background.
 */
package app.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import app.track.WindDataManager;
import de.dortetia.synovia.display.WindCloudActivity;

public class WindCloudColorListener implements
		CompoundButton.OnCheckedChangeListener {
	
	public final WindCloudActivity activity;

	public WindCloudColorListener(WindCloudActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this.activity);
		mPrefs.edit().putBoolean("clouduseColor", isChecked).apply();
		WindDataManager.useCloudColor = isChecked;
	}
}
