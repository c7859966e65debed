/*
 * Edits the GPS check speed limit, which is stored as a number and shown in the unit chosen under
 * "speedlimitformat". onResume converts the stored value to the display unit once and builds the
 * summary. onDestroy converts the edited text back before the activity goes away. The change
 * listener is registered in onResume and removed in onPause, so the summary is rebuilt only while
 * the screen is in the foreground. convertSpeed is static so other code can show the stored value
 * in the same unit.
 */
package de.dortetia.synovia.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.widget.EditText;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;

import java.util.Locale;

import app.settings.AppSettings;
import app.settings.FloatRangeFilter;

import synovia.services.LocaleContextFactory;

/**
 * Settings Activity for Settings/Preferences
 *
 */
public class SpeedLimitPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public MyEditTextPreference	speedEditPref;

	private boolean speedConverted;

	/**
	 * Convert a stored speed string to the selected speed limit unit.
	 * Returns 0 if the string is not a number.
	 */
	public static double convertSpeed(Context c, String speedData) {
		double speed = 0;
		try {
			speed = Double.parseDouble(speedData);
			// The stored m/s in the unit that onDestroy converts from: format 0 divides by 0.51444,
			// 1 by 0.44704, and format 2 multiplies by 3.6, so 10 becomes about 19.44, 22.37 or 36;
			// formats 4 and 5 give minutes per km or mile. Format 3 and unknown formats return the
			// parsed number unchanged.
			switch (AppSettings.getSpeedLimitFormat(c)) {
			case 0:
				speed /= 0.51444;
				break;
			case 1:
				speed /= 0.44704;
				break;
			case 2:
				speed *= 3.6;
				break;
			case 5:
				// Reciprocal formats divide a constant by the speed: a stored 10 gives 2.68224
				// here and 1.66667 under format 4. A stored 0 gives Infinity, because this is
				// double division.
				speed = 26.8224 / speed;
				break;
			case 4:
				speed = 16.6667 / speed;
				break;
			case 3:
			default:
				break;
			}
		} catch (NumberFormatException e) {
		}
		return speed;
	}

	@Override
	public void attachBaseContext(Context newBase) {
		// The base context is wrapped only when the app's chosen language differs from the device
		// configuration, so these strings follow the in-app language.
		String activeLocale = SynoVia_App.getLanguage();
		if (!activeLocale.equals(newBase.getResources().getConfiguration().locale.getLanguage())) {
			newBase = LocaleContextFactory.createLocalizedContext(activeLocale, newBase);
		}
		super.attachBaseContext(newBase);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.speedlimit_prefs);


		ListPreference speedLimitFormatPref = (ListPreference) findPreference("speedlimitformat");
		speedEditPref = (MyEditTextPreference) findPreference("gps_check_speed");
		EditText speedEditText = speedEditPref.getEditText();
		speedEditText.setText(speedEditText.getText());
		// Typed characters pass through FloatRangeFilter with the bounds 0 and 250.
		speedEditText.setFilters(new InputFilter[] { new FloatRangeFilter(0, 250, 0) });

	}

	@Override
	public void onDestroy() {
		// Do unit conversion
		try {
			double speed = Double.parseDouble(speedEditPref.getText().toString());
			// Reverses convertSpeed: format 2 multiplies by 0.277778, so a shown 36 becomes
			// 10.000008 and is saved as "10.000". Format 3 and unknown formats keep the number,
			// and formats 4 and 5 apply the same reciprocal as before.
			switch (AppSettings.getSpeedLimitFormat(this)) {
			case 5:
				speed = 26.8224 / speed;
				break;
			case 2:
				speed *= 0.277778;
				break;
			case 4:
				speed = 16.6667 / speed;
				break;
			case 1:
				speed *= 0.44704;
				break;
			case 0:
				speed *= 0.51444;
				break;
			default:
				break;
			}
			// Locale.US keeps a dot as the decimal separator, so Double.parseDouble can read the
			// saved text back. Text that fails to parse is left unconverted.
			speedEditPref.setText(String.format(Locale.US,"%3.3f", speed));
		} catch (NumberFormatException e) {
		}


		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Matches the registration at the end of onResume.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Setup the initial values
		if (!speedConverted) {
			double speed = convertSpeed(this, speedEditPref.getText().toString());
			speedEditPref.setText(String.format(Locale.US,"%3.1f", speed));
			speedConverted = true;
		}

		String summary = speedEditPref.getText().toString();
		int speedFmt = AppSettings.getSpeedLimitFormat(this);
		// The unit label is taken from the string array at the current format index, so every
		// format value needs an entry in that array.
		summary += " " + SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[speedFmt];
		speedEditPref.setValue(summary);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Rebuilds the summary for any changed key, so switching the unit relabels the value but
		// does not convert the number.
		String summary = speedEditPref.getText().toString();
		int speedFmt = AppSettings.getSpeedLimitFormat(this);
		summary += " " + SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[speedFmt];
		speedEditPref.setValue(summary);
	}



}
