/*
 * Reads the user's settings, directly from the default shared preferences and through the
 * GPSPrefs, AppSettings, SMSPrefs and HTTPPrefs helpers. It copies them into static fields of
 * SynoVia, MainTabActivity, GpsState, SentenceParser, RouteManager and AisManager. Everything
 * happens in one pass inside run. The GPS filter and altitude settings are applied only when
 * MainTabActivity.locationHelper exists at that moment.
 */
package synovia.services;

import android.content.Context;
import android.preference.PreferenceManager;

import app.gps.SentenceParser;
import app.settings.AppSettings;
import app.track.AisManager;
import app.track.GpsState;
import app.track.RouteManager;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.HTTPPrefs;
import de.dortetia.synovia.prefs.SMSPrefs;

public class PreferencesLoader implements Runnable {

	@Override
	public void run() {
		// Lowers the priority of whichever thread runs this, and that thread keeps the lowered
		// priority afterward.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		final Context appContext = SynoVia.getAppContext();
		final int defaultIndex = GPSPrefs.DEFAULT_INDEX;
		PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("gpssavetime", false);
		// When no locationHelper exists yet, the filter, altitude, accuracy, minimum-speed and
		// wind settings are skipped, and this run does not try again.
		if (MainTabActivity.locationHelper != null) {
			final GpsState locationHelper = MainTabActivity.locationHelper;
			locationHelper.filtersEnabled= PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("filteruse", true);
			MainTabActivity.locationHelper.applyAltitudeOffset= PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("altcorrect", true);
			MainTabActivity.locationHelper.setAltitudeOffset(GPSPrefs.getAltCorrection(SynoVia.getAppContext()));
			SentenceParser.defaultError = GPSPrefs.getMaxAccuracy(SynoVia.getAppContext());
			// minSpeed is static, so it applies to every GpsState rather than only this helper.
			GpsState.minSpeed=GPSPrefs.getMinSpeed(SynoVia.getAppContext());
			locationHelper.useWind = GPSPrefs.isWindUse(appContext);
			GPSPrefs.getMinSatellites(SynoVia.getAppContext());
		}
		SynoVia.useSensorAltitude = GPSPrefs.isPressureUse(SynoVia.getAppContext());
		SynoVia.logMode = GPSPrefs.getLogMode(SynoVia.getAppContext());
		SynoVia.smsLogMode = GPSPrefs.getSmsLogMode(SynoVia.getAppContext());
		SynoVia.neverOnline = AppSettings.isNeverOnline(SynoVia.getAppContext());
		MainTabActivity.useCompass = GPSPrefs.isCompassUse(SynoVia.getAppContext());
		GPSPrefs.init(SynoVia.getAppContext());
		final boolean isReadyToRun = SynoVia.activityReady;
		SMSPrefs.isSmsWithLog(SynoVia.getAppContext());
		SynoVia.centerSmsWaypoint = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("center_sms_wpt", false);
		SynoVia.showSmsCommands = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("sms_show_commands", false);
		SynoVia.smsWaypointSound = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("sound_sms_wpt", false);
		SynoVia.labelSmsWaypoint = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("label_sms_wpt", true);
		HTTPPrefs.getHttpPrefs(SynoVia.getAppContext()).getBoolean("http_with_log", false);
		// parseInt has no catch here. A non-numeric value throws NumberFormatException, which ends
		// run and leaves every later field unchanged.
		SynoVia.fallbackMap = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("fallbackmap", "0"));
		// The stored values are in seconds and are converted to milliseconds with long arithmetic;
		// for example, 5 s becomes 5000 ms.
		MainTabActivity.gpsIntervalMs = 1000L * GPSPrefs.getGpsTimeSeconds(SynoVia.getAppContext());
		MainTabActivity.gpsBackgroundIntervalMs = 1000L * GPSPrefs.getGpsTimeBgSeconds(SynoVia.getAppContext());
		MainTabActivity.gpsMinDistance = GPSPrefs.getGpsTimeDistance(SynoVia.getAppContext());
		MainTabActivity.gpsBackgroundMinDistance = GPSPrefs.getGpsTimeBgDistance(SynoVia.getAppContext());
		PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("nmeaonlyuse", false);
		GPSPrefs.isNmeaOnboard(SynoVia.getAppContext());
		SynoVia.dockMode = AppSettings.getDockMode(SynoVia.getAppContext());
		SynoVia.autoDock = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("dockautoview", false);
		SynoVia.defaultTab = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getInt("tabselected", 0);
		SynoVia.useRouteCorridor = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("useroutecorridor", false);
		SynoVia.corridorAlarmSingle = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("usecorridoralarmsingle", true);
		SynoVia.fullScreen = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("fullscreen", false);
		SynoVia.pendingAction = GPSPrefs.getPendingAction(SynoVia.getAppContext());
		// The value is stored as a string. A non-numeric or null value falls back to 0, so "3"
		// gives 3 and "abc" gives 0.
		final String string = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("trackflatten", "0");
		int trackFlatten = 0;
		try {
			trackFlatten = Integer.valueOf(string);
		} catch (NumberFormatException ex) {}
		SynoVia.trackFlatten = trackFlatten;
		final boolean isReadyToRun2 = SynoVia.activityReady;
		SynoVia.trackDescUpdate = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("trackdescupdate", false);
		RouteManager.calculateSpeed = AppSettings.getCalculateSpeed(SynoVia.getAppContext());
		// The AIS alarm settings are static on AisManager and so are shared by all its users.
		AisManager.cpaLimit = AppSettings.getAisAlarmDistance(SynoVia.getAppContext());
		AisManager.dontAlarmMoored = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("aisdontalarmmooring", false);
		AisManager.dontShowMoored = AppSettings.isAisDontShowMooring(SynoVia.getAppContext());
	}

	/**
	 * Takes the SynoVia instance but keeps no reference to it; every read goes through
	 * SynoVia.getAppContext().
	 */
	public PreferencesLoader(SynoVia track) {}

}
