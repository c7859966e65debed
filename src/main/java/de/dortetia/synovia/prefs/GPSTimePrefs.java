/*
 * Shows the GPS timing preferences from an XML resource and keeps four of their numbers within
 * range. Each numeric preference parses the entered text, clamps it, and stores the clamped text
 * itself while refusing the raw value. A defaults entry resets the four numbers, and a check-speed
 * entry opens SpeedLimitPrefs. That entry's title shows the current check speed in the chosen unit
 * and is rebuilt whenever a shared preference changes while this screen is in the foreground.
 */
package de.dortetia.synovia.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import synovia.services.LocaleContextFactory;
import app.settings.AppSettings;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;

public class GPSTimePrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept as a field so onSharedPreferenceChanged can retitle it.
     */
    public Preference  checkSpeedPref;

    @Override
    public	void	attachBaseContext(Context newBase) {

        String  lang = SynoVia_App.getLanguage();

        // Wraps the base context in the app's language only when it differs from the current
        // locale's language.
        if	(!lang.equals(newBase.getResources().getConfiguration().locale.getLanguage()))
            newBase = LocaleContextFactory.createLocalizedContext(lang, newBase);

        super.attachBaseContext(newBase);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.gps_time_prefs);

        final EditTextPreference seconds = (EditTextPreference) findPreference("gps_time_seconds");
        seconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Text that does not parse leaves value at 0, and the result is clamped to 0..600,
                // e.g. 900 becomes 600, while -3 and abc become 0.
                int value = 0;
                try {
                    value = Integer.parseInt((String) newValue);
                } catch (Exception ex) {}
                if (value < 0)
                    value = 0;
                else if (value > 600)
                    value = 600;
                EditTextPreference etp = (EditTextPreference) preference;
                // setText stores the clamped text; returning false stops the raw newValue from
                // overwriting it.
                etp.setText(Integer.toString(value));
                return false;
            }
        });

        final EditTextPreference bgSeconds = (EditTextPreference) findPreference("gps_time_bgseconds");
        bgSeconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same handling as the seconds above: unparseable text gives 0, and the range is
                // 0..600.
                int value = 0;
                try {
                    value = Integer.parseInt((String) newValue);
                } catch (Exception ex) {}
                if (value < 0)
                    value = 0;
                else if (value > 600)
                    value = 600;
                EditTextPreference etp = (EditTextPreference) preference;
                etp.setText(Integer.toString(value));
                return false;
            }
        });

        final EditTextPreference distance = (EditTextPreference) findPreference("gps_time_distance");
        distance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Decimal input is clamped to 0..500; Float.toString then stores e.g. 12.5 as 12.5
                // and 7 as 7.0.
                float value = 0;
                try {
                    value = Float.parseFloat((String) newValue);
                } catch (Exception ex) {}
                if (value < 0)
                    value = 0;
                else if (value > 500)
                    value = 500;
                EditTextPreference etp = (EditTextPreference) preference;
                etp.setText(Float.toString(value));
                return false;
            }
        });

        final EditTextPreference bgDistance = (EditTextPreference) findPreference("gps_time_bgdistance");
        bgDistance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same 0..500 clamp as the distance above.
                float value = 0;
                try {
                    value = Float.parseFloat((String) newValue);
                } catch (Exception ex) {}
                if (value < 0)
                    value = 0;
                else if (value > 500)
                    value = 500;
                EditTextPreference etp = (EditTextPreference) preference;
                etp.setText(Float.toString(value));
                return false;
            }
        });

        Preference setDefaultsPref = findPreference("gps_time_setdefaults");
        setDefaultsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Writes 1, 1, 0.0 and 5.0 straight through setText, which does not run the clamp
                // listeners; those run only for values entered in the dialog.
                seconds.setText(Integer.toString(1));
                bgSeconds.setText(Integer.toString(1));
                distance.setText(Float.toString(0));
                bgDistance.setText(Float.toString(5));
                return true;
            }
        });

        checkSpeedPref = findPreference("gps_checkspeed");
        checkSpeedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(SynoVia.getAppContext(), SpeedLimitPrefs.class));
                return true;
            }
        });

        // units indexes the speed format array, so it must be a valid position there; the speed is
        // printed with one decimal, e.g. 12.34 shows as 12.3.
        int units = AppSettings.getSpeedLimitFormat(this);
        double speed = SpeedLimitPrefs.convertSpeed(this, GPSPrefs.getGpsCheckSpeed(this) + "");
        String titleCheck = String.format("%s: %3.1f", getResources().getString(R.string.gps_check_speed_title), speed);
        String unitString = SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[units];
        checkSpeedPref.setTitle(titleCheck + " " + unitString);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the listener is active only while this screen
        // is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Ignores key and rebuilds the title on any change, including the clamped writes made by
        // the listeners above.
        int units = AppSettings.getSpeedLimitFormat(this);
        double speed = SpeedLimitPrefs.convertSpeed(this, GPSPrefs.getGpsCheckSpeed(this) + "");
        String titleCheck = String.format("%s: %3.1f", getResources().getString(R.string.gps_check_speed_title), speed);
        String unitString = SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_speedformat)[units];
        checkSpeedPref.setTitle(titleCheck + " " + unitString);
    }
}
