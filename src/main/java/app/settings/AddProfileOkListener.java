/*
 * OK handler for the add-profile dialog in HttpPrefsFragment: appends the typed name to the shared
 * profiles list, stores the list as profile_size and profile_<i> keys, then reloads the fragment's
 * list preference. Example: stored [default] plus "boat" gives profile_size 2 and profile_1 =
 * boat, which becomes selectable as index 1.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import app.ui.EditTextUtil;

import de.dortetia.synovia.SynoVia;

public class AddProfileOkListener implements DialogInterface.OnClickListener {
    public final HttpPrefsFragment fragment;
    public final EditText text;

    public AddProfileOkListener(HttpPrefsFragment httpPrefs, EditText edit) {
        this.fragment = httpPrefs;
        this.text = edit;
    }

    public void onClick(DialogInterface dialog, int which) {

        String profileName = EditTextUtil.getText(text);

        HttpPrefsFragment.profiles.add(profileName);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
        SharedPreferences.Editor e = settings.edit();
        e.putInt("profile_size", HttpPrefsFragment.profiles.size());
        for (int i = 0; i < HttpPrefsFragment.profiles.size(); i++) {
            e.remove("profile_" + i);
            e.putString("profile_" + i, HttpPrefsFragment.profiles.get(i));
        }
        e.apply();

        // apply() updates the in-memory preferences at once, so this reload already sees the new
        // name even before the disk write finishes.
        HttpPrefsFragment.loadProfileEntries(SynoVia.getAppContext(), fragment.profilePref);

    }
}
