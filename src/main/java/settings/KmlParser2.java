package settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import de.dortetia.synovia.sailtimer.R;

/**
 * The simple settings, the first pane of the settings screen: the few settings most users change
 * (recording mode, units, position format, compass), the same ones that ShortPrefs shows.
 */
public class KmlParser2 extends PreferenceFragmentCompat {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.short_prefs);
	}
}
