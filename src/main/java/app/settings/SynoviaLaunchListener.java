package app.settings;

import androidx.preference.Preference;

import de.dortetia.synovia.SynoVia;

/**
 * Shows the plugin dialog over the held fragment's activity on each click and returns true to mark
 * the click as handled.
 */
public class SynoviaLaunchListener implements Preference.OnPreferenceClickListener {
    public final GpsSettingsFragment fragment;

    public SynoviaLaunchListener(GpsSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SynoVia.showPluginDialog(fragment.getActivity());
        return true;
    }
}
