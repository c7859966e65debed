package de.dortetia.synovia.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.display.DirDialog;
import de.dortetia.synovia.display.SettingsTabActivity;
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

import synovia.services.LocaleContextFactory;
import app.track.PrefsXmlHandler;
import app.settings.AddProfileClickListener;
import app.settings.AppSettings;
import app.settings.CancelClickListener;
import app.settings.EditorCompat;
import app.geo.DeviceId;
import app.files.StoragePaths;

import org.xml.sax.SAXException;

/**
 * Preference screen for HTTP settings kept per profile in a file named "prefs_http_<id>", while
 * the profile list lives in the default preferences as "profile_size" and "profile_0",
 * "profile_1", and so on.
 */
public class HTTPPrefs extends PreferenceActivity {

    /**
     * Profile names indexed by profile id, shared by all instances and rebuilt by
     * populateProfiles.
     */
    public static ArrayList<String> profiles = new ArrayList<String>();
    public ListPreference profilePreference;
    public static PreferenceActivity instance;

    static {
        // Starts with one entry so the list is not empty before populateProfiles first runs.
        profiles.add("default");
    }

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context with the app locale so resources load in the chosen language.
        super.attachBaseContext(LocaleContextFactory.createLocalizedContext(SynoVia_App.getLocale(), base));
    }

    /**
     * Retrieve http preferences for currently selected profile.
     * The profile Id is appended to the name of the preferences file.
     * It is stored in the default preferences
     */
    public static SharedPreferences getHttpPrefs(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The id is stored as a string, so "2" selects "prefs_http_2"; a non-numeric value throws
        // NumberFormatException.
        int profile = Integer.valueOf(prefs.getString("httpprofile", "0"));
        return ctx.getSharedPreferences("prefs_http_" + profile, MODE_PRIVATE);
    }

    /**
     *  - get result from DirDialog and import settings from specified file
     *  - start SettingsTabActivity and handover index of tab display
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent extr) {

        super.onActivityResult(requestCode, resultCode, extr);

        // Only a confirmed DirDialog pick (request 100) is handled; anything else leaves the
        // settings untouched.
        if (requestCode != 100 || resultCode != RESULT_OK) return;

        String result = extr.getExtras().getString("RESULT_PATH");

        try {
            // Values go into the file bound in onCreate, which is the currently selected profile.
            PrefsXmlHandler.parsePrefs(new FileInputStream(result), getPreferenceManager().getSharedPreferences());

            // on success finish activity and give control back
            finish();

            // Reopens the settings tabs at tab index 11 so the imported values are shown.
            Bundle b = new Bundle();
            b.putInt("set", 11);
            Intent i = new Intent(getBaseContext(), SettingsTabActivity.class);
            i.putExtras(b);
            startActivity(i);

        } catch (FileNotFoundException e1) {
            // Parse and file errors are only logged and the activity stays open.
            e1.printStackTrace();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Load all preference settings related to HTTP server protocol.
     * Add click listeners for deletion, addition and import
     * of profiles.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before populateProfiles, which reads resources through instance.
        instance = this;

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String profile = defaultPrefs.getString("httpprofile", "0");

        // Name of file with stored HTTP preferences keyed to current profile Id (int)
        getPreferenceManager().setSharedPreferencesName("prefs_http_" + profile);
        // Must follow setSharedPreferencesName, or the screen would bind to the default
        // preferences file.
        addPreferencesFromResource(R.xml.http_prefs);

        // the GpsGate usage flag is also stored in the default preferences
        CheckBoxPreference gpsGate = (CheckBoxPreference) findPreference("use_gpsgate");
        gpsGate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                CheckBoxPreference cp = (CheckBoxPreference) preference;
                // The click listener runs after the checkbox toggles, so isChecked already holds
                // the new state; it is copied because this screen otherwise writes to the profile
                // file.
                defaultPrefs.edit().putBoolean("use_gpsgate", cp.isChecked()).apply();
                return true;
            }
        });

        // This preference shows the current profile (0, 1, ..).
        // Selecting it opens a list dialog which enables the user to select an
        // arbitrary profile from the list.
        profilePreference = (ListPreference) findPreference("httpprofile");
        populateProfiles(instance, profilePreference);

        profilePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The list preference itself persists into the profile file, so the selection is
                // written to the default preferences, where getHttpPrefs reads it.
                PreferenceManager.getDefaultSharedPreferences(instance).edit().putString("httpprofile", (String) newValue).apply();
                // Closing and restarting the settings tab makes onCreate bind to the newly
                // selected profile's file.
                HTTPPrefs.this.finish();

                Bundle b = new Bundle();
                b.putInt("set", 11);
                Intent i = new Intent(getBaseContext(), SettingsTabActivity.class);
                i.putExtras(b);
                startActivity(i);
                return true;
            }
        });

        // This preference enables adding a profile.
        findPreference("http_add_profile").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder builder;

                Context mContext = HTTPPrefs.this;
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_name_entry,
                        null);

                builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Edit");
                builder.setView(layout);
                builder.create();

                // Cleared so the dialog opens empty; AddProfileClickListener reads this field when
                // OK is pressed.
                final EditText nameEdit = (EditText) layout.findViewById(R.id.name1_edit);

                nameEdit.setText("");
                builder.setPositiveButton(R.string.ok, new AddProfileClickListener(HTTPPrefs.this, nameEdit));
                builder.setNegativeButton(R.string.cancel, new CancelClickListener(HTTPPrefs.this));
                builder.show();
                return true;
            }
        });

        // Remove the HTTP SharedPreferences of all profiles and reset to the default profile.
        findPreference("http_delete_profile").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Context mContext = instance;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                // Files prefs_http_0 up to profile_size - 1 are cleared; with a size of 0 nothing
                // is cleared.
                int profileSize = prefs.getInt("profile_size", 0);

                for (int i = 0; i < profileSize; i++) {
                    mContext.getSharedPreferences("prefs_http_" + i, MODE_PRIVATE).edit().clear().apply();
                    editor.remove("profile_" + i);
                }
                // populateProfiles will recreate the single "default" entry as profile 0.
                profiles.clear();
                editor.putInt("profile_size", 0);
                editor.putString("httpprofile", "0");
                editor.apply();
                EditorCompat.apply(editor);

                HTTPPrefs.this.finish();

                Bundle b = new Bundle();
                b.putInt("set", 11);
                Intent i = new Intent(getBaseContext(), SettingsTabActivity.class);
                i.putExtras(b);
                startActivity(i);
                return true;
            }
        });

        // import profile data from xml file
        findPreference("http_import_profile").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                PreferenceActivity mContext = HTTPPrefs.this;
                /*
                 * copy asset xmls to the app folder
                 */
                copyAsset(StoragePaths.rootDir, "gpsgate.xml");
                copyAsset(StoragePaths.rootDir, "mylifetracker.xml");
                copyAsset(StoragePaths.rootDir, "opengts.xml");
                copyAsset(StoragePaths.rootDir, "traccar.xml");

                /*
                 * start dialog to import profile settings from file
                 */
                Intent i = new Intent(mContext, DirDialog.class);
                String formats = "xml";
                // Yields the one-element array {"xml"} that the extension filter takes.
                i.putExtra("FORMAT_FILTER", formats.split(" "));
                i.putExtra("START_PATH", AppSettings.getImportDir(SynoVia.getAppContext()));
                i.putExtra("CAN_SELECT_DIR", false);
                i.putExtra("CAN_SELECT_FILE", true);
                // Request code 100 matches the check in onActivityResult.
                mContext.getParent().startActivityForResult(i, 100);
                return true;
            }
        });

        findPreference("http_gpsgate").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(SynoVia.getAppContext(), GpsGatePrefs.class));
                return true;
            }
        });

        // Display the IMEI in use
        Preference usedImei = findPreference("used_imei");
        usedImei.setSummary(DeviceId.getDeviceId(this));
        // The title is changed to show that the summary is not a real IMEI.
        if(DeviceId.permissionDenied) {
            usedImei.setTitle("Pseudo IMEI");

        }

    }

    /**
     * The target path is directory + filename with nothing in between, so directory must end with
     * a separator. Nothing happens if the file exists, and the method returns quietly if the
     * directory cannot be created.
     */
    public static void copyAsset(String directory, String filename) {
        /*
         * check if file already exists
         */
        File copy = new File(directory + filename);
        if (copy.exists()) return;
        String pathName = copy.getAbsolutePath();

        InputStream in;
        try {
            AssetManager assetManager = SynoVia.getAppContext().getAssets();
            in = assetManager.open(filename);

            // make sure the target directory exists
            File dir = new File(directory);
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }

            OutputStream out = new FileOutputStream(pathName);
            byte[] buffer = new byte[1024];
            int read;
            // Stops at end of stream, where read returns -1.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-numeric stored port falls back to 80. The catch covers only the port; a bad profile id
     * in getHttpPrefs still throws.
     */
    public static int getHttpPort(Context ctx) {

        SharedPreferences prefs = getHttpPrefs(ctx);
        int defaultPort = 80;

        try {
            return Integer.valueOf(prefs.getString("httpport", "80"));
        } catch (NumberFormatException e) {
            return defaultPort;
        }
    }

    /**
     * Set label (entries) and values (entryValues) of the profile list preference
     * from the stored profile names.
     * The selected profile is shown in the preference's title.
     */
    public static void populateProfiles(Context mContext, ListPreference profilePreference) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Clearing first keeps repeated calls from duplicating entries.
        profiles.clear();

        int profileSize = prefs.getInt("profile_size", 0);
        int profileId;

        int i = 0;

        profileId = Integer.valueOf(prefs.getString("httpprofile", "0"));

        // read profiles
        for (i = 0; i < profileSize; i++) {
            // A missing name is added as null.
            profiles.add(prefs.getString("profile_" + i, null));
        }

        // create default profile, insert it as profile 0 and set its name to "default"
        // This is only called when no profile is set yet, normally at the first app start
        // and after selecting to delete all profiles,
        if (profileSize == 0) {
            // When nothing is stored, a single "default" profile with id 0 is offered.
            profiles.add("default");
            prefs.edit().putInt("profile_size", 1).putString("profile_0", "default").apply();
            profileSize = 1;
        }

        // Labels are profile names and values are the index as a string, so the third profile gets
        // value "2", matching the format of "httpprofile".
        CharSequence[] title = new CharSequence[profileSize];
        CharSequence[] summary = new CharSequence[profileSize];

        for (i = 0; i < profileSize; i++) {
            // Needs profiles to hold at least profileSize entries.
            title[i] = profiles.get(i);
            // the selected profile is shown in the profilePreference's title
            if (i == profileId)
                profilePreference.setTitle(instance.getResources().getText(R.string.http_profile) + ": " + profiles.get(i));
            summary[i] = Integer.toString(i);
        }
        profilePreference.setEntries(title);
        profilePreference.setEntryValues(summary);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

}
