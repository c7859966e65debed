package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.files.StoragePaths;
import app.gps.TrackSettings;
import app.track.IgcWriter;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.SettingsTabFragmentActivity;
import de.dortetia.synovia.prefs.AISPrefs;
import de.dortetia.synovia.prefs.AISServerPrefs;
import de.dortetia.synovia.prefs.GPSConnectionPrefs;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.GPSTimePrefs;
import de.dortetia.synovia.prefs.GpsGatePrefs;
import de.dortetia.synovia.prefs.HTTPPrefs;
import de.dortetia.synovia.prefs.RoutingParameterDialog;
import de.dortetia.synovia.prefs.RoutingPrefs;
import de.dortetia.synovia.prefs.SMSPrefs;
import de.dortetia.synovia.prefs.TrackPicturePrefs;
import de.dortetia.synovia.sailtimer.R;
import settings.GeneralPrefsFragment;
import settings.KmlParser2;
import settings.SqlHelper;

/** The settings chooser opens each pane, and what a pane writes is read by the code that uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Taps Settings in the drawer of the main screen, picks the pane at that row and opens the screen it starts. */
	public static SettingsTabFragmentActivity openPane(Activity main, int row) {
		main.findViewById(R.id.setting).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(chooser).clickOnItem(row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingsTabFragmentActivity settings = Robolectric.buildActivity(SettingsTabFragmentActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/** The user's choice in a preference's dialog, as the dialog hands it on. */
	public static void choose(Preference preference, Object value) {
		assertTrue(preference.callChangeListener(value));
		if (preference instanceof ListPreference)
			((ListPreference) preference).setValue((String) value);
		else if (preference instanceof EditTextPreference)
			((EditTextPreference) preference).setText((String) value);
		else
			((TwoStatePreference) preference).setChecked((Boolean) value);
	}

	/** The screen that the last tap started from there, started as the system starts it. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The entry of a pane with that title (the GPS pane builds its entries without keys). */
	public static Preference titled(PreferenceGroup group, int title) {
		String text = group.getContext().getString(title);
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			Preference found = p instanceof PreferenceGroup ? titled((PreferenceGroup) p, title) : text.equals(String.valueOf(p.getTitle())) ? p : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static PreferenceFragmentCompat pane(SettingsTabFragmentActivity settings, Class<?> expected) {
		assertEquals(expected, settings.currentFragment.getClass());
		return settings.currentFragment;
	}

	/**
	 * The GPS connections screen adds a source of the kind picked: Online (item 2) gives a row with its host settings.
	 * Leaving the screen saves the connections, and it lists them again when opened.
	 */
	@Test
	public void gpsConnectionIsAddedAndKept() {
		ActivityController<GPSConnectionPrefs> controller = Robolectric.buildActivity(GPSConnectionPrefs.class).setup();
		GPSConnectionPrefs connections = controller.get();
		connections.findViewById(R.id.addconn).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertEquals(1, connections.getListAdapter().getCount());
		((TrackSettings) connections.getListAdapter().getItem(0)).path = "127.0.0.1";
		controller.pause().stop().destroy();

		connections = Robolectric.buildActivity(GPSConnectionPrefs.class).setup().get();
		assertEquals(1, connections.getListAdapter().getCount());
		TrackSettings online = (TrackSettings) connections.getListAdapter().getItem(0);
		assertEquals(4, online.count);
		assertEquals("TCP: 127.0.0.1:0", online.title);
	}

	@Test
	public void eachPaneWritesWhatItsUsersRead() throws Exception {
		Activity main = LaunchApp.launch();

		choose(pane(openPane(main, 0), KmlParser2.class).findPreference("distformat"), "km");
		assertEquals(2, GPSPrefs.getDistFormat(main));

		choose(pane(openPane(main, 1), GpsSettingsFragment.class).findPreference("compassuse"), true);
		assertTrue(GPSPrefs.isCompassUse(main));

		choose(pane(openPane(main, 2), GeneralPrefsFragment.class).findPreference("tracklinesize"), "9");
		assertEquals(9, AppSettings.getTrackLineSize(main));

		choose(pane(openPane(main, 3), MapPrefsFragment.class).findPreference("text_scale"), "1.5");
		assertEquals(1.5f, de.dortetia.synovia.prefs.MapPrefs.getTextScale(main), 1e-6);

		choose(pane(openPane(main, 4), HttpPrefsFragment.class).findPreference("httpurl"), "127.0.0.1");
		assertEquals("127.0.0.1", HTTPPrefs.getHttpPrefs(main).getString("httpurl", null));
		// Deleting all profiles clears the default profile too, which the first start stored.
		pane(openPane(main, 4), HttpPrefsFragment.class).findPreference("http_delete_profile").performClick();
		assertEquals(null, HTTPPrefs.getHttpPrefs(main).getString("httpurl", null));

		choose(pane(openPane(main, 5), SmsPrefsFragment.class).findPreference("smssendto"), "+49170123");
		assertEquals("+49170123", SMSPrefs.getSmsNumber(main));

		choose(pane(openPane(main, 6), SqlHelper.class).findPreference("igcname"), "Ann Pilot");
		assertEquals("Ann Pilot", new IgcWriter().pilot);

		// The screens that the panes open.
		PreferenceFragmentCompat display = pane(openPane(main, 2), GeneralPrefsFragment.class);
		display.findPreference("ais_prefs").performClick();
		((android.preference.EditTextPreference) next(display.getActivity(), AISPrefs.class).get().findPreference("ais_alarmdistance")).setText("0.5");
		assertEquals(0.5f, AppSettings.getAisAlarmDistance(main), 1e-6);
		display.findPreference("picture_prefs").performClick();
		((android.preference.EditTextPreference) next(display.getActivity(), TrackPicturePrefs.class).get().findPreference("pictime_offset")).setText("-3600");
		// TrackListFragment's geotagging reads the offset from there.
		assertEquals("-3600", PreferenceManager.getDefaultSharedPreferences(main).getString("pictime_offset", null));
		// Its export writes what its import (request 112, the file picked) reads back, markup included.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("igcname", "Ann & <Bo>").commit();
		display.findPreference("save_prefs").performClick();
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("igcname", "").commit();
		display.onActivityResult(112, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", StoragePaths.exportDir + "SynoVia_SharedPreferences.xml"));
		assertEquals("Ann & <Bo>", new IgcWriter().pilot);

		PreferenceFragmentCompat gps = pane(openPane(main, 1), GpsSettingsFragment.class);
		titled(gps.getPreferenceScreen(), R.string.gps_time_prefs).performClick();
		((android.preference.EditTextPreference) next(gps.getActivity(), GPSTimePrefs.class).get().findPreference("gps_time_seconds")).setText("5");
		assertEquals(5, GPSPrefs.getGpsTimeSeconds(main));
		titled(gps.getPreferenceScreen(), R.string.gps_aisserver).performClick();
		AISServerPrefs aisServer = next(gps.getActivity(), AISServerPrefs.class).get();
		((EditText) aisServer.findViewById(R.id.host_edit)).setText("127.0.0.1");
		((EditText) aisServer.findViewById(R.id.port_edit)).setText("10110");
		((ViewGroup) aisServer.findViewById(R.id.dialogbutton)).getChildAt(0).performClick();
		// AisService connects to the server that stands in "gpsgate_prefs".
		SharedPreferences online = main.getSharedPreferences("gpsgate_prefs", Context.MODE_PRIVATE);
		assertEquals("127.0.0.1", online.getString("aishost", null));
		assertEquals(10110, online.getInt("aisport", 0));

		PreferenceFragmentCompat http = pane(openPane(main, 4), HttpPrefsFragment.class);
		http.findPreference("http_gpsgate").performClick();
		GpsGatePrefs gpsGate = next(http.getActivity(), GpsGatePrefs.class).get();
		((EditText) gpsGate.findViewById(R.id.host_edit)).setText("127.0.0.2");
		((ViewGroup) gpsGate.findViewById(R.id.dialogbutton)).getChildAt(0).performClick();
		// GpsGateService connects to the host of "gpsgate_prefs".
		assertEquals("127.0.0.2", online.getString("host", null));

		// The routing settings open from the route editor of the map (its long press menu).
		SynoVia.mapFragment.showLongPressPopup(54.0, 10.0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		main.findViewById(R.id.routeset).performClick();
		ActivityController<RoutingPrefs> controller = next(main, RoutingPrefs.class);
		RoutingPrefs routing = controller.get();
		routing.findViewById(R.id.brouter_internal).performClick();
		assertEquals(1, AppSettings.getInt(main, "routing_site", -1));

		// The canoe row's icon shows and opens the parameters of the canoe profile.
		File canoe = new File(main.getFilesDir(), "canoe.brf");
		try (FileWriter out = new FileWriter(canoe)) {
			out.write("assign turncost = 50 # %turncost% | Turn cost | number\n");
		}
		AppSettings.setString(main, "routing_profile_canoe", canoe.getPath());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, routing.findViewById(R.id.editcanoe).getVisibility());
		routing.findViewById(R.id.editcanoe).performClick();
		assertEquals(RoutingParameterDialog.class.getName(), shadowOf(routing).getNextStartedActivity().getComponent().getClassName());

		// A profile picked for the boat row is stored for it, though the screen was recreated while the picker was open.
		routing.findViewById(R.id.txtboat).performClick();
		routing = controller.recreate().get();
		routing.onActivityResult(104, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", canoe.getPath()));
		assertEquals(canoe.getPath(), AppSettings.getString(main, "routing_profile_boat", null));
	}
}
