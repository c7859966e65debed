/*
 * Sets WindDataManager.ready from the checkbox and remembers the choice under "cloudsavedata"; the
 * flag is set before the preference is written, and apply stores it asynchronously.
 */
package app.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import app.track.WindDataManager;
import de.dortetia.synovia.display.WindCloudActivity;

public class WindCloudSaveListener implements
		CompoundButton.OnCheckedChangeListener {
	public final WindCloudActivity activity;

	public WindCloudSaveListener(WindCloudActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		WindDataManager.ready = isChecked;
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this.activity);
		mPrefs.edit().putBoolean("cloudsavedata", isChecked).apply();
	}
}
