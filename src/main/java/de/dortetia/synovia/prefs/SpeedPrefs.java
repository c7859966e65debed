/*
 * Edits the "calculatespeed" value in the unit picked under "calculatespeedformat". onResume
 * converts the stored number for display and builds a summary of the value plus its unit label.
 * onDestroy applies the reverse factors to the edited text and saves it. The preference-change
 * listener exists only between onResume and onPause and keeps the summary in step with the
 * selected format.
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
public class SpeedPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public MyEditTextPreference speedEditPref;

	private boolean speedConverted;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Do unit conversion
		try {
			float speed = Float.parseFloat(speedEditPref.getText().toString());
			// Format 3 divides by 0.51444, so a shown 5.1 is saved as "9.914". Formats 4 and 5 are
			// reciprocals and invert the same way they were applied, and format 0 or any unlisted
			// format keeps the number as typed.
			switch (AppSettings.getSpeedFormat(this)) {
			case 5:
				speed = (float) (52.139024959179 / speed);
				break;
			case 2:
				speed /= 1.852;
				break;
			case 4:
				speed = (float) (32.397688100977 / speed);
				break;
			case 1:
				speed /= 1.153296464;
				break;
			case 3:
				speed /= 0.51444;
				break;
			}

            // Float parsing with three decimals, and a US locale so the decimal mark is always a
            // dot.
            speedEditPref.setText(String.format(Locale.US, "%3.3f", speed));
		} catch (NumberFormatException e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Do unit conversion
		String speedString = speedEditPref.getText().toString();
		// A stored value that does not parse is shown as 2.5, without unit conversion.
		float speed = 2.5f;
		try {
			speed = Float.parseFloat(speedString);
			switch (AppSettings.getSpeedFormat(this)) {
			case 5:
				speed = (float) (52.139024959179 / speed);
				break;
			case 2:
				speed *= 1.850000023841858;
				break;
			case 4:
				// A stored 10 becomes 3.2397688 here and is then shown as "3.2".
				speed = (float) (32.397688100977 / speed);
				break;
			case 1:
				speed *= 1.153296464;
				break;
			case 3:
				speed *= 0.51444;
				break;
			}
		} catch (NumberFormatException e) {
		}
        // The display keeps one decimal. Only the first resume converts the stored value.
        if (!speedConverted)
            speedEditPref.setText(String.format(Locale.US, "%3.1f", speed));
        speedConverted = true;

		// Setup the initial values
		String summary = speedEditPref.getText().toString();
		int speedFmt = AppSettings.getSpeedFormat(this);
		// The label comes from the format's index in the speed format array, and the value and
		// label are joined with a space.
		summary += " " + SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[speedFmt];
		speedEditPref.setValue(summary);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		String summary = speedEditPref.getText().toString();
		int speedFmt = AppSettings.getSpeedFormat(this);
		// Runs for every key while registered, including a change of unit, and only relabels the
		// text.
		summary += " " + SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[speedFmt];
		speedEditPref.setValue(summary);
	}

	@Override
	public void attachBaseContext(Context newBase) {
		String activeLocale = SynoVia_App.getLanguage();
		if (!activeLocale.equals(newBase.getResources().getConfiguration().locale.getLanguage())) {
			newBase = LocaleContextFactory.createLocalizedContext(activeLocale, newBase);
		}
		super.attachBaseContext(newBase);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.speed_prefs);

		ListPreference calculateSpeedFmtPref = (ListPreference) findPreference("calculatespeedformat");
		speedEditPref = (MyEditTextPreference) findPreference("calculatespeed");
		// The local variable is the EditText and shadows the field, so the preference must be
		// reached through this.speedEditPref.
		EditText speedEditPref = this.speedEditPref.getEditText();
		speedEditPref.setText(speedEditPref.getText());
		// FloatRangeFilter gets the bounds 1 and 199 and a third argument of 3.
		speedEditPref.setFilters(new InputFilter[] { new FloatRangeFilter(1, 199, 3) });

	}

}
