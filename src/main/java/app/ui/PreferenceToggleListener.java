/*
 * Check box listener that writes the new state under the setting's key and raises
 * BaseDialog.settingsChanged, so the code that opened the dialog can tell that something changed.
 */
package app.ui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import app.resource.MapStyleEntry;

/**
 * Called when user toggles a check box.
 *
 */
public class PreferenceToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final SharedPreferences prefs;
	public final MapStyleEntry setting;

	public PreferenceToggleListener(SharedPreferences prefs, MapStyleEntry setting) {
		this.prefs = prefs;
		this.setting = setting;
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
		prefs.edit().putBoolean(setting.key, checked).apply();
		BaseDialog.settingsChanged = true; // Signal caller
	}
}
