/*
 * Two entries in one settings category open the SMS plugin or show plugin hints, and the rest of
 * the screen edits the stored SMS settings. onCreate loads the preference XML and attaches click
 * listeners to both entries. It then removes one of them based on SynoVia.smsPluginInstalled and
 * registers the activity for preference changes. The static getters give other code access to the
 * stored values, and getSmsNumber also builds the number preference's title.
 */
package de.dortetia.synovia.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import app.track.SmsTracker;

/**
 * Settings Activity for Settings/Preferences
 *
 */
public class SMSPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final int	defaultIndex	= 0;

	/**
	 * Reads "smssendto" from the default shared preferences and returns an empty string when
	 * nothing is stored.
	 */
	public static String getSmsNumber(Context ctx) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return pref.getString("smssendto", "");
	}


	/**
	 * Reads "sms_with_log" from the default shared preferences and returns false when the key has
	 * never been set.
	 */
	public static boolean isSmsWithLog(Context ctx) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return pref.getBoolean("sms_with_log", false);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sms_prefs);
		
		PreferenceCategory categoryPlugins = (PreferenceCategory) findPreference("category_plugin");
		
		Preference preferenceSMSStart = findPreference("smsstart");
		preferenceSMSStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Starts with the sms plugin's package and activity; these are replaced only if
				// the smsd package is installed.
				String packageName = "de.dortetia.synovia.plugin.sms";
				String className = "de.dortetia.synovia.plugin.sms.PluginSMS";
					try {
						// Prefer the smsd plugin, fall back to the sms plugin
						SMSPrefs.this.getPackageManager().getPackageInfo("de.dortetia.synovia.plugin.smsd", PackageManager.GET_ACTIVITIES);
						packageName = "de.dortetia.synovia.plugin.smsd";
						className = "de.dortetia.synovia.plugin.smsd.PluginSMS";
					} catch (PackageManager.NameNotFoundException e) {
						try {
							SMSPrefs.this.getPackageManager().getPackageInfo("de.dortetia.synovia.plugin.sms", PackageManager.GET_ACTIVITIES);
						} catch (PackageManager.NameNotFoundException e1) {
							// Neither plugin package is installed, so the help screen is shown
							// instead of launching an activity; returning true still counts the
							// click as handled.
							SmsTracker.showSmsHelp(SMSPrefs.this, null);
							return true;
						}
					}

					Intent intent = new Intent();
					// Launches the chosen plugin activity for a result with request code 113,
					// marked by the "from_synovia" extra.
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					intent.setClassName(packageName, className);
					intent.putExtra("from_synovia", true);
					SMSPrefs.this.startActivityForResult(intent, 113);
					
				return true;
			}
		});
		
		Preference preferenceSMSHints = findPreference("smsnone");
		preferenceSMSHints.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				SynoVia.showPluginDialog(SMSPrefs.this);
				return true;
			}
		});
		
		// Only one of the two entries stays in the category, chosen by SynoVia.smsPluginInstalled.
		if (SynoVia.smsPluginInstalled) {
			categoryPlugins.removePreference(preferenceSMSHints);
		} else {
			categoryPlugins.removePreference(preferenceSMSStart);
		}
		Preference numberPref = findPreference("smssendto");
		// The title shows the stored number after the localized label; with no number stored it
		// ends in ": ".
		numberPref.setTitle(getResources().getText(R.string.sms_number_title) + ": " + getSmsNumber(this));

			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);


	}


	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the number key matters here; a change to any other key leaves the title as it is.
		if (key.equals("smssendto")) {
			Preference numberPref = findPreference("smssendto");
			numberPref.setTitle(getResources().getText(R.string.sms_number_title) + ": " + getSmsNumber(this));
		}
		
		
	}

}
