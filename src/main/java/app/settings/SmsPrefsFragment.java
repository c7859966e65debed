/*
 * Builds the SMS settings pane from sms_prefs and adapts it to whichever SMS plugin is installed.
 * On creation it records in the shared SynoVia.smsPluginInstalled flag whether either plugin
 * package exists. It then removes one of the "smsstart" and "smsnone" entries so that only the
 * fitting one stays. The fragment listens for preference changes while it lives, so the
 * "smssendto" title keeps showing the current number.
 */
package app.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.SMSPrefs;
import de.dortetia.synovia.sailtimer.R;
import app.geo.DeviceId;

public class SmsPrefsFragment extends PreferenceFragmentCompat  implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.sms_prefs);

        // smsPluginInstalled becomes true if the smsd plugin or, failing that, the sms plugin is
        // installed.
        SynoVia.smsPluginInstalled = DeviceId.isPackageInstalled(getActivity(), "de.dortetia.synovia.plugin.smsd");
        if (!SynoVia.smsPluginInstalled)
            SynoVia.smsPluginInstalled = DeviceId.isPackageInstalled(getActivity(), "de.dortetia.synovia.plugin.sms");

        Preference start = findPreference("smsstart");
        // Installation is checked again at click time, preferring the smsd package. With neither
        // package present, the click does nothing but still counts as handled.
        start.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String packageNameString = "de.dortetia.synovia.plugin.smsd";
                String classNameString = "de.dortetia.synovia.plugin.smsd.PluginSMS";

                if (! DeviceId.isPackageInstalled(SynoVia.getAppContext(), packageNameString)) {
                    if (! DeviceId.isPackageInstalled(SynoVia.getAppContext(),  "de.dortetia.synovia.plugin.sms"))
                        return true;
                    else {
                        packageNameString = "de.dortetia.synovia.plugin.sms";
                        classNameString = "de.dortetia.synovia.plugin.sms.PluginSMS";
                    }
                }
                final Intent pluginIntent = new Intent();
                pluginIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                pluginIntent.setClassName(packageNameString, classNameString);
                pluginIntent.putExtra("from_synovia", true);
                // The activity, not this fragment, starts the plugin, so its result with request
                // code 113 arrives in the activity's onActivityResult.
                getActivity().startActivityForResult(pluginIntent, 113);
                return true;
            }
        });

        Preference none = findPreference("smsnone");
        none.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without a plugin, this entry instead offers SynoVia's plugin dialog.
                SynoVia.showPluginDialog(getActivity());
                return true;
            }
        });

        // removePreference only takes out direct children of this category, so both entries must
        // be declared inside category_plugin.
        PreferenceCategory mCategory = (PreferenceCategory) findPreference("category_plugin");
        if (SynoVia.smsPluginInstalled) {
            mCategory.removePreference(none);
        }
        else
            mCategory.removePreference(start);


        Preference smsSend = findPreference( "smssendto");
        // Sets the title once here; later edits of the number reach it through
        // onSharedPreferenceChanged.
        smsSend.setTitle(getResources().getText(R.string.sms_number_title) + ": " + SMSPrefs.getSmsNumber(getActivity()));


        // Registration sits here and its removal in onDestroy, so the listener stays attached for
        // the fragment's whole life, not only while it is visible.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pane that the settings screen has replaced no longer hears of changes.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the number's key matters, and other changes are ignored; the title is rebuilt
        // exactly as in onCreatePreferences.
        if (key.equals("smssendto")) {
            Preference smsSend = findPreference("smssendto");
            smsSend.setTitle(getResources().getText(R.string.sms_number_title) + ": " + SMSPrefs.getSmsNumber(getActivity()));
        }
    }
}
