/*
 * Edits settings for track pictures: a time offset clamped to whole numbers from -12 to 12, and a
 * picture directory. The directory entry starts DirDialog for a result with request code 106,
 * passing a start path and jpg/png filters. onActivityResult checks for that request code and
 * stores the directory chosen there. attachBaseContext applies the in-app language before any
 * resources load.
 */
package de.dortetia.synovia.prefs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.display.DirDialog;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;

import app.ui.TrackListFragment;

import app.settings.AppSettings;

import synovia.services.LocaleContextFactory;

/**
 * Settings Activity for Settings/Preferences
 *
 */
public class TrackPicturePrefs extends PreferenceActivity {
	public static final int defaultIndex = 0;
	
	@Override
	public void attachBaseContext(Context newBase) {
		String activeLocale = SynoVia_App.getLanguage();		
		if (!activeLocale.equals(newBase.getResources().getConfiguration().locale.getLanguage())) {
			newBase = LocaleContextFactory.createLocalizedContext(activeLocale,newBase);
		}
		
		super.attachBaseContext(newBase);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 106 && resultCode == RESULT_OK) {
			// Passing the returned path through File normalizes it, for example by dropping a
			// trailing slash. Only an OK result for request 106 is stored.
			String path = new File(data.getExtras().getString("RESULT_PATH")).getPath();
			AppSettings.setString(getApplicationContext(), "picturepath", path);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.track_picture_prefs);


		EditTextPreference timeOffsetPref = (EditTextPreference) findPreference("pictime_offset");
		timeOffsetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String s = (String) newValue;
				int r = 0;
				try {
					// Text that is not an integer falls back to 0.
					r = Integer.parseInt(s);
				} catch (Exception e){}
				// Out-of-range input is reset to 0, not clamped to the nearest bound, so "15" is
				// stored as "0" while "-3" is kept.
				if (r < -12) {
					r = 0;
				}
				if (r > 12) {
					r = 0;
				}
				((EditTextPreference)preference).setText(Integer.toString(r));
		        // Returning false stops the framework from saving the raw input; the setText call
		        // above has already stored the checked value.
		        return false;
			}
			
		});
		
		Preference directoryPref = findPreference("picture_path");
		directoryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A directory saved earlier is used as is. Without one, the camera path is tried
				// first and then "/".
				String path = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("picturepath", null);
				if (path == null) {
					path = TrackListFragment.findCameraPath(TrackPicturePrefs.this);
					if (path == null) {
						path = "/";
					}
					// Cuts the path after its last slash, so "/sdcard/DCIM/Camera" starts the
					// chooser at "/sdcard/DCIM/".
					path = path.substring(0,path.lastIndexOf("/")+1);
				}


				    // Call the directory chooser
				Intent i = new Intent(TrackPicturePrefs.this, DirDialog.class);

				i.putExtra("FORMAT_FILTER", "jpg png".split(" "));
				i.putExtra("START_PATH", path);
				i.putExtra("CAN_SELECT_DIR", true);
				// Request code 106 ties the chooser's answer to onActivityResult.
				startActivityForResult(i, 106);
				return true;
			}
		});
	}

}
