/*
 * Builds a settings screen in code for GPS source, logging, AIS, altitude, depth, units,
 * filtering, NMEA logging and the anchor alarm, and exposes static getters and setters over the
 * same default SharedPreferences keys, so other code reads exactly what the screen writes. The
 * activity rebuilds the whole screen in onCreate and again on every onResume, then registers
 * itself as a change listener so the GPS mode and Bluetooth device summaries follow edits. Most
 * text-backed settings are stored as strings, so their getters parse them and fall back to a fixed
 * default on empty or malformed text. Plugins launched from the screen report back through
 * onActivityResult under request code 113. exportPrefs writes the whole preference map to an XML
 * file, and importPrefsXml reads such a file back.
 */
package de.dortetia.synovia.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;


import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.sailtimer.R;

import app.files.Logger2;
import app.files.StoragePaths;
import synovia.services.PreferenceUtils;
import app.settings.EditorCompat;
import app.settings.IntRangeFilter;
import app.settings.MapPrefsFragment;
import app.settings.PrefsXmlHandler;
import app.ui.EditTextUtil;
import app.ui.SettingsClickListener;
import app.ui.StringPrefSaver;
import app.map.NullSafeStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Activity hosting the screen, and also a holder of static preference helpers that need no
 * instance and work with any Context passed in.
 */
public class GPSPrefs extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	public static final int DEFAULT_INDEX = 0;
	/**
	 * Kept as fields because onCreate, onResume and onSharedPreferenceChanged refresh their
	 * summaries after buildPreferenceScreen has created them. Each rebuild replaces both objects,
	 * so listeners always touch the preferences currently shown.
	 */
	public ListPreference gpsModePref;
	public ListPreference btDevicePref;

    /**
     * Creates a new screen on every call and returns null only if the resources cannot be
     * obtained. Callers hand the result straight to setPreferenceScreen. It also overwrites the
     * gpsModePref and btDevicePref fields.
     */
    @SuppressLint("InlinedApi")
    public final PreferenceScreen buildPreferenceScreen() {
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
        Resources res;
        try {
        	res =  this.getResources();
        } catch (Exception e) {
            e.printStackTrace();
            return null;       	
        }

        // Create local preferences
        PreferenceCategory gpsCategory = new PreferenceCategory(this);
        gpsCategory.setTitle(R.string.gps_title);
        preferenceScreen.addPreference(gpsCategory);

        this.gpsModePref = new ListPreference(this);
        // entries holds the stored values and names holds the labels shown. Both lists start
        // parallel and must always be shortened at the same indexes, or labels would no longer
        // match values.
        ArrayList<String> entries = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.preferences_gpsmode_keys)));
        ArrayList<String> names = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.preferences_gpsmode_values)));	
        PackageManager manager = getPackageManager();        
        // Options are removed from the highest index down (4, then 3, 2, 1), so each removal
        // leaves the lower indexes still pointing at their original options. Removing 1 first
        // would shift the Bluetooth option from 3 to 2. Index 4 is dropped only when the device
        // reports the USB host feature but returns no UsbManager.
        if (manager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
	        final UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
	        if ( usbManager == null) {
	            entries.remove(4);
	            names.remove(4);        	
	        }
        }
        // A null default adapter means no Bluetooth hardware, so index 3 is dropped. The same null
        // later leaves the device list empty and makes its summary read the text "null".
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ( mBluetoothAdapter == null) {
            entries.remove(3);
            names.remove(3);
        }  
        // Index 2 stays only while the nmeaonboard flag, written through setNmeaOnboard, is true.
        // Index 1 stays only when isGpsProviderAvailable finds a provider named gps.
        if (!isNmeaOnboard(this)) {
            entries.remove(2);
            names.remove(2);    	
        }  
        if (!isGpsProviderAvailable(this)) {
            entries.remove(1);
            names.remove(1);    	
        }        
        // Copies the surviving pairs into arrays for the ListPreference. For example, without
        // Bluetooth and without the onboard flag, options 2 and 3 vanish and the former option 4
        // becomes the third entry.
        String[] entriesArray = new String[ names.size() ];
        String[] namesArray = new String[ names.size() ];
        for (int i = 0; i < names.size(); i++) {
        	namesArray[i] = names.get(i);
        	entriesArray[i] = entries.get(i);
        }
        gpsModePref.setEntries(namesArray);
        gpsModePref.setEntryValues(entriesArray);
        gpsModePref.setDialogTitle(R.string.gps_mode_title);
        gpsModePref.setKey("gpsmode");
        // The stored mode string is used as is. When nothing is stored, it falls back to "1" or
        // "0" depending on whether a gps provider exists.
        gpsModePref.setValue(getGpsModeString(this));
        gpsModePref.setTitle(R.string.gps_mode);
        // The summary indexes the unfiltered values array with getGpsMode, so it names the mode by
        // its original position regardless of what was removed. For example, a stored "3" shows
        // the fourth label of the full array.
        gpsModePref.setSummary( getString(R.string.gps_mode_summary) + ": " +  res.getStringArray(R.array.preferences_gpsmode_values)[getGpsMode(this)]);
        gpsCategory.addPreference(gpsModePref);
             
        CheckBoxPreference gpsMixedModePref = new CheckBoxPreference(this);
        gpsMixedModePref.setKey("gpsmixedmode");
        gpsMixedModePref.setTitle(R.string.gps_mixedmode);
        gpsMixedModePref.setSummary(R.string.gps_mixedmode_summary);
        gpsMixedModePref.setDefaultValue(Boolean.FALSE);
        gpsCategory.addPreference(gpsMixedModePref);
        
        // This list stores device addresses as values and shows device names as labels.
        // populateBtDevices fills both arrays and returns the position of the saved address.
        btDevicePref = new ListPreference(this); 
        btDevicePref.setDialogTitle(R.string.gps_bt);
        btDevicePref.setKey("gpsbtdevice");
		int selected = populateBtDevices(mBluetoothAdapter);
        // setValueIndex is skipped when the list is not longer than the returned index. That is
        // the case with no paired devices: an empty list and index 0.
        if (btDevicePref.getEntries().length > selected ) {
        	btDevicePref.setValueIndex(selected);
        }
        btDevicePref.setTitle(R.string.gps_bt);
        btDevicePref.setSummary(getString(R.string.gps_bt_summary) + ": " + (mBluetoothAdapter == null ? "null" : btDevicePref.getEntry() ) );       
        gpsCategory.addPreference(btDevicePref);
        
        CheckBoxPreference gpsBtClosePref = new CheckBoxPreference(this);
        gpsBtClosePref.setKey("bt_close");
        gpsBtClosePref.setTitle(R.string.gps_bt_close);
        gpsBtClosePref.setSummary(R.string.gps_bt_close_summary);
        gpsBtClosePref.setDefaultValue(Boolean.FALSE);
        gpsCategory.addPreference(gpsBtClosePref);

        // Opens AISServerPrefs with the AIS extra set to false. The AIS category below opens the
        // same activity with the extra set to true.
        Preference gpsGspdPref = new Preference(this);
        gpsGspdPref.setTitle(R.string.gps_gpsd);
        gpsGspdPref.setSummary(R.string.gps_gpsd_summary);
        gpsCategory.addPreference(gpsGspdPref);
        gpsGspdPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {           
            public boolean onPreferenceClick(Preference preference) {       
                Context context = SynoVia.getAppContext();
                Intent myIntent = new Intent(context, de.dortetia.synovia.prefs.AISServerPrefs.class);
                myIntent.putExtra("AIS", false);
                startActivity(myIntent); 
                return true;
            }
        });
        
        // This box is enabled only when the system lets this app provide mock locations. When that
        // cannot be determined, the box stays visible but disabled.
        CheckBoxPreference useMockPref = new CheckBoxPreference(this);
        useMockPref.setKey("usemockprovider");
        useMockPref.setTitle(R.string.gps_share);
        useMockPref.setSummary(R.string.gps_share_summary);
        useMockPref.setDefaultValue(Boolean.FALSE);
        boolean isMockEnabled;
		try {
	        // Before Android M, the secure setting is read and any value other than "0" counts as
	        // allowed. From M on, the mock location app-op is checked for this process's uid, with
	        // SynoVia.lastMessage passed as the package name, and only MODE_ALLOWED counts.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	        	isMockEnabled = !Settings.Secure.getString(getContentResolver(),  Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
	        } else {
	            AppOpsManager opsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
	            int mode = opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), SynoVia.lastMessage);
	            isMockEnabled = mode == AppOpsManager.MODE_ALLOWED;        		
	        }
		} catch (Exception e) {
	        isMockEnabled = false;			
		}
        if (isMockEnabled) {
            useMockPref.setEnabled(true);        	
        } else {
            useMockPref.setEnabled(false);        	        	
        }
        gpsCategory.addPreference(useMockPref);

        CheckBoxPreference gpsdAsRoutePref = new CheckBoxPreference(this);
        gpsdAsRoutePref.setKey("useasgpsd");
        gpsdAsRoutePref.setTitle(R.string.gps_useasgpsd);
        gpsdAsRoutePref.setSummary(R.string.gps_useasgpsd_summary);
        gpsdAsRoutePref.setDefaultValue(Boolean.FALSE);
        gpsCategory.addPreference(gpsdAsRoutePref);
        
        // The plugin category appears only when SynoVia.pluginList has entries. The first entry
        // gets an item that opens SynoVia's plugin dialog; each later entry launches that plugin's
        // own activity directly.
        ArrayList<HashMap<String, String>> pl = SynoVia.pluginList;
        if ( pl != null && pl.size() > 0) {
            PreferenceCategory pluginCategory = new PreferenceCategory(this);
            pluginCategory.setTitle(R.string.gps_plugin_title);
            preferenceScreen.addPreference(pluginCategory);

            Preference pluginPref = new Preference(this);
            pluginPref.setTitle( SynoVia.pluginList.get(0).get("label"));
            pluginPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {            
                public boolean onPreferenceClick(Preference preference) {								
    				SynoVia.showPluginDialog(GPSPrefs.this);
                	return true;
                }
            });
            pluginCategory.addPreference(pluginPref);   
            // Starts at 1 because entry 0 was handled above. pluginInfo and prefsActivity are
            // final, so each anonymous listener captures its own plugin map.
            for (int i = 1; i < SynoVia.pluginList.size(); i++) {        
            	final HashMap<String, String> pluginInfo = SynoVia.pluginList.get(i);
                final Context prefsActivity = this;
            	
                pluginPref = new Preference(this);
                pluginPref.setTitle( pluginInfo.get("label"));
                pluginPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {            
                    public boolean onPreferenceClick(Preference preference) {								
                        // Returning false while mode 3 is active leaves the click unhandled and
                        // only shows the toast, so no plugin activity is started.
                        if (getGpsMode(prefsActivity) == 3) {
                        	// Bluetooth so close first
                    		Toast toast = Toast.makeText(getApplicationContext(), "Close Bluetooth first", Toast.LENGTH_LONG);
    						toast.show();        
    						return false;
                        }
                        String category = pluginInfo.get("categories");
                        String pluginPkg = pluginInfo.get("pkg");
                        String pluginActivity = pluginInfo.get("activityname");
                        if ( category.equals("synovia.intent.category.GPS_PLUGIN")) {
                        	// Clear the stored string of the last intent call
                        	PreferenceManager.getDefaultSharedPreferences(prefsActivity).edit().putString("last_intent_str", "").apply();
                        }
                        // The explicit component comes from the plugin's pkg and activityname
                        // fields. The result arrives in onActivityResult under request code 113,
                        // the only code that method acts on.
                        Intent i = new Intent();
                        i.setClassName(pluginPkg, pluginActivity);
                        i.putExtra("category", category);
                        startActivityForResult( i, 113);
        
    					return true;
                    }
                });
                pluginCategory.addPreference(pluginPref);
            }
        }
        
        PreferenceCategory logCategory = new PreferenceCategory(this);
        logCategory.setTitle(R.string.gps_log_title);
        preferenceScreen.addPreference(logCategory);
        
        // setValueIndex uses getLogMode's number as a position in entries_list_logmode. The array
        // order must therefore follow that mapping: none 0, smartcar 1, smartboot 2, smarthike 3,
        // seconds 4, sms 5, multi 6, smartbike 8.
        ListPreference logModePref = new ListPreference(this);
        logModePref.setEntries(R.array.entries_list_logmode);
        logModePref.setEntryValues(R.array.entryvalues_list_logmode);
        logModePref.setDialogTitle(R.string.gps_log_mode);
        logModePref.setKey("logmode");
        logModePref.setValueIndex(getLogMode(this));
        logModePref.setTitle(R.string.gps_log_mode);
        logModePref.setSummary(R.string.gps_log_mode_summary);       
        logCategory.addPreference(logModePref);   
        
        // The position comes from getSmsLogMode: none 0, sms 1, multi 2, anything else 0.
        ListPreference smsLogModePref = new ListPreference(this);
        smsLogModePref.setEntries(R.array.entries_list_smslogmode);
        smsLogModePref.setEntryValues(R.array.entryvalues_list_smslogmode);
        smsLogModePref.setDialogTitle(R.string.gps_sms_log_mode);
        smsLogModePref.setKey("smslogmode");
        smsLogModePref.setValueIndex(getSmsLogMode(this));
        smsLogModePref.setTitle(R.string.gps_sms_log_mode);
        smsLogModePref.setSummary(R.string.gps_sms_log_mode_summary);        
        logCategory.addPreference(smsLogModePref); 
        
        // Stored as text. The field accepts digits only, with no sign or decimal point, and
        // IntRangeFilter(1, 9999, 10) limits what can be typed. getLogSeconds falls back to 10 on
        // empty or unparsable text.
        EditTextPreference secPref = new EditTextPreference(this);
        secPref.setDialogTitle(R.string.gps_log_second);
        secPref.setKey("logsecond");
        secPref.setTitle(R.string.gps_log_second);
        secPref.setSummary(R.string.gps_log_second_summary);
        secPref.setText(String.valueOf(getLogSeconds(this)));
        EditText editPoll = secPref.getEditText();
        editPoll.setKeyListener(DigitsKeyListener.getInstance(false, false));
        editPoll.setFilters(new InputFilter[]{new IntRangeFilter(1, 9999, 10)});
        logCategory.addPreference(secPref);   
        
        // Opens the separate GPSTimePrefs screen. That screen edits the gps_time_* keys that the
        // getGpsTime* getters below read.
        Preference timePrefsPref = new Preference(this);
        timePrefsPref.setTitle(R.string.gps_time_prefs);
        timePrefsPref.setSummary(R.string.gps_time_prefs_summary);
        logCategory.addPreference(timePrefsPref);  
        timePrefsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {           
            public boolean onPreferenceClick(Preference preference) {              
                Context context = SynoVia.getAppContext();
                Intent myIntent = new Intent(context, de.dortetia.synovia.prefs.GPSTimePrefs.class);
                startActivity(myIntent); 
                return true;
            }
        });

        CheckBoxPreference logOnStartPref = new CheckBoxPreference(this);
        logOnStartPref.setKey("runtrackonstart");
        logOnStartPref.setTitle(R.string.log_at_start);
        logOnStartPref.setSummary(R.string.log_at_start_summary);
        logOnStartPref.setDefaultValue(Boolean.FALSE);
        logCategory.addPreference(logOnStartPref);

        CheckBoxPreference logOnStopPref = new CheckBoxPreference(this);
        logOnStopPref.setKey("savetrackonstop");
        logOnStopPref.setTitle(R.string.save_log);
        logOnStopPref.setSummary(R.string.save_log_summary);
        logOnStopPref.setDefaultValue(Boolean.FALSE);
        logCategory.addPreference(logOnStopPref);

        PreferenceCategory aisCategory = new PreferenceCategory(this);
        aisCategory.setTitle(R.string.aisserver_prefs);
        preferenceScreen.addPreference(aisCategory);
        
        // This checkbox turns the AIS server on or off. Its connection details are edited in
        // AISServerPrefs, opened by the next item.
        CheckBoxPreference useAISPref = new CheckBoxPreference(this);
        findPreference("http_aisserver");
        useAISPref.setKey("use_aisserver");
        useAISPref.setTitle(R.string.gps_use_aisserver);
        useAISPref.setSummary(R.string.gps_use_aisserver_summary);
        useAISPref.setDefaultValue(Boolean.FALSE);
        aisCategory.addPreference(useAISPref);

        // Opens AISServerPrefs with the AIS extra set to true. The gpsd item in the GPS category
        // opens the same activity with the extra set to false.
        Preference aisServerDummyPref = new Preference(this);
        aisServerDummyPref.setTitle(R.string.gps_aisserver);
        aisServerDummyPref.setSummary(R.string.gps_aisserver_summary);
        aisCategory.addPreference(aisServerDummyPref);
        aisServerDummyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {           
            public boolean onPreferenceClick(Preference preference) {              
                Context context = SynoVia.getAppContext();
                Intent myIntent = new Intent(context, de.dortetia.synovia.prefs.AISServerPrefs.class);
                myIntent.putExtra("AIS", true);
                startActivity(myIntent); 
                return true;
            }
        });
        
        PreferenceCategory altCategory = new PreferenceCategory(this);
        altCategory.setTitle(R.string.gps_alt_title);
        preferenceScreen.addPreference(altCategory);
        
        // The position comes from getAltMeasure: m 0, ft 1; any other stored text also maps to 0.
        ListPreference altModePref = new ListPreference(this);
        altModePref.setEntries(R.array.entries_list_altmeasure);
        altModePref.setEntryValues(R.array.entryvalues_list_altmeasure);
        altModePref.setDialogTitle(R.string.gps_alt_view);
        altModePref.setKey("altmeasure");
        altModePref.setTitle(R.string.gps_alt_view);
        altModePref.setSummary(R.string.gps_alt_view_summary);
        altModePref.setValueIndex(getAltMeasure(this));
        altCategory.addPreference(altModePref);   
        
        CheckBoxPreference altCorrectPref = new CheckBoxPreference(this);
        altCorrectPref.setKey("altcorrect");
        altCorrectPref.setTitle(R.string.gps_alt_correct);
        altCorrectPref.setSummary(R.string.gps_alt_correct_summary);
        altCorrectPref.setDefaultValue(Boolean.TRUE);
        altCategory.addPreference(altCorrectPref);        
        
        // Stored as text. The keyboard accepts digits and a decimal point but no minus sign.
        // getAltCorrection parses it and treats empty or malformed text as 0.
        EditTextPreference altCorrectionPref = new EditTextPreference(this);
        altCorrectionPref.setDialogTitle(R.string.gps_alt_correct_value);
        altCorrectionPref.setKey("altcorrection");
        altCorrectionPref.setTitle(R.string.gps_alt_correct_value);
        altCorrectionPref.setSummary(R.string.gps_alt_correct_value_summary);
        String alt = PreferenceManager.getDefaultSharedPreferences(this).getString("altcorrection", "0");
        altCorrectionPref.setText(alt);
        EditText edit = altCorrectionPref.getEditText();
        edit.setKeyListener(DigitsKeyListener.getInstance(false, true));
        altCategory.addPreference(altCorrectionPref);
  
        // The pressure options are added only while SynoVia.reloadPending is true.
        if ( SynoVia.reloadPending ) {
	        CheckBoxPreference pressureCorrectPref = new CheckBoxPreference(this);
	        pressureCorrectPref.setKey("pressureuse");
	        pressureCorrectPref.setTitle(R.string.gps_pressure);
	        pressureCorrectPref.setSummary(R.string.gps_pressure_summary);
	        altCategory.addPreference(pressureCorrectPref);
	        
	        // Opens a custom altitude dialog instead of a plain text preference, so its GPS button
	        // can copy the current GPS altitude into the field before saving under
	        // altpressurestart.
	        Preference pressureCorrectStartPref = new Preference(this);
	        pressureCorrectStartPref.setTitle(R.string.gps_pressure_start);
	        pressureCorrectStartPref.setSummary(R.string.gps_pressure_start_summary);
	        pressureCorrectStartPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {            
	            public boolean onPreferenceClick(Preference preference) {       
					View dialogView = LayoutInflater.from(SynoVia.getAppContext()).inflate(R.layout.dialog_altitude_entry, null);
					AlertDialog.Builder pDialog = new AlertDialog.Builder(GPSPrefs.this);
					pDialog.setTitle(getResources().getText(R.string.gps_pressure_start) + " (m)" );
					pDialog.setView(dialogView);
					pDialog.create();
					
					final EditText text = (EditText) dialogView.findViewById(R.id.name1_edit);
					text.setKeyListener(DigitsKeyListener.getInstance(false, true));
					
					Button setGPSAltButton = (Button) dialogView.findViewById(R.id.buttonGPS);
					setGPSAltButton.setOnClickListener(new Button.OnClickListener() {
					     public void onClick(View v) {
	    					// Truncates the active source's altitude toward zero to whole metres.
	    					// For example, 123.8 becomes 123 and -5.7 becomes -5.
	    					int altM = (int) SynoVia.getActiveGpsSource().gpsAltitude;   						
							text.setText(Integer.toString(altM));
					     }
					});
				  
					// spaceIndex is read before trimming, so it records where the previous save
					// put the space. "120 " gives 3, " 120" gives 0, and a value without a space,
					// such as the default "0", gives -1. The field itself shows the trimmed
					// number.
					String altString = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("altpressurestart", "0");
					int spaceIndex = altString.indexOf(" ");
					altString = altString.trim();
					text.setText(altString);

					pDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int which) {
				        	 // For example, with spaceIndex 0 (stored " 120") the new value is
				        	 // "120 ", and with 3 or -1 it becomes " 120". Two saves of the same
				        	 // number therefore still differ in where the space sits.
				        	 String s = EditTextUtil.getText(text);			     
				        	 // Move the space to the other side so the stored value always changes
				        	 if ( spaceIndex == 0 ) {
				        		 s =  s + " ";
				        	 } else {
				        		 s = " " + s;
				        	 }
				     		PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
				     			.edit().putString("altpressurestart", s).apply();			    				   
				         }
				     });
				     pDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int which) {
				             dialog.cancel();
				         }
				     });	  
				    pDialog.show();
	            	return true;
	            }
	        });
	        altCategory.addPreference(pressureCorrectStartPref);
	        
	        CheckBoxPreference pressureOnlinePref = new CheckBoxPreference(this);
	        pressureOnlinePref.setKey("onlinepressureref");
	        pressureOnlinePref.setTitle(R.string.gps_pressure_station);
	        pressureOnlinePref.setSummary(R.string.gps_pressure_station_summary);
	        pressureOnlinePref.setDefaultValue(Boolean.FALSE);
	        altCategory.addPreference(pressureOnlinePref);
        }
        
        // The vario dialog edits usevarioaudio, variolift and variosink together. Nothing is
        // stored until OK is pressed, and there is no cancel button.
        Preference varioAudioPref = new Preference(this);
        varioAudioPref.setTitle(R.string.gps_varioaudio);
        varioAudioPref.setSummary(R.string.gps_varioaudio_summary);
        varioAudioPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {            
            public boolean onPreferenceClick(Preference preference) {       
				View dialogView = LayoutInflater.from(SynoVia.getAppContext()).inflate(R.layout.dialog_vario, null);
				AlertDialog.Builder pDialog = new AlertDialog.Builder(GPSPrefs.this);
				pDialog.setTitle(getResources().getText(R.string.gps_varioaudio));
				pDialog.setView(dialogView);
				pDialog.create();
				
				// Use
				final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkUse);
				checkBox.setChecked(isVarioAudioUse(GPSPrefs.this));
			  	
				// Lift
				final TextView liftValue = (TextView) dialogView.findViewById(R.id.textLift); 
				final SeekBar seekLift = (SeekBar) dialogView.findViewById(R.id.seekBarLift);
				seekLift.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {		
					}		
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {			
					}					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Progress p maps to (1 + p) / 10 m/s, so progress 0 is 0.1 m/s and
						// progress 9 is 1.0 m/s. The OK handler uses the same formula when saving.
						float lift = (1.0f + (progress * 1.0f)) / 10.0f;
						liftValue.setText(lift + " m/s");
					}
				});
				// This is the inverse of that mapping: the default lift 1.0 gives progress 1.0 *
				// 10 - 1 = 9. The cast truncates, so a stored 0.25 gives 1.5, which lands on
				// progress 1 and shows 0.2 m/s.
				seekLift.setProgress((int)(getVarioLift(GPSPrefs.this) * 10.0f - 1));
				
				// Sink
				final TextView sinkValue = (TextView) dialogView.findViewById(R.id.textSink);
				final SeekBar seekSink = (SeekBar) dialogView.findViewById(R.id.seekBarSink);
				seekSink.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {		
					}		
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {			
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Sink uses the same magnitude mapping as lift, but is shown with a minus
						// sign.
						float sink = (1.0f + (progress * 1.0f)) / 10.0f;
				        sinkValue.setText(-sink + " m/s");
					}
				});
				// The stored sink is negative, so it is negated first. The default -2.0 gives 2.0
				// * 10 - 1 = 19, which shows as -2.0 m/s.
				seekSink.setProgress((int)(-getVarioSink(GPSPrefs.this) * 10.0f - 1));
			  	
				// Button OK
				pDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Each key is written through its own editor and EditorCompat.applyEditor.
						// The dialog is closed only after all three writes.
						boolean useVario = checkBox.isChecked();
						SharedPreferences.Editor useEditor = PreferenceManager.getDefaultSharedPreferences(GPSPrefs.this).edit();
						useEditor.putBoolean("usevarioaudio", useVario);
						EditorCompat.applyEditor(useEditor);
			
						float lift = 1.0f + (seekLift.getProgress() * 1.0f);
						SharedPreferences.Editor liftEditor = PreferenceManager.getDefaultSharedPreferences(GPSPrefs.this).edit();
						liftEditor.putFloat("variolift", lift / 10.0f);
						EditorCompat.applyEditor(liftEditor);
						// Sink is stored negative. For example, progress 19 stores -(1 + 19) / 10
						// = -2.0, which getVarioSink later returns.
						float sink = 1.0f + (seekSink.getProgress() * 1.0f);
						SharedPreferences.Editor sinkEditor = PreferenceManager.getDefaultSharedPreferences(GPSPrefs.this).edit();
						sinkEditor.putFloat("variosink", -sink / 10.0f);
						EditorCompat.applyEditor(sinkEditor);

						dialog.cancel();
					}
				});     
				pDialog.show();
            	return true;
            }
        });
        altCategory.addPreference(varioAudioPref);

        PreferenceCategory depthCategory = new PreferenceCategory(this);
        depthCategory.setTitle(R.string.gps_depth_title);
        preferenceScreen.addPreference(depthCategory);
        
        // The position comes from getDepthMeasure: m 0, ft 1, ftm 2, anything else 0.
        ListPreference depthModePref = new ListPreference(this);
        depthModePref.setEntries(R.array.entries_list_depthmeasure);
        depthModePref.setEntryValues(R.array.entryvalues_list_depthmeasure);
        depthModePref.setDialogTitle(R.string.gps_depth_view);
        depthModePref.setKey("depthmeasure");
        depthModePref.setTitle(R.string.gps_depth_view);
        depthModePref.setSummary(R.string.gps_depth_view_summary);
        depthModePref.setValueIndex(getDepthMeasure(this));
        depthCategory.addPreference(depthModePref);   
        
        CheckBoxPreference depthCorrectPref = new CheckBoxPreference(this);
        depthCorrectPref.setKey("depthcorrect");
        depthCorrectPref.setTitle(R.string.gps_depth_correct);
        depthCorrectPref.setSummary(R.string.gps_depth_correct_summary);
        depthCorrectPref.setDefaultValue(Boolean.TRUE);
        depthCategory.addPreference(depthCorrectPref);        
        
        // Read and written under the exact key "depthcorrecttion". The keyboard rule is the same
        // as for the altitude correction: digits and a decimal point, no sign.
        EditTextPreference depthCorrectionValuePref = new EditTextPreference(this);
        depthCorrectionValuePref.setDialogTitle(R.string.gps_depth_correct_value);
        depthCorrectionValuePref.setKey("depthcorrecttion");
        depthCorrectionValuePref.setTitle(R.string.gps_depth_correct_value);
        depthCorrectionValuePref.setSummary(R.string.gps_depth_correct_value_summary);
        String depth = PreferenceManager.getDefaultSharedPreferences(this).getString("depthcorrecttion", "0");
        depthCorrectionValuePref.setText(depth);
        EditText depthedit = depthCorrectionValuePref.getEditText();
        depthedit.setKeyListener(DigitsKeyListener.getInstance(false, true));
        depthCategory.addPreference(depthCorrectionValuePref);
 
        PreferenceCategory unitCategory = new PreferenceCategory(this);
        unitCategory.setTitle(R.string.gps_loc_title);
        preferenceScreen.addPreference(unitCategory);
        
        // The position comes from getLocFormat: dd 0, dm 1, dms 2, utm 3, mgrs 4, ukos 5, anything
        // else 0.
        ListPreference locFormatPref = new ListPreference(this);
        locFormatPref.setEntryValues(R.array.entryvalues_list_locformat);
        locFormatPref.setEntries(R.array.entries_list_locformat);
        locFormatPref.setDialogTitle(R.string.gps_loc_view);
        locFormatPref.setKey("locformat");
        locFormatPref.setTitle(R.string.gps_loc_view);
        locFormatPref.setSummary(R.string.gps_loc_view_summary);
        locFormatPref.setValueIndex(getLocFormat(this));
        unitCategory.addPreference(locFormatPref);

        // The position comes from getSpeedFormat: kn 0, mph 1, km/h 2, m/s 3, minkm 4, minmi 5,
        // anything else 2.
        ListPreference speedFormatPref = new ListPreference(this);
        speedFormatPref.setEntries(R.array.entries_list_speedformat);
        speedFormatPref.setEntryValues(R.array.entryvalues_list_speedformat);
        speedFormatPref.setDialogTitle(R.string.gps_loc_speed_view);
        speedFormatPref.setKey("speedformat");
        speedFormatPref.setTitle(R.string.gps_loc_speed_view);
        speedFormatPref.setSummary(R.string.gps_loc_speed_view_summary);
        speedFormatPref.setValueIndex(getSpeedFormat(this));
        unitCategory.addPreference(speedFormatPref); 
        
        // The position comes from getDistFormat: nm 0, mi 1, km 2, anything else 2.
        ListPreference distFormatPref = new ListPreference(this);
        distFormatPref.setEntries(R.array.entries_list_distformat);
        distFormatPref.setEntryValues(R.array.entryvalues_list_distformat);
        distFormatPref.setDialogTitle(R.string.gps_loc_dist_view);
        distFormatPref.setKey("distformat");
        distFormatPref.setTitle(R.string.gps_loc_dist_view);
        distFormatPref.setSummary(R.string.gps_loc_dist_view_summary);
        distFormatPref.setValueIndex(getDistFormat(this));
        unitCategory.addPreference(distFormatPref); 
  
        // The position comes from getAreaFormat: nm 0, mi 1, km 2, m 3, anything else 2.
        ListPreference areaFormatPref = new ListPreference(this);
        areaFormatPref.setEntries(R.array.entries_list_areaformat);
        areaFormatPref.setEntryValues(R.array.entryvalues_list_areaformat);
        areaFormatPref.setDialogTitle(R.string.gps_loc_area_view);
        areaFormatPref.setKey("areaformat");
        areaFormatPref.setTitle(R.string.gps_loc_area_view);
        areaFormatPref.setSummary(R.string.gps_loc_area_view_summary);
        areaFormatPref.setValueIndex(getAreaFormat(this));
        unitCategory.addPreference(areaFormatPref); 
        
        PreferenceCategory filterCategory = new PreferenceCategory(this);
        filterCategory.setTitle(R.string.gps_filter_title);
        preferenceScreen.addPreference(filterCategory);
        
        // The field is filled with the clamped angle from getSmartAngle rather than the raw stored
        // text. A stored "60" therefore appears here as 45.0.
        EditTextPreference smartAnglePref = new EditTextPreference(this);
        smartAnglePref.setDialogTitle(R.string.gps_filter_angle);
        smartAnglePref.setKey("smartangle");
        smartAnglePref.setTitle(R.string.gps_filter_angle);
        smartAnglePref.setSummary(R.string.gps_filter_angle_summary);
        smartAnglePref.setText(Float.toString(getSmartAngle(this)));
        EditText angleedit = smartAnglePref.getEditText();
        angleedit.setKeyListener(DigitsKeyListener.getInstance(false, true));
        filterCategory.addPreference(smartAnglePref);
        
        CheckBoxPreference useFilterPref = new CheckBoxPreference(this);
        useFilterPref.setKey("filteruse");
        useFilterPref.setTitle(R.string.gps_filter_use);
        useFilterPref.setDefaultValue(Boolean.TRUE);
        useFilterPref.setSummary(R.string.gps_filter_use_summary);
        filterCategory.addPreference(useFilterPref);
        
        // The field shows the raw stored speed text, defaulting to "0.3". getMinSpeed parses it
        // with the same default.
        EditTextPreference minSpeedPref = new EditTextPreference(this);
        minSpeedPref.setDialogTitle(R.string.gps_filter_pause);
        minSpeedPref.setKey("minspeed");
        minSpeedPref.setTitle(R.string.gps_filter_pause);
        minSpeedPref.setSummary(R.string.gps_filter_pause_summary);
        String speed = PreferenceManager.getDefaultSharedPreferences(this).getString("minspeed", "0.3");
        minSpeedPref.setText(speed);
        EditText speededit = minSpeedPref.getEditText();
        speededit.setKeyListener(DigitsKeyListener.getInstance(false, true));
        filterCategory.addPreference(minSpeedPref);
        
        CheckBoxPreference useCompassPref = new CheckBoxPreference(this);
        useCompassPref.setKey("compassuse");
        useCompassPref.setTitle(R.string.gps_compass_use);
        useCompassPref.setSummary(R.string.gps_compass_use_summary);
        filterCategory.addPreference(useCompassPref);

        CheckBoxPreference useBearingPref = new CheckBoxPreference(this);
        useBearingPref.setKey("usegpsdirection");
        useBearingPref.setTitle(R.string.gps_bearing_use);
        useBearingPref.setSummary(R.string.gps_bearing_use_summary);
        useBearingPref.setDefaultValue(Boolean.TRUE);
        filterCategory.addPreference(useBearingPref);

        CheckBoxPreference useGpsHistorPref = new CheckBoxPreference(this);
        useGpsHistorPref.setKey("usegpshistory");
        useGpsHistorPref.setTitle(R.string.gps_history_use);
        useGpsHistorPref.setSummary(R.string.gps_history_use_summary);
        useGpsHistorPref.setDefaultValue(Boolean.FALSE);
        filterCategory.addPreference(useGpsHistorPref);
        
        PreferenceCategory nmeaCategory = new PreferenceCategory(this);
        nmeaCategory.setTitle(R.string.gps_nmea);
        preferenceScreen.addPreference(nmeaCategory);

        CheckBoxPreference nmealogPref = new CheckBoxPreference(this);
        nmealogPref.setKey("nmealog");
        nmealogPref.setTitle(R.string.gps_nmealog_use);
        nmealogPref.setSummary(R.string.gps_nmealog_use_summary);
        nmeaCategory.addPreference(nmealogPref);
        
        // This is free text with no key listener. getNmeaLogFilter returns it unchanged, with ""
        // when it was never set.
        EditTextPreference nmealogFilterPref = new EditTextPreference(this);
        nmealogFilterPref.setDialogTitle(R.string.gps_nmealog_filter);
        nmealogFilterPref.setKey("nmealogfilter");
        nmealogFilterPref.setTitle(R.string.gps_nmealog_filter);
        nmealogFilterPref.setSummary(R.string.gps_nmealog_filter_summary);
        String filter = getNmeaLogFilter(this);
        nmealogFilterPref.setText(filter);
        nmeaCategory.addPreference(nmealogFilterPref);
        
        PreferenceCategory alarmCategory = new PreferenceCategory(this);
        alarmCategory.setTitle(R.string.gps_alarm_title);
        preferenceScreen.addPreference(alarmCategory);

        // Digits only and at most four characters, so values from 0 to 9999 can be typed.
        // getAnchorArea falls back to 50 on empty or malformed text.
        EditTextPreference anchorAreaPref = new EditTextPreference(this);
        anchorAreaPref.setDialogTitle(R.string.gps_alarm_dist);
        anchorAreaPref.setKey("anchorarea");
        anchorAreaPref.setTitle(R.string.gps_alarm_dist);
        anchorAreaPref.setSummary(R.string.gps_alarm_dist_summary);
        anchorAreaPref.setText(Integer.toString(getAnchorArea(this)));
        EditText anchorEdit = anchorAreaPref.getEditText();
        anchorEdit.setKeyListener(DigitsKeyListener.getInstance(false, false));
        anchorEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        alarmCategory.addPreference(anchorAreaPref);
        
        return preferenceScreen;
    }
	     
	 /**
	  * This and the next boolean getters read checkbox keys directly, returning false when a key
	  * was never stored.
	  */
	 public static boolean isPressureUse(Context context) {
		boolean b = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pressureuse", false);
		return b;
	}
	
	public static boolean isVarioAudioUse(Context context) {
		boolean b = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("usevarioaudio", false);
		return b;
	}
	  
	public static boolean isWindUse(Context context) {
		boolean b = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_wind", false);
		return b;
	}
	  
	/**
	 * Climb threshold in m/s, default 1.0. The vario dialog writes it in steps of 0.1, from 0.1
	 * upward.
	 */
	public static float getVarioLift(Context context) {
		float f = PreferenceManager.getDefaultSharedPreferences(context).getFloat("variolift", 1.0f);
		return f;
	}
  
	/**
	 * Sink threshold, stored as a negative float in m/s, default -2.0.
	 */
	public static float getVarioSink(Context context) {
		float f = PreferenceManager.getDefaultSharedPreferences(context).getFloat("variosink", -2.0f);
		return f;
	}  

	/**
	 * True wind direction and speed are floats written with putFloat, unlike the string-backed
	 * settings. Both default to 0.
	 */
	public static float getTrueWindDir(Context context) {
		float f = PreferenceManager.getDefaultSharedPreferences(context).getFloat("truewinddir", 0.0f);
		return f;
	}
	  
	public static float getTrueWindSpeed(Context context) {
		float f = PreferenceManager.getDefaultSharedPreferences(context).getFloat("truewindspeed", 0.0f);
		return f;
	}  

	/**
	 * Parses the XML file with a SAX parser whose PrefsXmlHandler writes into the default
	 * preferences. Any failure, including a missing file, is logged under "SynoVia SE", and the
	 * method returns normally.
	 */
	public static void importPrefsXml(Context context, String filename) {
		
		File f = new File(filename);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);  	
		 PrefsXmlHandler prefsHandler = null;

		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// Do not resolve external entities where the parser supports these features
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser without these features
		}
		SAXParser sp;
		try {
			sp = spf.newSAXParser();
			if (sp != null) {
				InputStream in = new FileInputStream(f);
		
				prefsHandler = new PrefsXmlHandler(prefs);
				 
				sp.parse( in, prefsHandler);
				in.close();			    
			}
		} catch (Exception e) {
			Logger2.logError("SynoVia SE", "SAXParser: " + e);
		}		
	}

   	/**
   	 * Writes use_gpsgate through PreferenceUtils. isGpsGateUse reads the same key back.
   	 */
   	public static void setGpsGateUse(Context context, boolean b) {
		PreferenceUtils.saveBoolean(context, "use_gpsgate", b);
	}

   	/**
   	 * Writes the availability text that getGpsIsAvailable returns, which is null when it was never
   	 * stored.
   	 */
   	public static void setGpsAvailable(Context context, String n) {
		StringPrefSaver.saveString(context, "gps_isavailable", n);
	}

   	public static void setNmeaOnlyUse(Context context, boolean b) {
		PreferenceUtils.saveBoolean(context, "nmeaonlyuse", b);
	}

	/**
	 * The flag written here decides whether buildPreferenceScreen keeps GPS mode option 2.
	 */
	public static void setNmeaOnboard(Context context, boolean b) {
		PreferenceUtils.saveBoolean(context, "nmeaonboard", b);
	}

	/**
	 * Stored with putFloat, so getTrueWindDir must read it with getFloat, not as text.
	 */
	public static void setTrueWindDir(Context context, float f) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    prefsEditor.putFloat("truewinddir", f);
		EditorCompat.applyEditor(prefsEditor);
	}

    /**
     * Returns false when there is no LocationManager. Otherwise it returns true only if a provider
     * named gps is listed.
     */
    public static boolean isGpsProviderAvailable(Context context) {
    	LocationManager manager;
		manager = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
	    if (manager == null) {
	    	return false;
	    }
		try {
			// getBestProvider is asked with enabledOnly false, so a disabled provider still
			// counts. Any exception thrown while choosing or fetching it, such as a missing
			// permission, makes the method report false.
			Criteria criteria = GPSService.createCriteria();
		    String bestProvider = manager.getBestProvider(criteria, false);
			manager.getProvider(bestProvider);
		} catch (SecurityException ex) {
			ex.getMessage();		
			return false;
		} catch (IllegalArgumentException ex) {
			ex.getMessage();
			return false;
		} catch (Exception ex) {
			ex.getMessage();
			return false;
		}
		
		// Availability needs a provider literally named gps, compared without regard to case,
		// among all providers, enabled or not.
		boolean isAvailable = false;
        List<String> allProviders = manager.getAllProviders();
        for (Iterator<String> iterator = allProviders.iterator(); iterator.hasNext();) {
            String name = iterator.next();
            if (name.equalsIgnoreCase("gps")) {
            	isAvailable = true;
            	break;
            }
        }
		return isAvailable;
	}

	/**
	 * Writes every default SharedPreferences entry to SynoVia_SharedPreferences.xml, one element
	 * per key inside <map>. All failures are logged, not thrown.
	 */
	public static void exportPrefs(Context context) {
		final String prefsName = "SynoVia_SharedPreferences.xml";
		String filename = "";
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);  	
	    
		prefs.getAll();

		// On Android Q and later with internal storage, the export goes to the folder URI chosen
		// in the map settings. Otherwise it goes to StoragePaths.exportDir with the fixed file
		// name.
		if (StoragePaths.useInternalStorage  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {	
			
			Uri uri = MapPrefsFragment.loadExportDir(SynoVia.getAppContext());
        	File f = new File(uri.toString());
        	// When the URI text works as a writable file path, the file is written directly.
        	// Otherwise the folder is opened as a document tree through the Storage Access
        	// Framework.
        	if ( f.canWrite() ) {
	    		filename = f.getAbsolutePath() + "/" + prefsName;
        	} else {
				DocumentFile pickedDir = DocumentFile.fromTreeUri(context, uri);

        		NullSafeStrings.toStringIfPresent(pickedDir.getUri());
        		pickedDir.canRead(); 
        		pickedDir.canWrite();
        		
        		// Without write access to the picked folder, a dialog is shown whose OK button
        		// uses SettingsClickListener, and nothing is exported.
        		if ( !pickedDir.canWrite() ) {
    	    		AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(R.drawable.icon).setTitle(com.brinotor.android.nms.R.string.app_name)
    	    		.setMessage(context.getString(R.string.no_export_directory))
    	    		.setPositiveButton(R.string.ok, new SettingsClickListener(context)).setNegativeButton(R.string.cancel, null);   			
    	    		builder.create().show();
        			return;
        		}
        		
        		// An existing export with the same name is deleted before a new document is
        		// created in its place.
        		DocumentFile file1 = pickedDir.findFile(prefsName);
				if (file1 != null) {
	        		NullSafeStrings.toStringIfPresent(file1.getUri());
	        		file1.canRead(); 
	        		file1.canWrite();
	        		
	        		file1.delete();
				}
				DocumentFile pickedDir2 = DocumentFile.fromTreeUri(SynoVia.getAppContext(), uri);
				DocumentFile docuFile = pickedDir2.createFile("", prefsName);
        		NullSafeStrings.toStringIfPresent(docuFile.getUri());
        		docuFile.canRead(); 
        		docuFile.canWrite();
        		// filename now holds a content: URI, which the writer below recognises by its
        		// prefix.
        		filename = docuFile.getUri().toString();
        	}		        	
		} else {
			filename = StoragePaths.exportDir +  prefsName;
		}
		  
	    try {
	    	FileWriter fout;
	    	// content: URIs are opened through a file descriptor in write mode. Any other name is
	    	// treated as a plain file path.
	    	if (filename.startsWith("content:")) {
	    		ParcelFileDescriptor pfd = SynoVia.getAppContext().getContentResolver().openFileDescriptor( Uri.parse(filename), "w");
	    		fout= new FileWriter(pfd.getFileDescriptor());
	        } else {
	    		fout= new FileWriter(filename);	    		
	    	}
	      
	        PrintWriter writer = new PrintWriter(fout);
	        Map<String, ?> entries = prefs.getAll();
	       
	        writer.println("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>");
	        writer.println("<map>");
	        String key = null;
	        // Each entry becomes one element named after its value's Java class. For example,
	        // logsecond holding "10" is written as <java.lang.String
	        // name="logsecond">10</java.lang.String>. Only the value text is HTML-encoded. An
	        // entry that fails, such as one with a null value, is logged and skipped, and the rest
	        // are still written.
	        for (Map.Entry<String, ?> entry : entries.entrySet()) {
	        	try {
	        		key = entry.getKey();
	        		try {
	        			String type = entry.getValue().getClass().getName();
	        			String xmlLine = "<" + type + " name=\"" + key + "\">" + TextUtils.htmlEncode(entry.getValue().toString()) + "</" + type + ">";
	        			writer.println(xmlLine);
	        		} catch (Exception ex) {
	    		        Logger2.logError("SynoVia", "write prefs " + key + "  "  + ex);	        			            	   
	        		}
	        	} catch (Exception ex2) {
		        Logger2.logError("SynoVia", "write prefs " + key + "  "  + ex2);	        			            		        		
	        	}
	        }
	        // The closing tag is written only if the loop finishes. Any exception from opening or
	        // closing the writer is logged by the outer catch.
	        writer.println("</map>");

	       	writer.close();
	        fout.close();
	    } catch (Exception ex) {
	        Logger2.logError("SynoVia", "write prefs " + ex);	        			            		
	    }

	}

	/**
	 * Empty text is turned into "0.0", and unparsable text leaves the initial 0. For example,
	 * "1.5" gives 1.5 and "abc" gives 0.
	 */
	public static float getAltCorrection(Context context) {
		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("altcorrection", "0.0");
		if (strValue.equalsIgnoreCase(""))
			strValue = "0.0";

		float correct = 0;
		try {
			correct = Float.parseFloat(strValue);
		} catch (NumberFormatException nfe) {
		}
		return correct; 
	}

	/**
	 * Maps the stored unit to a list position: m 0, ft 1. Any other text, including an unknown
	 * unit, gives 0.
	 */
	public static int getAltMeasure(Context context) {
		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("altmeasure", "m");
		if ( strValue.equalsIgnoreCase("m") )
			return 0;
		else if ( strValue.equalsIgnoreCase("ft") )
			return 1;
		else	
			return 0;
	}

	/**
	 * Parsed as a float and widened to double, so the result carries only float precision. Empty
	 * or malformed text gives 0.
	 */
	public static double getAltPressureCorrection(Context context) {

		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("altpressurecorrection", "0.0");
		if (strValue.equalsIgnoreCase(""))
			strValue = "0.0";

		float correct = 0;
		try {
			correct = Float.parseFloat(strValue);
		} catch (NumberFormatException nfe) {
		}
		return correct; 
	}

	/**
	 * Both the empty case and a parse failure give 50. For example, "120" gives 120 and "12a"
	 * gives 50.
	 */
	public static int getAnchorArea(Context context) {

		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("anchorarea", "50");
		if (strValue.equalsIgnoreCase(""))
			strValue = "50";

		int correct = 50;
		try {
			correct = Integer.parseInt(strValue);
		} catch (NumberFormatException nfe) {
		}
		return correct; 
	}

	/**
	 * Unknown text maps to 2, the same as km.
	 */
	public static int getAreaFormat(Context context) {
		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("areaformat", "nm");
		if ( strValue.equalsIgnoreCase("nm") )
			return 0;
		else if ( strValue.equalsIgnoreCase("mi") )
			return 1;
		else if ( strValue.equalsIgnoreCase("km") )
			return 2;
		else if ( strValue.equalsIgnoreCase("m") )
			return 3;
		else	
			return 2;
	}

	public static boolean isCompassUse(Context context) {
		boolean b = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("compassuse", false);
		return b;
	}

	public static int getDepthMeasure(Context context) {
		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("depthmeasure", "m");
		if ( strValue.equalsIgnoreCase("m") )
			return 0;
		else if ( strValue.equalsIgnoreCase("ft") )
			return 1;
		else if ( strValue.equalsIgnoreCase("ftm") )
			return 2;
		else	
			return 0;
	}

	/**
	 * A null context returns 2 before any preference access. That is the same value as km and as
	 * unknown text.
	 */
	public static int getDistFormat(Context context) {
	    if (context == null)
	    	return 2;
		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("distformat", "nm");
		if ( strValue.equalsIgnoreCase("nm") )
			return 0;
		else if ( strValue.equalsIgnoreCase("mi") )
			return 1;
		else if ( strValue.equalsIgnoreCase("km") )
			return 2;
		else	
			return 2;
	}

	/**
	 * Returns the Bluetooth address stored by the device list, or "" when none was chosen.
	 * populateBtDevices compares device addresses with it.
	 */
	public static String getGpsBtDevice(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("gpsbtdevice", "");		
	}

	/**
	 * Empty text becomes "0", and unparsable text also gives 0.
	 */
	public static double getGpsCheckSpeed(Context context) {
		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("gps_check_speed", "0");
		if (strValue.equalsIgnoreCase(""))
			strValue = "0";

		double correct = 0;
		try {
			correct = Double.parseDouble(strValue);
		} catch (NumberFormatException nfe) {
		}
		return correct;
	}

	/**
	 * Only "0" to "7" are recognised. With nothing stored, the default is "1" when a gps provider
	 * exists and "0" otherwise. Any other stored text gives 1.
	 */
	public static int getGpsMode(Context context) {
        String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("gpsmode", isGpsProviderAvailable(context) ? "1" : "0");
        if ( strValue.equalsIgnoreCase("0") ) {
            return 0;
        } else if ( strValue.equalsIgnoreCase("1") ) {
            return 1;
        } else if ( strValue.equalsIgnoreCase("2") ) {
            return 2;
        } else if ( strValue.equalsIgnoreCase("3") ) {
            return 3;
        } else if ( strValue.equalsIgnoreCase("4") ) {
            return 4;
        } else if ( strValue.equalsIgnoreCase("5") ) {
            return 5;
        } else if ( strValue.equalsIgnoreCase("6") ) {
            return 6;
        } else if ( strValue.equalsIgnoreCase("7") ) {
            return 7;
        } else	
            return 1;
	}

    /**
     * Same default rule as getGpsMode, but it returns the raw string so it can be passed to
     * ListPreference.setValue.
     */
    public static String getGpsModeString(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("gpsmode", isGpsProviderAvailable(context) ? "1" : "0");		
    }

    /**
     * Unlike most getters here, empty text is not special-cased. It simply fails to parse and
     * yields the same fallback, 5.0 here.
     */
    public static float getGpsTimeBgDistance(Context context) {
        String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("gps_time_bgdistance", "5.0");
        float f = 5.0f;
        try {
            f = Float.parseFloat(strValue);
		} catch (NumberFormatException e) {
		}					
        return f;
    }

    /**
     * Defaults to 0. Empty or malformed text also gives 0.
     */
    public static float getGpsTimeDistance(Context context) {
        String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("gps_time_distance", "0");
        float f = 0.0f;
        try {
		    f = Float.parseFloat(strValue);
		} catch (NumberFormatException e) {
		}				
		return f;
    }

    /**
     * Defaults to 1 second. Empty or malformed text also gives 1.
     */
    public static int getGpsTimeBgSeconds(Context context) {
        String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("gps_time_bgseconds", "1");
        int time = 1;
        try {
            time = Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
        }					
        return time;
    }

    /**
     * Defaults to 0. Empty or malformed text also gives 0.
     */
    public static int getGpsTimeSeconds(Context context) {
        String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("gps_time_seconds", "0");
        int time = 0;
        try {
            time = Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
        }	       		
        return time;
    }

	public static boolean isGpsGateUse(Context context) {
		boolean b = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_gpsgate", false);
		return b;
	}

	/**
	 * Returns null when setGpsAvailable has never been called.
	 */
	public static String getGpsIsAvailable(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("gps_isavailable", null);
	}

	/**
	 * Defaults to 2947, and non-numeric text gives the same value.
	 */
	public static int getGpsdPort(Context context) {
        String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("gpsd_port", "2947");
        int port = 2947;
        try {
            port = Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
        }		
		
        return port;
	}

	/**
	 * Besides returning the stored int, this caches it in the static connectionType field, so that
	 * field reflects the last call of this getter.
	 */
	public static int getGpsdUseConnection(Context context) {
		int b = PreferenceManager.getDefaultSharedPreferences(context).getInt("gpsd_use_connection", 0);
		connectionType = b;
		return b;
	}

	public static int getLocFormat(Context context) {
		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("locformat", "dd");
		if ( strValue.equalsIgnoreCase("dd") )
			return 0;
		else if ( strValue.equalsIgnoreCase("dm") )
			return 1;
		else if ( strValue.equalsIgnoreCase("dms") )
			return 2;
		else if ( strValue.equalsIgnoreCase("utm") )
			return 3;
		else if ( strValue.equalsIgnoreCase("mgrs") )
			return 4;
		else if ( strValue.equalsIgnoreCase("ukos") )
			return 5;
		else	
			return 0;
	}

	/**
	 * With nothing stored, smarthike gives 3. Unknown text gives 4, the same as seconds, and
	 * smartbike maps to 8 rather than to the next free number.
	 */
	public static int getLogMode(Context context) {
		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("logmode", "smarthike");
		if ( strValue.equalsIgnoreCase("none") )
			return 0;
		else if ( strValue.equalsIgnoreCase("smartcar") )
			return 1;
		else if ( strValue.equalsIgnoreCase("smartboot") )
			return 2;
		else if ( strValue.equalsIgnoreCase("smartbike") )
			return 8;
		else if ( strValue.equalsIgnoreCase("smarthike") )
			return 3;
		else if ( strValue.equalsIgnoreCase("seconds") ) 
			return 4;
		else if ( strValue.equalsIgnoreCase("sms") )
			return 5;
		else if ( strValue.equalsIgnoreCase("multi") )
			return 6;
		else	
			return 4;
	}

    /**
     * Returns the (log time) seconds per log record  
     */
    public static int getLogSeconds(Context context) {
    	
        // For example, "30" gives 30, while "" and "3x" both give 10.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String strValue = settings.getString("logsecond", "10");
        if (strValue.equalsIgnoreCase(""))
            strValue = "10";

        int sec = 10;
        try {
            sec = Integer.parseInt(strValue);
        } catch (NumberFormatException nfe) {
        }
        return sec; 
    }

	/**
	 * Stored as a float, not text. It defaults to 3 when absent.
	 */
	public static float getMinDistance(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "mindist";
		float defaultValue = 3f;
		return prefs.getFloat(key, defaultValue);
	}

	/**
	 * Empty text and parse failures both give 0.3.
	 */
	public static float getMinSpeed(Context context) {

		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("minspeed", "0.3");
		if (strValue.equalsIgnoreCase(""))
			strValue = "0.3";

		float correct = 0.3f;
		try {
			correct = Float.parseFloat(strValue);
		} catch (NumberFormatException nfe) {
		}
		return correct; 
	}

	public static boolean isNmeaLogEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("nmealog", false);
	}

	public static String getNmeaLogFilter(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("nmealogfilter", "");
	}

	public static boolean isNmeaOnboard(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("nmeaonboard", false);
	}

	/**
	 * The parsed angle is clamped to the range 5 to 45. For example, "2" gives 5, "60" gives 45,
	 * and "abc" keeps 10.
	 */
	public static float getSmartAngle(Context context) {
		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("smartangle", "10.0");
		if (strValue.equalsIgnoreCase(""))
			strValue = "10.0";

		float angle = 10.0f;
		try {
			angle = Float.parseFloat(strValue);
		} catch (NumberFormatException nfe) {
		}

		if ( angle < 5.0f )
			angle = 5.0f;
		if ( angle > 45.0f )
			angle = 45.0f;
		
		return angle; 
	}      

	/**
	 * Unknown text gives 0, the same as none.
	 */
	public static int getSmsLogMode(Context context) {
		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("smslogmode", "none");
		if ( strValue.equalsIgnoreCase("none") )
			return 0;
		else if ( strValue.equalsIgnoreCase("sms") )
			return 1;
		else if ( strValue.equalsIgnoreCase("multi") )
			return 2;
		else	
			return 0;
	}

	/**
	 * Unknown text gives 2, the same as km/h.
	 */
	public static int getSpeedFormat(Context context) {
		String strValue = PreferenceManager.getDefaultSharedPreferences(context).getString("speedformat", "kn");
		if ( strValue.equalsIgnoreCase("kn") )
			return 0;
		else if ( strValue.equalsIgnoreCase("mph") )
			return 1;
		else if ( strValue.equalsIgnoreCase("km/h") )
			return 2;
		else if ( strValue.equalsIgnoreCase("m/s") )
			return 3;
		else if ( strValue.equalsIgnoreCase("minkm") )
			return 4;
		else if ( strValue.equalsIgnoreCase("minmi") )
			return 5;
		else	
			return 2;
	}

	/**
	 * Turns the timeformat checkbox into an index: 1 for the 24-hour format when checked, 0
	 * otherwise.
	 */
	public static int getTimeFormat(Context context) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		boolean use24 = preference.getBoolean("timeformat", false);
		if ( use24 ) {
			return 1;
		} else {
			return 0;
		}
	}

	public GPSPrefs() {
		super();
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data);
		// Only results from the plugin launch (113) that carry data are
		// handled.
		if (resultCode == Activity.RESULT_OK && requestCode == 113 && data != null) {
			Bundle bundle = data.getExtras();
			if (bundle == null) {
				return;
			}
			int sensorType = 0;
			boolean useSensor = false;
		
			// When useSensor is present, its flag and sensorType are passed to
			// SynoVia.restartSensors. sensorType is 0 when absent, as Bundle.getInt returns for
			// missing keys.
			if (bundle.containsKey("useSensor")) {
				useSensor = bundle.getBoolean("useSensor");
				if (bundle.containsKey("useSensor")) {
					sensorType = bundle.getInt("sensorType");
					SynoVia.restartSensors( sensorType, useSensor );
				}
			}
			// The route step runs after the sensor step, so one result can trigger both.
			if (bundle.containsKey("route")) {
				boolean isRoute = bundle.getBoolean("route");
				if (isRoute) {
					// The result's data string is forwarded as the route URI to SynoVia, and this
					// screen then finishes.
					String routeF = data.getDataString();			
					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(routeF), this, SynoVia.class);
					intent.putExtra("route", true);
					startActivity(intent);
					finish();
				}				
			}
		}
	}
	 
	/**
	 * Builds the screen and registers for changes. The summaries and the Bluetooth list are then
	 * filled again from current state. A registration failure is only printed.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(buildPreferenceScreen());
        try {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Resources res =  this.getResources();
        if (gpsModePref != null) 
          gpsModePref.setSummary(getString(R.string.gps_mode_summary) + ": " + res.getStringArray(R.array.preferences_gpsmode_values)[getGpsMode(this)]);
        if (btDevicePref != null) {
        	int selected = populateBtDevices(BluetoothAdapter.getDefaultAdapter());
            if (btDevicePref.getEntries().length > selected ) {
            	btDevicePref.setValueIndex(selected);
            }
    	    btDevicePref.setSummary(getString(R.string.gps_bt_summary) + ": " + btDevicePref.getEntry());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds the screen from scratch on every resume. Values changed in sub-screens or by
     * plugins, and newly paired Bluetooth devices, therefore show up. gpsModePref and btDevicePref
     * are replaced by the new build.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Returns before touching the screen when the app context is missing, since the resources
        // used below come from it.
        if ( SynoVia.getAppContext() == null ) {
      	 return;
        }
        setPreferenceScreen(null);
        setPreferenceScreen(buildPreferenceScreen());
        try {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            e.printStackTrace();        	
        }

        Resources res =  SynoVia.getAppContext().getResources();
        
        if (gpsModePref != null) 
            gpsModePref.setSummary(getString(R.string.gps_mode_summary) + ": " + res.getStringArray(R.array.preferences_gpsmode_values)[getGpsMode(this)]);
        if (btDevicePref != null) {
        	int selected = populateBtDevices(BluetoothAdapter.getDefaultAdapter());
            if (btDevicePref.getEntries().length > selected ) {
            	btDevicePref.setValueIndex(selected);
            }
    	    btDevicePref.setSummary(getString(R.string.gps_bt_summary) + ": " + btDevicePref.getEntry());
        }
    }
    
    /**
     * Fills btDevicePref, so it must only be called after that field has been set. Values are
     * device addresses and labels are device names, in the bonded set's iteration order. The
     * return value is the position of the address saved under gpsbtdevice, or 0 when none matches
     * or the adapter is null, which leaves both arrays empty.
     */
    public final int populateBtDevices(BluetoothAdapter mBluetoothAdapter) {
    	Set<BluetoothDevice> pairedDevices = new HashSet<>();
		if (mBluetoothAdapter != null) {
    		pairedDevices = mBluetoothAdapter.getBondedDevices();
		}
        String[] push = new String[pairedDevices.size()];
        String[] names = new String[pairedDevices.size()];
        String btDevice = GPSPrefs.getGpsBtDevice(this);
		int selected = 0;
		int i = 0;
        for (BluetoothDevice bt : pairedDevices) {
        	push[i] = bt.getAddress();
        	names[i] = bt.getName();
     	    if (push[i].equals(btDevice) ) {
     	    	selected = i;
     	    }
     	    i++;
        }
        btDevicePref.setEntryValues(push);
        btDevicePref.setEntries(names);
		return selected;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		 // Uses the application context's resources, so SynoVia.getAppContext() must be non-null
		 // when a preference changes.
		 Context ctx = SynoVia.getAppContext();
		 Resources res = ctx.getResources();
	    final String mode = "gpsmode";  // Preference key
	    // A GPS mode change refreshes the summary and sets SynoVia.canSwitch to true. Both happen
	    // only while gpsModePref exists.
	    if ( mode.equals(key)) {
	      if (gpsModePref != null) {
     	    gpsModePref.setSummary(getString(R.string.gps_mode_summary) + ": " + res.getStringArray(R.array.preferences_gpsmode_values)[getGpsMode(this)]);
     	    SynoVia.canSwitch = true;
	      }
	    } else if ("gpsbtdevice".equals(key)) {
	        if (btDevicePref != null) {
	    	    btDevicePref.setSummary(getString(R.string.gps_bt_summary) + ": " + btDevicePref.getEntry());
	        }
	    }
    }

	// Members that callers elsewhere use.

	/** Connection type (0 TCP, 1 UDP, 2 SignalK) of the gpsd server, as last read. */
	public static int connectionType = 0;

	/** The router that the routing settings chose: 0 BRouter app, 1 internal, 2 BRouter online, 3 OSRM. */
	public static int getRouterType(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("routing_site", 0);
	}
	/** The AIS server is read over UDP (AIS server settings, "gpsgate_prefs"). */
	public static boolean isAisUdp(Context context) {
		// Read from the separate gpsgate_prefs file, not from the default preferences that the
		// other getters here use.
		return context.getSharedPreferences("gpsgate_prefs", Context.MODE_PRIVATE).getBoolean("useudp", false);
	}
	/** Fix filter limits: worst accepted accuracy (m) and least satellites. */
	public static float getMaxAccuracy(Context context) {
		// Parsed with no fallback, so non-numeric text throws NumberFormatException to the caller.
		// The default when absent is "50".
		return Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(context).getString("maxaccuracy", "50"));
	}
	public static int getMinSatellites(Context context) {
		// Also parsed with no fallback. The default when absent is "3".
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("minsatellites", "3"));
	}
	public static int getPendingAction(Context context) {
		// Stored as an int, not text. It defaults to 0 when absent.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("pendingaction", 0);
	}

	/**
	 * Writes the defaults of the preference screens into the default shared preferences, once, so
	 * that every getter reads what the screens show.
	 */
	public static void init(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("defaults_written", false))
			return;
		// readAgain is true for each screen: setDefaultValues keeps one "done" flag for all of them,
		// and it never overwrites a value that is already stored.
		for (int id : new int[] { R.xml.short_prefs, R.xml.display_prefs, R.xml.igc_prefs, R.xml.ais_prefs, R.xml.gps_time_prefs, R.xml.routing_settings })
			PreferenceManager.setDefaultValues(context, id, true);
		// The flag is set only after all six screens have been applied. If one of them throws, the
		// flag stays unset and the next call tries again.
		prefs.edit().putBoolean("defaults_written", true).apply();
	}

	/** Copies the file that exportPrefs wrote to the given name in the export folder. */
	public static void writePrefsFile(Context context, String name) {
		// Looks only in StoragePaths.exportDir. If no export file exists there, the method does
		// nothing; otherwise an existing target with the given name is replaced.
		File src = new File(StoragePaths.exportDir, "SynoVia_SharedPreferences.xml");
		try {
			if (src.exists())
				java.nio.file.Files.copy(src.toPath(), new File(StoragePaths.exportDir, name).toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (java.io.IOException e) {
			Logger2.logError("SynoVia", "write prefs " + e);
		}
	}
}
