/*
 * Opens the AIS server preferences activity when the bound preference is clicked. The activity is
 * started through the owning settings fragment, with the "AIS" extra set to false.
 */
package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.AISServerPrefs;

public class AisServerClickListener implements Preference.OnPreferenceClickListener {

    public final GpsSettingsFragment fragment;

    public AisServerClickListener(GpsSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Launch server preferences activity
        Intent intent = new Intent(SynoVia.getAppContext(), AISServerPrefs.class);
        intent.putExtra("AIS", false);
        fragment.startActivity(intent);
        // Returning true reports the click as handled.
        return true;
    }

}
