/*
 * Dialog button handler that appends the typed name to HTTPPrefs.profiles, writes the whole list
 * back to the default preferences as profile_size plus profile_0 to profile_<n-1>, then
 * repopulates the profile list preference from HTTPPrefs.instance.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import app.ui.EditTextUtil;

import de.dortetia.synovia.prefs.HTTPPrefs;

public class AddProfileClickListener implements DialogInterface.OnClickListener {
    public final HTTPPrefs prefs;
    public final EditText text;

    public AddProfileClickListener(HTTPPrefs httpPrefs, EditText edit) {
        this.prefs = httpPrefs;
        this.text = edit;
    }

    public void onClick(DialogInterface dialog, int which) {

        String profileName = EditTextUtil.getText(text);

        // Names are not checked, so an empty or repeated name is appended as one more profile.
        HTTPPrefs.profiles.add(profileName);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HTTPPrefs.instance);
        SharedPreferences.Editor e = settings.edit();
        e.putInt("profile_size", HTTPPrefs.profiles.size());
        // Every index is rewritten, not only the new one, so the stored keys always follow the
        // list order.
        for (int i = 0; i < HTTPPrefs.profiles.size(); i++) {
            e.remove("profile_" + i);
            e.putString("profile_" + i, HTTPPrefs.profiles.get(i));
        }
        e.apply();

        HTTPPrefs.populateProfiles(HTTPPrefs.instance, prefs.profilePreference);

    }
}
