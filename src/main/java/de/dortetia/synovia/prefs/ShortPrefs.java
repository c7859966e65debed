package de.dortetia.synovia.prefs;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;
import synovia.services.LocaleContextFactory;

/**
 * The simple settings tab: the few settings most users change (recording mode, units, position
 * format, compass).
 */
public class ShortPrefs extends PreferenceActivity {

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleContextFactory.createLocalizedContext(SynoVia_App.getLocale(), base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.short_prefs);
	}
}
