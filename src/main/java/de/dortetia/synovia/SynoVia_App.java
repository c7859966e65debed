package de.dortetia.synovia;

import android.app.Application;
import android.preference.PreferenceManager;

import de.dortetia.synovia.prefs.GPSPrefs;

import java.util.Locale;

/**
 * The Application. Keeps its instance for code that runs before an activity has set
 * SynoVia.appContext, and tells the activities which language to load their resources in.
 */
public class SynoVia_App extends Application {

    public static SynoVia_App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The settings screens' defaults are in place before any screen or listener reads them.
        GPSPrefs.init(this);
    }

    /**
     * The language chosen in the settings ("thelanguage"), or the device's language while none is
     * chosen or before the application has started.
     */
    public static String getLanguage() {
        String deviceLanguage = Locale.getDefault().getLanguage();
        if (instance == null)
            return deviceLanguage;
        return PreferenceManager.getDefaultSharedPreferences(instance).getString("thelanguage", deviceLanguage);
    }

    /**
     * The language that the settings screens wrap their context in: the same as getLanguage().
     */
    public static String getLocale() {
        return getLanguage();
    }
}
