package de.dortetia.synovia.prefs;

import static app.settings.SettingsTest.next;
import static app.settings.SettingsTest.openPane;
import static app.settings.SettingsTest.titled;
import static org.junit.Assert.assertEquals;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.settings.AppSettings;
import app.track.RouteManager;
import app.track.Track;
import app.track.TrackManager;
import app.track.TrackPoint;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

/** The boat speed and the speed limit, entered in the chosen unit, stored as the code reads them and shown again as entered; a new track drops positions faster than the limit. */
@RunWith(RobolectricTestRunner.class)
public class SpeedSettingsTest {

	static TrackPoint point(double lat, long time) {
		TrackPoint point = new TrackPoint();
		point.latitude = lat;
		point.longitude = 8.0;
		point.timestamp = time;
		point.accuracy = 5;
		return point;
	}

	static void click(Preference preference) {
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void speedsAreStoredInTheUnitsTheirUsersRead() throws Exception {
		// The user logs by time, where the speed limit applies (the smart modes have limits of their own).
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("logmode", "seconds").commit();
		SynoVia main = (SynoVia) LaunchApp.launch();

		// The boat speed in km/h, kept in knots also after the screen was paused and resumed, for the estimates of goto and routes.
		PreferenceFragmentCompat display = openPane(main, 2).currentFragment;
		display.findPreference("calculatespeed").performClick();
		ActivityController<SpeedPrefs> speed = next(display.getActivity(), SpeedPrefs.class);
		((ListPreference) speed.get().findPreference("calculatespeedformat")).setValue("km/h");
		speed.get().speedEditPref.setText("9.26");
		speed.pause().resume().pause().stop().destroy();
		assertEquals(5.0, AppSettings.getCalculateSpeed(main), 1e-3);
		assertEquals(5.0, RouteManager.calculateSpeed, 1e-3);
		// A pace in minutes per km is kept in knots too.
		display.findPreference("calculatespeed").performClick();
		speed = next(display.getActivity(), SpeedPrefs.class);
		((ListPreference) speed.get().findPreference("calculatespeedformat")).setValue("minkm");
		speed.get().speedEditPref.setText("6");
		speed.pause().stop().destroy();
		assertEquals(5.4, AppSettings.getCalculateSpeed(main), 1e-3);

		// The speed limit in knots, kept in m/s and shown again in knots.
		PreferenceFragmentCompat gps = openPane(main, 1).currentFragment;
		titled(gps.getPreferenceScreen(), R.string.gps_time_prefs).performClick();
		GPSTimePrefs time = next(gps.getActivity(), GPSTimePrefs.class).get();
		((CheckBoxPreference) time.findPreference("gps_logging_check")).setChecked(true);
		click(time.findPreference("gps_checkspeed"));
		ActivityController<SpeedLimitPrefs> limit = next(time, SpeedLimitPrefs.class);
		limit.get().speedEditPref.setText("10");
		limit.pause().stop().destroy();
		assertEquals(5.144, GPSPrefs.getGpsCheckSpeed(main), 1e-3);
		assertEquals("Speed limit: 10.0 kn", time.findPreference("gps_checkspeed").getTitle().toString());

		// 44 m in 10 s pass, 111 m in 10 s (11 m/s) are dropped.
		long id = TrackManager.createTrack(true);
		long t0 = System.currentTimeMillis();
		TrackManager.addPoint(main, id, point(50.0, t0), null);
		TrackManager.addPoint(main, id, point(50.0004, t0 + 10_000), null);
		TrackManager.addPoint(main, id, point(50.0014, t0 + 20_000), null);
		Track stored = TrackManager.database.findTrack(id);
		TrackManager.database.loadTrackPoints(stored, 0, false);
		assertEquals(2, stored.points.size());

		// A limit in mph is shown again as entered, also after the screen was paused and resumed.
		click(time.findPreference("gps_checkspeed"));
		limit = next(time, SpeedLimitPrefs.class);
		((ListPreference) limit.get().findPreference("speedlimitformat")).setValue("mph");
		limit.get().speedEditPref.setText("20");
		limit.pause().resume().pause().stop().destroy();
		assertEquals("Speed limit: 20.0 mph", time.findPreference("gps_checkspeed").getTitle().toString());

		// A pace in minutes per km is kept in m/s.
		click(time.findPreference("gps_checkspeed"));
		limit = next(time, SpeedLimitPrefs.class);
		((ListPreference) limit.get().findPreference("speedlimitformat")).setValue("minkm");
		limit.get().speedEditPref.setText("5");
		limit.pause().stop().destroy();
		assertEquals(3.333, GPSPrefs.getGpsCheckSpeed(main), 1e-3);
		assertEquals("Speed limit: 5.0 minkm", time.findPreference("gps_checkspeed").getTitle().toString());
	}
}
