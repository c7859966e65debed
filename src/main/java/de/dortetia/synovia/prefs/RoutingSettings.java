package de.dortetia.synovia.prefs;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;
import synovia.services.LocaleContextFactory;

/**
 * Settings of route following, opened from the routing screen: the corridor around the route,
 * the route hints and whether the map follows the route.
 */
public class RoutingSettings extends PreferenceActivity {

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleContextFactory.createLocalizedContext(SynoVia_App.getLocale(), base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.routing_title);
		addPreferencesFromResource(R.xml.routing_settings);
	}
}
