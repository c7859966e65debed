/*
 * Opens the GPSTimePrefs activity when its preference is clicked. It starts the activity from the
 * held fragment with the application context and returns true to mark the click as handled.
 */
package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSTimePrefs;

public class GpsTimeOpenListener implements Preference.OnPreferenceClickListener {
    public final GpsSettingsFragment fragment;

    public GpsTimeOpenListener(GpsSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.startActivity(new Intent(SynoVia.getAppContext(), GPSTimePrefs.class));
        return true;
    }
}
