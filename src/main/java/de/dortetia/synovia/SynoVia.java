package de.dortetia.synovia;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import de.dortetia.synovia.display.DisplayHelper;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.GoToFragment;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.gps.GpsdService;
import de.dortetia.synovia.sailtimer.R;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import synovia.services.MapServiceConnection;
import synovia.services.OverlayServiceConnection;
import synovia.services.OverlayServiceConnection2;
import synovia.services.GpsServiceConnection;
import synovia.services.NmeaServiceConnection;
import synovia.services.ImportDownloadThread;
import synovia.services.ImportResultHandler;
import synovia.services.TrackActionOneListener;
import synovia.services.CloseDialogListener2;
import synovia.services.TrackActionThreeListener;
import synovia.services.TrackActionTwoListener;
import app.track.SmsTracker;
import app.track.TrackingHub;
import app.track.ExtendedLocation;
import app.track.AisManager;
import app.track.TrackManager;
import app.track.NvDataManager;
import app.track.TrackPoint;
import app.track.TrackManager2;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.track.RouteManager;
import app.track.WindDataManager;
import app.track.ChartHolder;
import app.track.MapManager;
import app.track.GpsState;
import app.ui.CompassFragment;
import app.ui.BigViewFragment;
import app.ui.GotoSailingFragment;
import app.overlay.PointerOverlay;
import app.gps.BluetoothGpsLink;
import app.gps.NmeaFileReader;
import app.gps.LoggerHost;
import app.gps.SentenceParser;
import app.settings.AppSettings;
import app.settings.EditorCompat;
import app.geo.GeoPoint;
import app.files.Logger2;
import app.map.NullSafeStrings;
import storage.StorageMetrics;

/**
 * Main activity. Most state lives in static fields so that fragments, receivers and the GPS
 * service can read it without holding a reference to this instance.
 */
public class SynoVia extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, LoggerHost {

    public static WindDataManager appHelper;
    public static ArrayList<OverlayServiceConnection2> pluginConnections;
    public static boolean recording2;
    public static boolean routeActive;
    public static int dockMode;
    public static int currentLayer;
    public static int gotoState;
    public static double lastSpeed;
    public static PointF anchorPosition;
    public static String defaultSmsPackage;
    public static PointF panOffset;
    public static TrackPoint displayPrefs;
    public static boolean resumed;
    public static GPSService gpsService;
    public static boolean inMultiWindowMode;
    public static Context appContext;
    public static int alarmMode;
    public static int currentTab;
    public static int defaultTab = 1;
    public static float currentBearing;
    public static boolean reviewPending;
    public static boolean exiting;
    public static boolean fullScreen;
    public static boolean anchorMode;
    public static boolean connectivityFlag;
    public static boolean anchorActive;
    public static boolean navKeeperRunning;
    public static boolean anchorFromWaypoint;
    public static boolean dayMode;
    public static Waypoint anchorData;
    public static Bundle savedState;
    public static MapServiceConnection mapPluginConnection;
    public static MapServiceConnection mapPluginConnection2;
    public static StorageMetrics storageMetrics;
    public static MapFragmentBase mapFragment;
    public static Fragment dockFragment;
    public static Fragment currentFragment;
    public static int lastHeight;
    public static int lastWidth;
    public static boolean activityReady;
    public static String currentPackage;
    public static ImageView compassImage2;
    public static ImageView routeIndicator;
    public static List<String> allowedLogPrefixes;
    public static ImageView anchorActiveIcon;
    public static ImageView gpsOkImage;
    public static Handler uiHandler;
    public static ImageView gpsNotImage;
    public static boolean suppressMap;
    public static RouteManager alarmController2;
    public static ArrayList<HashMap<String, String>> pluginList;
    public static TrackManager navigationState;
    public static ArrayList<HashMap<String, String>> installedPlugins;
    public static TrackManager2 trackManager2;
    public static ArrayList<HashMap<String, String>> extraEntries;
    public static MapManager anchorManager;
    public static ArrayList<String> excludedPackages;
    public static AisManager aisCache;
    public static PointF lastPoint;
    public static WaypointManager alarmController;
    public static String lastMessage;
    /**
     * Shown code only changes this object in place through set() and never replaces it, so other
     * code holding the reference sees anchor changes.
     */
    public static Location anchorLocation = new Location("Anchor");
    public static int lastRotation = -1;
    public static int defaultZoom = 3;
    public static Display defaultDisplay = null;
    public static boolean autoRotate = false;
    public static boolean followMode = false;
    public static boolean needsRedraw = false;
    public static boolean autoStart = false;
    public static boolean dayMode2 = false;
    public static boolean autoDock = true;
    public static boolean canSwitch = true;
    public static int pendingAction = 0;
    public static boolean firstStart = false;
    public static boolean navigating = false;
    public static boolean gpsReady = false;
    public static boolean reloadNeeded = false;
    public static boolean keepScreenOn = true;
    public static boolean dialogShown = false;
    /**
     * The quoted parts are literal text, so only the date is formatted. Locale.US keeps the digits
     * ASCII whatever the device language is.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("'nmea_'yyyy-MM-dd'.log'", Locale.US);
    public static boolean exportInProgress = false;
    public static boolean gpxExporting = false;
    public static boolean exportDone = false;
    public static boolean freeMapsOnly = true;
    public static boolean reloadPending = false;
    public static boolean gpsDebug = false;
    public static long lastUpdateMillis = 0;
    public static boolean companionInstalled = false;
    public static double lastAnchorDistance = 0;
    public static boolean brinotorActive = false;
    public static boolean brinotorEnabled = false;

    static {
        new SimpleDateFormat("'gpx_'yyyy-MM-dd'.gpx'", Locale.US);
    }

    public ImageView bottomIcon2;
    public NvDataManager dataManager;
    public TrackingHub config;
    public SharedPreferences prefs;
    public IntentFilter screenFilter;
    public IntentFilter connectivityFilter;
    public BroadcastReceiver gpsReceiver, screenReceiver;
    public BroadcastReceiver alarmReceiver;
    public RelativeLayout mapContainer;
    public PackageChangeReceiver packageReceiver;
    public IntentFilter packageFilter;
    public ArrayList<String> historyNames;
    public DrawerLayout drawerLayout;
    public ScrollView scrollView;
    public ActionBarDrawerToggle drawerToggle;
    public ImageView depthIcon, bigImage, bottomButton, bottomImage, alarmStatusIcon;
    public float[] geomagnetic, accelValues;
    public boolean autoSave;
    public boolean layoutPending;
    public ArrayList<MapServiceConnection> mapConnections;
    public DisplayHelper displayHelper;
    public NmeaServiceConnection nmeaConnection;
    public OverlayServiceConnection overlayConnection;
    public ImageView anchorImage, compassImage, iconTop, arrowView, arrowIcon, centreIcon;
    public int dockCount = 3;
    public String showPointsAction = "de.dortetia.synovia.action.SHOW_POINTS";
    public int dockMenuId = R.menu.dock_menu;
    public boolean mapReady = false;
    public boolean mapLocked = false;
    public float[] rotationMatrix = new float[9];
    public float[] inclinationMatrix = new float[9];
    public float[] orientationValues = new float[3];
    public int displayMode = 0;
    public boolean menuOpen = false;
    public boolean autoConnect1st = true;
    /**
     * Binds the GPS service and gives one GpsMessageHandler to the service, the Bluetooth link,
     * the file reader and gpsd, so all of them report to this activity.
     */
    public final ServiceConnection gpsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GPSService thisService = ((GPSService.LocalBinder) service).getService();
            menuOpen = false;
            gpsService = thisService;

            GpsMessageHandler handler = new GpsMessageHandler(SynoVia.this);
            GPSService.uiHandler = handler;
            /** Bluetooth client **/
            BluetoothGpsLink btClient = thisService.btClient;
            if (btClient != null) {
                BluetoothGpsLink.handler = handler;
                // The handler is assigned before connect() so that message 1005 from a failed
                // connect has a target.
                if (!btClient.connect()) {
                    Message.obtain(BluetoothGpsLink.handler, 1005).sendToTarget();
                }
            }
            /** File simulator **/
            NmeaFileReader fileReader = thisService.fileReader;
            if (fileReader != null) {
                NmeaFileReader.handler = handler;
                // A reader that is already running is left alone. Message 1004 is posted only when
                // a start was attempted and failed.
                if (!fileReader.running && !fileReader.startReading()) {
                    if (NmeaFileReader.handler != null) {
                        Message.obtain(NmeaFileReader.handler, 1004).sendToTarget();
                    }
                }
            }
            GpsdService.handler = handler;

            /** location services mode **/
            if (thisService.gpsMode == 1 || thisService.gpsMode == 2) {
                if (!thisService.getLocationManager().isProviderEnabled("gps") && GPSService.uiHandler != null) {
                    Message.obtain(GPSService.uiHandler, 1003).sendToTarget();
                }
            } else if (GPSService.uiHandler != null) {
                Message.obtain(GPSService.uiHandler, 1000).sendToTarget();
            }

            // This is re-applied on every bind, so a rebound service gets the current interval and
            // bearing.
            gpsService.setUpdateInterval(MainTabActivity.sensorDelayMs, MainTabActivity.lastBearing);
            autoSave = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            gpsService = null;
            autoSave = false;
        }

        @Override
        public String toString() {
            return "gpsService";
        }
    };

    /**
     * Runs its gates in order: exit, location fallback, map not initialised, screen off, anchor
     * capture, 800 ms throttle. Any gate can end the call before the icons are touched.
     */
    public static void refreshDisplay() {
        if (exiting) {
            return;
        }
        if (gpsService != null) {
            MainTabActivity.locationHelper = GPSService.sensorData;
        } else {
            if (MainTabActivity.locationHelper == null) {
                MainTabActivity.locationHelper = new GpsState();
            }
            // Without the service, fall back to the last stored location.
            double lat = AppSettings.getLastLatD(getAppContext());
            double lon = AppSettings.getLastLonD(getAppContext());
            Location simLo = new Location("start");
            simLo.setLatitude(lat);
            simLo.setLongitude(lon);
            simLo.setAccuracy(999.0f);
            MainTabActivity.locationHelper.onLocation(simLo);
            MainTabActivity.locationHelper.fixState = 0;
        }
        // A map that is null does not block the update. Only one that exists but is not yet
        // initialised does.
        if (SynoVia.mapFragment != null) {
            if (!SynoVia.mapFragment.initialized) {
                return;
            }
        }
        // With the screen off and no multi-window, no views are updated. Only the optional
        // broadcast is sent.
        if (!ScreenStateReceiver.screenOn && !SynoVia.inMultiWindowMode) {
            //Only if activity ready and in background
            if (activityReady && getActiveGpsSource().simulated && SynoVia.companionInstalled) {
                Intent tick = new Intent();
                tick.setAction("de.dortetia.synovia.wind.update");
                tick.putExtra("winddir", getActiveGpsSource().bearingDeg);
                double speedMs = getActiveGpsSource().speedMs;
                // m/s to knots
                tick.putExtra("windspeed", speedMs / 0.51444);
                LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(tick);
            }
            if (firstStart) {
                firstStart = false;
            }
            return;
        }
        // The current position is stored once, on the first call with fixState 1. Clearing the
        // flag prevents a second waypoint.
        if (anchorMode) {

            if (getActiveGpsSource().fixState == 1) {
                WaypointManager.addCurrentPosition();
                MapFragmentBase.setViewMode(15);
                anchorMode = false;
            }
        }
        // These returns come before lastUpdateMillis is written, so a call blocked here does not
        // use up the next throttle slot.
        if (SynoVia.compassImage2 == null) {
            return;
        }
        /** Update interval for UI **/
        if (System.currentTimeMillis() - lastUpdateMillis < 800) {
            return;
        }
        lastUpdateMillis = System.currentTimeMillis();

        if (SynoVia.recording2) {
            SynoVia.compassImage2.setVisibility(View.VISIBLE);
        } else {
            SynoVia.compassImage2.setVisibility(View.GONE);
        }
        // fixState values other than 0 and 1 leave both GPS icons as they were.
        switch (MainTabActivity.locationHelper.fixState) {
            case 0:
                SynoVia.gpsOkImage.setVisibility(View.INVISIBLE);
                SynoVia.gpsNotImage.setVisibility(View.VISIBLE);
                break;
            case 1:
                SynoVia.gpsOkImage.setVisibility(View.VISIBLE);
                SynoVia.gpsNotImage.setVisibility(View.INVISIBLE);
                break;
        }

        // On tab 0 or a tablet layout, the map, the dock and the fragment are refreshed later on
        // the main thread. Otherwise only the fragment is updated, directly on the calling thread.
        if (currentTab == 0 || isTabletLayout(getAppContext())) {
            final Handler handler1 = new Handler(Looper.getMainLooper());
            handler1.post(new Runnable() {
                @Override
                public void run() {
                    MapFragmentBase.refreshMap();
                    DockFragment.showDock();

                    if(currentFragment instanceof CompassFragment){
                            CompassFragment.updateDisplay();
                    } else if (currentFragment instanceof BigViewFragment) {
                            BigViewFragment.invalidateViews();
                    } else if (currentFragment instanceof GoToFragment){
                            GoToFragment.updateDisplay();
                    } else if (currentFragment instanceof GotoSailingFragment){
                        GotoSailingFragment.updateDisplay();
                    }
                }
            });
        } else if (currentFragment!=null) {
            if(currentFragment instanceof CompassFragment){
                CompassFragment.updateDisplay();
            } else if (currentFragment instanceof BigViewFragment) {
                BigViewFragment.invalidateViews();
            } else if (currentFragment instanceof GoToFragment){
                GoToFragment.updateDisplay();
            } else if (currentFragment instanceof GotoSailingFragment){
                GotoSailingFragment.updateDisplay();
            }
        }
    }

    /**
     * Modes 2 and 5 both store gotoState 2. Mode 2 also sets view mode 1. Mode 0 stops both alarm
     * services. Other values do nothing. Modes 2 and 5 need a non-null mapFragment and
     * WaypointManager.currentWpt.
     */
    public static void setTrackingMode(int wptMode) {
        if (wptMode == 2) {
            SynoVia.gotoState = 2;
            AppSettings.setViewMode(SynoVia.getAppContext(), 1);
            WaypointManager.setMode(2);
            ChartHolder std = new ChartHolder();
            std.addLayer(WaypointManager.currentWpt.toTrackPoint());
            RouteManager.currentState = std;
            // The persisted value is gotoState, not wptMode, so mode 5 is saved as 2.
            AppSettings.setWptMode(SynoVia.getAppContext(), SynoVia.gotoState);
            SynoVia.mapFragment.activateGpsNavigation();
            // Preferences and map state are already updated at this point. Without a service, only
            // the corridor routing switch is skipped.
            if (SynoVia.gpsService == null) {
                return;
            }
            SynoVia.gpsService.setCorridorRouting(true);
            return;
        }
        if (wptMode == 5) {
            SynoVia.gotoState = 2;
            WaypointManager.setMode(2);
            ChartHolder std = new ChartHolder();
            std.addLayer(WaypointManager.currentWpt.toTrackPoint());
            RouteManager.currentState = std;
            AppSettings.setWptMode(SynoVia.getAppContext(), SynoVia.gotoState);
            SynoVia.mapFragment.activateGpsNavigation();
            if (SynoVia.gpsService == null) {
                return;
            }
            SynoVia.gpsService.setCorridorRouting(true);
        } else if (wptMode == 0) {
            SynoVia.gotoState = 0;
            WaypointManager.setMode(0);
            if (mapFragment != null) {
                mapFragment.setMapContainerMode(0);
            }
            SynoVia.getAppContext().stopService(new Intent(SynoVia.getAppContext(), WaypointAlarmService.class));
            SynoVia.getAppContext().stopService(new Intent(SynoVia.getAppContext(), CorridorRoutingAlarmService.class));
            RouteManager.currentState = null;
            AppSettings.setWptMode(SynoVia.getAppContext(), SynoVia.gotoState);
            if (SynoVia.gpsService == null) {
                return;
            }
            SynoVia.gpsService.setCorridorRouting(false);
        }
    }

    /**
     * Only connections whose sensorType equals type are restarted. A failure on one connection is
     * logged and the loop goes on to the next.
     */
    public static void restartSensors(int type, boolean global) {

        if (SynoVia.gpsService == null || SynoVia.gpsService.pluginConnections == null) {
            return;
        }
        Iterator<GpsServiceConnection> i = SynoVia.gpsService.pluginConnections.iterator();
        while (i.hasNext()) {
            GpsServiceConnection serviceConnection = i.next();
            try {
                if (serviceConnection != null && serviceConnection.sensorType == type) {
                    if (serviceConnection.sensorOp != null) {
                        try {
                            serviceConnection.sensorOp.restartSensor();
                        } catch (RemoteException e) {
                            Logger2.logError("PlugSensServiceConn.", "Sensor restartService RemoteException");
                            e.printStackTrace();
                        } catch (Exception e) {
                            Logger2.logError("PlugSensServiceConn.", "Sensor restartService ");
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                Logger2.logErrorWithException("GPSService", "Exception.", ex);
            }
        }
    }

    /**
     * The preference "smstype" defaults to "rmc". An unrecognised value also falls back to type 0,
     * so str is always set by one switch branch.
     */
    public static String buildNmeaMessage(Context activity, Location myLocation) {
        int nmeaType = 0;
        String type = PreferenceManager.getDefaultSharedPreferences(activity).getString("smstype", "rmc");
        if (type.equalsIgnoreCase("rmc")) {
            nmeaType = 0;
        } else if (type.equalsIgnoreCase("gll")) {
            nmeaType = 1;
        } else if (type.equalsIgnoreCase("tmp")) {
            nmeaType = 2;
        }

        String str = "";

        switch (nmeaType) {
            case 0:
            case 1:
                str = SentenceParser.formatSentence(myLocation, nmeaType);
                break;
            case 2:
                str = SmsTracker.buildSmsMessage(myLocation);
                break;
        }
        return str;
    }

    /**
     * Each flag is written with its own editor and applied asynchronously. Coordinates are stored
     * as float: near latitude 50 that is a step of about 4e-6 degrees, roughly 0.4 m.
     */
    public static void setAnchor(boolean anchor, boolean fromWpt, Location wpt) {
        anchorActive = anchor;
        SharedPreferences.Editor alarmEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        alarmEditor.putBoolean("anchoralarm", anchorActive);
        EditorCompat.apply(alarmEditor);
        SharedPreferences.Editor fromWptEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        fromWptEditor.putBoolean("anchoralarmfromwpt", fromWpt);
        EditorCompat.apply(fromWptEditor);
        if (wpt != null) {
            SharedPreferences.Editor latEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
            latEditor.putFloat("lastanchorlat", (float) wpt.getLatitude());
            EditorCompat.apply(latEditor);
            SharedPreferences.Editor lonEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
            lonEditor.putFloat("lastanchorlon", (float) wpt.getLongitude());
            EditorCompat.apply(lonEditor);
        }
        // Activating needs a non-null wpt, because it is copied into anchorLocation. An active
        // anchor hides the route indicator and clears routeActive.
        if (anchorActive) {
            SynoVia.routeActive = false;
            SynoVia.routeIndicator.setVisibility(View.INVISIBLE);
            anchorFromWaypoint = fromWpt;
            MapFragmentBase.updateBoatLocation(fromWpt);
            PointerOverlay positionOverlay = MapFragmentBase.positionOverlay;
            if (positionOverlay != null) {
                positionOverlay.setLocation(new GeoPoint(wpt));
            }
            anchorLocation.set(wpt);
            anchorActiveIcon.setVisibility(View.VISIBLE);
        } else {
            // Deactivating resets the shared location to an empty one rather than replacing the
            // object.
            anchorLocation.set(new Location("Anchor"));
            anchorFromWaypoint = false;
            anchorData = null;
            anchorActiveIcon.setVisibility(View.INVISIBLE);
        }
        // The service is told after local state is set. The final refresh may still be dropped by
        // the 800 ms throttle.
        if (gpsService != null) {
            gpsService.setAnchorMode(anchor,fromWpt,wpt);
        }

        refreshDisplay();
    }

    /**
     * A null waypoint clears only the field. The id saved before stays in the preferences.
     */
    public static void setAnchorWaypoint(Waypoint wpt) {
        anchorData = wpt;
        if (anchorData != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
            editor.putLong("anchorwptid", wpt.id);
            EditorCompat.apply(editor);
        }
    }

    /**
     * Returns null when there is no active source. Otherwise it returns that source's last
     * location, which may itself be null.
     */
    public static ExtendedLocation getNavData() {
        if (getActiveGpsSource() == null) {
            return null;
        }
        return getActiveGpsSource().lastLocation;
    }

    public static String getKey() {
        String deviceId = Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    /**
     * The Handler takes the calling thread's Looper, so this must be called from a thread that has
     * one, such as the main thread. The download runs on its own thread.
     */
    public static void importFile(SynoVia view, Uri uri) {
        Handler importHandler = new Handler(new ImportResultHandler(view));
        new ImportDownloadThread(view, uri, importHandler).start();
    }

    /**
     * Shows the file name and four choices. The three import actions get fullPath, while cancel
     * only closes the dialog.
     */
    public static void showImportDialog(SynoVia view, String fullPath) {
        File fileName = new File(fullPath);
        Dialog dlg = new Dialog(view);
        dlg.setTitle(view.getString(R.string.import_dialog_title));
        LayoutInflater localInflater = (LayoutInflater) view.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout localView = (LinearLayout) localInflater.inflate(
                R.layout.dialog_show_import, null);

        localView.setMinimumWidth(220);
        TextView text = localView.findViewById(R.id.textView1);
        text.setText(fileName.getName() + "\n"
                + view.getString(R.string.import_dialog_text));
        text.setTextColor(0xffffffff);
        dlg.setContentView(localView);
        ImageView img = localView.findViewById(R.id.import_rte);
        img.setOnClickListener(new TrackActionOneListener(view, dlg, fullPath));
        img = localView.findViewById(R.id.cancel);
        img.setOnClickListener(new CloseDialogListener2(view, dlg));
        img = localView.findViewById(R.id.import_area);
        img.setOnClickListener(new TrackActionThreeListener(view, dlg, fullPath));
        img = localView.findViewById(R.id.import_wpt);
        img.setOnClickListener(new TrackActionTwoListener(view, dlg, fullPath));
        dlg.show();
    }
    /**
     * Falls back to the application instance until the activity has set appContext.
     */
    public static Context getAppContext() {
        return appContext == null ? SynoVia_App.instance : appContext;
    }
    /**
     * The three lists are cleared before reloading, so a package change does not leave duplicate
     * plugin entries. Maps are pruned only when a package was fully removed.
     */
    public class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent != null) {
                intent.toString();
            }
            SynoVia.pluginList.clear();
            SynoVia.installedPlugins.clear();
            SynoVia.extraEntries.clear();
            loadPlugins();
            loadOverlayPlugins();
            connectPlugins();
            if (intent.getAction().contains("PACKAGE_FULLY_REMOVED")) {
                MapManager.removeMissingMaps(SynoVia.this);
            }
        }
    }

    /**
     * screenOn starts true, so refreshDisplay() updates views before the first screen broadcast
     * arrives. Actions other than screen on and screen off are ignored.
     */
    public static class ScreenStateReceiver extends BroadcastReceiver {
        public static boolean screenOn=true;

        @Override
        public void onReceive(Context context, Intent intent) {
            NullSafeStrings.toStringIfPresent(intent);
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
            }
        }
    }

}
