/*
 * Shows the HTTP settings screen, where each profile keeps its settings in its own preferences
 * file named prefs_http_<index>. The default preferences hold the profile list (profile_size and
 * profile_<i> names) and the selected index under httpprofile, and onCreatePreferences reads that
 * index to choose which file the screen edits. The static profiles list mirrors the stored names
 * and is rebuilt by loadProfileEntries, which AddProfileOkListener also calls after appending a
 * name. Selecting, deleting or importing a profile changes stored data and then finishes and
 * restarts SettingsTabFragmentActivity, so the screen is built again against the right file.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.files.StoragePaths;
import app.geo.DeviceId;
import app.track.PrefsXmlHandler;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DirDialog;
import de.dortetia.synovia.display.SettingsTabFragmentActivity;
import de.dortetia.synovia.prefs.GpsGatePrefs;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpPrefsFragment extends PreferenceFragmentCompat {

    /**
     * Shared with AddProfileOkListener, which appends to it before writing it back; the seeded
     * "default" entry lasts only until the first loadProfileEntries call, which clears and refills
     * the list from storage.
     */
    public static ArrayList<String> profiles;

    static {
        profiles = new ArrayList<String>();
        profiles.add("default");
    }

    /**
     * Set in onCreatePreferences and read by AddProfileOkListener to refresh its entries, so it is
     * null until the preferences have been created.
     */
    public ListPreference profilePref;

    public void onCreate(Bundle s) {
        super.onCreate(s);

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used when the import picker is launched below; any other result
        // is ignored.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras2 = data.getExtras();
                // Path of the XML file picked in DirDialog.
                String path = extras2.getString("RESULT_PATH");
                try {
                    // Writes the parsed values into this screen's preference file, which is the
                    // selected prefs_http_<index> file set in onCreatePreferences.
                    PrefsXmlHandler.parsePrefs(new FileInputStream(path), getPreferenceManager().getSharedPreferences());
                    // restart activity
                    getActivity().finish();
                    // Restarting rebuilds the screen so it shows the imported values; on any
                    // exception below only the stack trace is printed and the screen stays as it
                    // was.
                    Bundle b = new Bundle();
                    b.putInt("set", 11);
                    Intent i = new Intent(getActivity(), SettingsTabFragmentActivity.class);
                    i.putExtras(b);
                    startActivity(i);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
        // Selected profile index, stored as a string; "0" when none has been chosen yet.
        String profile = settingsPrefs.getString("httpprofile", "0");
        // Set before the XML is inflated so every preference on this screen loads and saves its
        // value in the selected profile's file, e.g. prefs_http_2 for index 2.
        getPreferenceManager().setSharedPreferencesName("prefs_http_" + profile);
        addPreferencesFromResource(R.xml.http_prefs);

        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("use_gpsgate");

        final SharedPreferences prefs = settingsPrefs;
        // The checkbox itself persists to the profile file; this also copies its state into the
        // default preferences under the same key. isChecked already holds the toggled state when
        // the click listener runs.
        checkBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cBPref = (CheckBoxPreference) preference;
                prefs.edit().putBoolean("use_gpsgate", cBPref.isChecked()).apply();
                return true;
            }
        });
        profilePref = (ListPreference) findPreference("httpprofile");
        // Fills the list from storage and sets its title to the selected profile name.
        loadProfileEntries(SynoVia.getAppContext(), profilePref);

        // The list's own value is saved in the profile file, but onCreatePreferences reads the
        // selection from the default preferences, so the chosen index is written there too. The
        // restart rebinds the screen to the newly selected file; returning true lets the list
        // store the value as well.
        profilePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
                pref.edit()
                        .putString("httpprofile", (String) newValue)
                        .apply();
                // restart activity
                getActivity().finish();
                Bundle b = new Bundle();
                b.putInt("set", 11);
                Intent i = new Intent(getActivity(), SettingsTabFragmentActivity.class);
                i.putExtras(b);
                startActivity(i);
                return true;
            }
        });
        Preference addProfilePref = findPreference("http_add_profile");
        addProfilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LayoutInflater factory = LayoutInflater.from(getActivity());
                // Dialog body with a single name field; OK hands the text to AddProfileOkListener,
                // which stores it as a new profile.
                final View textEntryView = factory.inflate(R.layout.dialog_name_entry, null);
                final AlertDialog.Builder inputDialog = new AlertDialog.Builder(getActivity());
                inputDialog.setTitle("Edit");
                inputDialog.setView(textEntryView);
                inputDialog.create();
                final EditText edit = (EditText) textEntryView.findViewById(R.id.name1_edit);
                edit.setText("");

                inputDialog.setPositiveButton(R.string.ok, new AddProfileOkListener(HttpPrefsFragment.this, edit));
                inputDialog.setNegativeButton(R.string.cancel, new AddProfileCancelListener(HttpPrefsFragment.this));
                inputDialog.show();

                return true;
            }
        });
        Preference deleteProfilePref = findPreference("http_delete_profile");
        deleteProfilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context ctx = SynoVia.getAppContext();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
                SharedPreferences.Editor e = settings.edit();
                // Example: profile_size 3 clears the files prefs_http_0 to prefs_http_2 and
                // removes the keys profile_0 to profile_2.
                int profileCount = settings.getInt("profile_size", 0);
                for (int i = 0; i < profileCount; i++) {
                    ctx.getSharedPreferences("prefs_http_" + i, Context.MODE_PRIVATE).edit().clear().apply();
                    e.remove("profile_" + i);
                }
                // With size 0 and selection "0", the loadProfileEntries call during the restart
                // recreates a single "default" profile at index 0, whose file was just cleared.
                profiles.clear();
                e.putInt("profile_size", 0);
                e.putString("httpprofile", "0");
                e.apply();
                EditorCompat.applyEditor(e);

                getActivity().finish();
                Bundle b = new Bundle();
                b.putInt("set", 11);
                Intent i = new Intent(getActivity(), SettingsTabFragmentActivity.class);
                i.putExtras(b);
                startActivity(i);

                return true;
            }
        });
        Preference importPref = findPreference("http_import_profile");
        importPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Copies four bundled sample profiles into the root directory when they are
                // absent, so the picker has files to offer; existing copies are left untouched.
                copyAssetIfMissing(StoragePaths.rootDir, "gpsgate.xml");
                copyAssetIfMissing(StoragePaths.rootDir, "mylifetracker.xml");
                copyAssetIfMissing(StoragePaths.rootDir, "opengts.xml");
                copyAssetIfMissing(StoragePaths.rootDir, "traccar.xml");
                Intent i = new Intent(getActivity(), DirDialog.class);
                // Splitting on a space gives the one-element filter {"xml"}.
                String[] extensions = "xml".split(" ");
                i.putExtra("FORMAT_FILTER", extensions);

                i.putExtra("START_PATH", AppSettings.getImportDir(SynoVia.getAppContext()));
                i.putExtra("CAN_SELECT_DIR", false);
                i.putExtra("CAN_SELECT_FILE", true);
                // Started through the activity with request code 100, the value onActivityResult
                // matches.
                getActivity().startActivityForResult(i, 100);

                return true;
            }
        });
        Preference gpsGatePref = findPreference("http_gpsgate");
        gpsGatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the separate GpsGatePrefs settings screen.
                Intent i = new Intent(SynoVia.getAppContext(), GpsGatePrefs.class);
                startActivity(i);
                return true;
            }
        });

        Preference imeiPref = findPreference("used_imei");
        // The summary shows the id returned by DeviceId.getDeviceId; the title changes only when
        // DeviceId.permissionDenied is set.
        imeiPref.setSummary(DeviceId.getDeviceId(getActivity()));

        if (DeviceId.permissionDenied) {
            imeiPref.setTitle("Pseudo IMEI");
        }
    }

    /**
     * Copies the named asset to path + asset unless that file already exists. path is joined
     * without a separator, so it must end in one, e.g. "dir/" + "traccar.xml". A missing asset or
     * a write failure prints the stack trace and is otherwise ignored; a directory that cannot be
     * created ends the call without copying.
     */
    public static void copyAssetIfMissing(String path, String asset) {
        File f = new File(path + asset);
        if (f.exists())
            return;
        String file = f.getAbsolutePath();

        try {
            Context ctx = SynoVia.getAppContext();
            InputStream in = ctx.getAssets().open(asset);

            File dir = new File(path);
            if (!dir.exists())
                if (!dir.mkdirs()) {
                    return;
                }
            OutputStream out = new FileOutputStream(file);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the len
            // bytes actually read.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
        } catch (IOException e) {

            e.printStackTrace();

        }
    }


    /**
     * Rebuilds profiles from the keys profile_0 to profile_<n-1> in the default preferences and
     * turns them into the list's entries (names) and entry values (index strings). Example:
     * profile_size 2 with names default and boat and httpprofile "1" gives entries [default,
     * boat], values ["0", "1"] and a title ending in ": boat".
     */
    public static void loadProfileEntries(Context ctx, ListPreference pref) {
        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
        profiles.clear();

        int profileCount = settings.getInt("profile_size", 0);
        // A non-numeric stored selection makes Integer.valueOf throw NumberFormatException.
        int currentProfile = Integer.valueOf(settings.getString("httpprofile", "0"));
        for (int i = 0; i < profileCount; i++) {
            // A missing name key adds a null entry.
            profiles.add(settings.getString("profile_" + i, null));
        }
        // With no stored profiles the list gets one "default" entry, stored as profile 0, and the
        // count becomes 1.
        if (profileCount == 0) {
            profiles.add("default");
            settings.edit().putInt("profile_size", ++profileCount).putString("profile_0", "default").apply();
        }
        // Sized from profileCount rather than profiles.size(); the two agree after the loop and
        // the fallback above.
        CharSequence[] entries = new CharSequence[profileCount];
        CharSequence[] entrieValues = new CharSequence[profileCount];
        for (int i = 0; i < profileCount; i++) {
            entries[i] = profiles.get(i);
            // The title is set only when the selected index lies within 0 to profileCount-1;
            // otherwise it keeps its previous text.
            if (i == currentProfile) {
                pref.setTitle(ctx.getResources().getText(R.string.http_profile) + ": " + profiles.get(i));
            }
            // Entry values are the indexes, which onCreatePreferences uses to name the profile
            // file.
            entrieValues[i] = Integer.toString(i);
        }
        pref.setEntries(entries);
        pref.setEntryValues(entrieValues);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    }

}
