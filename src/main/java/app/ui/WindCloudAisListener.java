/*
 * Persists the checkbox state under "clouduseasais", passes it to WindDataManager.setShowClouds
 * and disables the second checkbox given at construction while this one is checked.
 */
package app.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.track.WindDataManager;
import de.dortetia.synovia.display.WindCloudActivity;

public class WindCloudAisListener implements
		CompoundButton.OnCheckedChangeListener {
	
	public final WindCloudActivity activity;
	public final CheckBox checkBox;

	public WindCloudAisListener(WindCloudActivity activity, CheckBox checkBox) {
		this.activity = activity;
		this.checkBox = checkBox;
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this.activity);
		mPrefs.edit().putBoolean("clouduseasais", isChecked).apply();
		WindDataManager.setShowClouds(isChecked);
		// This is the field, not the toggled button passed as the parameter of the same name, so
		// the other box is greyed out while this option is on.
		this.checkBox.setEnabled(!isChecked);
	}
}
