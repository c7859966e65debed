/*
 * Shows the preference screen loaded from the ais_prefs XML resource, after making sure the
 * activity's base context uses the language the app reports.
 */
package de.dortetia.synovia.prefs;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;

import synovia.services.LocaleContextFactory;

public class AISPrefs extends PreferenceActivity {
	
	@Override
	public void attachBaseContext(Context context) {
		String language = SynoVia_App.getLanguage();
		// The context is wrapped only when the app language differs from the current locale's
		// language code; otherwise it is passed on unchanged.
		context = (language.equals(context.getResources().getConfiguration().locale.getLanguage())) ? context : LocaleContextFactory.createLocalizedContext(language, context);	
		super.attachBaseContext(context);
	}	
	
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.ais_prefs);

    }		

}
