/*
 * Opens the AIS server settings screen when its preference is tapped, launching AISServerPrefs
 * through the owning fragment with the boolean extra "AIS" set.
 */
package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.AISServerPrefs;

public class AisServerClickListener2 implements Preference.OnPreferenceClickListener {
    public final GpsSettingsFragment fragment;

    public AisServerClickListener2(GpsSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent aisServer = new Intent(SynoVia.getAppContext(), AISServerPrefs.class);
        aisServer.putExtra("AIS", true);
        fragment.startActivity(aisServer);
        // Returning true tells the preference framework that the click is handled.
        return true;
    }
}
