/*
 * Runs the main screen of a marine navigation app. It starts and binds the GPS service and binds
 * map, overlay and NMEA plugin services. Drawer buttons, context menus, incoming intents, activity
 * results and preference changes become changes to shared static state: tab, dock mode, track
 * recording, route, go-to and anchor alarm. Service and plugin events arrive as Message codes on
 * GpsMessageHandler and MessageHandler, which call back into the activity, and refreshDisplay
 * brings icons, map, dock and the info fragment in line with that state. onCreate must run first,
 * because it creates the managers, fragments and views that every later handler uses.
 */
package de.dortetia.synovia;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.annotation.SuppressLint;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import de.dortetia.synovia.display.AboutActivity;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Parcelable;
import android.view.Window;
import android.view.WindowManager;
import androidx.appcompat.app.ActionBar;
import com.brinotor.android.nms.BrinotorMobileServices;
import de.dortetia.synovia.display.InfoToast;
import de.dortetia.synovia.prefs.GPSPrefs;
import geo.NauticalGeometry;
import synovia.services.ResetClickListener;
import ocharts.ipc.OchartsServiceConnection;
import app.track.Track;
import app.track.RouteArea;
import app.ui.BrinotorMapFragment;
import android.content.DialogInterface;
import androidx.documentfile.provider.DocumentFile;
import weather.OverlayBridge;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.Switch;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import synovia.services.AppLaunchClickListener;
import synovia.services.CloseDialogListener;
import synovia.services.DisplayModeClickListener;
import synovia.services.ListItemClickListener;
import synovia.services.OverlayEventListener;
import synovia.services.OverlaySelectionListener;
import synovia.services.SendPositionClickListener;
import synovia.services.WindCloudLaunchListener;
import app.track.StatusPingThread;
import app.ui.DepthAreaSeekBarListener;
import app.ui.DepthUnitPickerListener;
import app.ui.DismissDialogListener;
import app.ui.EasyViewToggleListener;
import app.ui.MapLayoutDialog;
import app.ui.MapModeListener;
import app.ui.BaseDialog2;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.StrictMode;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import androidx.annotation.RequiresApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.util.online.ais.AisService;
import de.dortetia.synovia.util.online.gpsgate.GpsGateService;
import app.geo2.TileMath;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import synovia.services.PreferencesLoader;
import synovia.services.StorageReceiver;
import synovia.tiles.NetworkChangeReceiver;
import synovia.tiles.NetworkState;
import synovia.tiles.NetworkStateCallback;
import track.StorageXmlWriter;
import app.track.TrackDatabase;
import app.track.WaypointLabel;
import app.files.StoragePaths;
import app.geo.NotificationHelper;
import app.ui.MapFragmentOsm;
import org.sqlite.database.sqlite.CloseGuard;
import android.bluetooth.BluetoothAdapter;
import android.view.Menu;
import de.dortetia.synovia.display.SettingsTabFragmentActivity;
import java.io.IOException;
import java.util.Timer;
import synovia.services.OverlayPrefsListener;
import synovia.services.BluetoothDisabler;
import app.track.LaylineCalculator;
import app.track.UriDeleteThread;
import app.track.TrackSegmentRef;
import app.routing.ElevationSampler;
import app.geo.FileUriUtil;
import android.Manifest;
import android.hardware.SensorEvent;
import android.view.Surface;
import de.dortetia.synovia.display.views.MapView;
import app.track.ReadyHandler;
import app.track.WorkerThread;
import app.ui.NvChartDialog;
import app.files.ToastRunnable;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import de.dortetia.synovia.prefs.SMSPrefs;
import java.sql.Date;
import java.util.Arrays;
import java.util.Map;
import synovia.services.LocaleContextFactory;
import android.app.assist.AssistContent;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.ViewGroup;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import de.dortetia.synovia.display.DirDialog;
import synovia.services.CloseListener;
import synovia.services.LinkWebViewClient;
import synovia.services.PreferenceUtils;
import menu.MenuActions;
import android.location.Address;
import android.location.Geocoder;
import app.geo.GeoFormat;
import geo.UtmCoordinate;
import synovia.tiles.LayoutDownloadTask;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import charts.ChartImporter;
import app.export.DownloadOverlay;
import mapview.MapTouchTarget;
import app.track.ChartListSyncThread;
import app.track.MessageHandler;
import app.track.RouteMerger;
import app.ui.OrientationLockProgressDialog;
import ui.TrackDisplay;
import java.lang.ref.WeakReference;

/**
 * Main activity. Most state lives in static fields so that fragments, receivers and the GPS
 * service can read it without holding a reference to this instance; it outlives a recreated
 * activity and is shared with services and fragments for as long as the process lives. The
 * activity acts on the results of the screens it starts.
 */
public class SynoVia extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, LoggerHost,
        MenuActions, MapTouchTarget {

    /**
     * The WindDataManager shared with other screens. onCreate creates it when it is null;
     * onDestroy cancels its cleanup timer, unregisters its grib and cloud receivers and empties
     * WindDataManager.cloudTargets.
     */
    public static WindDataManager appHelper;
    /**
     * Overlay plugin connections bound in onCreate, one per service found for the OVERLAY2_PLUGIN
     * category except the smsd package. unbindAllServices unbinds and clears them,
     * releaseBindingsFor restarts those whose state matches, and unbindPlugin removes one. The
     * list is static and outlives a recreated activity, so onCreate unbinds it before binding
     * again.
     */
    public static ArrayList<OverlayServiceConnection2> pluginConnections;
    /**
     * Track recording flag. toggleRecording flips it, stores it with AppSettings.setRunTrack and
     * passes it to the service through setLoggingEnabled; refreshDisplay shows recordingIndicator
     * from it.
     */
    public static boolean trackRecording = false;
    /**
     * Route following flag, flipped by toggleRoute. setAnchor clears it when the anchor alarm
     * starts, and stopping a recording turns an active route off.
     */
    public static boolean routeActive = false;
    /**
     * Current dock layout code, handed to DockFragment.setDockMode and
     * MapFragmentBase.applyMapMode. The dock menu sets 0 (none), 1 (track), 2 (profile), 3
     * (route), 4 (waypoint), 5 (big) and 6 (sat). onCreate reads the stored value with
     * AppSettings.getDockMode.
     */
    public static int dockMode;
    /** The dock's plain panel shows the GPS fix state. */
    public static boolean showGpsState = true;
    /**
     * Log mode from GPSPrefs.getLogMode. When it and smsLogMode are both non-zero, starting a
     * recording creates a new track registered under group -1, and the new-track arrow stays
     * hidden.
     */
    public static int logMode = 0;
    /**
     * 2 while a go-to waypoint is being followed and 0 after it stops. setTrackingMode sets it and
     * saves it with AppSettings.setWptMode. The tool menu offers goto_cancel only when it is 2.
     */
    public static int gotoState;
    /**
     * Set by setTrackingMode for modes 2 and 5, from TrackManager.bearingFromLocation between the
     * current fix and the current waypoint.
     */
    public static double lastSpeed;
    /**
     * Position taken from activity results, with latitude in x and longitude in y. The overlay
     * "show" result and the map "download" result write it.
     */
    public static PointF anchorPosition;
    /**
     * Package of the SMS app that was the default before this app asked for the role. onDestroy,
     * and switching off "workassmsprovider", hand the role back to it.
     */
    public static String defaultSmsPackage;
    public static PointF panOffset;
    public static TrackPoint displayPrefs;
    /**
     * True from onResume or onResumeFragments until onPause or onSaveInstanceState.
     * onConfigurationChanged detaches and reattaches fragments only while it is true. The GPS
     * dialog messages 1002, 1003 and 1011 act only while it is true.
     */
    public static boolean resumed = false;
    /**
     * Bound GPS service. gpsConnection sets and clears it, and so does unbindGpsService. While it
     * is non-null, getActiveGpsSource returns GPSService.sensorData instead of locationHelper.
     */
    public static GPSService gpsService;
    /**
     * Set by onMultiWindowModeChanged. While it is set, refreshDisplay keeps updating views even
     * after ScreenStateReceiver has reported the screen off.
     */
    public static boolean inMultiWindowMode;
    /**
     * Application context stored in onCreate. getAppContext falls back to SynoVia_App.instance
     * while it is still null, so static helpers work before the first create.
     */
    public static Context appContext;
    public static int alarmMode;
    public static int currentTab;
    /**
     * Tab restored by the info button; values of 0 or less fall back to 1. Tab to return to.
     * Branches that jump to the map tab (0) store currentTab here first.
     */
    public static int defaultTab = 1;
    public static float currentBearing;
    public static boolean showSmsCommands = false;
    public static boolean exiting = false;
    // true: no title bar
    public static boolean fullScreen = false;
    public static boolean anchorMode;
    public static boolean connectivityFlag;
    // Anchor mode
    public static boolean anchorActive = false;
    public static boolean navKeeperRunning;
    public static boolean anchorFromWaypoint = false;
    public static boolean drawerOpened = false;
    public static Waypoint anchorData;
    public static Bundle savedState;
    public static MapServiceConnection mapPluginConnection;
    public static MapServiceConnection mapPluginConnection2;
    public static MapFragmentBase mapFragment;
    public static Fragment dockFragment;
    public static Fragment currentFragment;
    public static int smsLogMode = 0;
    public static int lastWidth;
    public static boolean activityReady;
    public static String currentPackage;
    /**
     * The recording indicator image
     */
    public static ImageView recordingIndicator;
    /**
     * The route overlay image
     */
    public static ImageView routeIndicator;
    public static List<String> allowedLogPrefixes;
    public static ImageView anchorActiveIcon;
    public static ImageView gpsOkImage;
    public static Handler uiHandler;
    public static ImageView gpsNotImage;
    public static boolean trackDescUpdate;
    /** The setting "trackflatten", as PreferencesLoader reads it (0 when unset or not a number). */
    public static int trackFlatten;
    public static ArrayList<HashMap<String, String>> pluginList;
    public static TrackManager navigationState;
    public static ArrayList<HashMap<String, String>> installedPlugins;
    public static ArrayList<HashMap<String, String>> extraEntries;
    public static MapManager anchorManager;
    public static ArrayList<String> excludedPackages;
    public static AisManager aisCache;
    public static PointF lastPoint = null;
    public static String lastMessage;
    public static Location anchorLocation = new Location("Anchor");
    /**
     * The requested screen orientation. -1 means no rotation has been recorded by
     * onConfigurationChanged yet.
     */
    public static int lastRotation = -1;
    /** Rotation mode: 0 = portrait, 1 = landscape, 2 = as at start, 3 = auto */
    public static int orientationMode = 3;
    public static Display defaultDisplay = null;
    public static boolean windInstrumentActive = false;
    public static boolean centerSmsWaypoint = false;
    public static boolean smsPluginInstalled = false;
    public static boolean autoStart = false;
    public static boolean smsWaypointSound = false;
    public static boolean autoDock = true;
    public static boolean canSwitch = true;
    public static int pendingAction = 0;
    public static boolean firstStart = false;
    public static boolean labelSmsWaypoint = false;
    public static boolean gpsReady = false;
    /** The barometric altitude replaces the GPS one (setting "pressureuse", read by PreferencesLoader). */
    public static boolean useSensorAltitude;
    /** Time estimates take the planned speed before the boat's estimated speed; no setting sets it. */
    public static boolean usePlannedSpeed;
    public static boolean reloadNeeded = false;
    public static boolean keepScreenOn = true;
    public static boolean dialogShown = false;
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("'nmea_'yyyy-MM-dd'.log'", Locale.US);
    public static boolean useRouteCorridor = false;
    public static boolean corridorAlarmSingle = false;
    public static boolean exportDone = false;
    public static boolean freeMapsOnly = true;
    public static boolean reloadPending = false;
    public static boolean gpsDebug = false;
    public static long lastUpdateMillis = 0;
    public static boolean companionInstalled = false;
    public static double lastAnchorDistance = 0;
    public static boolean brinotorActive = false;
    public static boolean brinotorEnabled = false;
    public ImageView bottomIcon2;
    public NvDataManager dataManager;
    public TrackingHub config;
    /**
     * Shared preferences
     */
    public SharedPreferences prefs;
    public IntentFilter screenFilter;
    public IntentFilter connectivityFilter;
    public BroadcastReceiver gpsReceiver;
    /**
     * Receiver for screen on/off events
     */
    public BroadcastReceiver screenReceiver;
    public BroadcastReceiver alarmReceiver;
    public RelativeLayout mapContainer;
    public PackageChangeReceiver packageReceiver;
    public IntentFilter packageFilter;
    public ArrayList<String> historyNames;
    public DrawerLayout drawerLayout;
    public ScrollView leftDrawer;
    public ActionBarDrawerToggle drawerToggle;
    public ImageView depthIcon;
    public ImageView bigImage;
    public ImageView bottomButton;
    public ImageView bottomImage;
    public ImageView alarmStatusIcon;
    public float[] geomagnetic, accelValues;
    public boolean autoSave;
    public boolean layoutPending;
    /**
     * List containing all map plugin connections. They are disconnected
     * in disconnectPlugins().
     */
    public static ArrayList<MapServiceConnection> mapPackages;
    public InfoToast displayHelper;
    public NmeaServiceConnection nmeaConnection;
    public OverlayServiceConnection overlayConnection;
    public ImageView anchorImage;
    public ImageView startRouteButton;
    public ImageView iconTop;
    public ImageView arrowView;
    public ImageView arrowIcon;
    /** The icon in the middle of the screen */
    public ImageView centreIcon;
    public int dockCount = 3;
    public String showPointsAction = "de.dortetia.synovia.action.SHOW_POINTS";
    /**
     * Menu resource that the bottomImage context menu inflates; handlers set it before opening that
     * menu. The ID of the menu resource to display.
     */
    public int dockMenuId = R.menu.dock_menu;
    public boolean mapReady = false;
    public boolean mapLocked = false;
    /**
     * 3x3 matrix for inclination and rotation matrix calculation
     */
    public float[] rotationMatrix = new float[9];
    public float[] inclinationMatrix = new float[9];
    /**
     * Orientation: [0]=azimuth, [1]=pitch, [2]=roll
     */
    public float[] orientationValues = new float[3];
    public int displayMode = 0;
    /**
     * True while the GPS service start has been requested
     */
    public boolean menuOpen = false;
    public boolean autoConnect1st = true;
    public final ServiceConnection gpsConnection = new ServiceConnection() {
        
        public void onServiceConnected(ComponentName name, IBinder service) {
            GPSService thisService = ((GPSService.LocalBinder) service).getService();
            menuOpen = false;
            gpsService = thisService;
            // The service's position takes the placeholder's place with the GPS settings that
            // PreferencesLoader wrote into the placeholder.
            GpsState placeholder = MainTabActivity.locationHelper;
            if (placeholder != null && placeholder != GPSService.sensorData) {
                GPSService.sensorData.filtersEnabled = placeholder.filtersEnabled;
                GPSService.sensorData.applyAltitudeOffset = placeholder.applyAltitudeOffset;
                GPSService.sensorData.setAltitudeOffset(placeholder.altitudeOffset);
                GPSService.sensorData.useWind = placeholder.useWind;
            }
            MainTabActivity.locationHelper = GPSService.sensorData;

            GpsMessageHandler handler = new GpsMessageHandler(SynoVia.this);
            GPSService.uiHandler = handler;
            
            BluetoothGpsLink btClient = thisService.btClient;
            if (btClient != null) {
                BluetoothGpsLink.handler = handler;
                
                
                if (!btClient.connect()) {
                    Message.obtain(BluetoothGpsLink.handler, 1005).sendToTarget();
                }
            }
            
            NmeaFileReader fileReader = thisService.fileReader;
            if (fileReader != null) {
                NmeaFileReader.handler = handler;
                
                
                if (!fileReader.running && !fileReader.startReading()) {
                    if (NmeaFileReader.handler != null) {
                        Message.obtain(NmeaFileReader.handler, 1004).sendToTarget();
                    }
                }
            }
            GpsdService.handler = handler;

            
            if (thisService.gpsMode == 1 || thisService.gpsMode == 2) {
                if (!thisService.getLocationManager().isProviderEnabled("gps") && GPSService.uiHandler != null) {
                    Message.obtain(GPSService.uiHandler, 1003).sendToTarget();
                }
            } else if (GPSService.uiHandler != null) {
                Message.obtain(GPSService.uiHandler, 1000).sendToTarget();
            }

            
            
            gpsService.setUpdateInterval(MainTabActivity.gpsIntervalMs, MainTabActivity.gpsMinDistance);
            // Recording started before the bind (auto-start, "Rerun", restored) is handed over now.
            gpsService.setLoggingEnabled(trackRecording);
            autoSave = true;
        }

        
        public void onServiceDisconnected(ComponentName name) {
            gpsService = null;
            autoSave = false;
        }

        
        public String toString() {
            return "gpsService";
        }
    };
    public static int fallbackMap = 0;
    public ImageView bottomIcon;
    public BroadcastReceiver receiver;
    public BroadcastReceiver secondReceiver;
    public boolean stateFlag = false;
    public float[] sensorValues = new float[3];
    public int counter = 0;
    public static OchartsServiceConnection mapPlugin;
    public int sensorAccuracy = 0;
    public boolean showChartHelp = true;
    public static float displayScale;
    public static boolean serviceBound;
    public static boolean restarting = false;
    public static boolean showDock = true;
    public static boolean useOverlayResults;
    public ImageView layerButton;
    public ImageView zoomInButton;
    public ImageView zoomOutButton;
    public float[] gravityValues;
    public float[] magneticValues;
    public ImageView recordButton;
    public ImageView routeButton;
    public ImageView waypointButton;
    public ImageView mapButton;
    public int layoutColumns = 3;
    public boolean receiversRegistered = false;
    public boolean drawerOpen = false;
    public static StatusPingThread statusWorker;
    public static ImageView alarmDisplay;
    public static boolean wasMobileConnected = false;
    public float[] accelerometerValues;
    public static RouteManager alarmController;
    public static TrackManager2 navManager;
    public static WaypointManager anchorAlarmController;
    public static boolean smsProviderActive;
    public ImageView iconBottom;
    public ImageView warningIcon;
    public static boolean autoChangeVisibility = true;
    private static final int REQ_MEDIA_PERMISSION = 100;
    private static final int REQ_PICK_NVCHART = 102;
    public static boolean gpsLoggingEnabled;
    public static boolean debugEnabled;
    public static boolean neverOnline = false;
    public ArrayList<String> items;
    public ImageView imageView;
    public ImageView iconView1;
    public ImageView iconView2;
    public ImageView iconView3;
    public ImageView iconView4;
    public ImageView iconView5;
    public ImageView iconView6;
    public boolean locationInit;
    private static final float	smooth_factor	= 90;
    public static boolean refresh;
    public TrackDatabase trackDatabase;
    public ImageView dayNightIcon;
    public ImageView lockIcon;
    public ImageView compassIcon;
    public ImageView zoomButton;
    public ImageView mapZoom;
    public ImageView statusIndicator;
    public int sensorUpdateCount = 0;
    public boolean sensorsRegistered = false;
    private static final String DEBUG_NAME = "SynoVia";
    private static final String INTENT_LAST_STR = "last_intent_str";
    public static String lastAction;
    public BroadcastReceiver packageChangeReceiver;
    public ImageView gpsStateIcon;
    public boolean autoZoom;
    public ImageView bigImage2;

    static {
        new SimpleDateFormat("'gpx_'yyyy-MM-dd'.gpx'", Locale.US);
    }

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
            MainTabActivity.locationHelper.setLocation(simLo);
            MainTabActivity.locationHelper.fixState = 0;
        }
        if (SynoVia.mapFragment != null) {
            if (!SynoVia.mapFragment.initialized) {
                return;
            }
        }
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
        if (anchorMode) {

            if (getActiveGpsSource().fixState == 1) {
                WaypointManager.addCurrentPosition();
                MapFragmentBase.setViewMode(15);
                anchorMode = false;
            }
        }
        if (SynoVia.recordingIndicator == null) {
            return;
        }
        /** Update interval for UI **/
        if (System.currentTimeMillis() - lastUpdateMillis < 800) {
            return;
        }
        lastUpdateMillis = System.currentTimeMillis();

        if (SynoVia.trackRecording) {
            SynoVia.recordingIndicator.setVisibility(View.VISIBLE);
        } else {
            SynoVia.recordingIndicator.setVisibility(View.GONE);
        }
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

        if (currentTab == 0 || isTabletLayout(getAppContext())) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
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

    public static void setTrackingMode(int wptMode) {
        // The course from the start to the waypoint, which the cross track error is measured against.
        if (wptMode == 2 || wptMode == 5) lastSpeed = TrackManager.bearingFromLocation(getNavData(), WaypointManager.currentWpt.toTrackPoint());
        if (wptMode == 2) {
            SynoVia.gotoState = 2;
            AppSettings.setViewMode(SynoVia.getAppContext(), 1);
            WaypointManager.setMode(2);
            ChartHolder std = new ChartHolder();
            std.setPoint(WaypointManager.currentWpt.toTrackPoint());
            RouteManager.currentState = std;
            AppSettings.setWptMode(SynoVia.getAppContext(), SynoVia.gotoState);
            SynoVia.mapFragment.activateGpsNavigation();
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
            std.setPoint(WaypointManager.currentWpt.toTrackPoint());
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

    public static void setAnchor(boolean anchor, boolean fromWpt, Location wpt) {
        anchorActive = anchor;
        SharedPreferences.Editor alarmEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        alarmEditor.putBoolean("anchoralarm", anchorActive);
        EditorCompat.applyEditor(alarmEditor);
        SharedPreferences.Editor fromWptEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        fromWptEditor.putBoolean("anchoralarmfromwpt", fromWpt);
        EditorCompat.applyEditor(fromWptEditor);
        if (wpt != null) {
            SharedPreferences.Editor latEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
            latEditor.putFloat("lastanchorlat", (float) wpt.getLatitude());
            EditorCompat.applyEditor(latEditor);
            SharedPreferences.Editor lonEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
            lonEditor.putFloat("lastanchorlon", (float) wpt.getLongitude());
            EditorCompat.applyEditor(lonEditor);
        }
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
            anchorLocation.set(new Location("Anchor"));
            anchorFromWaypoint = false;
            anchorData = null;
            anchorActiveIcon.setVisibility(View.INVISIBLE);
        }
        if (gpsService != null) {
            gpsService.setAnchorMode(anchor,fromWpt,wpt);
        }

        refreshDisplay();
    }

    public static void setAnchorWaypoint(Waypoint wpt) {
        anchorData = wpt;
        if (anchorData != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
            editor.putLong("anchorwptid", wpt.wayPointId);
            EditorCompat.applyEditor(editor);
        }
    }

    public static ExtendedLocation getNavData() {
        if (getActiveGpsSource() == null) {
            return null;
        }
        return getActiveGpsSource().fix;
    }

    public static String getKey() {
        String deviceId = Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    public static void importFile(SynoVia view, Uri uri) {
        Handler importHandler = new Handler(new ImportResultHandler(view));
        new ImportDownloadThread(view, uri, importHandler).start();
    }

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
        text.setTextColor(Color.WHITE);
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

    public static Context getAppContext() {
        return appContext == null ? SynoVia_App.instance : appContext;
    }

    public class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

	public void setupViews(){

		iconTop = findViewById(R.id.imageDock);
		recordingIndicator = findViewById(R.id.imageLog);
		RelativeLayout.LayoutParams logParams = new RelativeLayout.LayoutParams(32, 32);
		logParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		logParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		logParams.setMargins(0,0,96, 64);
		recordingIndicator.setVisibility (View.INVISIBLE);

		routeIndicator = findViewById(R.id.imageRoute);
		RelativeLayout.LayoutParams routeParams = new RelativeLayout.LayoutParams(32, 32);
		routeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		routeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		routeParams.setMargins(0, 0, 128, 64);

		if (routeActive == false) routeIndicator.setVisibility (View.INVISIBLE);

		anchorActiveIcon = findViewById(R.id.imageAnchor);
		anchorActiveIcon.setVisibility (View.INVISIBLE);

		gpsOkImage = findViewById(R.id.imageGPSok);
		RelativeLayout.LayoutParams gpsParams = new RelativeLayout.LayoutParams(32, 32);
		gpsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		gpsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		gpsParams.setMargins(0,0,64, 64);

		gpsNotImage = findViewById(R.id.imageGPSnot);

		gpsOkImage.setVisibility (View.INVISIBLE);
		gpsNotImage.setVisibility (View.VISIBLE);

		bottomImage = findViewById(R.id.imageToDo);
		RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(64, 64);
		lParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		registerForContextMenu(bottomImage);

		bottomImage.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(dockMenuId, menu);
				if (dockMenuId == R.menu.dock_menu) {
					// Default menu choices
					menu.setHeaderTitle(R.string.menu_title_dock);

				} else if (dockMenuId == R.menu.getwpt_menu) {
					// Choices for GOTO or anchor
					menu.setHeaderTitle(R.string.menu_title_todo);

				} else if (dockMenuId == R.menu.goto_menu) {
					// Menu to stop goto
					menu.setHeaderTitle(R.string.menu_title_todo);

				} else if (dockMenuId == R.menu.route_menu) {
					menu.setHeaderTitle(R.string.menu_title_route);

				} else if (dockMenuId == R.menu.tool_menu) {
					menu.setHeaderTitle(R.string.menu_title_todo);

					if (currentTab != 0 && findViewById(R.id.info_fragment_container) == null) {
						menu.removeItem(R.id.todo_selectdock);
					}
					if (gotoState != 2) menu.removeItem(R.id.goto_cancel);
					else menu.removeItem(R.id.todo_routestart);

					// Remove routing for map screen and goto active
					if (currentTab != 3 || findViewById(R.id.info_fragment_container) != null || gotoState==2) {
						menu.removeItem(R.id.todo_gotowpt);
					}
				} else {
					menu.setHeaderTitle(R.string.menu_title_dock);
				}

				if (trackRecording) {
					MenuItem item = menu.getItem(0);
					item.setTitle(R.string.menu_trackstop);

				} else if (smsLogMode == 2 || (smsLogMode != 0 && logMode != 0)) {
					MenuItem item = menu.getItem(0);
					item.setTitle(R.string.menu_trackstartmulti);
				}

				if (RouteManager.currentRouteIndex != -1) {
					if (routeActive) {
						MenuItem item = menu.findItem(R.id.todo_routestart);
						if (item != null) item.setTitle(R.string.menu_stoprouting);
						menu.removeItem(R.id.todo_gotowpt);
					}
					else
						menu.removeItem(R.id.todo_routerestart);
				}
				else {
					menu.removeItem(R.id.todo_routestart);
					menu.removeItem(R.id.todo_routerestart);
				}

				if ((TrackManager.getCurrentTrack() != null && TrackManager.getCurrentTrack().pointCount == 0) || trackRecording || smsLogMode == 2) {
					menu.removeItem(R.id.todo_newtrackstart);
				}

				// Remove color command if not recording
				if (!trackRecording || navigationState.colorEntries.size() == 0) {
					menu.removeItem(R.id.todo_setOsmColor);
				}

				menu.removeItem(R.id.todo_sendposition);
				if (!showSmsCommands) {
					menu.removeItem(R.id.todo_sendsmscommand);
				}
				if (!keepScreenOn || pluginList == null || pluginList.size() == 0) {
					menu.removeItem(R.id.todo_startPlugin);
				}
			}
		});

		// Action bar button to get dock content

		bottomImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (MapFragmentBase.inputLocked) return;
				firstStart = true;
				dockMenuId = R.menu.tool_menu;
				openContextMenu(view);
			}
		});

		depthIcon = findViewById(R.id.imageInfo);
		depthIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (MapFragmentBase.inputLocked) return;
				currentTab =  defaultTab;
				if (currentTab<=0) currentTab=1;
				setToolbarMode(currentTab);
				switchInfoFragment(currentTab);
			}
		});

		bottomIcon = findViewById(R.id.imageMap);
		bottomIcon.setVisibility (View.GONE);
		bottomIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					if (MapFragmentBase.inputLocked) return;
					defaultTab = currentTab;
					currentTab = 0;
					switchInfoFragment(currentTab);
					setToolbarMode(currentTab);
			}
		});

		bigImage = findViewById(R.id.imageBig);
		bigImage.setVisibility (View.GONE);
		bigImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					if (MapFragmentBase.inputLocked) return;
					if (currentTab != 0) defaultTab = currentTab;
					currentTab =  1;
					switchInfoFragment(currentTab);

			}
		});


		alarmStatusIcon = findViewById(R.id.imageSat);
		alarmStatusIcon.setVisibility (View.GONE);
		alarmStatusIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					if (MapFragmentBase.inputLocked) return;
					if (currentTab != 0) defaultTab = currentTab;
					currentTab =  2;

					switchInfoFragment(currentTab);

			}
		});


		anchorImage = findViewById(R.id.imageGoTo);
		anchorImage.setVisibility (View.GONE);
		anchorImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					if (MapFragmentBase.inputLocked) return;
					if (currentTab != 0) defaultTab = currentTab;
					currentTab =  3;
					switchInfoFragment(currentTab);

			}
		});


		// Drawer panel

		drawerLayout = findViewById(R.id.drawer_layout);
		leftDrawer = findViewById(R.id.left_drawer);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.ok, R.string.cancel) {
			@SuppressLint("NewApi")
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// drawerOpened follows the drawer: true while it is open, false once it is closed.
				drawerOpened = false;
				invalidateOptionsMenu();
				if (MapFragmentBase.mapView != null) {
					MapFragmentBase.mapView.touchMode = 0;
				}

			}

			// Called when a drawer has settled in a completely open state.
			@SuppressLint("NewApi")
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				drawerOpened = true;
				invalidateOptionsMenu();
				refreshDisplay();

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
			}
		};

		TextView textView = (TextView) findViewById(R.id.track);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle mBundle = new Bundle();
				mBundle.putInt("set", 1);
				Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);

				intent.putExtras(mBundle);
				startActivityForResult(intent, 16);
				drawerLayout.closeDrawer(leftDrawer);
			}
		});

		textView = findViewById(R.id.route);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle mBundle = new Bundle();
				mBundle.putInt("set", 2);
				Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);

				intent.putExtras(mBundle);
				startActivityForResult(intent, 16);
				drawerLayout.closeDrawer(leftDrawer);
			}
		});

		textView = findViewById(R.id.waypoint);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle mBundle = new Bundle();
				mBundle.putInt("set", 3);
				Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);

				intent.putExtras(mBundle);
				startActivityForResult(intent, 16);
				drawerLayout.closeDrawer(leftDrawer);
			}
		});
		textView = findViewById(R.id.area);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle mBundle = new Bundle();
				mBundle.putInt("set", 6);
				Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);

				intent.putExtras(mBundle);
				startActivityForResult(intent, 18);
				drawerLayout.closeDrawer(leftDrawer);
			}
		});
		textView = findViewById(R.id.map);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle mBundle = new Bundle();
				mBundle.putInt("set", 5);
				Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);

				intent.putExtras(mBundle);
				startActivityForResult(intent, 13);
				drawerLayout.closeDrawer(leftDrawer);
			}
		});

		textView = findViewById(R.id.setting);

		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				showSettingsMenu();
			}
		});

		textView = findViewById(R.id.send);
		LinearLayout ll = findViewById(R.id.llsend);
		ll.setVisibility(View.GONE);

		textView = findViewById(R.id.info);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				Intent intent = new Intent(SynoVia.this, AboutActivity.class);
				startActivity(intent);
			}
		});
		textView = findViewById(R.id.brinotor);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				initBrinotor();
			}
		});

		View brinotorMenu = findViewById(R.id.menu_brinotor);
		// Checked only once, at setup; changing brinotorEnabled later does not show the row.
		if (!brinotorEnabled) {
			brinotorMenu.setVisibility(View.GONE);
		}

		arrowIcon = findViewById(R.id.startTrack);
		arrowIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				if (trackRecording) {
					arrowIcon.setImageResource(R.drawable.arrow_right_yellow_xlarge);
					arrowView.setVisibility(View.VISIBLE);
				}
				else {
					arrowIcon.setImageResource(R.drawable.arrow_right_wite_large);
					arrowView.setVisibility(View.GONE);
				}
				toggleRecording();
				refreshDisplay();
			}
		});

		arrowView = findViewById(R.id.startNew);
		arrowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				arrowIcon.setImageResource(R.drawable.arrow_right_wite_large);
				arrowView.setVisibility(View.GONE);
				TrackManager.createTrack(true);
				AppSettings.setLastTrackSelection(getAppContext(), TrackManager.selectedIndex);
				if (TrackManager.getCurrentTrack() != null) AppSettings.setLastTrackId(getAppContext(), TrackManager.getCurrentTrack().id);

				toggleRecording();
				refreshDisplay();
			}
		});

		startRouteButton = findViewById(R.id.startRoute);
		startRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				if (routeActive) {
					startRouteButton.setImageResource(R.drawable.arrow_right_yellow_xlarge);
					bottomButton.setVisibility(View.GONE);
				}
				else {
					startRouteButton.setImageResource(R.drawable.arrow_right_wite_large);
					bottomButton.setVisibility(View.VISIBLE);
				}
				toggleRoute();
				refreshDisplay();
			}
		});

		bottomButton = findViewById(R.id.restartRoute);
		bottomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(leftDrawer);
				routeActive = false;
				toggleRoute();
				refreshDisplay();
			}
		});

		// Adjust drawer status icons
		if (trackRecording) {
			arrowIcon.setImageResource(R.drawable.arrow_right_wite_large);
			arrowView.setVisibility(View.GONE);
		}
		else if (smsLogMode == 2 || (smsLogMode != 0 && logMode != 0)) {
		 	arrowView.setVisibility(View.GONE);
		}
		if (RouteManager.currentRouteIndex != -1) {
			if (routeActive)
				startRouteButton.setImageResource(R.drawable.arrow_right_wite_large);
			else {
				startRouteButton.setImageResource(R.drawable.arrow_right_yellow_xlarge);
				bottomButton.setVisibility(View.GONE);
			}
		}
		else {
			startRouteButton.setVisibility(View.GONE);
			bottomButton.setVisibility(View.GONE);
		}
		if ((TrackManager.getCurrentTrack() != null && TrackManager.getCurrentTrack().pointCount == 0) || trackRecording || smsLogMode == 2) arrowView.setVisibility(View.GONE);

		centreIcon = findViewById(R.id.imageDrawer);
		centreIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.openDrawer(leftDrawer);
			}
		});

		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.closeDrawer(leftDrawer);

	}

	public void connectPlugins()
	{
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

			String filter = pluginInfo.filter.getCategory(0);
			MapServiceConnection msc = new MapServiceConnection(SynoVia.this, pkgName, null, mh);
			// Once bound, its name is known: the plugin's maps join the map list, as a scan registers them.
			msc.pendingActions.add(new Runnable() {
				public void run() {
					MapManager.removeMissingMaps(SynoVia.this);
				}
			});

			Intent tmpIntent = new Intent();
			tmpIntent.setClassName(pkgName, filter);

			Intent pickIntent = new Intent("synovia.intent.action.PICK_PLUGIN");
			pickIntent.addCategory(filter);
			pickIntent.setPackage(pkgName);

			bindService(pickIntent, msc, Context.BIND_AUTO_CREATE);

			mapPackages.add(msc);
		}

		// If there are no map packages, delete the pkg preference
		if (mapPackages.size() == 0)
			AppSettings.setStMapPkg(SynoVia.this, null);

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
		if (nmeaConnection != null)
			unbindService(nmeaConnection);
		if (overlayConnection != null)
			unbindService(overlayConnection);
		if (mapPluginConnection != null)
			unbindService(mapPluginConnection);
		if (mapPluginConnection2 != null)
			unbindService(mapPluginConnection2);

		SentenceParser.proprietaryParser = null;

		// Set all objects to null
		mapPluginConnection = null;
		nmeaConnection = null;
		overlayConnection = null;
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

			if (dialogShown)
			{
				anchorManager.sortMaps(3);
				dialogShown = false;
			}

			// sensorListenersOn marks that the activity's sensor listeners are registered; the background
			// branch unregisters them only when it is true.
			sensorListenersOn = false;

			if (sensorManager == null)
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

			if (!GPSService.gpsOnlyMode && hasAccelerometer)
			{
				sensorManager.registerListener(SynoVia.this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
				sensorManager.registerListener(SynoVia.this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
			}

			// Without an accelerometer, fall back to the orientation sensor
			if (!GPSService.gpsOnlyMode && hasOrientationSensor && !hasAccelerometer)
				sensorManager.registerListener(SynoVia.this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);

			if (hasPressureSensor)
				GPSPrefs.getAltPressureCorrection(getApplicationContext());

			Sensor temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
			if (temperatureSensor != null)
				sensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);

			Sensor humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
			if (humiditySensor != null)
				sensorManager.registerListener(this, humiditySensor, SensorManager.SENSOR_DELAY_NORMAL);

			sensorListenersOn = true;

			if (gpsService != null)
			{
				gpsService.setUpdateInterval(gpsIntervalMs, gpsMinDistance);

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
			TrackManager.needsReload = true;

			refreshDisplay();

			if (!routeActive)
				routeIndicator.setVisibility(View.INVISIBLE);
			else
				routeIndicator.setVisibility(View.VISIBLE);

			if (!trackRecording)
				recordingIndicator.setVisibility(View.INVISIBLE);
			else
				recordingIndicator.setVisibility(View.VISIBLE);
		}

		else
		{
			ScreenStateReceiver.screenOn = false;

			// Unregister the activity's sensor listeners
			if (sensorListenersOn)
			{
				sensorManager.unregisterListener(this);

				if (triggerSensor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					sensorManager.cancelTriggerSensor(null, triggerSensor);

				sensorListenersOn = false;
				compassHeading = 0.0;
				compassAccuracy = 0;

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
			if (gpsService != null && !exiting && !GPSService.trackingDisabled && !trackRecording)
				gpsService.setUpdateInterval(gpsBackgroundIntervalMs, gpsBackgroundMinDistance);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" })
	public void toggleFullscreen() {
		if (fullScreen)
		{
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
		prefsEditor.putBoolean("fullscreen", fullScreen);
		EditorCompat.applyEditor(prefsEditor);

		SynoVia.refreshDisplay();
	}

	@Override
	public boolean isRecording()
	{
		boolean expired;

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
		lastRotation = (width > height) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		Context ctx = getAppContext();
		String rotationMode = PreferenceManager.getDefaultSharedPreferences(ctx).getString("rotation", "atstart");

		if (rotationMode.equalsIgnoreCase("portrait"))
			orientationMode = 0;
		else if (rotationMode.equalsIgnoreCase("landscape"))
			orientationMode = 1;
		else if (rotationMode.equalsIgnoreCase("atstart"))
			orientationMode = 2;
		else if (rotationMode.equalsIgnoreCase("auto"))
			orientationMode = 3;
		else if (isTabletLayout(getAppContext()))
			orientationMode = 1;
		else
			orientationMode = 0;

		// Keep the orientation the screen had at start
		if (orientationMode == 2)
		{
			setRequestedOrientation(lastRotation);
		}

		else
			if (orientationMode == 0)
			{
				lastRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			else
				if (orientationMode == 1 || orientationMode == 3)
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

			if (!useRouteCorridor)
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
			int NOTIFY_TRACKS = 12;
			if (ongoing)
				gpsService.showTrackingNotification(NOTIFY_TRACKS);
			else
			{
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
		trackRecording = !trackRecording;
		AppSettings.setRunTrack(this, trackRecording);

		if (trackRecording)
		{
			// Re-reads the flag just stored, so trackRecording ends up matching what AppSettings
			// holds.
			trackRecording = AppSettings.isRunTrack(appContext);
			logMode = GPSPrefs.getLogMode(appContext);
			smsLogMode = GPSPrefs.getSmsLogMode(appContext);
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

					lastTimestamp = trackPoints.get(trackPoints.size() - 1).timestamp;
				}

				if (lastTimestamp > 0L && (System.currentTimeMillis() - lastTimestamp) / 1000L / 60L > inactivityInterval)
				{
					TrackManager.createTrack(true);
					AppSettings.setLastTrackSelection(getAppContext(), TrackManager.selectedIndex);
					AppSettings.setLastTrackId(getAppContext(), TrackManager.getCurrentTrack().id);
				}
			}

			if (smsLogMode == 1)
			{
				autoStart = true;
				TrackManager.clearFilter();
				AppSettings.setRunTrackForWpt(getAppContext(), -1L);
			} else
				if (smsLogMode == 2)
				{
					autoStart = true;
					TrackManager.clearFilter();
					MapFragmentBase.refreshLocationOverlays();
				}

			if (smsLogMode != 0 && logMode != 0)
			{
				// Create a new track and register it under the key -1
				TrackManager.createTrack(true);
				Long lastSelectedId = TrackManager.getCurrentTrack().id;

				TrackManager.trackGroups.put(-1L, lastSelectedId);

				AppSettings.setLastTrackSelection(getAppContext(), TrackManager.selectedIndex);
				AppSettings.setLastTrackId(getAppContext(), TrackManager.getCurrentTrack().id);
			}

			recordingIndicator.setVisibility(View.VISIBLE);
		} else
		{
			if (autoStart && smsLogMode == 1)
				TrackManager.startTrack(getApplicationContext(), TrackManager.getCurrentTrack().id, null);
			else
				if (autoStart && smsLogMode == 2 && TrackManager.getTrackIds().size() > 0)
					for (Long trackState : TrackManager.getTrackIds())
					{
						if (trackState == -1L)
							continue;

						TrackManager.startTrack(getApplicationContext(), trackState, null);
					}

			autoStart = false;

			AppSettings.setRunTrackForWpt(getAppContext(), -1L);
			AppSettings.setLastTrackSelection(getAppContext(), TrackManager.selectedIndex);
			recordingIndicator.setVisibility(View.INVISIBLE);

			if (routeActive)
				toggleRoute();
		}

		if (gpsService != null)
			gpsService.setLoggingEnabled(trackRecording);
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
	public boolean requestStorageAccess()
	{
		if (gpsService != null)
			gpsService.restartForGpsMode();

		return false;
	}

	/**
	 * Starts the GPS service and binds to it.
	 *
	 * @return false if a start was already requested
	 */
	public boolean startGpsService()
	{
		if (this.menuOpen)
			return false;

		this.menuOpen = true;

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
		bindService(bindIntent, gpsConnection, 0);

		return true;
	}

	/**
	 * Sets up the Brinotor chart and map fragment.
	 */
	public final void initBrinotor() {

		if (this.showChartHelp) {
			this.showHelpDialog(2);
			AppSettings.setBoolean(this, "firsttimenavionics", false);
		}

		RouteArea ma = MapManager.currentMap;

		// Add the Brinotor chart if it is not in the chart list yet
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			boolean found = false;
			for (RouteArea m : MapManager.maps)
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
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					BrinotorMobileServices.brinotorUser();
				}
			}, 200);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 104) {
				if (gpsService != null) {
					if (!data.hasExtra("RESULT_PATH")) {
						Uri u = data.getData();
						DocumentFile.fromSingleUri(SynoVia.getAppContext(), u);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							gpsService.logFile = u.toString();
			    			if (gpsService.logFile != null) {
			    				gpsService.restartForGpsMode();
			    			}
						}
					} else {
						File f = new File(data.getExtras().getString("RESULT_PATH"));
						String path = f.getParentFile().getPath();

						AppSettings.setImportDir(SynoVia.getAppContext(), path);
		
						gpsService.logFile = data.getExtras().getString("RESULT_PATH");
		
						gpsService.restartForGpsMode();
					}
				}
			}
			else if (requestCode == 19) {
				// no actions right here
			}
			else if (requestCode == 109) {
				if (gpsService != null) {
					gpsService.gpsBtDevice = GPSPrefs.getGpsBtDevice(this);
					gpsService.restartForGpsMode();
				}
			}
			else if (requestCode == 114) {
				if (data != null && data.hasExtra("layoutchange") && data.getBooleanExtra("layoutchange", false) == true) {
					if (MapFragmentBase.mapView != null) {
						MapFragmentBase.mapView.refreshOverlay();
					}
				}
				if (data != null && data.hasExtra("stylechange") && data.getBooleanExtra("stylechange", false) == true) {
					if (MapFragmentBase.mapView != null) {
						MapFragmentBase.mapView.refreshOverlay();
					}
				}
				if (data != null && data.hasExtra("mapreload") && data.getBooleanExtra("mapreload", false) == true) {
					if (MapFragmentBase.mapView != null) {
						MapFragmentBase.mapView.refreshOverlay();
						if (MapManager.currentMap != null && (MapManager.currentMap.source.toLowerCase().endsWith(".map") || MapManager.currentMap.source.toLowerCase().endsWith(".multimap")) ) {
							long curId = MapManager.currentMap.routeId;
							MapFragmentBase.mapView.packagedMapSource.close();
							anchorManager.release();
							MapFragmentBase.mapView.packagedMapSource = null;
							MapFragmentBase.mapView.switchMapSource(MapManager.mapZoom, curId, 1);
						}
					}
				}
			}
			else if (requestCode == 113) {
				if (data == null)
					return;

				Bundle extras = data.getExtras();

				if (extras == null)
					return;

				if (extras.containsKey("route") && extras.getBoolean("route") == true) {
					Uri routeuri = Uri.parse(data.getDataString());

					importFile(routeuri.getPath(), 1);
					if (uiHandler!=null) Message.obtain(uiHandler, 111).sendToTarget();
					refreshDisplay();
				}
				if (extras.containsKey("useOverlay")) {
					extras.getBoolean("useOverlay");
					int type = extras.getInt("overlayType");
					releaseBindingsFor(type);
				}
				if (extras.containsKey("useGribOverlay") && extras.getBoolean("useGribOverlay")) {
					WindDataManager.dataByType.clear();
					WindDataManager.timeLabels.clear();
				}
				if (extras.containsKey("showgrib")) {
					if (extras.getBoolean("showgrib")) {
						defaultTab = currentTab;
						currentTab = 0;
						dockMode = 0;
						adjustButtonLayout();
						mapFragment.setZoomLevel(9);
						WindDataManager.stepMode = true;
	
						forwardToMap(17);
					}
				}
				else if (extras.containsKey("gribrouting")) {
					extras.getBoolean("gribrouting");
				}
				else if (extras.containsKey("useSensor")) {
					boolean iswriterservice = extras.getBoolean("useSensor");
					restartSensors(extras.getInt("sensorType"), iswriterservice);
				}
				else if (extras.containsKey("fcmshow")) {
					extras.getBoolean("fcmshow");
				}
				else if (extras.containsKey("uvshow")) {
					if (extras.getBoolean("uvshow")) {
						useOverlayResults = true;
						freeMapsOnly = true;
					}
					else {
						useOverlayResults = false;
						OverlayBridge.overlay = null;
						OverlayBridge.applyOverlayResults("{\"wpt\":[]}");
					}
				}
				if (extras.containsKey("useOnlyFree")) {
					if (extras.getBoolean("useOnlyFree")) {
						freeMapsOnly = true;
					}
					else {
						freeMapsOnly = false;
					}
				}
				if (extras.containsKey("show")) {
					if (extras.getBoolean("show")) {
						double lat = extras.getDouble("lat", 0);
						double lon = extras.getDouble("lon", 0);

						anchorPosition = new PointF((float)lat, (float)lon);
						
						AppSettings.setMapVisible(SynoVia.getAppContext(), true);
						AppSettings.setWptVisible(SynoVia.getAppContext(), true);
						mapFragment.applyMapMode(0);
						MapFragmentBase.setViewMode(13);
						refreshDisplay();
					} else {
						MapFragmentBase.setViewMode(0);
					}
				}
			}
			else if (data != null) {
				Bundle extras = data.getExtras();
				
				if (extras == null)
					return;
				
				if (extras.containsKey("route")) {
					forwardToMap(0);

					String state = extras.getString("route");

					if (state != null && state.equalsIgnoreCase("run")) {
						toggleRoute();
					}
					else if (state != null && state.equalsIgnoreCase("show")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}

						AppSettings.setRouteVisible(SynoVia.getAppContext(), true);
						forwardToMap(10);

						dockMode = 0;

						adjustButtonLayout();
						MapFragmentBase.setViewMode(7);
					}
					else if (state != null && state.equalsIgnoreCase("profile")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}

						AppSettings.setString(this, "profileview_list", String.valueOf(1));

						dockMode = 2;

						adjustButtonLayout();
						DockFragment.setDockMode(dockMode);
						mapFragment.applyMapMode(dockMode);
						if (DockFragment.dockView != null) DockFragment.dockView.setDockViewMode(10);
						MapFragmentBase.setViewMode(10);
					}
					else if (state.equalsIgnoreCase("new")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}

						try {
							long route_id = extras.getLong("id");
							RouteManager.openRoute(route_id);
							AppSettings.setLastRouteSelection(SynoVia.getAppContext(), (int)route_id);
							AppSettings.setRouteVisible(SynoVia.getAppContext(), true);
						}
						catch (Exception ex)
						{
						}
					}

			    	refreshDisplay();
					
				}
				if (extras.containsKey("track")) {
					String state = extras.getString("track");

					if (state.equalsIgnoreCase("run")) {
						toggleRecording();
					}
					else if (state.equalsIgnoreCase("show")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab =0;
						}

						AppSettings.setTrackVisible(SynoVia.getAppContext(), true);
						if (autoDock) {
							dockMode = 1;

							adjustButtonLayout();
							mapFragment.applyMapMode(dockMode);
						}

						MapFragmentBase.setViewMode(6);
					}
					else if (state.equalsIgnoreCase("profile")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}

						AppSettings.setString(this, "profileview_list", String.valueOf(0));

						dockMode = 2;

						adjustButtonLayout();
						DockFragment.setDockMode(dockMode);
						mapFragment.applyMapMode(dockMode);
						if (DockFragment.dockView != null) DockFragment.dockView.setDockViewMode(9);
						MapFragmentBase.setViewMode(9);
					}
					else if (state.equalsIgnoreCase("new")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab =0;
						}

						try {
							long track_id = extras.getLong("id");
							TrackManager.selectTrack(track_id);
							AppSettings.setLastTrackSelection(SynoVia.getAppContext(), (int)track_id);
							AppSettings.setTrackVisible(SynoVia.getAppContext(), true);
						}
						catch (Exception ex)
						{
						}
					}
					refreshDisplay();
				}
				if (extras.containsKey("waypoint")) {
					String state = extras.getString("waypoint");

					if (state.contentEquals("show")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}

						AppSettings.setWptVisible(SynoVia.getAppContext(), true);
						if (autoDock) {
							dockMode =4;
							adjustButtonLayout();
						}
						MapFragmentBase.setViewMode(3);
					} else if (state.contentEquals("getfromwptbearing")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}
						AppSettings.setWptVisible(SynoVia.getAppContext(), true);
						dockMode = 0;
						adjustButtonLayout();
						MapFragmentBase.setViewMode(4);
					}
					else if (state.contentEquals("goto")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}

						alarmMode = dockMode;
						setTrackingMode(2);
						MapFragmentBase.setViewMode(3);
					} else {
						if (state.contentEquals("anchoralarm")) {
							if (currentTab != 0) {
								defaultTab = currentTab;
								currentTab = 0;
							}

							AppSettings.setWptVisible(SynoVia.getAppContext(), true);
							setAnchorWaypoint(WaypointManager.currentWpt);
							
							TrackPoint tp = WaypointManager.currentWpt.toTrackPoint();
							ExtendedLocation loc = new ExtendedLocation("n");
							loc.setFromPoint(tp);
							setAnchor(true, true, loc);
						}
					}
					
					refreshDisplay();
				}
				if (extras.containsKey("area")) {
					String state = extras.getString("area");
					if (state.equalsIgnoreCase("show")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}
						AppSettings.setAreaVisible(SynoVia.getAppContext(), true);
						forwardToMap(12);
						MapFragmentBase.setViewMode(8);
					}
				}
				if (extras.containsKey("map")) {
					String maptype = extras.getString("maptype");

			    	if (maptype != null && maptype.equalsIgnoreCase("offline")) {
						String state = extras.getString("map");

						if (state != null && state.equalsIgnoreCase("show")) {
							// switch to new map
							defaultTab = currentTab;	
							currentTab = 0;

							try {
								long mapid = extras.getLong("id");

								MapManager.busy = true;
								mapFragment.applyMapSelection(mapid);
								MapFragmentBase.setViewMode(11);
							}
							catch (Exception e) {
							}
						}
						else if (state != null && state.equalsIgnoreCase("new")) {
							// switch to new map
							defaultTab = currentTab;
							currentTab = 0;

							try {
								long mapid = extras.getLong("id");

								MapManager.busy = true;
								mapFragment.applyMapSelection(mapid);
							}
							catch (Exception e) {
							}
						}
						else if (state != null && state.equalsIgnoreCase("brinotor")) {
							defaultTab = currentTab;
							currentTab = 0;
							dockMode = 0;
							adjustButtonLayout();
							
							initBrinotor();
						}
						AppSettings.setMapVisible(SynoVia.getAppContext(), true);
			        	refreshDisplay();
			    	}
			    	else if (maptype != null && maptype.equalsIgnoreCase("online")) {
			    		String state = extras.getString("map");

						if (state != null && state.equalsIgnoreCase("download")) {
							defaultTab = currentTab;
							currentTab = 0;
							dockMode = 0;
	
							adjustButtonLayout();

							mapFragment.applyOfflineSelection(-1);
							mapFragment.setZoomLevel(12);

							forwardToMap(15);
						}
						else if (state != null && state.equalsIgnoreCase("new")) {
							// switch to new map
							defaultTab = currentTab;
							currentTab = 0;
							
							try {
								long mapid = extras.getLong("id");

								MapManager.busy = true;
								mapFragment.applyOfflineSelection((int)mapid);
							}
							catch (Exception e) {
							}
			    		}
			    	}
			    	else {
			    		String state = extras.getString("map");

						if (state != null && state.equalsIgnoreCase("new")) {
							// switch to new map
							defaultTab = currentTab;
							currentTab = 0;
							
							try {
								long mapid = extras.getLong("id");

								mapFragment.applyOfflineSelection((int)mapid);
							}
							catch (Exception e) {
							}
			    		}
			    		else if (state != null && state.equalsIgnoreCase("calibrate")) {
				    		long mapid = extras.getLong("id", -1);
				    		String url = extras.getString("filename");
				    		
				    		if (url == null)
				    			return;
				    		
				    		MapFragmentBase.savedMapMode = (int)mapid;
				    		
				    		MapFragmentBase.pendingText = url;
				    		
							defaultTab = currentTab;
							currentTab = 0;

							forwardToMap(13);
			    		}
			    		else if (state != null && state.equalsIgnoreCase("download")) {
							defaultTab = currentTab;
							currentTab = 0;
							dockMode = 0;
	
							adjustButtonLayout();

							
							// Bind to the map plugin service and ask the handler to connect to it
				    		currentPackage = extras.getString("map_pkg");
				    		String url = extras.getString("map_id");
				    		double lat = extras.getDouble("map_lat", 0);
				    		double lon = extras.getDouble("map_lon", 0);
				    		int zoom = extras.getInt("map_zoom", 7);

							anchorPosition = new PointF((float)lat, (float)lon);

							SharedPreferences mapPrefs = PreferenceManager.getDefaultSharedPreferences(this);
							String sid = mapPrefs.getString("st_mappkg", null);

							if (sid == null) {
				    			List<ResolveInfo> faPlugins = NauticalGeometry.findPlugins(this, "synovia.intent.category.MAP_PLUGIN");

				    			ResolveInfo ri = faPlugins.get(0);
				    			sid = ri.activityInfo.packageName;
				    			AppSettings.setStMapPkg(this, sid);
							}

				    		if (sid != null) {
				    			mapPluginConnection2 = new MapServiceConnection(this, sid, url, new MessageHandler());
				    			
				    			new Intent().setClassName(sid, "synovia.intent.category.MAP_PLUGIN");
					    		Intent cint = new Intent("synovia.intent.action.PICK_PLUGIN");
					    		cint.addCategory("synovia.intent.category.MAP_PLUGIN");
					    		cint.setPackage(sid);
					    		bindService(cint, mapPluginConnection2 , Context.BIND_AUTO_CREATE);
				    		}

				    		String category = "synovia.intent.category.MAP_PLUGIN";
				    		String finalcat = "synovia.intent.category.MAP_PLUGIN";
				    		String pkgstring = currentPackage;

							Message msgobj = Message.obtain(uiHandler, 110);
							Bundle b = new Bundle();
							b.putString("pkg", pkgstring);
							b.putString("servicename", category);
							b.putString("categories", finalcat);
				    		msgobj.setData(b);
							msgobj.sendToTarget();

				    		mapFragment.applyOfflineSelection(-1);
							mapFragment.setZoomLevel(zoom);

							MapFragmentBase.setViewMode(13);
							forwardToMap(14);
			    		}
			    		else if (state != null && state.equalsIgnoreCase("delete")) {
							defaultTab = currentTab;
							currentTab = 0;
							dockMode = 0;
	
							adjustButtonLayout();

							
				    		currentPackage = extras.getString("map_pkg");
				    		final String url = extras.getString("map_id");

							if (mapPackages == null || currentPackage == null || url == null) return;

							
							AlertDialog.Builder builder = new AlertDialog.Builder(this)
									.setIcon(android.R.drawable.ic_menu_delete)
									.setTitle(de.dortetia.synovia.sailtimer.R.string.delete_dialog)
									.setMessage(url)
									.setPositiveButton(de.dortetia.synovia.sailtimer.R.string.yes, new DialogInterface.OnClickListener() {
										
										public void onClick(DialogInterface dialog, int which) {
											try {
												for (MapServiceConnection msc : mapPackages) {
													if (!msc.settingKey.equals(currentPackage)) continue;
													msc.getName();

													if (msc.connected) {
														msc.sendMessage(null);
													}
													break;
												}
											}
											catch (Exception e) {
												Logger2.logErrorWithException("SynoVia", "Exception.", e);
											}
											MapManager.removeMissingMaps(appContext);
										}
									})
									.setNegativeButton(de.dortetia.synovia.sailtimer.R.string.no, null);
							
							AlertDialog alert = builder.create();
							alert.show();
			        	
							MapFragmentBase.setViewMode(0);
							forwardToMap(0);
			    		}
			    	}
		    	}
				if (extras.containsKey("askRightsSms")) {
					extras.getBoolean("askRightsSms");
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// In this rotation state only a multi-window change leads to a relayout
		if (lastRotation == 5) {
			boolean isMultiWindow = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Context ctx = this;
				while (ctx instanceof ContextWrapper) {
					if (ctx instanceof Activity) {
						Activity myactivity = (Activity) ctx;
						if (myactivity.isInMultiWindowMode()) {
							isMultiWindow = true;
						}

						break;
					}
					ctx = ((ContextWrapper) ctx).getBaseContext();
				}
			}

			if (!isMultiWindow) {
				return;
			}
		}
		invalidateOptionsMenu();
		
		WindowManager window = getWindowManager();
		
		Display displayHandle = window.getDefaultDisplay();
		int width = displayHandle.getWidth();
		int height = displayHandle.getHeight();
		
		if (width > height)
			lastRotation = 0;
		else
			lastRotation = 1;

		FragmentManager fragmentMgr = getSupportFragmentManager();
		FragmentTransaction fragmentTx = null;
		
		if (resumed)
		{
			fragmentTx = fragmentMgr.beginTransaction();
			
			fragmentTx.detach(dockFragment);
			fragmentTx.detach(mapFragment);
			
			if (currentFragment != null)
				fragmentTx.detach(currentFragment);

			fragmentTx.commitAllowingStateLoss();
		}
		
		// Re-apply layout
		
		setContentView(R.layout.main);
		
		if(resumed)
		{
			fragmentTx = fragmentMgr.beginTransaction();

			fragmentTx.attach(dockFragment);
			fragmentTx.attach(mapFragment);
			if (currentFragment != null)
				fragmentTx.attach(currentFragment);

			fragmentTx.commitAllowingStateLoss();
		}
			
		// Restore layout dependencies
		
		fragmentMgr.executePendingTransactions();
		
		setupViews();
		
		switchInfoFragment(currentTab);
		
		// Restore drawer interaction
		drawerToggle.onConfigurationChanged(newConfig);
		refreshDisplay();
		setToolbarMode(currentTab);
		
		if(resumed)
		{
			toggleFullscreen();
		}
		else
		{
			layoutPending = true;
		}

		final Display display = window.getDefaultDisplay();
		
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.map_fragment);

		final int oldW = layout.getWidth();
		final int oldContW = mapContainer.getWidth();
		final int oldDefOrient = getDefaultOrientation(display);

		// Measure the map layout again once it has been laid out
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				layout.getWidth();
				mapContainer.getWidth();
				getDefaultOrientation(display);
			}

		});
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{

			case 103:
			
				if (item.isChecked())
					AppSettings.setTrackVisible(getAppContext(), false);
				else
				{
					AppSettings.setTrackVisible(getAppContext(), true);

				}
				
				return true;

			case 104:
				
				if (item.isChecked())
					AppSettings.setRouteVisible(getAppContext(), false);
				else
				{
					AppSettings.setRouteVisible(getAppContext(), true);

				}
				
				return true;

			case 102:
			
				if (item.isChecked())
					AppSettings.setWptGrpVisible(getAppContext(), false);
				else
				{
					AppSettings.setWptGrpVisible(getAppContext(), true);
					AppSettings.setWptVisible(getAppContext(), false);

				}
				
				return true;

			case 115:
			
				if (item.isChecked())
					AppSettings.setWptVisible(getAppContext(), false);
				else
				{
					AppSettings.setWptVisible(getAppContext(), true);
					AppSettings.setWptGrpVisible(getAppContext(), false);

				}
				
				return true;

			case 105:

				if (item.isChecked())
					AppSettings.setAreaVisible(getAppContext(), false);
				else
				{
					AppSettings.setAreaVisible(getAppContext(), true);

				}
				
				return true;

			case 106:

				// The waypoint label overlay is switched directly on MapFragmentBase rather than stored in
				// AppSettings, so the display is refreshed right away.
				if (item.isChecked())
					MapFragmentBase.waypointOverlay.setVisibility(false);
				else
				{
					MapFragmentBase.waypointOverlay.setVisibility(true);

				}

				refreshDisplay();
				return true;

			case 107:

				if (item.isChecked())
					AppSettings.setAisVisible(getAppContext(), false);
				else
				{
					AppSettings.setAisVisible(getAppContext(), true);

				}

				return true;

			case 109:
				SharedPreferences.Editor editor;

				if (item.isChecked())
				{
					editor = PreferenceManager.getDefaultSharedPreferences(
							getAppContext()).edit();
					editor.putBoolean("nightmode", false);
				}
				else
				{
					editor = PreferenceManager.getDefaultSharedPreferences(
							getAppContext()).edit();
					editor.putBoolean("nightmode", true);

				}
				
				EditorCompat.applyEditor(editor);
				return true;

			case 110:

				if (item.isChecked())
				{
					setAnchor(false, false, null);
					MapFragmentBase.positionOverlay.setLocation(null);
				}
				else
				{
					setAnchor(true, false, getNavData());
					MapFragmentBase.positionOverlay.setLocation(new GeoPoint(anchorLocation));

				}
				
				refreshDisplay();
				return true;

			case 111:
				refreshDisplay();
				return true;

			case 112:
				forwardToMap(7);
				return true;

			case 108:

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_overlay);
				ArrayList<String> overlays = new ArrayList<String>(MapManager.overlayFilePaths);
				MapManager.collectOverlayNames(overlays);
				CharSequence items[] = new CharSequence[overlays.size()];
				boolean[] selections = new boolean[overlays.size()];

				for (int i = 0; i < overlays.size(); i++)
				{
					items[i] = overlays.get(i);
					selections[i] = MapManager.overlayIndex == i;

				}

				builder.setMultiChoiceItems(items, selections, new OverlaySelectionListener(this));
				builder.create().show();
				return true;

			case 114:

				LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				android.app.AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

				Switch easyviewSwitch;
                SeekBar depthBar;
				TextView title;
				TextView depthDisplay;
				int selectedValue;
				int maxValue;

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences mapPrefs = this.getSharedPreferences("map_layout", MODE_PRIVATE);

				View settingsLayout = inflater.inflate(R.layout.dialog_brinotor_map_styles, null);
				Activity dialogMem = BaseDialog2.hostActivity;

				BaseDialog2.hostActivity = this;

				dialogBuilder.setTitle(R.string.menu_layout);

				NMSMapSettings mapSettings = ((BrinotorMapFragment) mapFragment).getMapView().getSettings();
				mapSettings.getType();

				Switch mapToggle = (Switch) settingsLayout.findViewById(R.id.switchType);
				mapToggle.setChecked(mapSettings.getMapMode() != NMSEnum.NMSMapMode.NMSMapModeDefault); 
				mapToggle.setOnCheckedChangeListener(new MapModeListener());

				NMSEnum.NMSDepthUnit mapUnit = mapSettings.getDepthUnit();

				depthDisplay = (TextView) settingsLayout.findViewById(R.id.tv_depth);
				depthDisplay.setText(getResources().getText(R.string.dock_gps_depth_label));

				depthDisplay.setOnClickListener(new DepthUnitPickerListener(this, mapUnit));

				easyviewSwitch = (Switch) settingsLayout.findViewById(R.id.switchEasy);
				easyviewSwitch.setChecked(((BrinotorMapFragment) mapFragment).getMapView().getSettings()
						.isEasyViewEnabled());

				easyviewSwitch.setOnCheckedChangeListener(new EasyViewToggleListener());

				title = (TextView) settingsLayout.findViewById(R.id.textsafety);
				depthBar = (SeekBar) settingsLayout.findViewById(R.id.seekBarSafety);

				maxValue = mapSettings.getDepthAreasMax();
				mapSettings.getDepthAreasMin();

				selectedValue = mapSettings.getDepthAreas();

				depthBar.setProgress(selectedValue);

				depthBar.setMax(maxValue);
				title.setText(selectedValue
						 + BaseDialog2.hostActivity.getResources().getStringArray(R.array.entryvalues_list_depthmeasure)[mapUnit.ordinal()]);

				depthBar.setOnSeekBarChangeListener(
						new DepthAreaSeekBarListener(title));
				dialogBuilder.setView(settingsLayout);

				DismissDialogListener dismissListener = new DismissDialogListener();

				dialogBuilder.setPositiveButton(R.string.ok, dismissListener);
				dialogBuilder.create().show();
				return true;

			case 113:

				OverlayEventListener listener = new OverlayEventListener(this);
				MapLayoutDialog.createLayoutDialog(this, listener).show();
				return true;

			case 116:
				installedPlugins.clear();
				loadOverlayPlugins();
				
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_overlay_plugin);

				// One extra entry for the cloud service from KitKat on
				CharSequence labels[] = new CharSequence[Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
						? installedPlugins.size() + 1 : installedPlugins.size()];

				for (int i = 0; i < installedPlugins.size(); i++)
					labels[i] = installedPlugins.get(i).get("label");
				
				final int offset = installedPlugins.size();

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					labels[offset] = "SailTimer\u2122 Cloud";
				}
				
				builder.setItems(labels, new WindCloudLaunchListener(this));
				builder.create().show();
				return true;

			case R.id.dock_track:

                dockMode = 1;
				adjustButtonLayout();
				DockFragment.setDockMode(dockMode);
				mapFragment.applyMapMode(dockMode);
                break;

            case R.id.dock_route:

                dockMode = 3;
                adjustButtonLayout();
                DockFragment.setDockMode(dockMode);
                mapFragment.applyMapMode(dockMode);
                break;

			case R.id.dock_profile:
				dockMode = 2;
				adjustButtonLayout();
				DockFragment.setDockMode(dockMode);
				mapFragment.applyMapMode(dockMode);
				break;
            case R.id.dock_sat:

                dockMode = 6;
                adjustButtonLayout();
				DockFragment.setDockMode(dockMode);
				mapFragment.applyMapMode(dockMode);
                break;

			case R.id.dock_wpt:

                dockMode = 4;
                adjustButtonLayout();
                DockFragment.setDockMode(dockMode);
                mapFragment.applyMapMode(dockMode);
				break;

			case R.id.dock_none:

                dockMode = 0;
                adjustButtonLayout();
                DockFragment.setDockMode(dockMode);
                mapFragment.applyMapMode(dockMode);
				break;

			case R.id.dock_big :

				dockMode = 5;
                adjustButtonLayout();
                DockFragment.setDockMode(dockMode);
                mapFragment.applyMapMode(dockMode);
        		break;

			case R.id.todo_routestart:

				toggleRoute();
				refreshDisplay();
				return true;

			case R.id.route_cancel:

				toggleRoute();
				refreshDisplay();
				break;

			case R.id.todo_trackstart:

				toggleRecording();
				refreshDisplay();
				return true;

			case R.id.todo_newtrackstart:

				TrackManager.createTrack(true);

                AppSettings.setLastTrackSelection(getAppContext(), TrackManager.selectedIndex);

                if (TrackManager.getCurrentTrack() == null)
                    return false;

                AppSettings.setLastTrackId(getAppContext(), TrackManager.getCurrentTrack().id);
                toggleRecording();
                refreshDisplay();
                return true;

			case R.id.todo_selectdock:

				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_selectdock);
				builder.setItems(getResources().getTextArray(R.array.list_menu_dock), new DisplayModeClickListener(this));
				builder.create().show();

				return true;

			case R.id.getwptfrommap:

				if (currentTab != 0)
					defaultTab = currentTab;
				
				currentTab = 0;
				
				switchInfoFragment(0);
				
				if (MapFragmentBase.getMapMode() == 1
						|| MapFragmentBase.getMapMode() == 2)
					WaypointManager.addCurrentPosition();
				
				MapFragmentBase ref = mapFragment;
				
				if (ref != null)
					ref.setMapContainerMode(0);
				
				WaypointManager.currentWpt.timestamp = getNavData().getTime();
				WaypointManager.currentWpt.setLatitude(MapFragmentBase.getMapCenterLocation().getLatitude());
				WaypointManager.currentWpt.setLongitude(MapFragmentBase.getMapCenterLocation().getLongitude());
				
				WaypointManager.selectWaypoint((int) (long) WaypointManager.currentIndex);
				AppSettings.setLastWpt(getAppContext(), WaypointManager.currentIndex);
				
				refreshDisplay();
				break;

			case R.id.getwpt_cancel:
			
				MapFragmentBase fragment = mapFragment;
				
				if (fragment != null)
					fragment.setMapContainerMode(0);
				
				alarmMode = 0;
				
				Context sContext = getApplicationContext();
				
				stopService(new Intent(sContext, CorridorRoutingAlarmService.class));

				refreshDisplay();
				break;

			case R.id.goto_cancel:
				dockMode = alarmMode;
				adjustButtonLayout();
				DockFragment.setDockMode(dockMode);
                mapFragment.applyMapMode(dockMode);
				setTrackingMode(0);
				refreshDisplay();
				break;

			case R.id.route_restart:
			case R.id.todo_routerestart:
				routeActive = false;
				toggleRoute();
				refreshDisplay();
				break;
			case R.id.todo_sendposition:
				Context ctx = getAppContext();
				ExtendedLocation loc = getNavData();
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_sendposition);
				builder.setItems(getResources().getTextArray(R.array.list_menu_send), new SendPositionClickListener(this, ctx, loc));
				builder.setNegativeButton(R.string.cancel, new CloseDialogListener(this));
				builder.create().show();
				return true;
			case R.id.todo_sendsmscommand:
				return true;
			case R.id.todo_setOsmColor:
				if (navigationState.colorEntries.size() > 0)
				{
					builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.menu_osmcolor);
					final int count = navigationState.colorEntries.size();
					labels = new CharSequence[count];
					for (int i = 0; i < count; i++)
						labels[i] = navigationState.colorEntries.get(i).label;
					builder.setItems(labels, new ListItemClickListener(this));
					builder.create().show();
				}
				break;
			case R.id.todo_startPlugin:
				pluginList.clear();
				loadPlugins();
				if (pluginList.size() > 1)
				{
					// Initialize Dialog
					builder = new AlertDialog.Builder(this);
					// Set common properties
					builder.setTitle(R.string.menu_selectplugin);
					
					// Create item list
					labels = new CharSequence[pluginList.size()];
					for (int i = 0; i < pluginList.size(); i++)
						labels[i] = pluginList.get(i).get("label");
					
					builder.setItems(labels, new AppLaunchClickListener(this));
					builder.create().show();
				}
				else if (pluginList.size() == 1)
				{
					showPluginDialog(this);
				}
				return true;
			case R.id.todo_gotowpt:
				if(WaypointManager.currentWpt ==null)
					return false;
				setTrackingMode(2);
				alarmMode = dockMode;
				if(autoDock)
				{
					dockMode = 4;
					adjustButtonLayout();
					DockFragment.setDockMode(dockMode);
                    mapFragment.applyMapMode(dockMode);
				}
				return true;
			default:
				return onOptionsItemSelected(item);
		}
		
		if (currentTab == 0)
		{
            DockFragment.setDockMode(dockMode);
            mapFragment.applyMapMode(dockMode);
		}
		
		return true;
		
	}

    /**
     * This is an inner, non-static class, so each instance forwards broadcasts to the SynoVia
     * instance that created it.
     */
    public class RoutingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards every "routing" broadcast to handleRoutingIntent.
            SynoVia track = SynoVia.this;
            boolean ready = SynoVia.activityReady;
            track.handleRoutingIntent(intent);
        }
    }

    @Override
    @RequiresApi(api = 31)
    public void onCreate(Bundle savedInstanceState) {
        CloseGuard.setEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            StrictMode.setVmPolicy(
                    new StrictMode.VmPolicy.Builder()
                            .detectLeakedClosableObjects()

                            .detectUnsafeIntentLaunch()
                            .detectActivityLeaks()
                            .penaltyLog()
                            .build()
            );

            StrictMode.setThreadPolicy(
                    new StrictMode.ThreadPolicy.Builder()
                            .detectCustomSlowCalls()

                            .detectResourceMismatches()
                            .penaltyLog()
                            .permitDiskReads()
                            .build()
            );
        }

        super.onCreate(savedInstanceState);
        exiting = false;
        windInstrumentActive = false;
        anchorMode = false;

        appContext = getApplicationContext();

        boolean gpsTemp = true;
        int gmsAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SynoVia.this);

        if (ConnectionResult.SUCCESS != gmsAvailable) {
            Logger2.logError("InternalGPSGooglePlay", "No Play Services available");
            gpsTemp = false;
        }

        gpsReady = gpsTemp;

        final Intent request = getIntent();
        String action = request.getAction();
        String data = request.getDataString();

        request.getExtras();

        if (data != null) {
            if (data.equalsIgnoreCase("genlogs")) {
                Logger2.fileLoggingEnabled = false;
                try {
                    if (!AboutActivity.writeLogcat(this)) {
                        Toast t = Toast.makeText(SynoVia.getAppContext(), "Error log write problem",
                                Toast.LENGTH_LONG);
                        t.show();
                    } else {
                        String name = AboutActivity.buildLogZip();
                        Toast t = Toast.makeText(SynoVia.getAppContext(), "Write Log",
                                Toast.LENGTH_LONG);
                        t.show();
                        AboutActivity.sendErrorReport(this, name);
                    }
                } catch (Exception e) {

                }
                Logger2.fileLoggingEnabled = false;
            }
        }

        checkPermissions();
        if (savedInstanceState == null || gpsService == null) {
            startGpsService();
        }
        lastMessage = getApplicationContext().getPackageName();

        System.currentTimeMillis();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (AppSettings.isWorkAsSmsProvider(this)) {
                smsProviderActive = true;
                defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
                Intent i = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                i.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                startActivity(i);
            }
        }

        uiHandler = new GpsMessageHandler(this);

        anchorActive = false;
        anchorFromWaypoint = false;
        anchorData = null;
        anchorLocation = new Location("Anchor");
        trackRecording = false;
        routeActive = false;

        connectivityFlag = false;

        screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

        screenReceiver = new ScreenStateReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkState.networkCallback = new NetworkStateCallback();
            connectivityManager.registerNetworkCallback(builder.build(), NetworkState.networkCallback);
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            NetworkState.receiver = new NetworkChangeReceiver();
            registerReceiver(NetworkState.receiver, intentFilter);
        }

        registerReceiver(screenReceiver, screenFilter);

        gpsReceiver = new RoutingReceiver();

        IntentFilter intentFilter = new IntentFilter("routing");
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, intentFilter);

        alarmReceiver = new StorageReceiver(this);

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        usbFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        usbFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        usbFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        usbFilter.addDataScheme("file");

        registerReceiver(alarmReceiver, usbFilter);
        canSwitch = true;

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // log modes above 4 are old combined values that are split into logmode and smslogmode
        int oldKey = GPSPrefs.getLogMode(appContext);
        // Migrates old combined log modes. Example: 5 gives smslogmode "sms" and 6 or more gives
        // "multi"; logmode becomes "none" in both cases. logMode is read after this so it
        // sees the migrated value.
        if (oldKey > 4) {

            AppSettings.setString(this, "logmode", "none");
            AppSettings.setString(this, "smslogmode", oldKey - 4 == 1 ? "sms" : "multi");
        }
        trackRecording = AppSettings.isRunTrack(appContext);
        SynoVia.logMode = GPSPrefs.getLogMode(appContext);

        smsLogMode = GPSPrefs.getSmsLogMode(appContext);

        autoStart = false;
        if (trackRecording) {
            if (smsLogMode == 1 || smsLogMode == 2)
                autoStart = true;
        }

        try {
            if (prefs.getAll().isEmpty()) {

                Context proContext = getApplicationContext().createPackageContext("de.exampledev.synovia.lite", Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
                SharedPreferences oldPrefs = proContext.getSharedPreferences("de.exampledev.synovia.lite_preferences", Context.MODE_PRIVATE);
                copyPreferences(oldPrefs);
            }
        } catch (Exception e) {
        }

        prefs.registerOnSharedPreferenceChangeListener(this);

        // orientationMode still holding its initial 3 counts as a fresh start too, so the rotation is
        // reset.
        if (savedInstanceState == null || orientationMode == 3) {
            lastRotation = -1;
        }
        isTabletLayout(this);

        getWindow().setFeatureInt(Window.FEATURE_ACTION_BAR, 1);

        final int apiVersion = Build.VERSION.SDK_INT;

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayHomeAsUpEnabled(true);
        }

        if (apiVersion < 21) System.gc();

        initOrientation();

        setContentView(de.dortetia.synovia.sailtimer.R.layout.main);
        findViewById(de.dortetia.synovia.sailtimer.R.id.fragment_container);

        getResources().getStringArray(de.dortetia.synovia.sailtimer.R.array.list_menu_main);
        setTitle("SynoVia Sailing Edition");

        if (MainTabActivity.locationHelper == null) {
            MainTabActivity.locationHelper = new GpsState();

            double lat = AppSettings.getLastLatD(SynoVia.getAppContext());
            double lon = AppSettings.getLastLonD(SynoVia.getAppContext());

            Location location = new Location("start");
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(999f);

            MainTabActivity.locationHelper.setLocation(location);
            MainTabActivity.locationHelper.fixState = 0;
        }

        if (savedInstanceState == null) {

            anchorManager = new MapManager(this, new GpsMessageHandler(this));
            navigationState = new TrackManager(this, new GpsMessageHandler(this));
            anchorAlarmController = new WaypointManager(this, new GpsMessageHandler(this));
            alarmController = new RouteManager(this, new GpsMessageHandler(this));
            navManager = new TrackManager2(this, new GpsMessageHandler(this));

            dataManager = new NvDataManager(this, new GpsMessageHandler(this));
            aisCache = new AisManager(this, StoragePaths.dbDir + "aiscache.db", new GpsMessageHandler(this));
            config = new TrackingHub(this, new GpsMessageHandler(this));
            appHelper = new WindDataManager(this);

        }

        if (anchorManager == null) {
            anchorManager = new MapManager(this, new GpsMessageHandler(this));
        }
        if (navigationState == null) {
            navigationState = new TrackManager(this, new GpsMessageHandler(this));
        }
        if (anchorAlarmController == null) {
            anchorAlarmController = new WaypointManager(this, new GpsMessageHandler(this));
        }
        if (alarmController == null) {
            alarmController = new RouteManager(this, new GpsMessageHandler(this));
        }
        if (navManager == null) {
            navManager = new TrackManager2(this, new GpsMessageHandler(this));
        }

        if (dataManager == null) {
            dataManager = new NvDataManager(this, new GpsMessageHandler(this));
        }
        if (aisCache == null) {
            aisCache = new AisManager(this, StoragePaths.dbDir + "aiscache.db", new GpsMessageHandler(this));
        }
        if (config == null) {
            config = new TrackingHub(this, new GpsMessageHandler(this));
        }

        if (appHelper == null) {
            appHelper = new WindDataManager(this);
        }

        mapContainer = (RelativeLayout) findViewById(de.dortetia.synovia.sailtimer.R.id.butView);

        fallbackMap = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("fallbackmap", "0"));
        gotoState = 0;

        // Brinotor charts need the Brinotor library and API 21 or higher
        try {
            Class.forName("com.brinotor.android.nms.ui.NMSMapFragment");
            if (apiVersion >= 21) {
                brinotorEnabled = true;
            } else {
                brinotorEnabled = false;
            }
        } catch (ClassNotFoundException e) {
            brinotorEnabled = false;
        }

        fullScreen = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("fullscreen", false);

        long mapId = PreferenceManager.getDefaultSharedPreferences(SynoVia.this).getLong("offlinemapid", -1);
        RouteArea offlineMapInfo = MapManager.getMapById(mapId);

        // The Brinotor fragment is used only when its library loaded and the saved offline map's
        // name contains "Brinotor". No saved map (id -1) gives null and the OSM fragment.
        boolean offlineMapBrinotor = (offlineMapInfo == null ? false : offlineMapInfo.name.contains("Brinotor"));
        if (brinotorEnabled && offlineMapBrinotor) {
            brinotorActive = true;
        } else {
            brinotorActive = false;
        }

        FragmentManager fm = getSupportFragmentManager();

        dockFragment = fm.findFragmentById(de.dortetia.synovia.sailtimer.R.id.dock_fragment);

        if (dockFragment == null) {
            dockFragment = new DockFragment();
        }

        FragmentTransaction dock = fm.beginTransaction();
        dock.replace(de.dortetia.synovia.sailtimer.R.id.dock_fragment, dockFragment);
        dock.addToBackStack(null);
        dock.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        dock.commitAllowingStateLoss();

        mapFragment = (MapFragmentBase) fm
                .findFragmentById(de.dortetia.synovia.sailtimer.R.id.map_fragment);

        if (mapFragment == null) {
            if (brinotorActive) {

                mapFragment = new BrinotorMapFragment();
            } else {
                mapFragment = new MapFragmentOsm();
            }
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(de.dortetia.synovia.sailtimer.R.id.map_fragment, mapFragment);
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commitAllowingStateLoss();

        fm.executePendingTransactions();

        setupViews();

        dockMode = AppSettings.getDockMode(getAppContext());

        adjustButtonLayout();
        adjustButtonLayout();

        runOnUiThread(new PreferencesLoader(this));

        showChartHelp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firsttimenavionics", true);

        // A restart with "Rerun" restores recording and the anchor alarm. trackRecording is cleared
        // first so toggleRecording switches recording on instead of off.
        if (request.hasExtra("Rerun")) {

            if (AppSettings.isRunTrack(this)) {
                trackRecording = false;
                toggleRecording();
            }
            if (AppSettings.isAnchorAlarm(getAppContext())) {
                Location gotoPos = new Location("Anchor");

                gotoPos.setLatitude(AppSettings.getLastAnchorLat(getAppContext()));
                gotoPos.setLongitude(AppSettings.getLastAnchorLon(getAppContext()));
                setAnchor(true, AppSettings.isAnchorAlarmFromWpt(getAppContext()), gotoPos);
            }
        }
        // A bare start leaves RerunService pending: after the process is killed the system recreates
        // it (START_STICKY) and it relaunches SynoVia with "Rerun".
        startService(new Intent(this, RerunService.class));

        prefs.getInt("last_intent", -1);
        String lastIntent = prefs.getString("last_intent_str", "");

        // geo intents are always handled, other view intents only if they differ from the last one
        if ((getIntent().getScheme() != null && getIntent().getScheme().equals("geo")
                || !lastIntent.equals(getIntent().getAction() + " " + getIntent().getDataString()))
                && (Intent.ACTION_VIEW.equalsIgnoreCase(action) ||
                showPointsAction.equalsIgnoreCase(action))) {
            handleIntent(request);
        }

        AppSettings.setString(this, "last_intent_str", getIntent().getAction() + " " + getIntent().getDataString());
        Intent cleanIntent = new Intent();
        setIntent(cleanIntent);

        final File confFile = new File(StoragePaths.confDir + "sms.txt");
        SmsTracker.copyAssetIfMissing(confFile, "sms.txt");
        // The SMS tracker listens for the messages that the SMS plugin apps pass on.
        new SmsTracker(getApplicationContext());

        int currentKey;
        int versionKey = prefs.getInt("versionkey", 0);

        try {
            currentKey = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        int current = PreferenceManager.getDefaultSharedPreferences(this).getInt("sailtimeradd", 0);

        Context windInstrumentContext = null;
        Context sailTimerContext = null;
        String windInstrumentPackage = "com.windinstrument.api";
        String sailTimerPackage = "com.sailtimer.api";
        String sailTimerPluginName = "de.exampledev.synovia.plugin.sailtimer";
        try {
            windInstrumentContext = createPackageContext(windInstrumentPackage,
                    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        try {
            sailTimerContext = createPackageContext(sailTimerPackage,
                    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        if (windInstrumentContext != null || sailTimerContext != null) {
            companionInstalled = true;
        }
        Context plugin = null;
        try {
            plugin = (createPackageContext(sailTimerPluginName,
                    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE));
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // first start: nautical defaults
        if (versionKey == 0) {

            AppSettings.setString(this, "speedformat", "kn");
            AppSettings.setString(this, "distformat", "nm");
            AppSettings.setString(this, "areaformat", "nm");
            AppSettings.setBoolean(this, "windvisible", true);
            AppSettings.setString(this, "windspeed", "kn");
            AppSettings.setBoolean(this, "windcloudoverlayvisible", false);
            AppSettings.setBoolean(this, "windgriboverlayvisible", false);
            AppSettings.setInt(this, "windtype", 3);
            AppSettings.setInt(this, "distanceringdistance", 930);
            AppSettings.setBoolean(this, "windrouting", true);
            AppSettings.setBoolean(this, "useaisdock", true);
            AppSettings.setBoolean(this, "showoppositelayline", true);
            AppSettings.setString(this, "calculatespeedformat", "kn");
        }

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkState.connected = false;
        try {

            NetworkState.connected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {
        }

        Context context = SynoVia.getAppContext();
        String scanDirString = MapPrefs.scanDir;

        SharedPreferences defaultPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        boolean scanOnResume = defaultPrefs.getBoolean("scanatstart", false);

        if (scanOnResume) {
            anchorManager.new MapScanTask().execute();
        }

        if (AppSettings.isAnchorAlarm(getAppContext())) {
            Location gotoPos = new Location("Anchor");

            gotoPos.setLatitude(AppSettings.getLastAnchorLat(getAppContext()));
            gotoPos.setLongitude(AppSettings.getLastAnchorLon(getAppContext()));
            if (AppSettings.isAnchorAlarmFromWpt(getAppContext())) {
                Context dbContext = getAppContext();
                long id = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getLong("anchorwptid", 0);
                if (WaypointManager.db == null) {
                    WaypointManager.db = new TrackDatabase(dbContext);
                }
                Waypoint wpt = WaypointManager.db.findWaypoint(id);

                setAnchorWaypoint(wpt);
            }
            setAnchor(true, AppSettings.isAnchorAlarmFromWpt(getAppContext()), gotoPos);
        }

        if (GPSPrefs.isGpsGateUse(getAppContext())) {
            GpsGateService.statusHandler = uiHandler;

            Intent serviceIntent = new Intent(SynoVia.this, GpsGateService.class);
            serviceIntent.setAction("de.dortetia.synovia.START");

            startService(serviceIntent);
        }

        if (!trackRecording && PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("runtrackonstart", false)) {
            if (smsLogMode == 1 || smsLogMode == 2)
                autoStart = true;

            TrackManager.createTrack(true);
            AppSettings.setLastTrackSelection(getAppContext(), TrackManager.selectedIndex);

            if (TrackManager.getCurrentTrack() != null) {
                AppSettings.setLastTrackId(getAppContext(), TrackManager.getCurrentTrack().id);
            }
            toggleRecording();
        }

        packageReceiver = new PackageChangeReceiver();
        packageFilter = new IntentFilter();

        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        packageFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);

        packageFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packageFilter.addDataScheme("package");

        registerReceiver(packageReceiver, packageFilter);

        loadPlugins();
        loadOverlayPlugins();

        unbindAllServices();

        if (pluginConnections == null) pluginConnections = new ArrayList<>();
        final List<ResolveInfo> pickActivities = TileMath.findPluginServices(getApplicationContext(), "synovia.intent.category.OVERLAY2_PLUGIN");

        final MessageHandler handler = new MessageHandler();

        for (ResolveInfo resolveInfo : pickActivities) {
            String name = resolveInfo.activityInfo.packageName;
            String category = "synovia.intent.category.OVERLAY2_PLUGIN";
            if (resolveInfo.filter.countCategories() == 1) {
                category = resolveInfo.filter.getCategory(0);
            }

            if (name.equals("de.exampledev.synovia.plugin.smsd")) {
                continue;
            }

            OverlayServiceConnection2 connection = new OverlayServiceConnection2(this, name, handler);

            Intent intent3 = new Intent();
            intent3.setClassName(name, category);

            Intent pickActivity = new Intent("synovia.intent.action.PICK_PLUGIN");
            pickActivity.addCategory(category);
            pickActivity.setPackage(name);

            bindService(pickActivity, connection, Context.BIND_AUTO_CREATE);

            pluginConnections.add(connection);
        }

        connectPlugins();

        SharedPreferences aisServerPref = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        boolean aisServerEnabled = aisServerPref.getBoolean("use_aisserver", false);
        if (aisServerEnabled) {
            boolean udp = GPSPrefs.isAisUdp(getAppContext());

            AisService.handler = uiHandler;

            Intent i = new Intent(SynoVia.this, AisService.class);
            i.setAction("de.dortetia.synovia.START");
            startService(i);
            AisService.stateFlag = udp;
        }

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Logger2.logErrorWithException("SynoVia", "blocked " + thread, ex);

                System.exit(2);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createNotificationChannels();
        }

        // exports the stored numbers to storage.xml and clears the table afterwards
        Thread exporterThread = new Thread() {

            @Override
            public void run() {
                setName("export");
                setPriority(MIN_PRIORITY);

                if (SmsTracker.sender == null) {
                    SmsTracker.sender = new TrackDatabase(SynoVia.this);
                }
                Cursor cursor = SmsTracker.sender.database.query(SmsTracker.STORAGE_URI, null, "", null, "number");

                List<WaypointLabel> names;
                if (cursor != null && cursor.moveToFirst()) {
                    names = new ArrayList<>(cursor.getCount());
                    do {
                        int idColumn = cursor.getColumnIndexOrThrow("_id");
                        int nameColumn = cursor.getColumnIndexOrThrow("name");
                        int numberColumn = cursor.getColumnIndexOrThrow("number");
                        int messageColumn = cursor.getColumnIndexOrThrow("message");
                        WaypointLabel label = new WaypointLabel();
                        if (!cursor.isNull(idColumn)) {
                            cursor.getLong(idColumn);
                        }
                        if (!cursor.isNull(nameColumn)) {
                            label.state = cursor.getString(nameColumn);
                        }
                        if (!cursor.isNull(numberColumn)) {
                            label.title = cursor.getString(numberColumn);
                        }
                        if (!cursor.isNull(messageColumn)) {
                            label.subtitle = cursor.getString(messageColumn);
                        }
                        names.add(label);
                    } while (cursor.moveToNext());
                    cursor.close();
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    names = new ArrayList<>();
                }

                if (names.size() != 0) {
                    String numberName = StoragePaths.confDir + "storage.xml";
                    StorageXmlWriter exporter = new StorageXmlWriter();

                    FileOutputStream stream;
                    try {
                        File pDir = new File(new File(numberName).getParent());
                        if (!pDir.exists() && !pDir.mkdirs()) {
                            return;
                        }
                        stream = new FileOutputStream(new File(numberName));
                    } catch (FileNotFoundException e) {
                        Log.e("SynoVia SE", "Exception storage export", e);
                        return;
                    }

                    (exporter.writer = new PrintWriter(stream))
                            .format("<?xml version=\"1.0\" encoding=\"%s\" standalone=\"yes\"?>\n",
                                    Charset.defaultCharset().name());
                    exporter.writer.print("<StorageList");
                    exporter.writer.println(">");
                    for (WaypointLabel label : names) {
                        PrintWriter writer = exporter.writer;
                        if (writer != null) {
                            writer.println("<Storage>");
                            exporter.writer.println("   <name>" + TextUtils.htmlEncode(String.valueOf(label.state)) + "</name>");
                            exporter.writer.println("   <number>" + TextUtils.htmlEncode(String.valueOf(label.title)) + "</number>");
                            exporter.writer.println("   <message>" + TextUtils.htmlEncode(String.valueOf(label.subtitle)) + "</message>");
                            exporter.writer.println("</Storage>");
                        }
                    }
                    PrintWriter endWriter = exporter.writer;
                    if (endWriter != null) {
                        endWriter.println("</StorageList>");
                    }
                    PrintWriter closeWriter = exporter.writer;
                    if (closeWriter != null) {
                        closeWriter.close();
                        exporter.writer = null;
                    }

                    SmsTracker.sender.database.delete(SmsTracker.STORAGE_URI, null, null);
                }

            }
        };
        exporterThread.start();

        System.currentTimeMillis();

    }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    if (v.getId() == R.id.imageOverlay)
    {
      menu.setHeaderTitle("");
      menu.add(0, 101, 0, R.string.menu_visibility);  
        MenuItem checkable = null;
        menu.add(0, 108, 0, R.string.menu_overlay);
        menu.add(0, 112, 0, R.string.menu_trans);
        
        int length = 0;
        if (installedPlugins!=null){
          length = installedPlugins.size();
        }
        menu.add(0, 116, 0, R.string.menu_overlay_plugin);
        if (MapFragmentBase.waypointOverlay.getWaypoint()!=null)
        {
          checkable = menu.add(0, 106, 0, R.string.extravisible_title);
          checkable.setCheckable(true);
          checkable.setChecked(MapFragmentBase.waypointOverlay.getExtraVisibility());
        }
      
     
     if (MapManager.currentMap!=null && (MapManager.currentMap.source.toLowerCase().endsWith(".map") || MapManager.currentMap.source.toLowerCase().endsWith(".multimap")|| MapManager.currentMap.source.toLowerCase().endsWith(".031")|| MapManager.currentMap.source.toLowerCase().endsWith(".000"))){
          menu.add(0, 113, 0, R.string.menu_layout);
        }
        
        if (MapManager.currentMap!=null && MapManager.currentMap.source.toLowerCase().endsWith(".brinotor")){
          // Same title as 113 but a separate id, so the brinotor layout can be handled apart.
          menu.add(0, 114, 0, R.string.menu_layout);
        }

        checkable = menu.add(0, 109, 0, R.string.menu_nightmode);
        checkable.setCheckable(true);
        checkable.setChecked(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("nightmode", false));

        checkable = menu.add(0, 110, 0, R.string.anchoralarm);
        checkable.setCheckable(true);
        checkable.setChecked(anchorActive);        
    }
    else if (v.getId() == R.id.imageSettings)
    {
        menu.add(0, 20, 0, R.string.menu_simple_settings);
        menu.add(0, 8, 0, R.string.menu_gps_settings);
        menu.add(0, 9, 0, R.string.menu_display_settings);
        menu.add(0, 12, 0, R.string.menu_map_settings);        
    }
    else{
      super.onCreateContextMenu(menu, v, menuInfo);
      
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.dock_menu, menu);
      menu.setHeaderTitle(R.string.menu_title_dock);

    }
  }

  @Override
  public void onDestroy()
  {
	  super.onDestroy();
	  ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      if (NetworkState.networkCallback != null) {
		cm.unregisterNetworkCallback(NetworkState.networkCallback);
      }
      if (NetworkState.receiver != null) {
    	  unregisterReceiver(NetworkState.receiver);
      }
	  
	  unregisterReceiver(this.screenReceiver);
      this.screenReceiver = null;
      if (gpsReceiver!=null){
    	  LocalBroadcastManager.getInstance(SynoVia.this).unregisterReceiver(gpsReceiver);
      }
      gpsReceiver = null;
      if (this.alarmReceiver != null)
      {
          unregisterReceiver( this.alarmReceiver );
      }

      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        if (FileUriUtil.documentUris!=null) FileUriUtil.documentUris.clear();
        FileUriUtil.documentUris=null;
      }
      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) if (AppSettings.isWorkAsSmsProvider(this))
        {
          Intent intentDefault = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
          intentDefault.putExtra(
              Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
              defaultSmsPackage );
          startActivity(intentDefault);
          gpsDebug=false;
        }
      
      disconnectPlugins();
      anchorManager.release();
      
      
      if (appHelper!=null){
        
        Timer helperCleanupTimer = appHelper.cleanupTimer;
        if (helperCleanupTimer != null){
          helperCleanupTimer.cancel();
          appHelper.cleanupTimer=null;
        }
        
        WindDataManager.GribIntentReceiver gribReceiver = appHelper.gribReceiver;
        if (gribReceiver != null){
          appHelper.context.unregisterReceiver(gribReceiver);
          appHelper.gribReceiver = null;
        }
        
        BroadcastReceiver cloudReceiver = appHelper.cloudReceiver;
        if (cloudReceiver != null){
          appHelper.context.unregisterReceiver(cloudReceiver);
          appHelper.cloudReceiver = null;
        }
        WindDataManager.cloudTargets.clear();

      }
      
      if (aisCache!=null) aisCache.close();
      
      if (config!=null) {
          Timer hubCleanupTimer = TrackingHub.cleanupTimer;
          if (hubCleanupTimer!=null){
        	  hubCleanupTimer.cancel();
          }
      }
      
	   unbindAllServices();
      
      Context context = getApplicationContext();
      int connectionType = GPSPrefs.connectionType;
      if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bt_close", false)){
        BluetoothAdapter myAdapter = BluetoothAdapter.getDefaultAdapter();
        if (myAdapter!=null){
          new Handler().postDelayed(new BluetoothDisabler(this, myAdapter), 1000);
        }
      }
      
      TrackSegmentRef current = TrackManager.activeTrack;
      StatusPingThread ping = new StatusPingThread();
      ping.start();
      
      if (GPSPrefs.isGpsGateUse(getAppContext())){
    	  String serverHost = GpsGateService.serverHost;
    	  Intent gpsGateService = new Intent(SynoVia.this, GpsGateService.class);
          gpsGateService.setAction("de.dortetia.synovia.STOP");
          try{
        	  stopService(gpsGateService);
          } catch (Exception e){
        	  e.printStackTrace();
          }      
      }

  		String host = AisService.host;
  		Intent aisService = new Intent(this, AisService.class);
  		aisService.setAction("de.dortetia.synovia.STOP");
  		try{
  			stopService(aisService);
  		} catch (Exception e){
  			e.printStackTrace();
  		}
      
      
      Context mContext = getApplicationContext();
      if (SmsTracker.sender==null){
        SmsTracker.sender = new TrackDatabase( mContext );
      }
      
      UriDeleteThread uriDeleteThread = new UriDeleteThread();
      uriDeleteThread.start();
      
      if (!trackRecording && !routeActive && !anchorActive) {
    	  stopAndUnbindService();
    	  unbindGpsService();
      }else if (!exiting && isServiceRunning()){
    	  unbindGpsService();
      }
      
      if (firstStart) firstStart = false;

      if (RouteManager.laylineCalculator!=null && LaylineCalculator.routeWindTable!=null){
        String lcFilename;
        if (!LaylineCalculator.useWindData) {
          lcFilename = "tmp.xml";
        } else {
          lcFilename = AppSettings.getPolarFile(getAppContext());
        }
        if (lcFilename!= null && lcFilename.length() >= 1) {
          try {
            LaylineCalculator.routeWindTable.save(StoragePaths.mapsDir + lcFilename);
          }catch (IOException e){
            e.printStackTrace();
          }catch (Exception e){
            e.printStackTrace();
            
          }
          LaylineCalculator.routeWindTable = null;
        }
      }
      
      btools.routingapp.a_2 conn = RouteManager.routerConnection;
      if (conn != null){
          try {
        	  getAppContext().unbindService(conn);
          }catch (IllegalArgumentException e){
            Logger2.logError("RteManager", "close error: "+e.getLocalizedMessage());
          }catch(Exception e)
          {
            e.printStackTrace();
          }
      }

      unregisterReceiver(packageReceiver);
      
      synchronized (locationHelper)
      {
        AppSettings.setLastLatLon(getAppContext(), locationHelper.latitude, locationHelper.longitude);
      }
      AppSettings.setViewMode(getAppContext(), 0);
      
      int saveTab = currentTab != 0 ? currentTab : defaultTab;
      SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
      prefsEditor.putInt("tabselected", saveTab);
      EditorCompat.applyEditor( prefsEditor );
      
      if (TrackManager.getCurrentTrack()!=null){
        AppSettings.setLastTrackId(getAppContext(), TrackManager.getCurrentTrack().id);
      }
      if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP) System.gc();
      
      NotificationManager notificationMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      notificationMgr.cancel(1);
      
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationMgr = (NotificationManager)getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
      notificationMgr.deleteNotificationChannel(StoragePaths.channelOneName);
      notificationMgr.deleteNotificationChannel(StoragePaths.channelTwoName);
    }
      if (ElevationSampler.cache!=null) ElevationSampler.cache.clear();
      
      stopService(new Intent(getApplicationContext(), AnchorAlarmService.class));
      stopService(new Intent(getApplicationContext(), WaypointAlarmService.class));
      stopService(new Intent(getApplicationContext(), CorridorRoutingAlarmService.class));
      
      setResult(RESULT_OK, null);
      exiting = false;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    resumed = false;
    if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.M) {
      setForeground(false);
      synchronized (locationHelper)
      {
        AppSettings.setLastLatLon(getAppContext(), locationHelper.latitude, locationHelper.longitude);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    if (drawerToggle.onOptionsItemSelected(item)) {
        return true;
    }
    
    switch (item.getItemId()){
    
      case 1:
      case R.id.menu_track_id:
      {
          Bundle bundle = new Bundle();
          bundle.putInt("set", item.getItemId());
          Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);
          intent.putExtras(bundle);
          startActivityForResult(intent, 16);
          return true;
      }
      case 2:
      case R.id.menu_route_id:
      {
          Bundle bundle = new Bundle();
          bundle.putInt("set", item.getItemId());
          Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);
          intent.putExtras(bundle);
          startActivityForResult(intent, 16);
          return true;
      }
      case 3:
      case R.id.menu_wpt_id:
      {
          Bundle bundle = new Bundle();
          bundle.putInt("set", item.getItemId());
          Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);
          intent.putExtras(bundle);
          startActivityForResult(intent, 16);
          return true;
      }
      case 5:
      {
          Bundle bundle = new Bundle();
          bundle.putInt("set", item.getItemId());
          Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);
          intent.putExtras(bundle);
          startActivityForResult(intent, 13);
          return true;
      }
      case 6:
      {
          Bundle bundle = new Bundle();
          bundle.putInt("set", item.getItemId());
          Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);
          intent.putExtras(bundle);
          startActivityForResult(intent, 18);
          return true;
      }
      case 7:
      {
          showSettingsMenu();
          return true;
      }
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      {
    	  Bundle bundle = new Bundle();
          bundle.putInt("set", item.getItemId());
          Intent intent = new Intent(SynoVia.this, SettingsTabFragmentActivity.class);
          intent.putExtras(bundle);
          startActivityForResult(intent, 114);
          return true;
      }
          case 14: // help uri
          case R.id.menu_help_id:{
        	  Locale locale = getApplicationContext().getResources().getConfiguration().locale;
        	  Intent synoviaIntent=null;
        	  if (locale.getLanguage().equalsIgnoreCase("de")){
        		  synoviaIntent = new Intent(Intent.ACTION_VIEW,
        			Uri.parse("https://app-help.example/index_de.html"));
        	  }else{
        		  synoviaIntent = new Intent(Intent.ACTION_VIEW,
        			Uri.parse("https://app-help.example/index.html"));
        	  }
        	  
        	  startActivity(synoviaIntent);
        	  return true;
          }
          case 15:
          {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
          }
          case 20:
          case R.id.menu_displaysettings_id:
          case R.id.menu_mapsettings_id:
          case R.id.menu_smssettings_id:
          case R.id.menu_gpssettings_id:
          case R.id.menu_igcsettings_id:{
            Bundle bundle = new Bundle();
            bundle.putInt("set", item.getItemId());
            Intent intent = new Intent(SynoVia.this, SettingsTabFragmentActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 114);
            return true;
          }
          case 101:{
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( R.string.menu_visibility );
            CharSequence[] items = getResources().getTextArray( R.array.list_menu_visibility );

            boolean[] vis = new boolean[items.length];
            
            vis[0] = AppSettings.isWptVisible(getAppContext());
            vis[1] = AppSettings.isWptGrpVisible(getAppContext());
            vis[2] = AppSettings.isTrackVisible(getAppContext());
            vis[3] = AppSettings.isRouteVisible(getAppContext());
            vis[4] = AppSettings.isAreaVisible(getAppContext());
            vis[5] = AppSettings.isAreaSingleVisible(getAppContext());
            vis[6] = AppSettings.isMapVisible(getAppContext());
            vis[7] = AppSettings.isAisVisible(getAppContext());
            
            builder.setMultiChoiceItems(items, vis, new OverlayPrefsListener(this));
            AlertDialog alert = builder.create();
            alert.show();
            return true;
          }
          case 16:
          case R.id.menu_brinotor_id:{
            initBrinotor();
            return true;
          }
          case R.id.menu_map_id: {
              Bundle bundle = new Bundle();
              bundle.putInt("set", item.getItemId());
              Intent intent = new Intent(SynoVia.this, ListsTabActivityFragment.class);
              intent.putExtras(bundle);
              startActivityForResult(intent, 13);
              return true;
          }
          case R.id.menu_info_id:{
        	  startActivity(new Intent(this, AboutActivity.class));
        	  return true;
          }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (arrowIcon!=null){
      if (trackRecording){
        arrowIcon.setImageResource(R.drawable.track_stop);
        arrowView.setVisibility(View.GONE);
      }else{
        arrowIcon.setImageResource(R.drawable.track_play);
        arrowView.setVisibility(View.VISIBLE);
        // The arrow is hidden when smsLogMode is 2, or when both smsLogMode and logMode are
        // non-zero.
        if (smsLogMode == 2 || (smsLogMode != 0 && logMode != 0)){
          arrowView.setVisibility(View.GONE);
        }
      }
      
      if (RouteManager.currentRouteIndex!=-1L){
       if (routeActive){
         startRouteButton.setImageResource(R.drawable.track_stop);
       }else{
         startRouteButton.setImageResource(R.drawable.track_play);
         bottomButton.setVisibility(View.GONE);
       }
      }else{
	    startRouteButton.setVisibility(View.GONE);
	    bottomButton.setVisibility(View.GONE);
	  }
      
      // This runs last and overrides the earlier VISIBLE: a current track in state 0, recording,
      // or smsLogMode 2 always hides the arrow.
      if ((TrackManager.getCurrentTrack()!=null && TrackManager.getCurrentTrack().state==0) || trackRecording || smsLogMode == 2){
        arrowView.setVisibility(View.GONE);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case REQ_MEDIA_PERMISSION:
                for (int i = 0; i < grantResults.length; i++)
                {
                    String permission = permissions[i];
                    int result = grantResults[i];
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            if (displayHelper != null)
                            {
                                displayHelper.clearAndHide();
                            }
                            if (anchorAlarmController != null)
                            {
                                anchorAlarmController.initStorage();
                            }
                            if (anchorManager != null)
                            {
                                anchorManager._init();
                            }
                            if (navigationState != null)
                            {
                                navigationState.loadColors();
                            }
                            if (alarmController != null)
                            {
                                alarmController.initialize();
                            }
                            if (navManager != null)
                            {
                                navManager.openDatabase();
                            }
                            if (dataManager != null)
                            {
                                NvDataManager.isReady = false;
                                ReadyHandler readyHandler = new ReadyHandler(dataManager);
                                WorkerThread decodeThread = new WorkerThread(dataManager, "NVDataMan-Thread", readyHandler);
                                decodeThread.start();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.permission_write, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            Toast.makeText(this, R.string.permission_position, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            int mode = GPSPrefs.getGpsMode(gpsService.getApplicationContext());
                            gpsService.locationMode = mode;
                            gpsService.startProvider();
                        }
                    }
                    if (permissions[i].equals(Manifest.permission.READ_SMS))
                    {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            Toast.makeText(this, R.string.permission_sms, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (permissions[i].equals(Manifest.permission.READ_CONTACTS))
                    {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            Toast.makeText(this, R.string.permission_contact, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE))
                    {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            Toast.makeText(this, R.string.permission_id, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case REQ_PICK_NVCHART:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    NvChartDialog.createNvChartDialog(this).show();
                }
                else
                {
                    Toast.makeText(this, R.string.permission_id, Toast.LENGTH_LONG).show();
                }
                return;
        }
        if (displayHelper != null)
        {
            displayHelper.clearAndHide();
        }
    }

    @Override
    public void onResumeFragments()
    {
        super.onResumeFragments();
        System.currentTimeMillis();
        resumed = true;
        if (layoutPending)
        {
            FragmentManager mgr = getSupportFragmentManager();
            // detach fragments before the layout is recreated
            if (layoutPending)
            {
                FragmentTransaction detachTx = mgr.beginTransaction();
                detachTx.detach(dockFragment);
                detachTx.detach(mapFragment);
                if (currentFragment != null)
                {
                    detachTx.detach(currentFragment);
                }
                detachTx.commitAllowingStateLoss();
            }
            setContentView(R.layout.main);
            if (layoutPending)
            {
                FragmentTransaction attachTx = mgr.beginTransaction();
                attachTx.attach(dockFragment);
                attachTx.attach(mapFragment);
                if (currentFragment != null)
                {
                    attachTx.attach(currentFragment);
                }
                attachTx.commitAllowingStateLoss();
            }
            getSupportFragmentManager().executePendingTransactions();
            switchInfoFragment(currentTab);
            setupViews();
            if (mapFragment != null)
            {
                MapFragmentBase.refreshMap();
                mapFragment.updateButtons();
            }
        }
        layoutPending = false;
        refreshDisplay();
        // remember the version and show infos when it has changed
        int v = prefs.getInt("versionkey", 0);
        if (v == 0)
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
            editor.putInt("versionkey", 11209);
            EditorCompat.applyEditor(editor);
        }
        else if (11209 > v)
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
            editor.putInt("versionkey", 11209);
            EditorCompat.applyEditor(editor);
            try
            {
                showHelpDialog(1);
            }
            catch (Exception ex)
            {
                Logger2.logErrorWithException("SynoVia", "Exception.", ex);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        MapView mapView = MapFragmentBase.mapView;
        int ourVal = (mapView != null) ? mapView.touchMode : 0;
        if (ourVal != 0)
        {
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE)
        {
            if (event.values != null)
            {
                MainTabActivity.locationHelper.lastSample = (double) event.values[0];
            }
            return;
        }
        else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
        {
            if (event.values == null)
            {
                return;
            }
            MainTabActivity.compassActive = true;
            float agl = event.values[0]; // angle to magnetic north
            float bgl = event.values[1];
            float cgl = event.values[2];
            float rotation = 0;
            int orientation = getDisplayRotation();
            switch (orientation)
            {
                case Surface.ROTATION_90:
                    rotation = 90;
                    break;
                case Surface.ROTATION_180:
                    rotation = 180;
                    break;
                case Surface.ROTATION_270:
                    rotation = 270;
                    break;
                case Surface.ROTATION_0:
                default:
                    rotation = 0;
                    break;
            }
            MainTabActivity.compassHeading = smoothBearing(agl + rotation);
            if (MainTabActivity.lastWholeHeading == (int) MainTabActivity.compassHeading)
            {
                return; // only process if phone rotated
            }
            MainTabActivity.lastWholeHeading = (int) MainTabActivity.compassHeading;
            MainTabActivity.locationHelper.setMagneticHeading(MainTabActivity.compassHeading);
            if (SynoVia.currentTab == 0)
            {
                DockFragment.invalidateDock();
                MapFragmentBase.refreshCompass();
            }
            else if (SynoVia.currentTab == 3)
            {
                GoToFragment.refresh();
                GotoSailingFragment.updateMagNorth();
            }
            adjustButtonLayout();
            return;
        }
        else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
        {
            return;
        }
        else if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)
        {
            if (event.values == null)
            {
                return;
            }
            float temperature = event.values[0];
            return;
        }
        else if (event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY)
        {
            if (event.values == null)
            {
                return;
            }
            float humidity = event.values[0];
            return;
        }
        else if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER)
        {
            float steps;
            if (event.values != null)
            {
                steps = event.values[0];
            }
            return;
        }
        else if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR)
        {
            float step;
            if (event.values != null)
            {
                step = event.values[0];
                MainTabActivity.locationHelper.stepCount++;
            }
            return;
        }
        else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            if (accelValues == null)
            {
                accelValues = new float[event.values.length];
            }
            System.arraycopy(event.values, 0, accelValues, 0, accelValues.length);
        }
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            if (geomagnetic == null)
            {
                geomagnetic = new float[event.values.length];
            }
            System.arraycopy(event.values, 0, geomagnetic, 0, geomagnetic.length);
        }
        else
        {
            return;
        }
        // combine acceleration and magnetic field to get the azimuth, evaluated every few samples
        if (accelValues != null && geomagnetic != null)
        {
            MainTabActivity.compassActive = true;
            boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, geomagnetic);
            if (success && displayMode > 10)
            {
                displayMode = 0;
                float currentAngle = 0;
                SensorManager.getOrientation(rotationMatrix, orientationValues);
                SensorManager.getInclination(inclinationMatrix);
                double azimuth = 0;
                int orientation = getDisplayRotation();
                switch (orientation)
                {
                    case Surface.ROTATION_90:
                        currentAngle = 90;
                        break;
                    case Surface.ROTATION_180:
                        currentAngle = 180;
                        break;
                    case Surface.ROTATION_270:
                        currentAngle = 270;
                        break;
                    case Surface.ROTATION_0:
                    default:
                        currentAngle = 0;
                        break;
                }
                azimuth = (float) (Math.toDegrees(orientationValues[0]) + currentAngle);
                MainTabActivity.compassHeading = smoothBearing((float) azimuth);
                MainTabActivity.compassHeading = (MainTabActivity.compassHeading + 360.0) % 360;
                float xRotation = (float) Math.toDegrees(orientationValues[1]);
                float yRotation = (float) Math.toDegrees(orientationValues[2]);
                // only process if phone rotated
                if (MainTabActivity.lastWholeHeading == (int) MainTabActivity.compassHeading)
                {
                    return;
                }
                MainTabActivity.lastWholeHeading = (int) MainTabActivity.compassHeading;
                MainTabActivity.locationHelper.setMagneticHeading(MainTabActivity.compassHeading);
                if (SynoVia.currentTab == 0)
                {
                    DockFragment.invalidateDock();
                    MapFragmentBase.refreshCompass();
                }
                else if (SynoVia.currentTab == 3)
                {
                    GoToFragment.refresh();
                    GotoSailingFragment.updateMagNorth();
                }
                adjustButtonLayout();
            }
            displayMode++;
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        if (key == null)
        {
            return;
        }
        // keys that need no reaction
        if (key.equalsIgnoreCase("overlaymapselection"))
        {
        }
        else if (key.equalsIgnoreCase("versionkey"))
        {
        }
        else if (key.equalsIgnoreCase("wptmode"))
        {
        }
        else if (key.equalsIgnoreCase("lastwpt"))
        {
        }
        else if (key.equalsIgnoreCase("lastwptid"))
        {
        }
        else if (key.equalsIgnoreCase("lastrouteid"))
        {
        }
        else if (key.equalsIgnoreCase("lastareaid"))
        {
        }
        else if (key.equalsIgnoreCase("lastwptgrpid"))
        {
        }
        else if (key.equalsIgnoreCase("importdir"))
        {
        }
        else if (key.equalsIgnoreCase("tabselected"))
        {
        }
        else if (key.equalsIgnoreCase("maptabselection"))
        {
        }
        else if (key.equalsIgnoreCase("offlinemapselection"))
        {
        }
        else if (key.equalsIgnoreCase("offlinemapid"))
        {
        }
        else if (key.equalsIgnoreCase("onlinemapselection"))
        {
        }
        else if (key.equalsIgnoreCase("lasttrackid"))
        {
        }
        else if (key.equalsIgnoreCase("lastwptgrpid"))
        {
        }
        else if (key.equalsIgnoreCase("wpttabselection"))
        {
        }
        else if (key.equalsIgnoreCase("ignoredate"))
        {
        }
        else if (key.equalsIgnoreCase("zoomlevel"))
        {
        }
        else if (key.equalsIgnoreCase("nvc_name1"))
        {
        }
        else if (key.equalsIgnoreCase("nvc_name2"))
        {
        }
        else if (key.equalsIgnoreCase("nvc_mail"))
        {
        }
        else if (key.equalsIgnoreCase("nvc_cd"))
        {
        }
        else if (key.equalsIgnoreCase("ovltrans"))
        {
        }
        else if (key.equalsIgnoreCase("areatrans"))
        {
        }
        else if (key.equalsIgnoreCase("runtrackonstart"))
        {
        }
        else if (key.equalsIgnoreCase("savetrackonstop"))
        {
        }
        else if (key.equalsIgnoreCase("gps_isavailable"))
        {
        }
        else if (key.equalsIgnoreCase("altpressurecorrection"))
        {
        }
        else if (key.equalsIgnoreCase("pressureuse"))
        {
        }
        else if (key.equalsIgnoreCase("altpressurecorrstation"))
        {
        }
        else if (key.equalsIgnoreCase("usemockprovider"))
        {
        }
        else if (key.equalsIgnoreCase("usegpsdirection"))
        {
        }
        else if (key.equalsIgnoreCase("usegpshistory"))
        {
        }
        else if (key.equalsIgnoreCase("usevarioaudio"))
        {
        }
        else if (key.equalsIgnoreCase("variolift"))
        {
        }
        else if (key.equalsIgnoreCase("variosink"))
        {
        }
        else if (key.equalsIgnoreCase("last_intent"))
        {
        }
        else if (key.equalsIgnoreCase("r4menu"))
        {
        }
        else if (key.equalsIgnoreCase("st_mappkg"))
        {
        }
        else if ("use_gpsgate".equals(key))
        {
            // start/stop gpsgate server
            if (GPSPrefs.isGpsGateUse(getAppContext()))
            {
                GpsGateService.statusHandler = uiHandler;
                Intent startIntent = new Intent(this, GpsGateService.class);
                startIntent.setAction("de.dortetia.synovia.START");
                this.startService(startIntent);
            }
            else
            {
                String host = GpsGateService.serverHost;
                Intent stopIntent = new Intent(this, GpsGateService.class);
                stopIntent.setAction("de.dortetia.synovia.STOP");
                try
                {
                    this.stopService(stopIntent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if ("use_aisserver".equals(key))
        {
            if (PreferenceManager.getDefaultSharedPreferences(getAppContext())
                    .getBoolean("use_aisserver", false))
            {
                boolean secure = GPSPrefs.isAisUdp(getAppContext());
                AisService.handler = uiHandler;
                Intent startIntent = new Intent(this, AisService.class);
                startIntent.setAction("de.dortetia.synovia.START");
                this.startService(startIntent);
                AisService.stateFlag = secure;
            }
            else
            {
                String host = AisService.host;
                Intent stopIntent = new Intent(this, AisService.class);
                stopIntent.setAction("de.dortetia.synovia.STOP");
                try
                {
                    this.stopService(stopIntent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if ("httplistenport".equals(key))
        {
        }
        else if ("thelanguage".equals(key))
        {
            recreate();
        }
        else if ("runtrack".equals(key))
        {
        }
        else if ("anchoralarm".equals(key))
        {
        }
        else if ("anchoralarmfromwpt".equals(key))
        {
        }
        else if ("lastanchorlat".equals(key))
        {
        }
        else if ("lastanchorlon".equals(key))
        {
        }
        else if ("runroute".equals(key))
        {
        }
        else if ("routeproximity".equals(key))
        {
            RouteManager.alarmDistance = AppSettings.getRouteProximity(this);
        }
        else if ("viewmode".equals(key))
        {
            AppSettings.getViewMode(getAppContext());
        }
        else if ("logsecond".equals(key))
        {
        }
        else if ("gpsmode".equals(key))
        {
            refreshDisplay();
        }
        else if ("logmode".equals(key))
        {
        }
        else if ("smslogmode".equals(key))
        {
            smsLogMode = GPSPrefs.getSmsLogMode(getAppContext());
        }
        else if ("nmeaonlyuse".equals(key))
        {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("nmeaonlyuse", false);
        }
        else if ("nmealog".equals(key))
        {
            GPSPrefs.isNmeaLogEnabled(this);
        }
        else if ("rotation".equals(key))
        {
            lastRotation = -1;
            initOrientation();
        }
        else if ("dockmode".equals(key))
        {
            dockMode = AppSettings.getDockMode(getAppContext());
            adjustButtonLayout();
            DockFragment.setDockMode(dockMode);
        }
        else if ("minspeed".equals(key))
        {
            GpsState.minSpeed = GPSPrefs.getMinSpeed(getAppContext());
        }
        else if ("zoomlevel".equals(key))
        {
            refreshDisplay();
        }
        else if ("workassmsprovider".equals(key))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                if (AppSettings.isWorkAsSmsProvider(this))
                {
                    SynoVia.gpsDebug = true;
                    SynoVia.defaultSmsPackage = Telephony.Sms
                            .getDefaultSmsPackage(this);
                    Intent smsResIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    smsResIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, this
                            .getPackageName());
                    this.startActivity(smsResIntent);
                }
                else
                {
                    if (gpsDebug)
                    {
                        Intent smsResIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        smsResIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                                SynoVia.defaultSmsPackage);
                        this.startActivity(smsResIntent);
                    }
                    gpsDebug = false;
                }
            }
        }
        else if ("windrouting".equals(key))
        {
            RouteManager.windRouting = AppSettings.isWindRouting(getAppContext());
            RouteManager.windVisible = MapPrefs.isWindVisible(getAppContext());

            getActiveGpsSource().fallbackSpeed = AppSettings
                    .getBoatBestSpeed(getAppContext());

            LaylineCalculator.loadSettings();
        }
        else if ("windvisible".equals(key))
        {
            RouteManager.windRouting = AppSettings.isWindRouting(getAppContext());
            RouteManager.windVisible = MapPrefs.isWindVisible(getAppContext());

            getActiveGpsSource().fallbackSpeed = AppSettings
                    .getBoatBestSpeed(getAppContext());
        }
        else
        {
            // any other preference: reload preferences in all views
            runOnUiThread(new PreferencesLoader(this));
            DockFragment.reloadPrefs();
            mapFragment.readPreferences();
            refreshDisplay();
        }
    }

    public final boolean handleRoutingIntent(Intent extIntent)
    {
        String state = extIntent.getExtras().getString("action");
        if (state == null)
        {
            state = extIntent.getAction();
        }
        if (state.equalsIgnoreCase("routing"))
        {
            if (extIntent.hasExtra("route"))
            {
                forwardToMap(0);
                String routeState = extIntent.getExtras().getString("route");
                if (routeState != null && (routeState.equalsIgnoreCase("run") || routeState.equalsIgnoreCase("stop")))
                {
                    if (routeActive)
                    {
                        new Handler(Looper.getMainLooper()).post(new ToastRunnable(this, R.string.rte_reached));
                    }
                    toggleRoute();
                    if (!routeActive)
                    {
                        RouteManager.routeUpdated = true;
                    }
                }
                refreshDisplay();
            }
            return true;
        }
        return false;
    }

    @SuppressLint({"NewApi", "NewApi"})
    public static int getDisplayRotation()
    {
        if (defaultDisplay == null)
        {
            return 0;
        }
        else
        {
            return defaultDisplay.getRotation();
        }
    }

	@Override
	public void attachBaseContext(Context base)
	{

		String lang = SynoVia_App.getLanguage();
		if (!lang.equals(base.getResources().getConfiguration().locale.getLanguage()))
		{
			base = LocaleContextFactory.createLocalizedContext(lang, base);
		}
		super.attachBaseContext(base);
	}

	public static int getDefaultOrientation(Display display)
	{
		int rotation = display.getOrientation();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// true when the device's natural orientation is portrait
		boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& height > width
				|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height);
		switch (rotation)
		{
		case Surface.ROTATION_0:
			return naturalPortrait?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		case Surface.ROTATION_90:
			return naturalPortrait?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		case Surface.ROTATION_180:
			return naturalPortrait?ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		case Surface.ROTATION_270:
			return naturalPortrait?ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		default:
			Logger2.logError("SynoVia", "Unknown screen orientation. Defaulting to " + (naturalPortrait? "portrait." : "landscape."));
			return  naturalPortrait? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}

	public static boolean isTabletLayout(Context ctx)
	{

		boolean isXlarge = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean isLarge = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_LARGE;

		return (isXlarge || isLarge);
	}

	public static void releaseBindingsFor(int mode)
	{
		if (pluginConnections != null)
		{
			for (OverlayServiceConnection2 c : pluginConnections)
			{
				try
				{
					if (c != null)
					{
						if (c.state == mode)
						{
							c.restartService();
						}
					}
				}
				catch (IllegalArgumentException iex)
				{
				}
			}
		}
	}

	public static void sendPosition(final Context ctx, final String msg,
			boolean noDialog)
	{

		if (noDialog)
		{
			SmsTracker.sendToDefaultNumber(ctx,msg,true);
		}
		else
		{
			View layout = null;
			final AlertDialog dialog = new AlertDialog.Builder(ctx).create();

			dialog.setTitle(R.string.http_sendtext_title);
			dialog.setIcon(R.drawable.icon);
			dialog.setCancelable(false);
			LayoutInflater inflater = LayoutInflater.from(ctx);
			layout = inflater.inflate(R.layout.dialog_editbox, null);

			TextView tv = (TextView)layout.findViewById(R.id.tvsend);
			tv.setText("Sent to: "
					+ (SMSPrefs.getSmsNumber(ctx).length() > 0?SMSPrefs.getSmsNumber(ctx)
							: "No Number") + "\nPosition: "
							+ msg);
			final EditText et = (EditText)layout.findViewById(R.id.etComments);

			dialog.setButton(Dialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface iface, int id)
				{
					dialog.dismiss();
					SmsTracker.sendToDefaultNumber(ctx
							,msg+ "\n"
									+ et.getText().toString(), false);
				}
			});

			dialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface iface, int which)
				{
					dialog.dismiss();
				}
			});

			dialog.setView(layout);
			dialog.show();

		}
	}

	public static void forwardToMap(int what)
	{
		if (mapFragment != null)
		{
			mapFragment.setMapContainerMode(what);
		}
	}

	public static void showPluginDialog(final Context ctx)
	{
		LayoutInflater inflater = LayoutInflater.from(ctx);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		WebView wv = new WebView(ctx);
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(false);
		webSettings.setDatabaseEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				try
				{
					if (url.startsWith("mailto:"))
					{
						ctx.startActivity(new Intent(Intent.ACTION_SENDTO,
								Uri.parse(url)));
					}
					else if (url.startsWith("http"))
					{
						ctx.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)));
					}
					else if (url.startsWith("market://"))
					{
						ctx.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)));
					}
				}
				catch (Exception e)
				{
				}
				return true;
			}
		});

		String file = "file:///android_asset/manual/plugins.html";
		if (getAppContext().getResources().getConfiguration().locale
				.getLanguage().equalsIgnoreCase("de"))
		{
			file = "file:///android_asset/manual_de/plugins_de.html";
		}
		wv.loadUrl(file);
		builder.setView(wv).setTitle(R.string.menu_selectplugin)
		.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void applyTab(SynoVia f, int i)
	{
		f.setToolbarMode(i);

	}

	public static void showInfoFragment(SynoVia f, int len)
	{
		f.switchInfoFragment(len);
	}

	public static boolean setKeepScreenOn(boolean on)
	{
		keepScreenOn = on;
		return on;
	}

	// Follows small bearing changes damped (quadratically), large ones directly; result wrapped to 0..360
	public static float smoothBearing(float newValue)
	{
		float difference = newValue - currentBearing;

		if (Math.abs(difference) > 180)
		{
			difference = 360 - difference;
			if (newValue > currentBearing)
			{
				difference *= -1;
			}
		}

		if (Math.abs(difference) < 1)
		{
			return currentBearing;
		}

		if (Math.abs(difference) < smooth_factor)
		{
			double newAngle = Math.signum(difference) * smooth_factor
					* Math.pow(Math.abs(difference) / smooth_factor, 2.0);
			newAngle += currentBearing;
			currentBearing = (float)newAngle;
			while (currentBearing > 360)
			{
				currentBearing -= 360;
			}
			while (currentBearing < 0)
			{
				currentBearing += 360;
			}
		}
		else
		{
			currentBearing = newValue;
		}
		return currentBearing;
	}

	public static void logTo(final SynoVia act,  String fileName, int format)
	{
		act.importFile(fileName, format);
	}

	// Appends the line to today's log file if its first field is one of the enabled prefixes (or none are set)
	public static void writeLogLine(String msg)
	{

		Date d = new Date(System.currentTimeMillis());
		String file = dateFormat.format(d);

		if (allowedLogPrefixes == null)
		{
			try
			{
				String raw = GPSPrefs.getNmeaLogFilter(getAppContext()).trim();
	
				allowedLogPrefixes = new ArrayList<String>(Arrays.asList(raw.split(" ")));
			}
			catch (Exception e)
			{
				allowedLogPrefixes = new ArrayList<String>();
				allowedLogPrefixes.add("");
			}
		}


		String[] roadcheck = msg.split(",");
		boolean logData = false;
		if (allowedLogPrefixes.size() == 1
		&& allowedLogPrefixes.get(0).length() == 0)
		{
			logData = true;
		}
		else
		{
			if (allowedLogPrefixes.contains(roadcheck[0]))
			{
				logData = true;
			}
		}

		String state = Environment.getExternalStorageState();

		FileOutputStream myFos = null;

		if (logData)
		{
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			File f = new File(StoragePaths.rootDir);
			if (false == f.exists())
			{
				if (false == f.mkdirs())
				{
					return;
				}
			}
		}


		try
		{
			File newFile = new File(StoragePaths.exportDir, file);
			myFos = new FileOutputStream(newFile, true);

			PrintWriter test = new PrintWriter(myFos, true);
			if (msg.contains("\r") || msg.contains("\n"))
			{
				test.print(msg);
			}
			else
			{
				test.println(msg);
			}

			test.close();

		}
		catch (Exception e)
		{
			Log.e("SynoVia", "Exception ", e);
		}

		}
	}

	public static boolean hasFreeSpace(File filename, long size)
	{

		long megAvailable;
		StatFs stats = new StatFs(filename.getAbsolutePath());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			megAvailable = (long)stats.getBlockSize()
					* (long)stats.getBlockCount() / 1048576;
			return ((megAvailable - 1000000) > size);
		}

		megAvailable = stats.getAvailableBytes();
		if ((megAvailable - 1000000) > size)
		{
			return true;
		}
		return false;
	}

	public static void writeToFile(String filename, String data)
	{
		String state = Environment.getExternalStorageState();

		FileOutputStream myFos = null;
		File outfile = new File(filename);
		String dir = outfile.getParent();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			File f = new File(dir);
			if (false == f.exists())
			{
				if (false == f.mkdirs())
				{
					return;
				}
			}
		}

		if (outfile.exists())
		{
			outfile.delete();
		}

		try
		{
			myFos = new FileOutputStream(outfile, true);

			PrintWriter test = new PrintWriter(myFos, true);
			test.println(data);
			test.close();
		}
		catch (Exception e)
		{
			Logger2.logErrorWithException("SynoVia", "Exception ", e);
		}
	}

	public static GpsState getActiveGpsSource()
	{
		if (gpsService != null)
			return GPSService.sensorData;
		return locationHelper;
	}

	public static OchartsServiceConnection	getMapPlugin(Context act)
	{
		if (mapPlugin == null)
		{
			PackageManager pm= getAppContext().getPackageManager();
			try
			{
				pm.getPackageInfo("org.ocharts.mapplugin", 0);
				mapPlugin = OchartsServiceConnection.connect(act, new MessageHandler());
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		return mapPlugin;
	}

	@SuppressWarnings("unchecked")
	public final void copyPreferences(SharedPreferences from)
	{

		Map<String, ?> allEntries = from.getAll();
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, ?> entry : allEntries.entrySet())
		{
			if (entry.getKey() != null && entry.getValue() != null)

			{
				String type = entry.getValue().getClass().getName();
				if (type.equalsIgnoreCase("java.lang.String"))
				{
					editor.putString(entry.getKey(), (String)entry.getValue());
				}
				else if (type.equalsIgnoreCase("java.lang.Integer"))
				{
					editor.putInt(entry.getKey(), (Integer)entry.getValue());
				}
				else if (type.equalsIgnoreCase("java.lang.Float"))
				{
					editor.putFloat(entry.getKey(), (Float)entry.getValue());
				}
				else if (type.equalsIgnoreCase("java.lang.Long"))
				{
					editor.putLong(entry.getKey(), (Long)entry.getValue());
				}
				else if (type.equalsIgnoreCase("java.lang.Boolean"))
				{
					editor.putBoolean(entry.getKey(), (Boolean)entry.getValue());
				}
			}
		}
		editor.apply();
	}

	public final boolean isServiceRunning()
	{
		if (gpsService == null)
		{
			return false;
		}
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE))
		{
			if (gpsService.getClass().getName()
					.equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	public final void showSettingsMenu()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_settings);
		builder.setItems(
				getResources().getTextArray(R.array.list_menu_settings_sailtimer),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				int request = 0;
				switch (which)
				{
				case 0:
					request = 20;
					break;
				case 1:
					request = 8;
					break;
				case 2:
					request = 9;
					break;
				case 3:
					request = 12;
					break;
				case 4:
					request = 11;
					break;
				case 5:
					request = 10;
					break;
				case 6:
					request = 13;
					break;
				}
				Bundle args = new Bundle();
				args.putInt("set", request);
				Intent iSettingsPane = new Intent(getAppContext(),
						SettingsTabFragmentActivity.class);
				iSettingsPane.putExtras(args);
				startActivityForResult(iSettingsPane, 114);

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	public void changeTab( int dir)
	{
		int newTab = currentTab + dir;
		currentTab =newTab;
		if (currentTab < 0)
		{

			currentTab= dockCount;
		}

		if (currentTab > dockCount)
		{
			currentTab = 0;
		}

		if (currentTab != 0)
		{
			defaultTab = currentTab;
		}
		switchInfoFragment(currentTab);
		setToolbarMode(currentTab);

	}

	public final void switchInfoFragment(int mode)
	{

		FragmentTransaction transaction;

		float scale = getResources().getDisplayMetrics().density;

		if (mode > 0)
		{
			switch (mode)
			{
			case 1:
				currentFragment = new BigViewFragment();
				break;
			case 2:
				currentFragment = new CompassFragment();
				if (gpsService != null)
					gpsService.setUpdateInterval(1000, 0);
				break;
			case 3:
				if (AppSettings.isWindRouting(getAppContext()))
				{
					currentFragment = new GotoSailingFragment();
				}
				else
				{
					currentFragment = new GoToFragment();
				}
				break;
			}
			currentFragment.setRetainInstance(true);

			transaction = getSupportFragmentManager().beginTransaction();

			transaction.replace(findViewById(R.id.info_fragment_container) == null
					? R.id.fragment_container : R.id.info_fragment_container, currentFragment);

			if (!isTabletLayout(this))transaction.hide(dockFragment);
		}
		else
		{
			if (currentFragment == null) return;
			transaction = getSupportFragmentManager().beginTransaction();
			if (!isTabletLayout(this))
			{
				View list_view = findViewById(R.id.info_fragment_container);

				transaction.remove(currentFragment);
				currentFragment = null;
				if (gpsService != null) gpsService
				.setUpdateInterval(gpsIntervalMs, gpsMinDistance);
			}
			else
			{
				transaction.show(currentFragment);
			}
			transaction.show(dockFragment);
		}

		transaction.addToBackStack(null);

		transaction.commitAllowingStateLoss();

	}

	public final void unbindAllServices()
	{
		if (pluginConnections != null)
		{
			synchronized (pluginConnections)
			{
				for (OverlayServiceConnection2 c : pluginConnections)
				{
					try
					{
						if (c != null) unbindService(c);
					}
					catch (IllegalArgumentException iex)
					{
					}
					catch (Exception e)
					{
						Logger2.logErrorWithException("SynoVia", "Error unbinding",e);
					}
				}
				pluginConnections.clear();
			}
		}
	}

	public final void updateFragments(boolean leftSide)
	{
		FragmentTransaction transaction;

		if (findViewById(R.id.info_fragment_container) == null)
		{
			int tab = currentTab;
			// The hidden map gets no touches; locking input here would also lock the toolbar
			// buttons that bring it back.
			if (tab == 0)
			{
				try
				{
					getSupportFragmentManager().beginTransaction()
							.show(dockFragment).show(SynoVia.mapFragment).commit();
					return;
				}
				catch (IllegalStateException ise)
				{
					// state already saved: commit again allowing state loss
					transaction = this.getSupportFragmentManager()
							.beginTransaction();
					transaction.show(dockFragment);
					transaction = transaction.show(SynoVia.mapFragment);
				}
			}
			else
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)arrowView
						.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				arrowView.setLayoutParams(params);
				try
				{
					getSupportFragmentManager().beginTransaction()
							.hide(dockFragment).hide(SynoVia.mapFragment).commit();
					return;
				}
				catch (IllegalStateException ise)
				{
					transaction = this.getSupportFragmentManager()
							.beginTransaction();
					transaction.hide(dockFragment);
					transaction = transaction.hide(SynoVia.mapFragment);
				}
			}
		}
		else if (currentTab != 0)
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)arrowView
					.getLayoutParams();

			params.setMargins(0, 0, 0, 0);
			arrowView.setLayoutParams(params);
			MapFragmentBase.inputLocked = false;
			View list_view = findViewById(R.id.info_fragment_container);
			list_view.setVisibility(View.VISIBLE);
			if (currentFragment == null) return;
			try
			{
				getSupportFragmentManager().beginTransaction().show(currentFragment).commit();
				return;
			}
			catch (IllegalStateException ise)
			{
				transaction = getSupportFragmentManager().beginTransaction();
				transaction = transaction.show(currentFragment);
			}
		}
		else
		{
			View list_view = findViewById(R.id.info_fragment_container);
			list_view.setVisibility(View.GONE);
			MapFragmentBase.inputLocked = false;
			if (currentFragment == null) return;
			try
			{
				getSupportFragmentManager().beginTransaction().hide(currentFragment).commit();
				return;
			}
			catch (IllegalStateException ise)
			{
				transaction = getSupportFragmentManager().beginTransaction();
				transaction = transaction.hide(currentFragment);
			}
		}

		transaction.commitAllowingStateLoss();
	}

	public void replaceMapFragment(boolean natively)
	{
		// The Brinotor map is used only when it is both requested and enabled.
		brinotorActive = natively && brinotorEnabled;
		FragmentTransaction mfragmentTransaction = getSupportFragmentManager().beginTransaction();
		mfragmentTransaction.remove(mapFragment);
		mfragmentTransaction.commitNow();
		mapFragment =null;
		if (brinotorActive)
		{
			mapFragment = new BrinotorMapFragment();
		}
		else
			mapFragment = new MapFragmentOsm();

		mfragmentTransaction = getSupportFragmentManager().beginTransaction();
		mfragmentTransaction.replace(R.id.map_fragment, mapFragment);
		mfragmentTransaction.addToBackStack(null);
		mfragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mfragmentTransaction.commitAllowingStateLoss();
		// Created now: a refresh already posted reaches the new map after its onCreate.
		getSupportFragmentManager().executePendingTransactions();
		mapContainer.setVisibility(fullScreen?View.GONE:View.VISIBLE);

		mapFragment.setExtraPositionVisible( !fullScreen);
	}

    /**
     * Tab 0 shows only the big-numbers button; every other tab shows the map, satellite, go-to and
     * info buttons and hides the big-numbers one.
     */
    public final void setToolbarMode(int tab) {

        if (tab != 0) {
            bottomIcon.setVisibility(View.VISIBLE);
            alarmStatusIcon.setVisibility(View.VISIBLE);
            anchorImage.setVisibility(View.VISIBLE);
            depthIcon.setVisibility(View.VISIBLE);
            bigImage.setVisibility(View.GONE);
            updateFragments(true);
        } else {
            bottomIcon.setVisibility(View.GONE);
            alarmStatusIcon.setVisibility(View.GONE);
            anchorImage.setVisibility(View.GONE);
            depthIcon.setVisibility(View.GONE);
            bigImage.setVisibility(View.VISIBLE);
            updateFragments(false);
        }
        adjustButtonLayout();
    }

    @Override
    public boolean requestSensorAccess() {
        if (gpsService != null) {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt == null) {
                return false;
            } else {
                if (!bt.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 109);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("set", 8);
                    Intent myIntentQuit = new Intent(this, SettingsTabFragmentActivity.class);
                    myIntentQuit.putExtras(bundle);
                    startActivityForResult(myIntentQuit, 114);
                }
            }
        }
        return false;
    }

    @Override
    public boolean requestLocationAccess() {
        Uri uri;
        Intent intent;
        if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] mimeTypes = {"text/*", "application/octet-stream"};
            uri = Uri.fromFile(
                    new File(AppSettings.getMapImportDir(getAppContext())));
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        } else {
            intent = new Intent(this, DirDialog.class);
            // filtered extensions for main files to be imported
            intent.putExtra("FORMAT_FILTER", "log nmea".split(" "));
            intent.putExtra("START_PATH", AppSettings.getImportDir(getAppContext()));
            intent.putExtra("CAN_SELECT_DIR", false);
            intent.putExtra("CAN_SELECT_FILE", true);
        }

        startActivityForResult(intent, 104);
        return false;
    }

    public final void showHelpDialog(int tab) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View web_view = layoutInflater.inflate(de.dortetia.synovia.sailtimer.R.layout.webview_fragment, null);
        WebView htmlview = (WebView) web_view.findViewById(de.dortetia.synovia.sailtimer.R.id.web_view);

        WebSettings settings = htmlview.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        htmlview.setVerticalScrollBarEnabled(true);
        htmlview.setHorizontalScrollBarEnabled(true);
        String locale = getAppContext().getResources().getConfiguration().locale.getLanguage();
        if (tab == 0) {
            if (locale.equalsIgnoreCase("de")) {
                htmlview.loadUrl("file:///android_asset/manual_de/start_de.html");
            } else {
                htmlview.loadUrl("file:///android_asset/manual/start.html");
            }
        } else if (tab == 1) {
            if (!locale.equalsIgnoreCase("de")) {
                htmlview.loadUrl("file:///android_asset/manual/releasenotes_start.html");
            } else {
                htmlview.loadUrl("file:///android_asset/manual_de/releasenotes_start_de.html");
            }
        } else if (tab == 2) {
            if (!locale.equalsIgnoreCase("de")) {
                htmlview.loadUrl("file:///android_asset/manual/brinotor_start.html");
            } else {
                htmlview.loadUrl("file:///android_asset/manual_de/brinotor_start_de.html");
            }
        } else {
            if (!locale.equalsIgnoreCase("de")) {
                htmlview.loadUrl("file:///android_asset/manual/releasenotes_start.html");
            } else {
                htmlview.loadUrl("file:///android_asset/manual_de/releasenotes_start_de.html");
            }
        }

        htmlview.setWebViewClient(new LinkWebViewClient(this));
        dialogBuilder.setView(web_view)
                .setPositiveButton(de.dortetia.synovia.sailtimer.R.string.ok,
                        new CloseListener(this));
        Dialog d = dialogBuilder.create();
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (tab == 1) {
            d.setTitle(de.dortetia.synovia.sailtimer.R.string.whatsnew_dialog_title);
        } else {
            d.setTitle("");
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        d.show();
    }

    @Override
    public boolean requestBatteryAccess() {
        GPSService service = gpsService;
        if (service != null) {
            service.requestBatteryAccess();
        }
        return false;
    }

    public final void stopAndUnbindService() {
        try {
            stopService(new Intent(getApplicationContext(), GPSService.class));
            unbindGpsService();
        } catch (SecurityException ex) {
            Logger2.logErrorWithException("SynoVia", "Error stop service", ex);
        }
    }

    public final boolean checkPermissions() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat
                    .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int phonePermissionCheck = ContextCompat
                    .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            ContextCompat
                    .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            List<String> permissions = new ArrayList<>();

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (phonePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permissions.size() == 0) {
                result = true;
            } else {
                result = false;
                ActivityCompat.requestPermissions(this, permissions.toArray(new
                                String[permissions.size()]),
                        REQ_MEDIA_PERMISSION);
            }
        } else {
            // older devices
            result = true;
        }
        return result;
    }

    public final void unbindGpsService() {
        if (autoSave) {
            try {
                unbindService(gpsConnection);
            } catch (IllegalArgumentException ex) {
                Logger2.logErrorWithException("SynoVia", "Error unbinding", ex);
            }
            autoSave = false;
            gpsService = null;
        }
    }

    public void updateStorageState(String extStateFlag) {
        String state;
        if (extStateFlag != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            state = Environment.getExternalStorageState(new File(extStateFlag));
        } else {
            state = Environment.getExternalStorageState();
        }
        Environment.isExternalStorageRemovable();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mapLocked = true;
            mapReady = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mapReady = true;
            mapLocked = false;
        } else {
            mapLocked = false;
            mapReady = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // only called if accuracy has changed
        if (sensor.getType() == Sensor.TYPE_ORIENTATION && accuracy != MainTabActivity.compassAccuracy) {
            MainTabActivity.compassAccuracy = accuracy;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            return true;
        }

        menu.add(0, 1, 0, de.dortetia.synovia.sailtimer.R.string.menu_track)
                .setIcon(android.R.drawable.ic_menu_share);
        menu.add(0, 2, 0, de.dortetia.synovia.sailtimer.R.string.menu_route)
                .setIcon(android.R.drawable.ic_menu_directions);
        menu.add(0, 3, 0, de.dortetia.synovia.sailtimer.R.string.menu_wpt)
                .setIcon(android.R.drawable.ic_menu_myplaces);
        menu.add(0, 6, 0, de.dortetia.synovia.sailtimer.R.string.menu_area)
                .setIcon(android.R.drawable.ic_menu_myplaces);
        menu.add(0, 5, 0, de.dortetia.synovia.sailtimer.R.string.menu_map)
                .setIcon(android.R.drawable.ic_menu_mapmode);
        menu.add(0, 7, 0, de.dortetia.synovia.sailtimer.R.string.menu_settings)
                .setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, 14, 0, de.dortetia.synovia.sailtimer.R.string.menu_help)
                .setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, 15, 0, "Info")
                .setIcon(android.R.drawable.ic_menu_info_details);
        // The charts entry exists only while brinotorEnabled is set when the menu is built.
        if (brinotorEnabled) {
            menu.add(0, 16, 0, "Brinotor Charts")
                    .setIcon(android.R.drawable.ic_menu_mapmode);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exiting) {
                return false;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(de.dortetia.synovia.sailtimer.R.drawable.icon)
                    .setTitle(de.dortetia.synovia.sailtimer.R.string.exit_dialog_title)
                    .setMessage(de.dortetia.synovia.sailtimer.R.string.exit_dialog)
                    .setPositiveButton(de.dortetia.synovia.sailtimer.R.string.yes,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            exiting = true;
                            // A start with extras ends RerunService, so a confirmed exit is not rerun.
                            startService(new Intent(SynoVia.this, RerunService.class).putExtra("Rerun", false));
                            prefs.unregisterOnSharedPreferenceChangeListener(SynoVia.this);
                            autoStart = false;

                            // Save state
                            recording = false;
                            trackRecording = false;
                            routeActive = false;
                            anchorActive = false;
                            AppSettings
                                    .setRunTrack(getAppContext(), recording);
                            AppSettings.setRunTrackForWpt(getAppContext(), -1L);
                            SharedPreferences.Editor editor =
                                    PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
                            editor.putBoolean("anchoralarm", anchorActive);
                            EditorCompat.applyEditor(editor);
                            PreferenceUtils.saveBoolean(getAppContext(), "anchoralarmfromwpt", anchorActive);

                            // Stop recording
                            GPSService g = SynoVia.gpsService;
                            if (g != null) {
                                g.stopForegroundMode();
                                g.stopTracking();
                                g.running = false;
                                Timer rescanTimer = g.usbRescanTimer;
                                if (rescanTimer != null) {
                                    rescanTimer.cancel();
                                }
                                GpsState i = GPSService.sensorData;
                                i.satelliteList.clear();
                                i.altitudeGate.setEnabled(false);
                                Timer watchdogTimer = i.watchdogTimer;
                                if (watchdogTimer != null) {
                                    watchdogTimer.cancel();
                                }
                            }
                            SynoVia.this.setResult(Activity.RESULT_CANCELED, null);
                            SynoVia.this.setIntent(null);

                            SynoVia.this.finish();
                        }
                    }).setNegativeButton(de.dortetia.synovia.sailtimer.R.string.no, null);
            final AlertDialog d = builder.create();
            d.show();
            final Handler h = new Handler();
            // closes the exit dialog automatically after 10 seconds
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (d.isShowing()) {
                        d.dismiss();
                    }
                }
            };

            d.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    h.removeCallbacks(r);
                }
            });
            h.postDelayed(r, 10000);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode,
                                         Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        inMultiWindowMode = isInMultiWindowMode;
        if (isInMultiWindowMode) {
            refreshDisplay();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setResult(Activity.RESULT_CANCELED, null);
        AppSettings.setString(this, "last_intent_str", intent.getAction() + " " + intent.getDataString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String action = extras.getString("action");
            if (action == null) {
                action = intent.getAction();
                if (action == null) {
                    return;
                }
            }
            if (handleRoutingIntent(intent)) {
                return;
            }
            if (action.equalsIgnoreCase("routing")) {
                if (intent.hasExtra("route")) {
                    forwardToMap(0);
                    String route = intent.getExtras().getString("route");
                    if (route != null && (route.equalsIgnoreCase("run") || route.equalsIgnoreCase("stop"))) {
                        toggleRoute();
                        if (!routeActive) {
                            RouteManager.routeUpdated = true;
                        }
                    }
                }
            } else if (action.equalsIgnoreCase("AnchorAlarm")) {
                new AlertDialog.Builder(this).setTitle(de.dortetia.synovia.sailtimer.R.string.exit_anchoralarm_title)
                        .setMessage(de.dortetia.synovia.sailtimer.R.string.exit_anchoralarm)
                        .setPositiveButton(de.dortetia.synovia.sailtimer.R.string.yes,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SynoVia.setAnchor(false, false, null);
                            }
                        }).setNegativeButton(de.dortetia.synovia.sailtimer.R.string.no,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (SynoVia.gpsService != null) {
                                    GPSService.alarmSounding = false;
                                }
                            }
                        }).show();
            } else if (action.equalsIgnoreCase("AnchorAlarmService.Alarm.off")) {
                setAnchor(false, false, null);
                Toast.makeText(getAppContext(), "Anchor Alarm off", Toast.LENGTH_LONG).show();
            } else if (!action.equalsIgnoreCase("WaypointAlarm")) {
                if (action.equalsIgnoreCase("writeStorageProblem") || action.equalsIgnoreCase("readSmsProblem")
                        || action.equalsIgnoreCase("readIdProblem")) {
                    showPermissionHint(action);
                } else if (action.equalsIgnoreCase("getIdProblem")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 102);
                    } else {
                        showPermissionHint("readIdProblem");
                    }
                } else if (Intent.ACTION_VIEW.equalsIgnoreCase(action) || showPointsAction.equalsIgnoreCase(action)) {
                    handleIntent(intent);
                    intent.putExtra("used", true);
                }
            }
        } else if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())
                || showPointsAction.equalsIgnoreCase(intent.getAction())) {
            handleIntent(intent);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();

        // drawerOpened is reset to false on every create, whatever its value was before.
        drawerOpened = false;
    }

    @Override
    public void onPostResume() {
        System.currentTimeMillis();
        super.onPostResume();

        try {
            toggleFullscreen();
        } catch (Exception e) {
            Logger2.logErrorWithException("SynoVia", "Exception.", e);
        }
    }

    @Override
    public void onProvideAssistContent(final AssistContent outContent) {
        super.onProvideAssistContent(outContent);
        final String webUri = "https://tracker.example/and/app/";
        outContent.setWebUri(Uri.parse(webUri));
    }

    @Override
    public void onRestart() {
        System.currentTimeMillis();
        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // restore state
        super.onRestoreInstanceState(savedInstanceState);
        trackRecording = savedInstanceState.getBoolean("RUN_TRACK");
        routeActive = savedInstanceState.getBoolean("RUN_ROUTE");
        currentTab = savedInstanceState.getInt("TAB_SEL");
        defaultTab = savedInstanceState.getInt("SUBTAB_SEL");
        fullScreen = savedInstanceState.getBoolean("FULLSCREEN");
        Location location = new Location("");
        location.setLatitude(savedInstanceState.getDouble("LAT"));
        location.setLongitude(savedInstanceState.getDouble("LON"));
        GpsState locationHelper = MainTabActivity.locationHelper;
        if (locationHelper != null) {
            locationHelper.setLocation(location);
        }
        // inverted first, so that toggling restores the saved state
        trackRecording = !trackRecording;
        toggleRecording();
        if (routeActive) {
            routeIndicator.setVisibility(View.VISIBLE);
        } else {
            routeIndicator.setVisibility(View.INVISIBLE);
        }
        if (AppSettings.isAnchorAlarm(this)) {
            Location loc = new Location("Anchor");
            loc.setLatitude(AppSettings.getLastAnchorLat(getAppContext()));
            loc.setLongitude(AppSettings.getLastAnchorLon(getAppContext()));
            setAnchor(true, AppSettings.isAnchorAlarmFromWpt(this), loc);
        }
        setToolbarMode(currentTab);
    }

    @Override
    public void onResume() {
        System.currentTimeMillis();
        resumed = true;
        super.onResume();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            setForeground(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("RUN_TRACK", trackRecording);
        savedInstanceState.putBoolean("RUN_ROUTE", routeActive);
        savedInstanceState.putInt("TAB_SEL", currentTab);
        savedInstanceState.putInt("SUBTAB_SEL", defaultTab);
        savedInstanceState.putBoolean("FULLSCREEN", fullScreen);
        savedInstanceState.putDouble("LAT", getNavData().getLatitude());
        savedInstanceState.putDouble("LON", getNavData().getLongitude());
        resumed = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            setForeground(true);
        }
    }

	@Override
	public void onStop() {
		super.onStop();

		long stopTime = System.currentTimeMillis();
		ScreenStateReceiver.screenOn = false;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
			setForeground(false);

		unbindServices();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void adjustButtonLayout() {

		if (iconTop == null)
			return;

		if (bottomImage == null)
			return;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float widthPx = 48;
		float heightPx = 48;

		float density = getResources().getDisplayMetrics().density;

		if (lastRotation == Surface.ROTATION_0) {
			if (currentTab == 0) {

				if (dockMode == 0) {
					// icon view
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widthPx * density), (int) (heightPx * density));
					iconTop.setLayoutParams(lp);
				} else {
					// fill whole line
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widthPx * density) * 3,
							(int) (heightPx * density));
					iconTop.setLayoutParams(lp);
				}
			} else {

				View infoElement = findViewById(R.id.info_fragment_container);

				if (infoElement != null) {
					// if dual pane: icon view - justify icon view to the left

					if (dockMode == 0) {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widthPx * density), (int) (heightPx * density));
						iconTop.setLayoutParams(lp);
					} else {
						// fill whole line
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widthPx * density) * 3,
								(int) (heightPx * density));
						iconTop.setLayoutParams(lp);
					}
				} else {
					// no dual pane: invisible icon
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 48);
					iconTop.setLayoutParams(lp);
				}
			}

		} else {

			View infoElement = findViewById(R.id.info_fragment_container);
			if (infoElement != null) {
				// if dual pane: icon view - justify icon view to the left
				
				if (dockMode == 0) {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widthPx * density), (int) (heightPx * density));
					iconTop.setLayoutParams(lp);
				} else {
					// fill whole line
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widthPx * density) * 3,
							(int) (heightPx * density));
					iconTop.setLayoutParams(lp);
				}
			} else {
				// no dual pane: invisible icon
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 48);
				iconTop.setLayoutParams(lp);
			}
		}
	}

	public final void handleIntent(final Intent intent) {

		try {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					String s = intent.getAction();

					if (intent.hasExtra("used") == true)
						return;

					if (s.equals(Intent.ACTION_VIEW)) {
						Uri uri = null;
						String scheme = intent.getScheme();
						String type = intent.getType();
						try {
							uri = intent.getData();
						} catch (Exception e) {
						}
						;

						NullSafeStrings.toStringIfPresent(uri);

						if (scheme == null && uri.toString().equals("newwpt") == true) {
							// new waypoint uri
							if (currentTab != 0) {
								defaultTab = currentTab;
								currentTab = 0;
								applyTab(SynoVia.this, currentTab);
								showInfoFragment(SynoVia.this, currentTab);
							}
							setKeepScreenOn(true);

							if (mapFragment == null || mapFragment.mapView == null) {
								AppSettings.setViewMode(getAppContext(), 15);
							} else {
								mapFragment.setViewMode(15);
							}

						} else if (scheme != null && scheme.equals("geo") == true) {
							// geo: uri

							String str;
							try {
								Uri u = intent.getData();
								str = u.getSchemeSpecificPart();
							} catch (Exception ex) {
								Logger2.logErrorWithException(DEBUG_NAME, "Exception.", ex);
								return;
							}

							int qu = str.indexOf("q=");

							double lat = 0;
							double lng = 0;
							String name = "none";

							if (str.length() > 0 && qu == -1) {

								// option 1: Latitude, Longitude[, AltitudeInMeter]
								// option 2: /[UTM zone Number / Letter]! Easting Northing
								// examples:
								// geo:41.4167343330078,1.92099583148956
								// geo:41.4167343330078,1.92099583148956,MyLocation
								// geo:46.94488437,7.44597856
								// geo:/33S!304556.176350! 5200674.174150

								String pos = str;

								String[] pos2 = pos.split(",");

								if (pos2.length == 1) {
									// UTM:
									// geo:/33S!304556.176350! 5200674.174150
									// or:
									// geo:/320000E 5000000N

									pos = pos2[0];
									while (pos.startsWith("/") == true) {
										pos = pos.substring(1);
									}

									UtmCoordinate utm;
									try {
										utm = new UtmCoordinate(pos);
										lat = utm.toLatLng().getLatitude();
										lng = utm.toLatLng().getLongitude();
									} catch (Exception ex) {
										Logger2.logErrorWithException(DEBUG_NAME, "Exception.", ex);
									}

								} else {
									try {
										lat = Double.parseDouble(pos2[0]);
										lng = Double.parseDouble(pos2[1]);
										if (pos2.length == 3) {
											double alt = Double.parseDouble(pos2[2]);
										}
									} catch (NumberFormatException ex) {

									}
								}

							} else if (qu != -1) {

								String query = str.substring(qu + 2);

								// option1: oruxmaps: geo:0,0?q=49.53518,10.33723(Meine Location 123)
								// or geo:0,0?q=Berlin

								String preLQ = str.substring(0, str.indexOf("?"));

								String[] pos2 = preLQ.split(",");
								if (pos2.length == 1)
									pos2 = query.split(",");
								try {
									lat = Double.parseDouble(pos2[0].trim());
									lng = Double.parseDouble(pos2[1].trim());
									if (pos2.length == 3) {
										double alt = Double.parseDouble(pos2[2]);
									}
								} catch (NumberFormatException ex) {
								}

								if (query.length() > 0) {
									if (query.startsWith("loc:") == true && query.indexOf("(") > 0) {
										int lookahead = query.indexOf("(");
										String pre = query.substring(4, lookahead).trim();
										String post = query.substring(lookahead + 1);
										name = query.substring(query.indexOf("(") + 1, query.indexOf(")"));

										try {
											String[] pos3 = pre.trim().split(",");
											lat = Double.parseDouble(pos3[0]);
											lng = Double.parseDouble(pos3[1]);
											if (pos3.length == 3) {
												// 3rd coordinate = Altitude in m
												double alt = Double.parseDouble(pos3[2]);
											}
										} catch (NumberFormatException ex) {
										}

									}
									// normal wpt name
									else if (query.indexOf("(") > 0) {
										int lookahead = query.indexOf("(");
										String pre = query.substring(0, lookahead);
										String post = query.substring(lookahead + 1);
										name = query.substring(query.indexOf("(") + 1, query.indexOf(")"));

										try {
											String[] pos3 = pre.trim().split(",");
											lat = Double.parseDouble(pos3[0]);
											lng = Double.parseDouble(pos3[1]);
											if (pos3.length == 3) {
												// 3rd coordinate = Altitude in m
												double alt = Double.parseDouble(pos3[2]);
											}
										} catch (NumberFormatException ex) {
										}

									}
									// no wpt name
									else {
										name = query;
									}

								}

							}

							if (lat == 0 && lng == 0 || lat == 1 && lng == 1) {

								Geocoder geocoder = new Geocoder(getAppContext());

								try {
									name = GeoFormat.decodeSpaces(name);

									List<Address> addressList = geocoder.getFromLocationName(name, 5);

									if (addressList != null && addressList.size() > 0) {
										// Latitude and Longitude of the given Address
										Address address = addressList.get(0);
										if (address.hasLatitude()) {
											lat = address.getLatitude();
											lng = address.getLongitude();
										}
									}
								} catch (IOException ex) {
									Logger2.logErrorWithException(DEBUG_NAME, "Geocoder ", ex);
								}

							}

							// N29" 22.475 E35"03.890
							// 29.37458333, 35.06483333

							// geo:0,0?q=29.3656 35.0104 (Corona)
							// geo:29.3656, 35.0104 ( Corona )
							if (lat == 0 || lng == 0 || lat == 1 || lng == 1) {

								Logger2.showToast(getApplicationContext(), getAppContext().getResources().getText(R.string.no_position).toString());

							} else {

								WaypointManager.setPendingWaypoint(GeoFormat.decodeSpaces(name), lat, lng, null);

								if (currentTab != 0) {
									defaultTab = currentTab;
									currentTab = 0;
									applyTab(SynoVia.this, currentTab);
									showInfoFragment(SynoVia.this, currentTab);
								}

								if (mapFragment == null || mapFragment.mapView == null) {
									AppSettings.setViewMode(getAppContext(), 5);
								} else {
									mapFragment.setViewMode(5);
								}

							}

						} else if (scheme != null && scheme.equals("http") == true || scheme != null && scheme.equals("https") == true) {
							// http(s) map link

							String str;
							try {
								Uri u = intent.getData();
								str = u.getSchemeSpecificPart();
							} catch (Exception ex) {
								Logger2.logErrorWithException(DEBUG_NAME, "Exception.", ex);
								return;
							}

							int qu = str.indexOf("q=");

							// extract position + name
							String fullStr = str;
							str = str.substring(qu + 2);

							Logger2.logError("", "str: " + fullStr + " :: " + str);

							if (str.startsWith("loc:") == true) {
								str = str.substring(4);
							}

							int commaPos = str.indexOf("(");

							String name = "no name";
							String posStr = "";

							try {
								if (commaPos != -1) {
									posStr = str.substring(0, commaPos);

									if (commaPos <= 1) {

										int amPos = str.indexOf("&");
										if (amPos > 0) {
											posStr = str.substring(commaPos + 1, amPos);
										} else {
											posStr = str.substring(commaPos) + "1"; // make sure the error case will not confuse to zeros
										}
									}

								} else {
									posStr = str;
								}

								if (str.indexOf("(") > 5 && str.indexOf(")") > str.indexOf("(")) {
									name = str.substring(str.indexOf("(") + 1, str.indexOf(")"));
								}

							} catch (Exception ex) {
								Logger2.logError("", "str: " + str);
								Logger2.logErrorWithException(DEBUG_NAME, "Exception.", ex);
							}
							;

							try {
								String[] pos2 = posStr.trim().split(",");
								double lat = Double.parseDouble(pos2[0]);
								double lng = Double.parseDouble(pos2[1]);
								if (lat != 0 && lng != 0 && lat != 1 && lng != 1) {

									WaypointManager.addOrUpdateWaypoint(getAppContext(), GeoFormat.decodeSpaces(name), lat, lng, System.currentTimeMillis());

									AppSettings.setLastWpt(getAppContext(), WaypointManager.getCurrentIndex());

									if (currentTab != 0) {
										defaultTab = currentTab;
										currentTab = 0;
										applyTab(SynoVia.this, currentTab);
										showInfoFragment(SynoVia.this, currentTab);
									}

									AppSettings.setViewMode(getAppContext(), 3);
									mapFragment.setViewMode(3);

								} else {
									Toast.makeText(getApplicationContext(), getAppContext().getResources().getText(R.string.no_position), Toast.LENGTH_LONG)
											.show();
								}
							} catch (java.lang.NumberFormatException ex) {
								// no coordinates in the link: import it as a file
								importFile(SynoVia.this, uri);
							}

						} else if (scheme != null && scheme.equals("file") == true) {

							if (uri == null) {
								return;
							}

							final String path = uri.getPath();

							
							String pathLower = path.toLowerCase();
							
							if (pathLower.endsWith(".kml") || pathLower.endsWith(".kml.txt") || pathLower.endsWith(".gpx")
									|| pathLower.endsWith(".tcx") || pathLower.endsWith(".igc")) {

								if (intent.hasExtra("route") == true) {
									logTo(SynoVia.this, path, 1);
									return;
								}

								showImportDialog(SynoVia.this, path);

							} else if (pathLower.endsWith(".osz") || pathLower.endsWith(".mbtiles") || pathLower.endsWith(".map")) {

								// show dialog: load or add as map extension?
								logTo(SynoVia.this, path, 4);

							} else if (pathLower.endsWith(".exe") ) {
								logTo(SynoVia.this, path, 5);
							}
						}
						else if (scheme != null && scheme.equals("content") == true) {

							NullSafeStrings.toStringIfPresent(uri);

							if (uri == null) {
								return;
							}

							try {

								DocumentFile documentFile = DocumentFile.fromSingleUri(getAppContext(), uri);

								documentFile.isFile();
								NullSafeStrings.toStringIfPresent(documentFile.getParentFile());
								documentFile.getName();
								NullSafeStrings.toStringIfPresent(documentFile.getUri());
								documentFile.getName();
								documentFile.canRead();
								documentFile.getType();

								String streamType = "";
								if (uri.toString().toLowerCase().endsWith("gpx")
										|| documentFile.getName().toLowerCase().endsWith("gpx") == true) {
									streamType = "gpx";
								} else if (uri.toString().toLowerCase().endsWith("kml")
										|| documentFile.getName().toLowerCase().endsWith("kml") == true) {
									streamType = "kml";
								} else if (uri.toString().toLowerCase().endsWith("geojson")
										|| documentFile.getName().toLowerCase().endsWith("geojson") == true) {
									streamType = "geojson";
								}

								if (streamType.equalsIgnoreCase("gpx") || streamType.equalsIgnoreCase("kml")) {

									InputStream is = getContentResolver().openInputStream(uri);

									BufferedReader reader = new BufferedReader(new InputStreamReader(is));

									String line = "";
									String result = "";

									File f = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "temp." + streamType);
									if (f.exists()) {
										f.delete();
									}

									FileOutputStream fos = new FileOutputStream(f);

									while ((line = reader.readLine()) != null) {
										fos.write((line + "\n").getBytes());
									}
									fos.close();
									reader.close();
									is.close();

									reader = new BufferedReader(new FileReader(f));

									// collect the first lines of the file
									int count = 0;
									while ((line = result + reader.readLine()) != null && count < 3) {
										result = line + "\n";
										count++;
									}

									reader.close();

									// KML or GPX File?

									final String contextRs = line.toLowerCase();

									if (contextRs.contains("<kml")) {
										// is kml file
										// rename temp.gpx to temp.kml
										f.renameTo(
												new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "temp." + "kml"));

										f = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "temp." + "kml");

									}

									// .. read file and delete afterwards

									showImportDialog(SynoVia.this, f.getAbsolutePath());
									f.deleteOnExit();

								} else {
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
										NullSafeStrings.toStringIfPresent(documentFile.getUri());
										documentFile.getName();
										documentFile.canRead();
									}
									return;
								}

							} catch (FileNotFoundException e) {
								Logger2.logErrorWithException(DEBUG_NAME, "Exception.", e);
							} catch (IOException | NullPointerException e) {
								Logger2.logErrorWithException(DEBUG_NAME, "Exception.", e);
							}

						} else if (scheme != null && scheme.equals("orux-mf-theme") || scheme != null && scheme.equals("backcountrynav-action")
								|| scheme != null && scheme.equals("locus-actions") || scheme != null && scheme.equals("mf-theme")
								|| scheme != null && scheme.equals("bikecomputer-mf-theme") || uri.toString().contains("Elevate.zip")) {

							if (uri == null) {
								return;
							}

							String layoutString = uri.toString();

							new LayoutDownloadTask(SynoVia.this).execute(layoutString);

						}
					}

					AppSettings.setString(SynoVia.this, INTENT_LAST_STR, SynoVia.this.getIntent().getAction() + " " + SynoVia.this.getIntent().getDataString());
					
					getIntent().putExtra("used", true);
				}

			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void setContentView(final int layoutResID) {
		super.setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void showContextMenu(View v) {
		try {
			registerForContextMenu(v);
			v.showContextMenu();
			unregisterForContextMenu(v);
		} catch (Exception e) {
			Logger2.logErrorWithException("SynoVia","Exception.",e);
		}
	}

	public final void loadOverlayPlugins() {

		installedPlugins = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("label", getResources().getString(
				R.string.menu_plugin));
		map.put("pkg", "SynoVia plugins");
		installedPlugins.add(map);

		PackageManager pm = getPackageManager();
		Intent filterIntent = new Intent("synovia.intent.action.PICK_PLUGIN");
		filterIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);

		List<ResolveInfo> pickList = pm.queryIntentActivities(filterIntent,
				PackageManager.GET_RESOLVED_FILTER);

		for (int pnr = 0; pnr < pickList.size(); pnr++) {
			ResolveInfo entry = pickList.get(pnr);
			ActivityInfo info = entry.activityInfo;
			IntentFilter filter = entry.filter;
			if (info != null) {
				if (info.packageName
						.equals("de.dortetia.synovia.plugin.sailtimer")) {
					continue;
				}
				HashMap<String, String> pluginEntry = new HashMap<String, String>();
				pluginEntry.put("label", info.loadLabel(pm).toString());
				pluginEntry.put("pkg", info.packageName);
				String serviceName = info.packageName + ".PluginOverlayService";
				pluginEntry.put("servicename", serviceName);
				pluginEntry.put("activityname", info.name);
				String cat = null;
				if (filter != null) {
					StringBuilder s = new StringBuilder();
					Iterator<String> it = filter.actionsIterator();
					while (it.hasNext()) {
						String action = it.next();
						if (s.length() > 0) {
							s.append(",");
						}
						s.append(action);
					}
					StringBuilder categories = new StringBuilder("");
					Iterator<String> categoryIterator = filter.categoriesIterator();
					while (categoryIterator.hasNext()) {
						String category = categoryIterator.next();
						if (cat == null) {
							cat = category;
						}
						if (categories.length() > 0) {
							categories.append(",");
						}
						categories.append(category);
					}
					// the check below runs on all categories, not only the first one
					cat = categories.toString();
					pluginEntry.put("actions", new String(s));
					pluginEntry.put("categories", new String(categories));
				} else {
					pluginEntry.put("actions", "<null>");
					pluginEntry.put("categories", "<null>");
				}
				if (cat.contains("synovia.intent.category.OVERLAY2_PLUGIN")) {
					historyNames.add("synovia.intent.category.OVERLAY2_PLUGIN");
					if (excludedPackages==null||!excludedPackages.contains(info.packageName)) {
						installedPlugins.add(pluginEntry);
					}
				}
			}
		}
	}

	public final void loadPlugins() {
		pluginList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("label", getResources().getString(
				R.string.menu_plugin));
		map.put("pkg", "SynoVia plugins");
		pluginList.add(map);
		extraEntries = new ArrayList<HashMap<String, String>>();
		historyNames = new ArrayList<String>();

		PackageManager pm = getPackageManager();
		Intent filterIntent = new Intent("synovia.intent.action.PICK_PLUGIN");
		filterIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);

		List<ResolveInfo> pickList = pm.queryIntentActivities(filterIntent,
				PackageManager.GET_RESOLVED_FILTER);

		for (int pnr = 0; pnr < pickList.size(); pnr++) {
			ResolveInfo entry = pickList.get(pnr);
			ActivityInfo info = entry.activityInfo;
			IntentFilter filter = entry.filter;
			if (info != null) {
				if (info.packageName
						.equals("de.dortetia.synovia.plugin.sailtimer")) {
					continue;
				}
				HashMap<String, String> pluginEntry = new HashMap<String, String>();
				pluginEntry.put("label", info.loadLabel(pm).toString());
				pluginEntry.put("pkg", info.packageName);
				String serviceName = info.packageName + ".PluginService";
				pluginEntry.put("servicename", serviceName);
				pluginEntry.put("activityname", info.name);
				String c;
				String cat = null;
				if (filter != null) {
					StringBuilder s = new StringBuilder();
					Iterator<String> it = filter.actionsIterator();
					while (it.hasNext()) {
						String action = it.next();
						if (s.length() > 0) {
							s.append(",");
						}
						s.append(action);
					}
					StringBuilder categories = new StringBuilder();
					Iterator<String> categoryIterator = filter.categoriesIterator();
					while (categoryIterator.hasNext()) {
						String category = categoryIterator.next();
						if (cat == null) {
							cat = category;
						}
						if (categories.length() > 0) {
							categories.append(",");
						}
						categories.append(category);
					}
					pluginEntry.put("actions", s.toString());
					c = categories.toString();
				} else {
					c = "<null>";
					pluginEntry.put("actions", "<null>");
				}
				pluginEntry.put("categories", c);
				if (cat == null) {
					cat = "";
				}
				if (!cat.startsWith("synovia.intent.category.OVERLAY2_PLUGIN")
						&& !cat.startsWith("synovia.intent.category.MAP_PLUGIN")) {
					historyNames.add(cat);
					pluginList.add(pluginEntry);
				}
			}
		}
	}

	// Imports the file in a background thread; the importer is chosen by type and the count is shown in a toast.
	public final void importFile(final String path, int type) {
		Thread thread;
		if (type == 1) {
			final OrientationLockProgressDialog progressDialog = new OrientationLockProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					long[] routeIds = RouteManager.importedIds;
					// When more than one route was imported, the user is asked whether to merge.
					// The layer refresh and refreshDisplay in the other branch are not run on this
					// path.
					if (routeIds != null && routeIds.length > 1) {
						final int what = message.what;
						if (!SynoVia.this.isFinishing()) {
							new AlertDialog.Builder(SynoVia.this).setIcon(android.R.drawable.ic_menu_info_details)
									.setTitle(R.string.merge_dialog)
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new RouteMerger(SynoVia.this, null).execute(new Void[0]);
										}
									}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String linesImported = SynoVia.this.getString(R.string.lines_imported);
											Toast.makeText(getAppContext(),
													new StringBuilder().append(what).append(" ").append(linesImported)
															.toString(), Toast.LENGTH_LONG).show();
										}
									}).create().show();
						}
					} else {
						if (message.what > 0) {
							MapFragmentBase.refreshLayer(7);
						}
						String linesImported = SynoVia.this.getString(R.string.lines_imported);
						Toast.makeText(getAppContext(), Integer.toString(message.what) + " " + linesImported, Toast.LENGTH_LONG).show();
						refreshDisplay();
					}
					return true;
				}
			});
			thread = new Thread() {
				public int count = 0;

				@Override
				public void run() {
					try {
						if (path.toLowerCase().endsWith(".gpx")) {
							count = RouteManager.importGpx(path);
						} else if (path.toLowerCase().endsWith(".kml")) {
							count = RouteManager.importKml(path);
						} else if (path.toLowerCase().endsWith(".kml.txt")) {
							count = RouteManager.importKml(path);
						} else if (path.toLowerCase().endsWith(".tcx")) {
							count = RouteManager.importTcx(path);
						} else if (path.toLowerCase().endsWith(".igc")) {
							count = RouteManager.importIgc(path);
						} else if (path.toLowerCase().endsWith(".geojson")) {
							count = RouteManager.importGeoJson(path);
						} else if (path.toLowerCase().endsWith(".json")) {
							count = RouteManager.importGeoJson(path);
						}
					} catch (Exception e) {
					}
					handler.sendEmptyMessage(count);
				}
			};
		} else if (type == 2) {
			final OrientationLockProgressDialog progressDialog = new OrientationLockProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (message.what > 0) {
						AppSettings.storeRoutes(getAppContext(), WaypointManager.waypoints);
						MapFragmentBase.refreshLayer(3);
					}
					String linesImported = SynoVia.this.getString(R.string.lines_imported);
					Toast.makeText(getAppContext(), Integer.toString(message.what) + " " + linesImported, Toast.LENGTH_LONG).show();
					return true;
				}
			});
			thread = new Thread() {
				public int count = 0;

				@Override
				public void run() {
					try {
						String file = path;
						count = WaypointManager.importFile(file, file.substring(file.lastIndexOf('.') + 1, path.length()));
					} catch (Exception e) {
					}
					handler.sendEmptyMessage(count);
				}
			};
		} else if (type == 3) {
			final OrientationLockProgressDialog progressDialog = new OrientationLockProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (message.what > 0) {
						MapFragmentBase.refreshLayer(8);
					}
					String linesImported = SynoVia.this.getString(R.string.lines_imported);
					Toast.makeText(getAppContext(), Integer.toString(message.what) + " " + linesImported, Toast.LENGTH_LONG).show();
					return true;
				}
			});
			thread = new Thread() {
				public int count = 0;

				@Override
				public void run() {
					try {
						if (path.toLowerCase().endsWith(".gpx")) {
							count = TrackManager2.importTrackFile(path, TrackDisplay.defaultStyle);
						} else if (path.toLowerCase().endsWith(".kml")) {
							count = TrackManager2.importKmlFile(path, TrackDisplay.defaultStyle);
						}
					} catch (Exception e) {
					}
					handler.sendEmptyMessage(count);
				}
			};
		} else if (type == 4) {
			final OrientationLockProgressDialog progressDialog = new OrientationLockProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (message.what > 0) {
						MapFragmentBase.refreshLayer(11);
					}
					String mapImported = SynoVia.this.getString(R.string.map_imported);
					Toast.makeText(getAppContext(), Integer.toString(message.what) + " " + mapImported, Toast.LENGTH_LONG).show();
					return true;
				}
			});
			thread = new Thread() {
				public int count = 0;

				@Override
				public void run() {
					try {
						// The count becomes 1 only when the map is added. Only then is its path
						// stored.
						if (MapManager.addMapPath(path)) {
							AppSettings.storeMap(getAppContext(), path);
							count = 1;
						}
					} catch (Exception e) {
					}
					handler.sendEmptyMessage(count);
				}
			};
		} else {
			if (type != 5) {
				return;
			}
			final OrientationLockProgressDialog progressDialog = new OrientationLockProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (message.what > 0) {
						MapFragmentBase.refreshLayer(11);
					}
					String mapImported = SynoVia.this.getString(R.string.map_imported);
					Toast.makeText(getAppContext(), Integer.toString(message.what) + " " + mapImported, Toast.LENGTH_LONG).show();
					return true;
				}
			});
			thread = new Thread() {
				public int count = 0;

				@Override
				public void run() {
					try {
						ChartImporter.importFile(MapPrefs.getScanDir(getAppContext()), path);
						count = 1;
					} catch (Exception e) {
					}
					handler.sendEmptyMessage(count);
				}
			};
		}
		thread.start();
	}

	public static class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 20:
				if (msg.obj != null) {
					if (MapFragmentBase.mapContainer != null) {
						if(MapFragmentBase.mapContainer instanceof DownloadOverlay){
							((DownloadOverlay)MapFragmentBase.mapContainer).setPluginDataList((String) msg.obj);
						}
					}

				}
				break;

			case 12:
				if (msg.obj != null) {
					if (MapFragmentBase.routeOverlay == null) {
						break;
					}
					MapFragmentBase.routeOverlay.setPluginDataList((String) msg.obj);

				}
				break;

			case 10:
				if (msg.arg1 == 0) {
					break;
				}
				if (msg.arg2!=-1) {
					if (msg.arg2!=0) {
						break;
					}
				}
				if (msg.arg1 == 2) {
					if (msg.arg2 == 0) {
						MapPrefs.setWindGribOverlayVisible(getAppContext(), true);
					} else {
						MapPrefs.setWindGribOverlayVisible(getAppContext(), false);
					}
				} else if (msg.arg1 == 3) {
					if (msg.arg2 == 0) {
						MapPrefs.setWindCloudOverlayVisible(getAppContext(), true);
					} else {
						MapPrefs.setWindCloudOverlayVisible(getAppContext(), false);
					}
				} else if (msg.arg1 == 4) {
					if (msg.arg2 != 0) {
						OverlayBridge.overlay=null;
						OverlayBridge.applyWaypointJson("{\"wpt\":[]}");
						break;
					}
				}

				break;
			case 13:
				if (msg.obj == null) {
					break;
				}
				if (msg.arg1 == 2) {
					if (msg.arg2 == 0) {
						MapPrefs.setWindGribOverlayVisible(getAppContext(), true);
					} else {
						MapPrefs.setWindGribOverlayVisible(getAppContext(), false);
					}
				} else if (msg.arg1 == 3) {
					if (msg.arg2 == 0) {
						MapPrefs.setWindCloudOverlayVisible(getAppContext(), true);
					} else {
						MapPrefs.setWindCloudOverlayVisible(getAppContext(), false);
					}
				} else if (msg.arg1 == 4) {
					OverlayBridge.applyWaypointJson((String) msg.obj);
				}

				if (MapFragmentBase.routeOverlay == null) {
					break;
				}
				MapFragmentBase.routeOverlay.setPluginDataList((String) msg.obj);
				break;

			case 100:
				if (msg.arg2 != 1||mapPlugin==null) {
					break;
				}
				String myVersion = mapPlugin.queryInfo();
				RouteArea myMap = MapManager.currentMap;
				MessageHandler myLogger = new MessageHandler();
				ChartListSyncThread syncThread = new ChartListSyncThread(
						"OchartsParser-Thread",myVersion,myLogger);
				syncThread.start();
				break;
			default:
				break;
			}
		}

	}

	// Handler that receives messages and updates the display
	public class GpsMessageHandler extends Handler {
		public final WeakReference<SynoVia> synoVia; 
		public GpsMessageHandler(SynoVia parent) {
			synoVia = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			SynoVia parent = synoVia.get(); 
			if (parent == null) {
				return;
			}
			switch (msg.what) {
				case 100:
					break;
				case 101:
				case 103:
					if (msg.arg1 == 4) {
						if (currentTab != 0)  {
							defaultTab = currentTab;
						}
						currentTab = 0;
						switchInfoFragment(0);
					}
					refreshDisplay();
					break;

				case 102:
				case 108:
					refreshDisplay();
					break;
				case 104:
					// centerSmsWaypoint forces the map tab before the anchor alarm is checked and the
					// display refreshed.
					if (centerSmsWaypoint) {
						if (currentTab != 0)  {
							defaultTab = currentTab;
						}
						currentTab = 0;
						setToolbarMode(0);
						switchInfoFragment(currentTab);
					}
					if (gpsService != null) gpsService.checkAnchorAlarm();
					refreshDisplay();
					break;
				case 105:
					// we're on the map tab and so show the map
					if (currentTab == 0) {
						mapFragment.applyMapSelection(MapManager.firstMapId);
					}
					refreshDisplay();
					break;
				case 106:
					if (currentTab != 0)  {
						defaultTab = currentTab;
						currentTab = 0;
						setToolbarMode(0);
						switchInfoFragment(currentTab);
					}
					toggleFullscreen();
					break;
				case 107:
					trackRecording = true;
					break;

				case 109:
				case 112:
					break;

				case 110:
					// bind the plugin service announced for this category
					Bundle bundle = msg.getData();
					String categories = bundle.getString("categories");
					if (categories.equals("synovia.intent.category.OVERLAY2_PLUGIN")) {
						final String pkg = bundle.getString("pkg");
						String servicename = bundle.getString("servicename");
						if (servicename != null && pkg != null && !pkg.equals("de.dortetia.synovia.plugin.smsd")) {
							overlayConnection = new OverlayServiceConnection(SynoVia.this);
							Intent shimIntent = new Intent();
							shimIntent.setClassName(pkg, servicename);
							shimIntent = new Intent("synovia.intent.action.PICK_PLUGIN");
							shimIntent.addCategory(servicename);
							shimIntent.setPackage(pkg);
							bindService(shimIntent, overlayConnection, BIND_AUTO_CREATE);
						}
					} else if (categories.equals("synovia.intent.category.GPS_PLUGIN")) {
						final String pkg = bundle.getString("pkg");
						String servicename = bundle.getString("servicename");
						if (servicename != null && pkg != null && !pkg.equals("de.dortetia.synovia.plugin.smsd")) {
							nmeaConnection = new NmeaServiceConnection(SynoVia.this);
							Intent shimIntent = new Intent();
							shimIntent.setClassName(pkg, servicename);
							shimIntent = new Intent("synovia.intent.action.PICK_PLUGIN");
							shimIntent.addCategory(servicename);
							shimIntent.setPackage(pkg);
							bindService(shimIntent, nmeaConnection, BIND_AUTO_CREATE);
							SentenceParser.proprietaryParser = nmeaConnection;
						}
					} else if (categories.equals("synovia.intent.category.MAP_PLUGIN")) {
						final String pkg = bundle.getString("pkg");
					    String servicename = bundle.getString("servicename"); 
						if (servicename != null && pkg != null) {
							mapPluginConnection = new MapServiceConnection(SynoVia.this, pkg, null, new MessageHandler());
							Intent shimIntent = new Intent();
							shimIntent.setClassName(pkg, servicename);
							shimIntent = new Intent("synovia.intent.action.PICK_PLUGIN");
							shimIntent.addCategory(servicename);
							shimIntent.setPackage(pkg);
							bindService(shimIntent, mapPluginConnection, BIND_AUTO_CREATE);
						}
					} else if (categories.equals("ocharts.intent.category.MAP_PLUGIN")) {
						mapPlugin = OchartsServiceConnection.connect(SynoVia.this, new MessageHandler());
					}
					break;
				case 111:
					unbindServices();
					break;
				case 113:
					if (mapContainer != null && fullScreen && currentFragment == null) {
						// full screen and no fragment obscures the view
						if (mapFragment.mapContainer == null) {
							mapContainer.setVisibility(View.VISIBLE);
							mapFragment.setExtraPositionVisible(true);
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (currentFragment != null) {
										handler.postDelayed(this, 3000);
									} else {
										mapContainer.setVisibility(View.GONE);
										mapFragment.setExtraPositionVisible(false);
										handler.removeCallbacksAndMessages(this);
									}
								}
							}, 4000);
						}
					}
					break;

				case 1000:
					refreshDisplay();
					break;
				case 1001:
					if (currentTab == 2) {
						refreshDisplay();
					}
					break;
				case 1002:
					if (canSwitch && resumed)  {
						canSwitch = false;
						toggleRecording();
						showGpsDialog(1002);
					}
					break;
				case 1003:
					if (canSwitch && resumed)  {
						canSwitch = false;
						showGpsDialog(1003);
					}
					break;
				case 1004:
					openSettingsFor(6);
					break;
				case 1005:
					if (canSwitch) {
						canSwitch = false;
						openSettingsFor(3);
					}
					break;
				case 1006:
					break;
				case 1008:
					Toast.makeText(getApplicationContext(),
							getAppContext().getResources()
							.getText(de.dortetia.synovia.sailtimer.R.string.list_cant_connect), Toast.LENGTH_LONG)
							.show();
					break;
				case 1009:
					if (currentTab == 0) {
						DockFragment.invalidateDock();
						mapFragment.refreshCompass();
					} else if (currentTab == 3) {
						GoToFragment.updateUnits();
						GotoSailingFragment.updateMagNorth();
					}
					break;
				case 1010:
					if (gpsService != null) gpsService.restartUpdates();
					break;
				case 1011:
					if (canSwitch && resumed)  {
						canSwitch = false;
						toggleRecording();
						showGpsDialog(1011);
					}
					break;
				case 1012:
					toggleRecording();
					break;
				default:
					refreshDisplay();
					break;
			}
		}
	}

}
