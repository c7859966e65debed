/*
 * Launches a plugin activity described by a parameter map when a preference is clicked. In GPS
 * mode 3 it shows a toast and returns false, so the click counts as unhandled and nothing starts.
 * Otherwise it builds an explicit intent from the "pkg" and "activityname" entries and passes
 * "categories" as the "category" extra. The fragment starts it for a result, so the outcome
 * returns to that fragment with request code 113.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import de.dortetia.synovia.prefs.GPSPrefs;

import java.util.HashMap;

public class PluginLaunchListener implements Preference.OnPreferenceClickListener {
    public final GpsSettingsFragment fragment;
    public final Context context;
    public final HashMap params;

    public PluginLaunchListener(GpsSettingsFragment fragment, Context context, HashMap params) {
        this.fragment = fragment;
        this.context = context;
        this.params = params;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (GPSPrefs.getGpsMode(context) == 3) {
            Toast.makeText(fragment.getActivity().getApplicationContext(),
                    "Close Bluetooth first", Toast.LENGTH_LONG).show();
        } else {
            // Stored "last_intent_str" is cleared only for the GPS plugin category. A missing
            // "categories" entry throws NullPointerException here before anything is launched.
            if (((String) params.get("categories"))
                    .equals("synovia.intent.category.GPS_PLUGIN"))
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .edit()
                        .putString("last_intent_str", "")
                        .apply();
            Intent i = new Intent();
            i.setClassName((String) params.get("pkg"), (String) params.get("activityname"));
            i.putExtra("category", (String) params.get("categories"));
            fragment.startActivityForResult(i, 113);
            return true;
        }
        return false;
    }
}
