/*
 * Shows the IGC settings screen built from the igc_prefs XML resource, in the app's chosen locale.
 */
package de.dortetia.synovia.prefs;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import synovia.services.LocaleContextFactory;

import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;

public class IGCPrefs extends PreferenceActivity {

    public static final int defaultMode = 0;

    @Override
    public void attachBaseContext(Context base) {
        // Android calls this before onCreate, so the preferences inflated there already pick up
        // the localized resources.
        super.attachBaseContext(LocaleContextFactory.createLocalizedContext(SynoVia_App.getLocale(), base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.igc_prefs);
    }
}
