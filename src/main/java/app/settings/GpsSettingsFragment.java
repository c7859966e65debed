/*
 * Builds the whole GPS settings screen in code rather than from XML. onCreatePreferences assembles
 * categories for the GPS source, plugins, logging, the AIS server, altitude, depth, location
 * formats, filtering, NMEA logging and the anchor alarm. Each keyed preference is persisted under
 * its key, and most are seeded with current values read through GPSPrefs. The GPS mode list is
 * trimmed to the sources the device offers, and a second list is filled with paired Bluetooth
 * devices, after a runtime permission request on Android 12 and later. Between onResume and
 * onPause the fragment listens for shared preference changes and rewrites the summaries of those
 * two lists. onActivityResult handles results from child screens.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as its own shared preference listener, but only while registered between onResume and
 * onPause, so summary refreshes happen only while the screen is visible.
 */
public class GpsSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Kept as a field so onSharedPreferenceChanged can rewrite its summary. It stays null until
     * onCreatePreferences reaches its construction, and the listener checks for that.
     */
    public ListPreference gpsModePref;
    /**
     * Entry values are device addresses, which are what gets stored under "gpsbtdevice". Entries
     * are the device names shown to the user. Like gpsModePref, it is read by the change listener
     * and may still be null.
     */
    public ListPreference btDevicePref;
    /**
     * Ignores rootKey and builds a fresh screen on every call. Any preference added here with a
     * key is written to shared preferences by the library when the user changes it.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The screen is created from the application context while child preferences use the
        // activity. Nothing is attached until setPreferenceScreen at the end, so a failure midway
        // leaves no partial screen.
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(SynoVia.getAppContext());
        Resources res;
        // getResources throws when the fragment is not attached to a context. In that case the
        // screen is set to null and nothing is built.
        try{
            res = getResources();
        } catch (Exception e) {
            e.printStackTrace();
            setPreferenceScreen(null);
            return;
        }
        // The activity is used below for the package manager and is handed to the plugin
        // listeners. This assumes the fragment is attached, which the getResources check above has
        // just confirmed.
        Context activity = getActivity();
        // GPS-PREFERENCES
        PreferenceCategory settings_cat_gps = new PreferenceCategory(SynoVia.getAppContext());
        settings_cat_gps.setTitle(R.string.gps_title);
        preferenceScreen.addPreference(settings_cat_gps);
        // Both resource arrays are copied into mutable lists so unsupported modes can be removed.
        // The two lists must stay index-aligned: position i of the keys list is the stored value
        // for label i of the values list, so every removal below touches both.
        ArrayList<String> gpsmode_keys = new ArrayList<>(Arrays.asList(res
                .getStringArray(R.array.preferences_gpsmode_keys)));
        ArrayList<String> gpsmode_values = new ArrayList<>(Arrays.asList(res
                .getStringArray(R.array.preferences_gpsmode_values)));
        // Removals run from the highest index down (4, 3, 2, 1) so that each remove does not shift
        // the positions still to be checked. Example: with no Bluetooth and no onboard NMEA,
        // remove(3) and then remove(2) drop exactly the original items 3 and 2. The opposite order
        // would drop original 2 and then original 4, because 3 had moved down. Index 0 is never
        // removed, so the list always keeps at least one mode.
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
            // Index 4 is removed only when the device reports the USB host feature but no
            // UsbManager is returned. A device without the feature keeps the entry.
            if (usbManager == null) {
                // no usb host
                gpsmode_keys.remove(4);
                gpsmode_values.remove(4);
            }
        }
        BluetoothAdapter bluetoothAdapter =
                BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth, so mode 3 is dropped. The same
        // null check later decides whether paired devices are read at all.
        if (bluetoothAdapter == null) {
            gpsmode_keys.remove(3);
            gpsmode_values.remove(3);
        }
        if (!GPSPrefs.isNmeaOnboard(SynoVia.getAppContext())) {
            gpsmode_keys.remove(2);
            gpsmode_values.remove(2);
        }
        if (!GPSPrefs.isGpsProviderAvailable(SynoVia.getAppContext())) {
            gpsmode_keys.remove(1);
            gpsmode_values.remove(1);
        }
        // Naming is inverted here: the "values" resource supplies the visible labels (entries),
        // and the "keys" resource supplies the strings that are stored (entry values).
        String[] entries = new String[gpsmode_values.size()];
        String[] entryvalues = new String[gpsmode_values.size()];
        for (int i = 0; i < gpsmode_values.size(); i++) {
            entries[i] = gpsmode_values.get(i);
            entryvalues[i] = gpsmode_keys.get(i);
        }
        gpsModePref =
                new ListPreference(getActivity());
        gpsModePref.setEntries(entries);
        gpsModePref.setEntryValues(entryvalues);
        gpsModePref.setDialogTitle(R.string.gps_mode_title);
        gpsModePref.setKey("gpsmode");
        // The current mode string is selected directly. If it names a mode trimmed away above, no
        // entry is highlighted, but the stored value is left unchanged.
        gpsModePref.setValue(GPSPrefs.getGpsModeString(SynoVia.getAppContext()));
        gpsModePref.setTitle(R.string.gps_mode);
        // The summary indexes the full, untrimmed label array by the numeric mode, not the trimmed
        // list. Example: with mode 3 stored, it shows the fourth label of the resource array even
        // if index 1 was removed and the dialog lists that label third. onSharedPreferenceChanged
        // builds the same text the same way.
        gpsModePref.setSummary(getString(R.string.gps_mode_summary) + ": "
                        + res.getStringArray(R.array.preferences_gpsmode_values)
                        [GPSPrefs.getGpsMode(SynoVia.getAppContext())]

        );
        settings_cat_gps.addPreference(
                gpsModePref);
        // GPS mixed mode Internet/network
        CheckBoxPreference checkboxInternetGpsMixedPref = new CheckBoxPreference(getActivity());
        checkboxInternetGpsMixedPref.setKey("gpsmixedmode");
        checkboxInternetGpsMixedPref.setTitle(R.string.gps_mixedmode);
        checkboxInternetGpsMixedPref.setSummary(R.string.gps_mixedmode_summary);
        checkboxInternetGpsMixedPref.setDefaultValue(false);
        settings_cat_gps.addPreference(checkboxInternetGpsMixedPref);
        // Standard Bluetooth  : Get Devicelist
        this.btDevicePref =
                new ListPreference(getActivity());
        btDevicePref.setDialogTitle(R.string.gps_bt);
        btDevicePref.setKey("gpsbtdevice");
        // Starts as an empty set so the device list is simply empty when there is no adapter or no
        // permission.
        Set<BluetoothDevice> pairedDevices = new HashSet<>();
        if (bluetoothAdapter != null) {
            boolean bluetoothOn = true;
            boolean permUsable = true;
            // From Android 12 (API 31), reading bonded devices needs BLUETOOTH_CONNECT. If it is
            // not granted, CONNECT and SCAN are requested together with request code 103, and
            // bluetoothOn is cleared so this pass leaves the list empty. The answer goes to the
            // activity's permission callback. This fragment does not rebuild the list itself, so
            // devices appear only when the screen is built again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permUsable = (
                        PackageManager.PERMISSION_GRANTED ==
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT)
                );
                ArrayList<String> missingPermissions = new ArrayList<>();
                boolean bluetoothScanToShow = ActivityCompat.shouldShowRequestPermissionRationale(
                    getActivity(), Manifest.permission.BLUETOOTH_SCAN
                );
                boolean bluetoothConnectToShow = ActivityCompat.shouldShowRequestPermissionRationale(
                    getActivity(), Manifest.permission.BLUETOOTH_CONNECT
                );
                // Permission not granted
                if (!permUsable) {
                    missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                    missingPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
                }
                // If 1 or more permissions are missing, request them
                if (missingPermissions.size() != 0) {
                    String[] array = new String[missingPermissions.size()];
                    array = missingPermissions.toArray(array);
                    boolean shouldRequestBTPermission = ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(), Manifest.permission.BLUETOOTH_CONNECT
                    );
                    ActivityCompat.requestPermissions(
                        getActivity(),
                        array,
                        103
                    );
                    bluetoothOn = false;
                }
            }
            // On older releases bluetoothOn stays true, and the bonded devices are read with no
            // runtime check.
            if (bluetoothOn) {
                pairedDevices = bluetoothAdapter.getBondedDevices();
            }
        }
        // The two arrays are sized to the set and filled in the set's iteration order. The same
        // index `in` keeps each address aligned with its name.
        String[] listValues = new String[pairedDevices.size()];
        String[] listar = new String[pairedDevices.size()];
        String lookingFor = GPSPrefs.getGpsBtDevice(
                SynoVia.getAppContext()
        );
        // Defaults to 0, so when the stored address is not among the paired devices, the first
        // device is selected. Example: devices A, B and C with B stored gives index 1; a stored
        // address that matches none gives 0 and selects A.
        int setToKey = 0;
        int in = 0;
        for (BluetoothDevice bt : pairedDevices) {
            listValues[in] = bt.getAddress();
            listar[in] = bt.getName();
            if (listValues[in].equals(lookingFor))
                setToKey = in;
            in++;
        }
        btDevicePref.setEntryValues(listValues);
        btDevicePref.setEntries(listar);
        // Skips selection when there are no paired devices, because an index of 0 into an empty
        // array would fail. With an empty list the preference keeps whatever value it already had.
        if (btDevicePref.getEntries().length > setToKey) {
            btDevicePref.setValueIndex(setToKey);
        }
        btDevicePref.setTitle(R.string.gps_bt);
        // With no adapter the summary ends in the literal text "null". Otherwise it shows the
        // selected device name, which depends on the selection made just above.
        btDevicePref.setSummary(
                getString(R.string.gps_bt_summary) + ": " + (bluetoothAdapter == null ? "null" : btDevicePref.getEntry()));
        settings_cat_gps.addPreference(
                btDevicePref);
        // bluetooth disconnect
        Preference prefBTClose = new CheckBoxPreference(getActivity());
        prefBTClose.setKey("bt_close");
        prefBTClose.setTitle(R.string.gps_bt_close);
        prefBTClose.setSummary(R.string.gps_bt_close_summary);
        prefBTClose.setDefaultValue(false);
        settings_cat_gps.addPreference(prefBTClose);
        // GPSD settings
        Preference prefGPSDService =
                new Preference(
                        getActivity()
                );
        prefGPSDService.setTitle(R.string.gps_gpsd);
        prefGPSDService.setSummary(R.string.gps_gpsd_summary);
        // Has no key and stores nothing. Its behaviour comes entirely from the click listener,
        // which receives this fragment.
        prefGPSDService.setOnPreferenceClickListener(new AisServerClickListener(
                this
        ));
        settings_cat_gps.addPreference(prefGPSDService);
        // use own GPS as GPSD source
        Preference prefUseAsGPSD = new CheckBoxPreference(getActivity());
        prefUseAsGPSD.setKey("useasgpsd");
        prefUseAsGPSD.setTitle(R.string.gps_useasgpsd);
        prefUseAsGPSD.setSummary(R.string.gps_useasgpsd_summary);
        prefUseAsGPSD.setDefaultValue(false);
        settings_cat_gps.addPreference(prefUseAsGPSD);
        EditTextPreference prefUseAsGPSDPort =
                new EditTextPreference(getActivity());
        prefUseAsGPSDPort.setDialogTitle(R.string.gps_useasgpsd_port);
        prefUseAsGPSDPort.setKey("useasgpsd_port");
        prefUseAsGPSDPort.setTitle(R.string.gps_useasgpsd_port);
        prefUseAsGPSDPort.setSummary(R.string.gps_useasgpsd_port_summary);
        // The current port text is read straight from the stored string, with "2947" used when
        // nothing has been stored yet. The value is kept as a string, as EditTextPreference stores
        // it.
        prefUseAsGPSDPort.setText(PreferenceManager.getDefaultSharedPreferences(
                SynoVia.getAppContext()).getString("useasgpsd_port", "2947"));
        // The bind listener runs each time the edit dialog opens and can configure its EditText
        // before the user types.
        prefUseAsGPSDPort.setOnBindEditTextListener(new PortEditBinder(this));
        settings_cat_gps.addPreference(prefUseAsGPSDPort);
        // GPS plugins
        if (SynoVia.pluginList != null && SynoVia.pluginList.size() > 0) {
            PreferenceCategory settings_cat_pluginlist = new PreferenceCategory(getActivity());
            settings_cat_pluginlist.setTitle(R.string.gps_plugin_title);
            preferenceScreen.addPreference(settings_cat_pluginlist);
            Preference prefPLLaunchInt =
                    new Preference(getActivity());
            // The first plugin supplies only its label here. Its click goes to
            // SynoviaLaunchListener, which is given the fragment but not the map.
            prefPLLaunchInt.setTitle(SynoVia.pluginList.get(0).get("label"));
            prefPLLaunchInt.setOnPreferenceClickListener(new SynoviaLaunchListener(this));
            settings_cat_pluginlist.addPreference(prefPLLaunchInt);
            // The loop starts at 1 because entry 0 is bound above to SynoviaLaunchListener. Every
            // later plugin gets a PluginLaunchListener with its own map.
            for (int i = 1; i < SynoVia.pluginList.size(); i++) {
                HashMap<String, String> currentPlugin = SynoVia.pluginList.get(i);
                Preference prefPLLaunch =
                        new Preference(getActivity());
                prefPLLaunch.setTitle(currentPlugin.get("label"));
                prefPLLaunch.setOnPreferenceClickListener(new PluginLaunchListener(
                        this,
                        activity,
                        currentPlugin
                ));
                settings_cat_pluginlist.addPreference(prefPLLaunch);
            }
        }
        // Loggen
        PreferenceCategory settings_cat_log = new PreferenceCategory(getActivity());
        settings_cat_log.setTitle(R.string.gps_log_title);
        preferenceScreen.addPreference(settings_cat_log);
        // setValueIndex takes a position, not a stored string, so the stored log mode must be a
        // valid index into entryvalues_list_logmode. An index past the end of that array throws.
        // The same rule holds for every setValueIndex call below.
        ListPreference listPreferenceLoggingModePref =
                new ListPreference(getActivity());
        listPreferenceLoggingModePref.setEntries(R.array.entries_list_logmode);
        listPreferenceLoggingModePref.setEntryValues(R.array.entryvalues_list_logmode);
        listPreferenceLoggingModePref.setDialogTitle(R.string.gps_log_mode);
        listPreferenceLoggingModePref.setKey("logmode");
        listPreferenceLoggingModePref.setValueIndex(GPSPrefs.getLogMode(SynoVia.getAppContext()));
        listPreferenceLoggingModePref.setTitle(R.string.gps_log_mode);
        listPreferenceLoggingModePref.setSummary(R.string.gps_log_mode_summary);
        settings_cat_log.addPreference(listPreferenceLoggingModePref);
        ListPreference listPreferenceLoggingSMSMode =
                new ListPreference(
                        getActivity()
                );
        listPreferenceLoggingSMSMode.setEntries(
                R.array.entries_list_smslogmode);
        listPreferenceLoggingSMSMode.setEntryValues(
                R.array.entryvalues_list_smslogmode);
        listPreferenceLoggingSMSMode.setDialogTitle(
                R.string.gps_sms_log_mode);
        listPreferenceLoggingSMSMode.setKey("smslogmode");
        listPreferenceLoggingSMSMode.setValueIndex(
                GPSPrefs.getSmsLogMode(SynoVia.getAppContext()));
        listPreferenceLoggingSMSMode.setTitle(R.string.gps_sms_log_mode);
        listPreferenceLoggingSMSMode.setSummary(R.string.gps_sms_log_mode_summary);
        settings_cat_log.addPreference(listPreferenceLoggingSMSMode);
        // The log interval is shown as the decimal text of the number from GPSPrefs, and edits are
        // stored back as a string under "logsecond".
        EditTextPreference editTextPrefLogsecond =
                new EditTextPreference(getActivity());
        editTextPrefLogsecond.setDialogTitle(R.string.gps_log_second);
        editTextPrefLogsecond.setKey("logsecond");
        editTextPrefLogsecond.setTitle(R.string.gps_log_second);
        editTextPrefLogsecond.setSummary(R.string.gps_log_second_summary);
        editTextPrefLogsecond.setText(
                String.valueOf(
                        GPSPrefs.getLogSeconds(
                                SynoVia.getAppContext()
                        )
                )
        );
        editTextPrefLogsecond.setOnBindEditTextListener(new NumericInputBinder(this));
        settings_cat_log.addPreference(editTextPrefLogsecond);
        // GPS time preferences
        Preference prefFakeTime = new Preference(getActivity());
        prefFakeTime.setTitle(R.string.gps_time_prefs);
        prefFakeTime.setSummary(R.string.gps_time_prefs_summary);
        prefFakeTime.setOnPreferenceClickListener(new GpsTimeOpenListener(this));
        settings_cat_log.addPreference(prefFakeTime);
        // Start logging at start of app?
        Preference prefStartLoggingAtAppStart = new CheckBoxPreference(getActivity());
        prefStartLoggingAtAppStart.setKey("runtrackonstart");
        prefStartLoggingAtAppStart.setTitle(R.string.log_at_start);
        prefStartLoggingAtAppStart.setSummary(R.string.log_at_start_summary);
        prefStartLoggingAtAppStart.setDefaultValue(false);
        settings_cat_log.addPreference(prefStartLoggingAtAppStart);
        // Save (automatic) log at stop logging?
        Preference prefSaveLogAtStop = new CheckBoxPreference(getActivity());
        prefSaveLogAtStop.setKey("savetrackonstop");
        prefSaveLogAtStop.setTitle(R.string.save_log);
        prefSaveLogAtStop.setSummary(R.string.save_log_summary);
        prefSaveLogAtStop.setDefaultValue(false);
        settings_cat_log.addPreference(prefSaveLogAtStop);
        // AIS/HTTP server logging
        PreferenceCategory settings_cat_log_aisserver = new PreferenceCategory(getActivity());
        settings_cat_log_aisserver.setTitle(R.string.aisserver_prefs);
        preferenceScreen.addPreference(settings_cat_log_aisserver);
        // Use HTTP-Logging?
        Preference checkboxHTTPLoggingPref = new CheckBoxPreference(getActivity());
        Preference aisServerPrefView = findPreference("http_aisserver");
        checkboxHTTPLoggingPref.setKey("use_aisserver");
        checkboxHTTPLoggingPref.setTitle(R.string.gps_use_aisserver);
        checkboxHTTPLoggingPref.setSummary(R.string.gps_use_aisserver_summary);
        checkboxHTTPLoggingPref.setDefaultValue(false);
        settings_cat_log_aisserver.addPreference(checkboxHTTPLoggingPref);
        // AIS server settings
        Preference prefHTTPLoggingService = new Preference(getActivity());
        prefHTTPLoggingService.setTitle(R.string.gps_aisserver);
        prefHTTPLoggingService.setSummary(R.string.gps_aisserver_summary);
        prefHTTPLoggingService.setOnPreferenceClickListener(new AisServerClickListener2(this));
        settings_cat_log_aisserver.addPreference(prefHTTPLoggingService);
        // Altitude preferences
        PreferenceCategory settings_cat_altitude = new PreferenceCategory(getActivity());
        settings_cat_altitude.setTitle(R.string.gps_alt_title);
        preferenceScreen.addPreference(settings_cat_altitude);
        ListPreference listPreferenceAltView =
                new ListPreference(getActivity());
        listPreferenceAltView.setEntries(R.array.entries_list_altmeasure);
        listPreferenceAltView.setEntryValues(R.array.entryvalues_list_altmeasure);
        listPreferenceAltView.setDialogTitle(R.string.gps_alt_view);
        listPreferenceAltView.setKey("altmeasure");
        listPreferenceAltView.setTitle(R.string.gps_alt_view);
        listPreferenceAltView.setSummary(R.string.gps_alt_view_summary);
        // The stored altitude unit index selects the entry, so it must lie within
        // entryvalues_list_altmeasure.
        listPreferenceAltView.setValueIndex(GPSPrefs.getAltMeasure(SynoVia.getAppContext()));
        settings_cat_altitude.addPreference(listPreferenceAltView);
        Preference checkboxAltCorrectPref = new CheckBoxPreference(getActivity());
        checkboxAltCorrectPref.setKey("altcorrect");
        checkboxAltCorrectPref.setTitle(R.string.gps_alt_correct);
        checkboxAltCorrectPref.setSummary(R.string.gps_alt_correct_summary);
        // Defaults to true, unlike most checkboxes here. Altitude correction is therefore on until
        // the user clears it.
        checkboxAltCorrectPref.setDefaultValue(true);
        settings_cat_altitude.addPreference(checkboxAltCorrectPref);
        EditTextPreference editTextPrefAltCorrect = new EditTextPreference(getActivity());
        editTextPrefAltCorrect.setDialogTitle(R.string.gps_alt_correct_value);
        editTextPrefAltCorrect.setKey("altcorrection");
        editTextPrefAltCorrect.setTitle(R.string.gps_alt_correct_value);
        editTextPrefAltCorrect.setSummary(R.string.gps_alt_correct_value_summary);
        // The offset is shown as the stored string, or "0" when none exists. Edits are saved as
        // text under "altcorrection".
        editTextPrefAltCorrect.setText(PreferenceManager.getDefaultSharedPreferences(
                SynoVia.getAppContext()).getString(
                "altcorrection", "0"));
        editTextPrefAltCorrect.setOnBindEditTextListener(new NumberEditBinder(this));
        settings_cat_altitude.addPreference(editTextPrefAltCorrect);
        // The barometer switch, calibration dialog and online reference station appear only while
        // SynoVia.reloadPending is true.
        if (SynoVia.reloadPending) {
            // use barometer sensor
            Preference checkboxUseBarometerpref = new CheckBoxPreference(getActivity());
            checkboxUseBarometerpref.setKey("pressureuse");
            checkboxUseBarometerpref.setTitle(R.string.gps_pressure);
            checkboxUseBarometerpref.setSummary(R.string.gps_pressure_summary);
            settings_cat_altitude.addPreference(checkboxUseBarometerpref);
            // settings for altitude-by-barometer calibration
            Preference prefPressureSettings = new Preference(getActivity());
            prefPressureSettings.setTitle(R.string.gps_pressure_start);
            prefPressureSettings.setSummary(R.string.gps_pressure_start_summary);
            prefPressureSettings.setOnPreferenceClickListener(new AltitudeDialogClickListener(this));
            settings_cat_altitude.addPreference(prefPressureSettings);
            //  Pressure reference station via internet
            Preference checkboxUsePressureStationPref = new CheckBoxPreference(getActivity());
            checkboxUsePressureStationPref.setKey("onlinepressureref");
            checkboxUsePressureStationPref.setTitle(R.string.gps_pressure_station);
            checkboxUsePressureStationPref.setSummary(R.string.gps_pressure_station_summary);
            checkboxUsePressureStationPref.setDefaultValue(false);
            settings_cat_altitude.addPreference(checkboxUsePressureStationPref);
        }
        // vario settings for sound output
        Preference prefAudioVario = new Preference(getActivity());
        prefAudioVario.setTitle(R.string.gps_varioaudio);
        prefAudioVario.setSummary(R.string.gps_varioaudio_summary);
        prefAudioVario.setOnPreferenceClickListener(new VarioDialogClickListener(this));
        settings_cat_altitude.addPreference(prefAudioVario);
        // Depth preferences
        PreferenceCategory settings_cat_depth =
                new PreferenceCategory(getActivity());
        settings_cat_depth.setTitle(R.string.gps_depth_title);
        preferenceScreen.addPreference(settings_cat_depth);
        ListPreference listPreferenceDepthView =
                new ListPreference(
                        getActivity()
                );
        listPreferenceDepthView.setEntries(
                R.array.entries_list_depthmeasure);
        listPreferenceDepthView.setEntryValues(
                R.array.entryvalues_list_depthmeasure);
        listPreferenceDepthView.setDialogTitle(
                R.string.gps_depth_view);
        listPreferenceDepthView.setKey("depthmeasure");
        listPreferenceDepthView.setTitle(R.string.gps_depth_view);
        listPreferenceDepthView.setSummary(R.string.gps_depth_view_summary);
        // The depth unit list follows the same index rule as the altitude list: the stored index
        // must fit entryvalues_list_depthmeasure.
        listPreferenceDepthView.setValueIndex(
                GPSPrefs.getDepthMeasure(SynoVia.getAppContext()));
        settings_cat_depth.addPreference(
                listPreferenceDepthView);
        Preference checkboxDepthCorrectPref =
                new CheckBoxPreference(getActivity());
        checkboxDepthCorrectPref.setKey("depthcorrect");
        checkboxDepthCorrectPref.setTitle(R.string.gps_depth_correct);
        checkboxDepthCorrectPref.setSummary(R.string.gps_depth_correct_summary);
        // Defaults to true, matching the altitude correction switch.
        checkboxDepthCorrectPref.setDefaultValue(true);
        settings_cat_depth.addPreference(checkboxDepthCorrectPref);
        EditTextPreference editTextPrefDepthCorrect =
                new EditTextPreference(getActivity());
        editTextPrefDepthCorrect.setDialogTitle(R.string.gps_depth_correct_value);
        // The key is used exactly as written, both here and in the stored-value lookup two lines
        // below. Changing one spelling without the other would detach the saved offset.
        editTextPrefDepthCorrect.setKey("depthcorrecttion");
        editTextPrefDepthCorrect.setTitle(R.string.gps_depth_correct_value);
        editTextPrefDepthCorrect.setSummary(R.string.gps_depth_correct_value_summary);
        editTextPrefDepthCorrect.setText(PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("depthcorrecttion", "0"));
        // As with the other edit fields, the binder gets each dialog's EditText before display.
        editTextPrefDepthCorrect.setOnBindEditTextListener(new NumericEditBinder(this));
        settings_cat_depth.addPreference(editTextPrefDepthCorrect);
        // Locations-Preferences
        PreferenceCategory settings_cat_location =
                new PreferenceCategory(
                        getActivity()
                );
        settings_cat_location.setTitle(R.string.gps_loc_title);
        preferenceScreen.addPreference(settings_cat_location);
        ListPreference listPreferenceLocationView =
                new ListPreference(
                        getActivity()
                );
        listPreferenceLocationView.setEntryValues(R.array.entryvalues_list_locformat);
        listPreferenceLocationView.setEntries(R.array.entries_list_locformat);
        listPreferenceLocationView.setDialogTitle(R.string.gps_loc_view);
        listPreferenceLocationView.setKey("locformat");
        listPreferenceLocationView.setTitle(R.string.gps_loc_view);
        listPreferenceLocationView.setSummary(R.string.gps_loc_view_summary);
        // The location, speed, distance and area format lists all seed their selection by index
        // from GPSPrefs, so each stored index must fit its own entry values array.
        listPreferenceLocationView.setValueIndex(GPSPrefs.getLocFormat(SynoVia.getAppContext()));
        settings_cat_location.addPreference(listPreferenceLocationView);
        ListPreference listPreferenceSpeedView =
                new ListPreference(getActivity());
        listPreferenceSpeedView.setEntries(
                R.array.entries_list_speedformat);
        listPreferenceSpeedView.setEntryValues(
                R.array.entryvalues_list_speedformat);
        listPreferenceSpeedView.setDialogTitle(
                R.string.gps_loc_speed_view);
        listPreferenceSpeedView.setKey("speedformat");
        listPreferenceSpeedView.setTitle(
                R.string.gps_loc_speed_view);
        listPreferenceSpeedView.setSummary(
                R.string.gps_loc_speed_view_summary);
        // The stored speed format index picks the entry, under the same bounds rule as the list
        // above.
        listPreferenceSpeedView.setValueIndex(
                GPSPrefs.getSpeedFormat(
                        SynoVia.getAppContext()
                )
        );
        settings_cat_location.addPreference(
                listPreferenceSpeedView);
        ListPreference listPreferenceDistView =
                new ListPreference(
                        getActivity()
                );
        listPreferenceDistView.setEntries(
                R.array.entries_list_distformat);
        listPreferenceDistView.setEntryValues(
                R.array.entryvalues_list_distformat);
        listPreferenceDistView.setDialogTitle(
                R.string.gps_loc_dist_view);
        listPreferenceDistView.setKey("distformat");
        listPreferenceDistView.setTitle(
                R.string.gps_loc_dist_view);
        listPreferenceDistView.setSummary(
                R.string.gps_loc_dist_view_summary);
        // The distance format works the same way as the speed format above.
        listPreferenceDistView.setValueIndex(
                GPSPrefs.getDistFormat(
                        SynoVia.getAppContext()
                )
        );
        settings_cat_location.addPreference(
                listPreferenceDistView);
        ListPreference listPreferenceAreaView =
                new ListPreference(
                        getActivity()
                );
        listPreferenceAreaView.setEntries(
                R.array.entries_list_areaformat);
        listPreferenceAreaView.setEntryValues(
                R.array.entryvalues_list_areaformat);
        listPreferenceAreaView.setDialogTitle(
                R.string.gps_loc_area_view);
        listPreferenceAreaView.setKey("areaformat");
        listPreferenceAreaView.setTitle(
                R.string.gps_loc_area_view);
        listPreferenceAreaView.setSummary(
                R.string.gps_loc_area_view_summary);
        // The area format is seeded by index like the other format lists.
        listPreferenceAreaView.setValueIndex(
                GPSPrefs.getAreaFormat(
                        SynoVia.getAppContext()
                )
        );
        settings_cat_location.addPreference(
                listPreferenceAreaView);
        // Filter-Preferences
        PreferenceCategory settings_cat_filter =
                new PreferenceCategory(
                        getActivity()
                );
        settings_cat_filter.setTitle(R.string.gps_filter_title);
        preferenceScreen.addPreference(settings_cat_filter);
        EditTextPreference editTextPref =
                new EditTextPreference(getActivity());
        editTextPref.setDialogTitle(R.string.gps_filter_angle);
        editTextPref.setKey("smartangle");
        editTextPref.setTitle(R.string.gps_filter_angle);
        editTextPref.setSummary(R.string.gps_filter_angle_summary);
        // The angle is shown with Float.toString, so a value such as 5.0f appears as "5.0". It is
        // saved back as a string under "smartangle".
        editTextPref.setText(Float.toString(
                GPSPrefs.getSmartAngle(
                        SynoVia.getAppContext()
                )
        ));
        editTextPref.setOnBindEditTextListener(new DecimalEditBinder(this));
        settings_cat_filter.addPreference(editTextPref);
        Preference checkboxFilterPref =
                new CheckBoxPreference(
                        getActivity()
                );
        checkboxFilterPref.setKey("filteruse");
        checkboxFilterPref.setTitle(R.string.gps_filter_use);
        // Defaults to true, so filtering is active until the user turns it off.
        checkboxFilterPref.setDefaultValue(true);
        checkboxFilterPref.setSummary(R.string.gps_filter_use_summary);
        settings_cat_filter.addPreference(
                checkboxFilterPref);
        EditTextPreference editTextPrefPause = new EditTextPreference(getActivity());
        editTextPrefPause.setDialogTitle(R.string.gps_filter_pause);
        editTextPrefPause.setKey("minspeed");
        editTextPrefPause.setTitle(R.string.gps_filter_pause);
        editTextPrefPause.setSummary(R.string.gps_filter_pause_summary);
        // The minimum speed is read as a stored string with "0.3" as the fallback, so the field is
        // never blank on first display.
        editTextPrefPause.setText(
                PreferenceManager.getDefaultSharedPreferences(
                SynoVia.getAppContext()).getString(
                        "minspeed",
                        "0.3"
                )
        );
        editTextPrefPause.setOnBindEditTextListener(new SignedEditBinder(this));
        settings_cat_filter.addPreference(editTextPrefPause);
        // use digital compass
        Preference checkboxUseCompassPref = new CheckBoxPreference(getActivity());
        checkboxUseCompassPref.setKey("compassuse");
        checkboxUseCompassPref.setTitle(R.string.gps_compass_use);
        checkboxUseCompassPref.setSummary(R.string.gps_compass_use_summary);
        // Like the barometer switch, it has no default value, so "compassuse" stays unset until
        // first toggled.
        settings_cat_filter.addPreference(checkboxUseCompassPref);
        // use GPS-Bearing as direction-value
        Preference checkboxUseGpsDirectionPref = new CheckBoxPreference(getActivity());
        checkboxUseGpsDirectionPref.setKey("usegpsdirection");
        checkboxUseGpsDirectionPref.setTitle(R.string.gps_bearing_use);
        checkboxUseGpsDirectionPref.setSummary(R.string.gps_bearing_use_summary);
        // The GPS bearing switch defaults to true and the history switch below defaults to false,
        // so on a fresh install bearing is used and history is not.
        checkboxUseGpsDirectionPref.setDefaultValue(true);
        settings_cat_filter.addPreference(checkboxUseGpsDirectionPref);
        // use GPS-History as direction-value
        Preference checkboxUseHistoryPref = new CheckBoxPreference(getActivity());
        checkboxUseHistoryPref.setKey("usegpshistory");
        checkboxUseHistoryPref.setTitle(R.string.gps_history_use);
        checkboxUseHistoryPref.setSummary(R.string.gps_history_use_summary);
        checkboxUseHistoryPref.setDefaultValue(false);
        settings_cat_filter.addPreference(checkboxUseHistoryPref);
        // NMEA-Log
        PreferenceCategory settings_cat_nmea =
                new PreferenceCategory(
                        getActivity()
                );
        settings_cat_nmea.setTitle(R.string.gps_nmea);
        preferenceScreen.addPreference(settings_cat_nmea);
        Preference checkboxNMEAPref =
                new CheckBoxPreference(
                        getActivity()
                );
        checkboxNMEAPref.setKey("nmealog");
        checkboxNMEAPref.setTitle(R.string.gps_nmealog_use);
        checkboxNMEAPref.setSummary(R.string.gps_nmealog_use_summary);
        settings_cat_nmea.addPreference(
                checkboxNMEAPref);
        EditTextPreference prefNMEAfilter =
                new EditTextPreference(
                        getActivity()
                );
        prefNMEAfilter.setDialogTitle(R.string.gps_nmealog_filter);
        prefNMEAfilter.setKey("nmealogfilter");
        prefNMEAfilter.setTitle(R.string.gps_nmealog_filter);
        prefNMEAfilter.setSummary(R.string.gps_nmealog_filter_summary);
        // The filter text comes from GPSPrefs rather than a raw stored lookup, so whatever default
        // GPSPrefs applies is what appears.
        prefNMEAfilter.setText(GPSPrefs.getNmeaLogFilter(SynoVia.getAppContext()));
        settings_cat_nmea.addPreference(prefNMEAfilter);
        // Anchor alarm distance
        PreferenceCategory settings_cat_anchor = new PreferenceCategory(getActivity());
        settings_cat_anchor.setTitle(R.string.gps_alarm_title);
        preferenceScreen.addPreference(settings_cat_anchor);
        EditTextPreference prefAnchor = new EditTextPreference(getActivity());
        prefAnchor.setDialogTitle(R.string.gps_alarm_dist);
        prefAnchor.setKey("anchorarea");
        prefAnchor.setTitle(R.string.gps_alarm_dist);
        prefAnchor.setSummary(R.string.gps_alarm_dist_summary);
        // The anchor radius is an integer from GPSPrefs shown as decimal text. Edits are stored as
        // a string under "anchorarea".
        prefAnchor.setText(
                Integer.toString(GPSPrefs.getAnchorArea(SynoVia.getAppContext())));
        prefAnchor.setOnBindEditTextListener(new LengthLimitedEditBinder(this));
        settings_cat_anchor.addPreference(prefAnchor);
        // The finished tree is attached in a single step, and only here. Any earlier return leaves
        // the screen null.
        setPreferenceScreen(preferenceScreen);

    }

    /**
     * Acts only on RESULT_OK with request code 113. A null intent or an intent without extras is
     * ignored. The two extras are checked independently, so one result can both restart sensors
     * and open a route.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 113) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return;
                }
                if (extras.containsKey("useSensor")) {
                    // Bundle.getInt returns 0 when "sensorType" is missing, so restartSensors then
                    // receives sensor type 0 together with the requested on/off flag.
                    boolean doUse = extras.getBoolean("useSensor");
                    if (extras.containsKey("useSensor")) {
                        SynoVia.restartSensors(
                                extras.getInt("sensorType"),
                                doUse
                        );
                    }
                }
                if (extras.containsKey("route")) {
                    boolean isRoute = extras.getBoolean("route");
                    // A false "route" flag does nothing.
                    if (isRoute) {
                        // The route is taken from the result's data string and reopened in SynoVia
                        // with the "route" flag set.
                        String dataString = data.getDataString();
                        // The explicit component makes the view intent open SynoVia itself and not
                        // any other app that handles the URI.
                        Intent intentR = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(dataString),
                                getActivity(),
                                SynoVia.class
                        );
                        intentR.putExtra("route", true);
                        startActivity(intentR);
                        // The current activity is finished right after the route view is started,
                        // so going back does not return to these settings.
                        getActivity().finish();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Activity act = getActivity();
        super.onCreate(savedInstanceState);
    }

    /**
     * Unregisters before calling super so that no change callback reaches a paused fragment. This
     * pairs with the registration in onResume.
     */
    @Override
    public void onPause() {
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Registers after super.onResume. Changes made while paused are not replayed, but
     * onCreatePreferences has already computed fresh summaries.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called for every changed key, but only the mode and device keys are handled. The mode
     * summary is rebuilt from GPSPrefs, indexing the full label array exactly as
     * onCreatePreferences does, so both places show the same text for a given mode.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Context ctx = SynoVia.getAppContext();
        Resources res = ctx.getResources();
        if ("gpsmode".equals(key)) {
            if (gpsModePref != null) {
                gpsModePref.setSummary(res.getString(R.string.gps_mode_summary) + ": "
                        + res.getStringArray(R.array.preferences_gpsmode_values)[GPSPrefs.getGpsMode(SynoVia.getAppContext())]);
                // Every change of the mode key sets SynoVia.canSwitch, but only when the mode list
                // exists.
                SynoVia.canSwitch = true;
            }
        } else if ("gpsbtdevice".equals(key)) {
            // getEntry reflects the list's current value, so after a new device is chosen the
            // summary shows that device's name. It is null when no entry matches.
            if (this.btDevicePref != null)
                btDevicePref.setSummary(res.getString(
                        R.string.gps_bt_summary
                ) + ": " + btDevicePref.getEntry());

        }
    }
}
