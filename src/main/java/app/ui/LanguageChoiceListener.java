/*
 * Saves the map language picked in a dialog to the "maplanguage" preference. Index 0 stores null,
 * and index n above 0 stores MapManager.extensions[n - 1], so list entry 1 maps to extensions[0].
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.track.MapManager;
import de.dortetia.synovia.prefs.MapPrefs;

public class LanguageChoiceListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String locale = null;
		if (which > 0) {
			// Use installed language
			locale = MapManager.extensions[which - 1];
		}
		Activity context = HostDialog.activity;
		String scanDir = MapPrefs.scanDir;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit()
		.putString("maplanguage", locale)
		.apply();
	}
}
