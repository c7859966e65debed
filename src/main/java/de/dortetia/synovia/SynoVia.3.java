package de.dortetia.synovia;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import com.brinotor.android.nms.BrinotorMobileServices;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.InfoToast;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import geo.NauticalGeometry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import synovia.services.MapServiceConnection;
import synovia.services.OverlayServiceConnection;
import synovia.services.OverlayServiceConnection2;
import synovia.services.ResetClickListener;
import synovia.services.NmeaServiceConnection;
import ocharts.ipc.OchartsServiceConnection;
import app.track.ExtendedLocation;
import app.track.Track;
import app.track.TrackManager;
import app.track.NvDataManager;
import app.track.TrackPoint;
import app.track.WaypointManager;
import app.track.RouteArea;
import app.track.RouteManager;
import app.track.MapManager;

import app.gps.LoggerHost;
import app.gps.SentenceParser;

import app.settings.AppSettings;
import app.settings.EditorCompat;
import app.map.NullSafeStrings;
import app.files.Logger2;
import app.ui.BrinotorMapFragment;

public class SynoVia extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, LoggerHost {

	public static ArrayList<OverlayServiceConnection2> pluginConnections;
	public static boolean recording2;
	public static boolean routeActive;
	public static int dockMode;
	public static PointF lastPoint;
	public static GPSService gpsService;
	public static Context appContext;
	public static int currentTab;
	public static int defaultTab = 1;
	public static boolean exiting;
	public static boolean activityReady;
	public static boolean anchorActive;
	public static boolean anchorMode;
	public static MapServiceConnection mapPluginConnection;
	public static MapServiceConnection mapPluginConnection2;
	public static OchartsServiceConnection mapPlugin;
	public static MapFragmentBase mapFragment;
	public static Fragment dockFragment;
	public static int currentLayer;
	public static int lastHeight;
	public static boolean anchorFromWaypoint;
	/**
	 * The recording indicator image
	 */
	public static ImageView compassImage2;
	/**
	 * The route overlay image
	 */
	public static ImageView routeIndicator;
	public static boolean dialogShown;
	public static ArrayList<HashMap<String, String>> installedPlugins;
	public static MapManager anchorManager;
	public static ArrayList<String> excludedPackages;
	public static String currentPackage;
	/** The requested screen orientation */
	public static int lastRotation = -1;
	/** Rotation mode: 0 = portrait, 1 = landscape, 2 = as at start, 3 = auto */
	public static int defaultZoom = 3;
	public static Display defaultDisplay = null;
	public static boolean autoStart = false;
	public static boolean firstStart = true;
	public static int dockOffset = 0;
	public static boolean fullScreen = false;
	public static boolean exportInProgress;

	public NvDataManager dataManager;
	/**
	 * Shared preferences
	 */
	public SharedPreferences prefs;
	public IntentFilter screenFilter;
	public IntentFilter packageFilter;
	/**
	 * Receiver for screen on/off events
	 */
	public BroadcastReceiver screenReceiver;
	public BroadcastReceiver alarmReceiver;
	public RelativeLayout mapContainer;
	public IntentFilter connectivityFilter;
	public ArrayList<String> historyNames;
	public ScrollView scrollView;
	public ImageView bigImage;
	public ImageView depthIcon;
	/** The icon in the middle of the screen */
	public ImageView centreIcon;
	/**
	 * List containing all map plugin connections. They are disconnected
	 * in disconnectPlugins().
	 */
	public ArrayList<MapServiceConnection> mapPackages;
	public InfoToast displayHelper;
	public NmeaServiceConnection dataStore;
	public OverlayServiceConnection dialogFactory;
	public ImageView bottomButton;
	public ImageView arrowView;
	public ImageView bottomIcon;
	public ImageView bottomImage;
	public ImageView alarmStatusIcon;
	/** The ID of the menu resource to display */
	public int dockMenuId = R.menu.dock_menu;
	/**
	 * 3x3 matrix for inclination and rotation matrix calculation
	 */
	public float[] rotationMatrix = new float[9];
	public float[] inclinationMatrix = new float[9];
	/**
	 * Orientation: [0]=azimuth, [1]=pitch, [2]=roll
	 */
	public float[] orientationValues = new float[3];
	public int sensorAccuracy = 0;
	/**
	 * True while the GPS service start has been requested
	 */
	public boolean menuOpen = false;
	public boolean autoConnect = true;

	/**
	 * Tracks the screen state (on/off)
	 */
	public static class ScreenStateReceiver extends BroadcastReceiver
	{
		/**
		 * The screen is on by default.
		 */
		public static boolean screenOn = true;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			NullSafeStrings.toStringIfPresent(intent);

			// Any other action leaves screenOn unchanged.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				screenOn = true;
			}
			else
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				{
					screenOn = false;
				}
		}
	}

	public void connectPlugins()
	{
		// Drops existing bindings first, so calling this again does not bind a plugin twice.
		disconnectPlugins();

		if (mapPackages == null)
			mapPackages = new ArrayList<MapServiceConnection>();

		Context ctx = getApplicationContext();
		List<ResolveInfo> mapPluginClasses = NauticalGeometry.findPlugins(ctx, "synovia.intent.category.MAP_PLUGIN");
		MessageHandler mh = new MessageHandler();

		// Bind to all map plugins
		for (ResolveInfo pluginInfo : mapPluginClasses)
		{
			String pkgName = pluginInfo.activityInfo.packageName;

			// The filter's first category serves as the category of the bind intent.
			String filter = pluginInfo.filter.getCategory(0);
			MapServiceConnection msc = new MapServiceConnection(SynoVia.this, pkgName, null, mh);

			Intent tmpIntent = new Intent();
			tmpIntent.setClassName(pkgName, filter);

			Intent i3 = new Intent("synovia.intent.action.PICK_PLUGIN");
			i3.addCategory(filter);
			i3.setPackage(pkgName);

			bindService(i3, msc, Context.BIND_AUTO_CREATE);

			mapPackages.add(msc);
		}

		// If there are no map packages, delete the pkg preference
		if (mapPackages.size() == 0)
			AppSettings.setStMapPkg(SynoVia.this, null);

		// The oCharts connection is made whether or not any map plugin was found.
		mapPlugin = OchartsServiceConnection.connect(this, new MessageHandler());
	}

	/**
	 * Unbinds all map plugin connections.
	 */
	public final void disconnectPlugins()
	{
		if (mapPackages != null)
		{
			for (MapServiceConnection mapPlugin : mapPackages)
			{
				if (mapPlugin != null)
					try
					{
						// unbindService throws IllegalArgumentException for a connection that is
						// not bound; that case is ignored.
						unbindService(mapPlugin);
					} catch (IllegalArgumentException ex)
					{
					}
			}
			mapPackages.clear();
		}

		if (mapPlugin != null)
		{
			try
			{
				unbindService(mapPlugin);
			}
			catch (IllegalArgumentException ex)
			{
			}
			mapPlugin = null;
		}
	}

	public final void unbindServices()
	{
		if (dataStore != null)
			unbindService(dataStore);
		if (dialogFactory != null)
			unbindService(dialogFactory);
		if (mapPluginConnection != null)
			unbindService(mapPluginConnection);
		if (mapPluginConnection2 != null)
			unbindService(mapPluginConnection2);

		// The proprietary parser is dropped together with the service connections.
		SentenceParser.proprietaryParser = null;

		// Set all objects to null
		mapPluginConnection = null;
		dataStore = null;
		dialogFactory = null;
		mapPluginConnection2 = null;
	}

	/**
	 * Unbinds a plugin connection safely and excludes its package
	 * @param conn
	 */
	public void unbindPlugin(OverlayServiceConnection2 conn)
	{
		if (pluginConnections != null)
		{
			// The connection is taken out of the list before unbinding, so it is gone even if
			// unbinding fails.
			if (pluginConnections.contains(conn))
				pluginConnections.remove(conn);

			try {
				unbindService(conn);
			}
			catch (IllegalArgumentException iaex) {
				Logger2.logErrorWithException("SynoVia", "Error unbinding", iaex);
			}
		}

		if (excludedPackages == null)
			excludedPackages = new ArrayList<String>();

		// Exclude the plugin's package if it is installed
		for (int i = 0; i < installedPlugins.size(); i++)
			if (installedPlugins.get(i).get("pkg").equals(conn.pluginPackage))
			{
				excludedPackages.add(conn.pluginPackage);
				break;
			}
	}

	/**
	 * Handle a change in foreground/background state
	 *
	 * @param bForeground
	 *            True for going into foreground, false for switching into
	 *            background
	 */
	public void setForeground(boolean bForeground)
	{
		if (bForeground)
		{
			System.currentTimeMillis();

			// The pending dialog state is handled once and then cleared.
			if (dialogShown)
			{
				anchorManager.sortMaps(3);
				dialogShown = false;
			}

			// gpsFixed marks that the activity's sensor listeners are registered; the background
			// branch unregisters them only when it is true.
			gpsFixed = false;

			if (sensorManager == null)
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

			// Accelerometer and magnetometer are registered as a pair. The orientation sensor
			// below is used only when no accelerometer exists.
			if (!GPSService.gpsOnlyMode && hasAccelerometer)
			{
				sensorManager.registerListener(SynoVia.this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
				sensorManager.registerListener(SynoVia.this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
			}

			// Without an accelerometer, fall back to the orientation sensor
			if (!GPSService.gpsOnlyMode && hasOrientationSensor && !hasAccelerometer)
				sensorManager.registerListener(SynoVia.this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);

			if (hasPressureSensor)
				GPSPrefs.readAltitudeCorrection(getApplicationContext());

			// Temperature and humidity are registered whenever the device has them, even in
			// GPS-only mode.
			Sensor temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
			if (temperatureSensor != null)
				sensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);

			Sensor humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
			if (humiditySensor != null)
				sensorManager.registerListener(this, humiditySensor, SensorManager.SENSOR_DELAY_NORMAL);

			gpsFixed = true;

			if (gpsService != null)
			{
				gpsService.setUpdateInterval(sensorDelayMs, lastBearing);

				gpsService.registerSensors();
			}

			// Start GPS service
			else
				this.startGpsService();

			switchInfoFragment(currentTab);
			setToolbarMode(currentTab);

			dockMode = dockMode;
			adjustButtonLayout();

			DockFragment.setDockMode(dockMode);

			mapFragment.applyMapMode(dockMode);

			MapFragmentBase.refreshLocationOverlays();

			ScreenStateReceiver.screenOn = true;
			// Makes the track display reload after coming back to the foreground.
			TrackManager.needsReload = true;

			refreshDisplay();

			if (!routeActive)
				routeIndicator.setVisibility(View.INVISIBLE);
			else
				routeIndicator.setVisibility(View.VISIBLE);

			if (!recording2)
				compassImage2.setVisibility(View.INVISIBLE);
			else
				compassImage2.setVisibility(View.VISIBLE);
		}

		else
		{
			ScreenStateReceiver.screenOn = false;

			// Unregister the activity's sensor listeners
			if (gpsFixed)
			{
				sensorManager.unregisterListener(this);

				// cancelTriggerSensor needs API 18 (JELLY_BEAN_MR2).
				if (triggerSensor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					sensorManager.cancelTriggerSensor(null, triggerSensor);

				gpsFixed = false;
				currentSpeed = 0.0;
				requestCount = 0;

				locationHelper.setMagneticHeading(0.0);
			}

			// Unless the service keeps its sensors, remove them
			if (gpsService != null && !GPSService.sensorsSuspended)
			{
				if (gpsService.accelerometer != null)
				{
					gpsService.sensorManager.unregisterListener(gpsService, gpsService.accelerometer);
					gpsService.accelerometer = null;
				}
				if (gpsService.magnetometer != null)
				{
					gpsService.sensorManager.unregisterListener(gpsService, gpsService.magnetometer);
					gpsService.magnetometer = null;
				}
				if (gpsService.barometer != null)
				{
					gpsService.sensorManager.unregisterListener(gpsService, gpsService.barometer);
					gpsService.barometer = null;
				}
			}

			// Use the background update interval when nothing needs frequent fixes
			if (gpsService != null && !exiting && !GPSService.trackingDisabled && !recording2)
				gpsService.setUpdateInterval(updateIntervalMs, minAccuracy);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" })
	public void toggleFullscreen() {
		// The caller flips fullScreen first; this method only applies and saves the current value.
		if (fullScreen)
		{
			// From KitKat on, only the translucent status flag is cleared. Older versions set
			// FLAG_FULLSCREEN instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				Window w = getWindow();
				WindowManager.LayoutParams attrs = w.getAttributes();

				attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

				w.setAttributes(attrs);
			}
			else
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}

			// commitAllowingStateLoss also commits after the state was saved, at the risk that the
			// change is lost on restore.
			getSupportFragmentManager().beginTransaction().show(dockFragment).commitAllowingStateLoss();
			mapContainer.setVisibility(View.GONE);
			mapFragment.setExtraPositionVisible(false);
			ActionBar ab = getSupportActionBar();
			if (ab != null)
				ab.hide();
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			getSupportFragmentManager().beginTransaction().show(dockFragment).commitAllowingStateLoss();
			mapContainer.setVisibility(View.VISIBLE);
			mapFragment.setExtraPositionVisible(true);
			ActionBar ab = getSupportActionBar();
			if (ab != null)
				ab.show();
		}

		centreIcon.setVisibility(View.GONE);

		// Save full screen state in prefs
		Context ctx = getAppContext();
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		// Stored under "fullscreen" so the mode is known on the next start.
		prefsEditor.putBoolean("fullscreen", fullScreen);
		EditorCompat.applyEditor(prefsEditor);

		SynoVia.refreshDisplay();
	}

	@Override
	public boolean isRecording()
	{
		boolean expired;

		// Without a verticalRateCalc this always reports false.
		if (locationHelper.verticalRateCalc == null)
			expired = false;
		else
			expired = locationHelper.verticalRateCalc.isExpired();

		return expired;
	}

	/**
	 * Gets the current fix state
	 */
	@Override
	public int getState()
	{
		return locationHelper.fixState;
	}

	/**
	 * Chooses the screen orientation from the "rotation" preference.
	 */
	public final void initOrientation() {
		// Get screen metrics
		defaultDisplay = this.getWindowManager().getDefaultDisplay();
		int width = defaultDisplay.getWidth();
		int height = defaultDisplay.getHeight();

		int phoneOrientation = getResources().getConfiguration().orientation;
		defaultDisplay.getOrientation();
		// A square display counts as portrait.
		lastRotation = (width > height) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		Context ctx = getAppContext();
		String rotationMode = PreferenceManager.getDefaultSharedPreferences(ctx).getString("rotation", "atstart");

		// The default "atstart" keeps the start orientation. An unknown value gives landscape (1)
		// on tablets and portrait (0) otherwise.
		if (rotationMode.equalsIgnoreCase("portrait"))
			defaultZoom = 0;
		else if (rotationMode.equalsIgnoreCase("landscape"))
			defaultZoom = 1;
		else if (rotationMode.equalsIgnoreCase("atstart"))
			defaultZoom = 2;
		else if (rotationMode.equalsIgnoreCase("auto"))
			defaultZoom = 3;
		else if (isTabletLayout(getAppContext()))
			defaultZoom = 1;
		else
			defaultZoom = 0;

		// Keep the orientation the screen had at start
		if (defaultZoom == 2)
		{
			setRequestedOrientation(lastRotation);
		}

		else
			if (defaultZoom == 0)
			{
				lastRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			else
				if (defaultZoom == 1 || defaultZoom == 3)
				{
					lastRotation = ActivityInfo.SCREEN_ORIENTATION_USER;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
	}

	@Override
	public ExtendedLocation getLastLocation()
	{
		return getActiveGpsSource().fix;
	}

	/** Activates or deactivates routing mode. */
	public void toggleRoute()
	{
		routeActive = !routeActive;

		if (routeActive)
		{
			routeIndicator.setVisibility(View.VISIBLE);

			// Switch to the first tab, remembering the previous one
			if (currentTab != 0)
				defaultTab = currentTab;

			currentTab = 0;
			if (!isTabletLayout(this))
				setToolbarMode(currentTab);

			switchInfoFragment(currentTab);

			if (!exportInProgress)
			{
				dockMode = 3;
				adjustButtonLayout();

				if (currentTab == 0)
					mapFragment.applyMapMode(dockMode);

				MapFragmentBase.dialogShowing = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("onroute_maptargettop", false);
				MapFragmentBase.waypointDialogShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("onroute_keeplight", false);
				MapFragmentBase.tideDialogShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("onroute_asymmetricposition", false);

				mapFragment.readPreferences();
			}

			// Reset route state and find the nearest route position
			RouteManager.resetState();

			RouteManager.findClosestPosition(0, false);

			// Ask whether to restart the route when in its middle
			if (RouteManager.routePosition > 0 && RouteManager.routePosition < RouteManager.getCurrentRoute().pointCount - 1)
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setMessage(R.string.rte_atstart);
				alertDialog.setPositiveButton(R.string.yes, null);
				alertDialog.setNegativeButton(R.string.no, new ResetClickListener(this));
				alertDialog.show();
			}

			RouteManager.onLocationUpdate();

			AppSettings.setRouteVisible(getAppContext(), true);
		}

		// deactivate route
		else
		{
			WaypointManager.pendingWpt = null;
			routeIndicator.setVisibility(View.INVISIBLE);

			RouteManager.setCorridorAlarm(false);
			if (RouteManager.corridorAlarm != null)
			{
				RouteManager.corridorAlarm.setEnabled(false);
				RouteManager.corridorAlarm = null;
			}
			MapFragmentBase.dialogShowing = false;
			MapFragmentBase.waypointDialogShown = false;
			MapFragmentBase.tideDialogShown = false;
		}

		if (gpsService != null)
		{
			// Show or remove the route notification
			boolean ongoing = routeActive;
			// The same id must be used to show and to cancel the route notification.
			int NOTIFY_TRACKS = 12;
			if (ongoing)
				gpsService.showTrackingNotification(NOTIFY_TRACKS);
			else
			{
				// The service stays in the foreground while gpsdClient is set.
				if (gpsService.gpsdClient == null)
					gpsService.stopForeground(true);
				NotificationManager notificationManager = (NotificationManager) gpsService.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(NOTIFY_TRACKS);
			}
		}
	}

	/** Toggles the recording state */
	public void toggleRecording()
	{
		recording2 = !recording2;
		AppSettings.setRunTrack(this, recording2);

		if (recording2)
		{
			// Re-reads the flag just stored, so recording2 ends up matching what AppSettings
			// holds.
			recording2 = AppSettings.isRunTrack(appContext);
			currentLayer = GPSPrefs.getTrackSplit(appContext);
			lastHeight = GPSPrefs.getTrackMode(appContext);
			autoStart = false;

			long inactivityInterval;

			Context ctx = getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

			String trackResetValue = prefs.getString("trackreset", "60");
			try
			{
				inactivityInterval = Integer.valueOf(trackResetValue);
			} catch (NumberFormatException ex)
			{
				inactivityInterval = 60; // default of 60 minutes
			}

			// Start a new track if the last point is older than the reset interval
			if (inactivityInterval != 0L)
			{
				long lastTimestamp = 0L;
				Track currentTrack;
				if (TrackManager.getCurrentTrack() != null && (currentTrack = TrackManager.getCurrentTrack()).points.size() > 0)
				{
					ArrayList<TrackPoint> trackPoints = currentTrack.points;

					lastTimestamp = trackPoints.get(trackPoints.size() - 1).time;
				}

				// Elapsed whole minutes use integer division, so a point 60 min 59 s old counts as
				// 60 and starts no new track with the default of 60; at 90 minutes (5,400,000 ms)
				// the check gives 90 > 60. A timestamp of 0 means no points, so no new track is
				// created.
				if (lastTimestamp > 0L && (System.currentTimeMillis() - lastTimestamp) / 1000L / 60L > inactivityInterval)
				{
					TrackManager.createTrack(true);
					AppSettings.setLastTrackSelection(getAppContext(), TrackManager.selectedIndex);
					AppSettings.setLastTrackId(getAppContext(), TrackManager.getCurrentTrack().id);
				}
			}

			if (lastHeight == 1)
			{
				autoStart = true;
				TrackManager.clearFilter();
				AppSettings.setRunTrackForWpt(getAppContext(), -1L);
			} else
				if (lastHeight == 2)
				{
					autoStart = true;
					TrackManager.clearFilter();
					MapFragmentBase.refreshLocationOverlays();
				}

			// Only a nonzero track mode combined with a nonzero split gets a fresh track; it is
			// filed in trackGroups under the key -1, which the stop path skips.
			if (lastHeight != 0 && currentLayer != 0)
			{
				// Create a new track and register it under the key -1
				TrackManager.createTrack(true);
				Long lastSelectedId = TrackManager.getCurrentTrack().id;

				TrackManager.trackGroups.put(-1L, lastSelectedId);

				AppSettings.setLastTrackSelection(getAppContext(), TrackManager.selectedIndex);
				AppSettings.setLastTrackId(getAppContext(), TrackManager.getCurrentTrack().id);
			}

			compassImage2.setVisibility(View.VISIBLE);
		} else
		{
			if (autoStart && lastHeight == 1)
				TrackManager.startTrack(getApplicationContext(), TrackManager.getCurrentTrack().id, null);
			else
				if (autoStart && lastHeight == 2 && TrackManager.getTrackIds().size() > 0)
					for (Long trackState : TrackManager.getTrackIds())
					{
						// Skips the -1 entry added when recording started.
						if (trackState == -1L)
							continue;

						TrackManager.startTrack(getApplicationContext(), trackState, null);
					}

			autoStart = false;

			AppSettings.setRunTrackForWpt(getAppContext(), -1L);
			AppSettings.setLastTrackSelection(getAppContext(), TrackManager.selectedIndex);
			compassImage2.setVisibility(View.INVISIBLE);

			// Stopping the recording also ends an active route; toggleRoute flips routeActive back
			// to false.
			if (routeActive)
				toggleRoute();
		}

		if (gpsService != null)
			gpsService.setLoggingEnabled(recording2);
	}

	/**
	 * Displays a permission hint. After dismissal, the permissions are
	 * rechecked.
	 *
	 * @param requestString
	 *            Names the missing permission
	 */
	public void showPermissionHint(String requestString)
	{
		if (displayHelper == null)
			displayHelper = new InfoToast(this);

		// The callback replaces any earlier one, so only the latest hint triggers the permission
		// recheck.
		displayHelper.listener = new InfoToast.ActionCallback()
		{
			@Override
			public void onAction(Parcelable result)
			{
				checkPermissions();
			}
		};

		CharSequence text = "";
		CharSequence infoText = this.getResources().getText(R.string.permission_get);

		// An unknown requestString leaves the text empty, so only the info text is shown.
		if (requestString.equals("writeStorageProblem"))
			text = this.getResources().getText(R.string.permission_write);

		else
			if (requestString.equals("readSmsProblem"))
				text = this.getResources().getText(R.string.permission_sms);

			else
				if (requestString.equals("readIdProblem"))
					text = this.getResources().getText(R.string.permission_id);

		displayHelper.showMessage(text.toString(), infoText.toString());
	}

	@Override
	public boolean restartGps()
	{
		if (gpsService != null)
			gpsService.restartForGpsMode();

		// Always returns false, whether or not a service was restarted.
		return false;
	}

	/**
	 * Starts the GPS service and binds to it.
	 *
	 * @return false if a start was already requested
	 */
	public boolean startGpsService()
	{
		// Repeated calls are refused while a start is pending. Here menuOpen is reset only when
		// startService throws in the waiting branch.
		if (this.menuOpen)
			return false;

		this.menuOpen = true;

		// A running instance is stopped first, so the service always starts fresh.
		if (isServiceRunning())
			stopAndUnbindService();

		Intent intent = new Intent(getApplicationContext(), GPSService.class);
		intent.setFlags(intent.getFlags());

		// From Android 8.0 on, a service may not be started from the background,
		// so wait a little for the app to come to the foreground first
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
			ActivityManager.getMyMemoryState(myProcess);
			boolean background = myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			if (background) {
				int counter = 0;
				// Polls at most 10 times with 50 ms sleeps, about 500 ms, then tries to start even
				// if the app is still in the background. On Android 8.0 and later that throws, and
				// the exception is logged.
				while (background && counter < 10) {
					counter++;
					try {
						Thread.sleep(50L);
					}
					catch (InterruptedException exc) {
						Logger2.logErrorWithException("SynoVia", "Exception.", exc);
					}
					ActivityManager.getMyMemoryState(myProcess);
					background = myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}

				try {
					startService(intent);
				} catch (Exception exc) {
					Logger2.logErrorWithException("SynoVia", "Exception.", exc);
					menuOpen = false;
				}
			}

			else
				startService(intent);
		}

		else
			startService(intent);

		Intent bindIntent = new Intent(getApplicationContext(), GPSService.class);
		// Flag 0 means binding does not create the service; it relies on the startService call
		// above.
		bindService(bindIntent, gpsConnection, 0);

		return true;
	}

	/**
	 * Sets up the Brinotor chart and map fragment.
	 */
	public final void initBrinotor() {

		// The help dialog is shown once, then "firsttimenavionics" is stored as false.
		if (this.autoConnect) {
			this.showHelpDialog(2);
			AppSettings.setBoolean(this, "firsttimenavionics", false);
		}

		RouteArea ma = MapManager.currentMap;

		// Add the Brinotor chart if it is not in the chart list yet
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			boolean found = false;
			for (RouteArea m : MapManager.charts)
			{
				if (m.source.endsWith("brinotor"))
				{
					found = true;
					break;
				}
			}

			if (!found)
				MapManager.addMapFile("Brinotor.brinotor", null, 0L);
		}

		replaceMapFragment(true);
		if (mapFragment instanceof BrinotorMapFragment) {
			Handler h = new Handler();
			// Runs 200 ms after the fragment replacement, not in the same pass.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					BrinotorMobileServices.brinotorUser();
				}
			}, 200);
		}
	}
}
