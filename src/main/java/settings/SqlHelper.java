package settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import de.dortetia.synovia.sailtimer.R;

/**
 * The IGC settings pane of the settings screen: pilot and glider data written into IGC flight
 * logs, the same screen as IGCPrefs.
 */
public class SqlHelper extends PreferenceFragmentCompat {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.igc_prefs);
	}
}
