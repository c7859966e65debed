package de.dortetia.synovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PointF;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.dortetia.synovia.display.AboutActivity;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.util.online.ais.AisService;
import de.dortetia.synovia.util.online.gpsgate.GpsGateService;

import app.geo2.TileMath;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import services.ActivityHelper;
import synovia.services.OverlayServiceConnection2;
import synovia.services.PreferencesLoader;
import synovia.services.StorageReceiver;
import synovia.tiles.NetworkChangeReceiver;
import synovia.tiles.NetworkState;
import synovia.tiles.NetworkStateCallback;
import app.track.AisManager;
import track.ConfManager;
import track.ConfManager2;
import app.track.GpsState;
import app.track.RouteArea;
import app.track.MapManager;
import app.track.RouteManager;
import app.track.SmsTracker;
import track.StorageXmlWriter;
import app.track.TrackDatabase;
import app.track.TrackManager;
import app.track.TrackManager2;
import app.track.WaypointLabel;
import app.track.WaypointManager;
import app.track.WindDataManager;
import app.track.Waypoint;
import app.map.NullSafeStrings;
import app.files.Logger2;
import app.files.StoragePaths;
import app.geo.NotificationHelper;
import app.ui.MapFragmentOsm;
import app.ui.BrinotorMapFragment;
import app.gps.LoggerHost;
import app.settings.AppSettings;

import org.sqlite.database.sqlite.CloseGuard;

/**
 * Main activity. Most state lives in static fields, so it outlives a recreated activity and is
 * shared with services and fragments for as long as the process lives.
 */
public class SynoVia extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        LoggerHost {

    public static WindDataManager appHelper;
    public static ArrayList<OverlayServiceConnection2> pluginConnections;
    public static boolean recording2;
    public static boolean routeActive;
    public static int dockMode;
    public static int gotoState;
    public static PointF lastPoint;
    public static String defaultSmsPackage;
    public static GPSService gpsService;
    public static Context appContext;
    public static boolean autoRotate;
    public static boolean exiting;
    public static boolean gpsReady;
    public static boolean anchorMode;
    public static boolean brinotorActive;
    public static boolean anchorActive;
    public static boolean brinotorEnabled;
    public static boolean anchorFromWaypoint;
    public static Waypoint anchorData;
    public static MapFragmentBase mapFragment;
    public static Fragment dockFragment;
    public static int currentLayer;
    public static int lastHeight;
    public static String lastMessage;
    public static ImageView compassImage2;
    public static ImageView routeIndicator;
    public static Handler uiHandler;
    public static RouteManager alarmController;
    public static TrackManager navigationState;
    public static TrackManager2 navManager;
    public static MapManager anchorManager;
    public static AisManager aisCache;
    public static WaypointManager anchorAlarmController;
    public static Location anchorLocation = new Location("Anchor");
    public static int lastRotation = -1;
    public static int defaultZoom = 3;
    public static boolean autoStart = false;
    public static boolean autoDock = true;
    public static boolean canSwitch = true;
    public static int dockOffset = 0;
    public static boolean fullScreen = false;
    public static boolean smsProviderActive;
    public static boolean companionInstalled;
    public static boolean connectivityFlag;

    public ImageView compassImage;
    public ConfManager2 dataManager;
    public ConfManager config;
    public SharedPreferences prefs;
    public IntentFilter screenFilter;
    public IntentFilter connectivityFilter;
    public BroadcastReceiver screenReceiver;
    public BroadcastReceiver gpsReceiver;
    public BroadcastReceiver alarmReceiver;
    public RelativeLayout buttonLayout;
    public PackageChangeReceiver packageReceiver;
    public IntentFilter packageFilter;
    public ScrollView scrollView;
    public ActionBarDrawerToggle drawerToggle;
    public ImageView iconTop;
    public ActivityHelper activityHelper;
    public ImageView anchorImage;
    public ImageView iconBottom;
    public ImageView depthIcon;
    public ImageView warningIcon;
    public String showPointsAction = "de.exampledev.synovia.action.SHOW_POINTS";
    public boolean mapLocked = false;
    public boolean mapReady = false;
    public float[] inclinationMatrix = new float[9];
    public float[] orientationValues = new float[3];
    public boolean autoConnect = true;

    public class RoutingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards every "routing" broadcast to onRoutingIntent.
            SynoVia track = SynoVia.this;
            boolean ready = SynoVia.activityReady;
            track.onRoutingIntent(intent);
        }
    }

    public class PackageChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                intent.toString();
            }
            // Any package add, replace or removal rebuilds all plugin lists from scratch and
            // reconnects. Maps from fully removed packages are dropped as well.
            pluginList.clear();
            installedPlugins.clear();
            extraEntries.clear();

            loadPlugins();
            loadOverlayPlugins();
            connectPlugins();

            if (intent.getAction().contains("PACKAGE_FULLY_REMOVED")) {

                MapManager.removeMissingMaps(SynoVia.this);
            }
        }
    }

    /**
     * screenOn starts true. Actions other than screen on and off leave it unchanged.
     */
    public static class ScreenStateReceiver extends BroadcastReceiver {
        public static boolean screenOn = true;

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

    @Override
    @RequiresApi(api = 31)
    public void onCreate(Bundle savedInstanceState) {
        CloseGuard.setEnabled(true);

        // The VM policy uses detectUnsafeIntentLaunch, which needs API 31, so both policies apply
        // only from 31. Violations are only logged.
        if (Build.VERSION.SDK_INT >= 31) {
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
        autoRotate = false;
        anchorMode = false;

        appContext = getApplicationContext();

        boolean gpsTemp = true;
        // Anything other than SUCCESS, including an outdated or disabled Play Services, leaves
        // gpsReady false.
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

        // A launch whose data string is "genlogs" collects logcat, zips it and starts an error
        // report. File logging is off while this runs. Any exception is swallowed so startup
        // carries on.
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
        // The GPS service is started on a fresh launch, and also on a restore when the static
        // reference is gone, as after process death.
        if (savedInstanceState == null || gpsService == null) {
            startGpsService();
        }
        lastMessage = getApplicationContext().getPackageName();

        System.currentTimeMillis();

        // Asks the user to make this app the default SMS app. The current default package is kept
        // in defaultSmsPackage first.
        if (Build.VERSION.SDK_INT >= 19) {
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
        recording2 = false;
        routeActive = false;

        connectivityFlag = false;

        screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

        screenReceiver = new ScreenStateReceiver();

        // API 21 and later get a NetworkCallback for internet over cellular or wifi. Older
        // versions fall back to connectivity and airplane-mode broadcasts.
        if (Build.VERSION.SDK_INT >= 21) {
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
        // "routing" goes through the in-process LocalBroadcastManager, so only broadcasts from
        // this app reach RoutingReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, intentFilter);

        alarmReceiver = new StorageReceiver(this);

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        usbFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        usbFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        usbFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI, so without this scheme the filter would match none
        // of them.
        usbFilter.addDataScheme("file");

        registerReceiver(alarmReceiver, usbFilter);
        canSwitch = true;

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // log modes above 4 are old combined values that are split into logmode and smslogmode
        int oldKey = GPSPrefs.getLogMode(appContext);
        // Migrates old combined log modes. Example: 5 gives smslogmode "sms" and 6 or more gives
        // "multi"; logmode becomes "none" in both cases. currentLayer is read after this so it
        // sees the migrated value.
        if (oldKey > 4) {

            AppSettings.setString(this, "logmode", "none");
            AppSettings.setString(this, "smslogmode", oldKey - 4 == 1 ? "sms" : "multi");
        }
        recording2 = AppSettings.isRunTrack(appContext);
        SynoVia.currentLayer = GPSPrefs.getLogMode(appContext);

        lastHeight = GPSPrefs.getStartMode(appContext);

        autoStart = false;
        // Auto start needs both: recording was on at the last exit, and start mode is 1 or 2.
        if (recording2) {
            if (lastHeight == 1 || lastHeight == 2)
                autoStart = true;
        }

        try {
            // Preferences are imported from the lite package only when this app has none stored
            // yet, i.e. on first launch. A missing package or any failure is ignored and defaults
            // apply.
            if (prefs.getAll().isEmpty()) {

                Context proContext = getApplicationContext().createPackageContext("de.exampledev.synovia.lite", Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
                SharedPreferences oldPrefs = proContext.getSharedPreferences("de.exampledev.synovia.lite_preferences", Context.MODE_PRIVATE);
                copyPreferences(oldPrefs);
            }
        } catch (Exception e) {
        }

        // Registered after the import, so values written by copyPreferences don't reach
        // onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // defaultZoom still holding its initial 3 counts as a fresh start too, so the rotation is
        // reset.
        if (savedInstanceState == null || defaultZoom == 3) {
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

        // On pre-21 devices memory is collected before the large layout is inflated.
        if (apiVersion < 21) System.gc();

        initOrientation();

        setContentView(de.dortetia.synovia.sailtimer.R.layout.main);
        findViewById(de.dortetia.synovia.sailtimer.R.id.fragment_container);

        getResources().getStringArray(de.dortetia.synovia.sailtimer.R.array.list_menu_main);
        setTitle("SynoVia Sailing Edition");

        // Seeds the shared location with the last saved position. Accuracy 999 m and fixState 0
        // mark it as a placeholder, not a GPS fix. This happens only once per process.
        if (MainTabActivity.locationHelper == null) {
            MainTabActivity.locationHelper = new GpsState();

            double lat = AppSettings.getLastLatD(SynoVia.getAppContext());
            double lon = AppSettings.getLastLonD(SynoVia.getAppContext());

            Location location = new Location("start");
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(999f);

            MainTabActivity.locationHelper.onLocation(location);
            MainTabActivity.locationHelper.fixState = 0;
        }

        // Managers are rebuilt on a fresh launch. The null checks below also cover a restore after
        // process death, where the statics were lost. Each manager gets its own GpsMessageHandler.
        if (savedInstanceState == null) {

            anchorManager = new MapManager(this, new GpsMessageHandler(this));
            navigationState = new TrackManager(this, new GpsMessageHandler(this));
            anchorAlarmController = new WaypointManager(this, new GpsMessageHandler(this));
            alarmController = new RouteManager(this, new GpsMessageHandler(this));
            navManager = new TrackManager2(this, new GpsMessageHandler(this));

            dataManager = new ConfManager2(this, new GpsMessageHandler(this));
            aisCache = new AisManager(this, StoragePaths.dbDir + "aiscache.db", new GpsMessageHandler(this));
            config = new ConfManager(this, new GpsMessageHandler(this));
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
            dataManager = new ConfManager2(this, new GpsMessageHandler(this));
        }
        if (aisCache == null) {
            aisCache = new AisManager(this, StoragePaths.dbDir + "aiscache.db", new GpsMessageHandler(this));
        }
        if (config == null) {
            config = new ConfManager(this, new GpsMessageHandler(this));
        }

        if (appHelper == null) {
            appHelper = new WindDataManager(this);
        }

        buttonLayout = (RelativeLayout) findViewById(de.dortetia.synovia.sailtimer.R.id.butView);

        // "fallbackmap" is stored as a string. A non-numeric value would throw
        // NumberFormatException here.
        dockOffset = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("fallbackmap", "0"));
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

        // A fragment restored by the FragmentManager is reused rather than adding a second
        // instance.
        dockFragment = fm.findFragmentById(de.dortetia.synovia.sailtimer.R.id.dock_fragment);

        if (dockFragment == null) {
            dockFragment = new DockFragment();
        }

        FragmentTransaction dock = fm.beginTransaction();
        dock.replace(de.dortetia.synovia.sailtimer.R.id.dock_fragment, dockFragment);
        dock.addToBackStack(null);
        dock.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commitAllowingStateLoss avoids an exception if the state was already saved.
        // executePendingTransactions then runs both commits at once, so setupViews finds the
        // fragments attached.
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

        // Called on the UI thread, so runOnUiThread runs the loader right away.
        runOnUiThread(new PreferencesLoader(this));

        autoConnect = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firsttimenavionics", true);

        // A restart with "Rerun" restores recording and the anchor alarm. recording2 is cleared
        // first so toggleRecording switches recording on instead of off.
        if (request.hasExtra("Rerun")) {

            if (AppSettings.isRunTrack(this)) {
                recording2 = false;
                toggleRecording();
            }
            if (AppSettings.isAnchorAlarm(getAppContext())) {
                Location gotoPos = new Location("Anchor");

                gotoPos.setLatitude(AppSettings.getLastAnchorLat(getAppContext()));
                gotoPos.setLongitude(AppSettings.getLastAnchorLon(getAppContext()));
                setAnchor(true, AppSettings.isAnchorAlarmFromWpt(getAppContext()), gotoPos);
            }
        }

        prefs.getInt("last_intent", -1);
        String lastIntent = prefs.getString("last_intent_str", "");

        // geo intents are always handled, other view intents only if they differ from the last one
        if ((getIntent().getScheme() != null && getIntent().getScheme().equals("geo")
                || !lastIntent.equals(getIntent().getAction() + " " + getIntent().getDataString()))
                && (Intent.ACTION_VIEW.equalsIgnoreCase(action) ||
                showPointsAction.equalsIgnoreCase(action))) {
            handleIntent(request);
        }

        // Action and data are remembered so the same view intent isn't handled again after
        // recreation. The empty replacement intent keeps later getIntent() calls from seeing it.
        AppSettings.setString(this, "last_intent_str", getIntent().getAction() + " " + getIntent().getDataString());
        Intent cleanIntent = new Intent();
        setIntent(cleanIntent);

        final File confFile = new File(StoragePaths.confDir + "sms.txt");
        SmsTracker.copyAssetIfMissing(confFile, "sms.txt");

        int currentKey;
        // 0 means "versionkey" was never written, which triggers the first-start defaults below.
        int versionKey = prefs.getInt("versionkey", 0);

        try {
            currentKey = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        int current = PreferenceManager.getDefaultSharedPreferences(this).getInt("sailtimeradd", 0);

        Context smsTimerCompanion1 = null;
        Context smsTimerCompanion2 = null;
        String companionName1 = "com.windinstrument.api";
        String companionName2 = "com.sailtimer.api";
        String smsTimerPluginName = "de.exampledev.synovia.plugin.sailtimer";
        try {
            smsTimerCompanion1 = createPackageContext(companionName1,
                    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        try {
            smsTimerCompanion2 = createPackageContext(companionName2,
                    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        // companionInstalled is only ever set to true here. It is true if either companion package
        // exists.
        if (smsTimerCompanion1 != null || smsTimerCompanion2 != null) {
            companionInstalled = true;
        }
        Context plugin = null;
        try {
            plugin = (createPackageContext(smsTimerPluginName,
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

            // getActiveNetworkInfo returns null when there is no active network. The resulting
            // exception is caught and connected stays false.
            NetworkState.connected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {
        }

        Context context2 = SynoVia.getAppContext();
        String scanDirString = MapPrefs.scanDir;

        SharedPreferences prefs2 = PreferenceManager
                .getDefaultSharedPreferences(context2);
        boolean scanOnResume = prefs2.getBoolean("scanatstart", false);

        if (scanOnResume) {
            anchorManager.new ScanTask().execute();
        }

        // Restores a running anchor alarm from the last saved anchor position. For a waypoint
        // anchor, the waypoint with the saved id (default 0) is looked up first. The shared
        // database is opened if it isn't open yet.
        if (AppSettings.isAnchorAlarm(getAppContext())) {
            Location gotoPos = new Location("Anchor");

            gotoPos.setLatitude(AppSettings.getLastAnchorLat(getAppContext()));
            gotoPos.setLongitude(AppSettings.getLastAnchorLon(getAppContext()));
            if (AppSettings.isAnchorAlarmFromWpt(getAppContext())) {
                Context context3 = getAppContext();
                long id = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getLong("anchorwptid", 0);
                if (WaypointManager.db == null) {
                    WaypointManager.db = new TrackDatabase(context3);
                }
                Waypoint wpt = WaypointManager.db.findWaypoint(id);

                setAnchorWaypoint(wpt);
            }
            setAnchor(true, AppSettings.isAnchorAlarmFromWpt(getAppContext()), gotoPos);
        }

        if (GPSPrefs.isGpsGateEnabled(getAppContext())) {
            // The handler is set before the service starts so it can post status to the UI.
            GpsGateService.statusHandler = uiHandler;

            Intent serviceIntent = new Intent(SynoVia.this, GpsGateService.class);
            serviceIntent.setAction("de.exampledev.synovia.START");

            startService(serviceIntent);
        }

        // "runtrackonstart" only acts when recording is not already restored. A new track is
        // created and its index and id saved before recording starts.
        if (!recording2 && PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("runtrackonstart", false)) {
            if (lastHeight == 1 || lastHeight == 2)
                autoStart = true;

            TrackManager.createTrack(true);
            AppSettings.setLastTrackSelection(getAppContext(), TrackManager.selectedIndex);

            if (TrackManager.getCurrentTrack() != null) {
                AppSettings.setLastTrackId(getAppContext(), TrackManager.getCurrentTrack().trackId);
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

        // Existing plugin bindings are dropped first so a recreated activity doesn't bind each
        // plugin twice.
        unbindAllServices();

        if (pluginConnections == null) pluginConnections = new ArrayList<>();
        final List<ResolveInfo> pickActivities = TileMath.findPluginServices(getApplicationContext(), "synovia.intent.category.OVERLAY2_PLUGIN");

        final MessageHandler handler = new MessageHandler();

        for (ResolveInfo resolveInfo : pickActivities) {
            String name = resolveInfo.activityInfo.packageName;
            String category = "synovia.intent.category.OVERLAY2_PLUGIN";
            // A plugin that declares exactly one category is bound with that category. Otherwise
            // the default overlay category is used.
            if (resolveInfo.filter.countCategories() == 1) {
                category = resolveInfo.filter.getCategory(0);
            }

            // This package is skipped and never bound as an overlay plugin.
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

            // Connections are kept in the static list so they can be unbound later.
            pluginConnections.add(connection);
        }

        connectPlugins();

        SharedPreferences aisServerPref = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        boolean aisServerEnabled = aisServerPref.getBoolean("use_aisserver", false);
        if (aisServerEnabled) {
            boolean udp = GPSPrefs.isAisUdp(getAppContext());

            AisService.handler = uiHandler;

            Intent i = new Intent(SynoVia.this, AisService.class);
            i.setAction("de.exampledev.synovia.START");
            startService(i);
            AisService.stateFlag = udp;
        }

        // Any uncaught exception on any thread is logged, then the process exits with status 2.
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

                if (SmsTracker.database == null) {
                    SmsTracker.database = new TrackDatabase(SynoVia.this);
                }
                // Rows come out ordered by number.
                Cursor cursor = SmsTracker.database.helper.query(SmsTracker.tableName, null, "", null, "number");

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
                            label.name = cursor.getString(nameColumn);
                        }
                        if (!cursor.isNull(numberColumn)) {
                            label.number = cursor.getString(numberColumn);
                        }
                        if (!cursor.isNull(messageColumn)) {
                            label.message = cursor.getString(messageColumn);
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
                            // String.valueOf turns a null column into the text "null". htmlEncode
                            // escapes characters such as < and & so the XML stays well formed.
                            exporter.writer.println("   <name>" + TextUtils.htmlEncode(String.valueOf(label.name)) + "</name>");
                            exporter.writer.println("   <number>" + TextUtils.htmlEncode(String.valueOf(label.number)) + "</number>");
                            exporter.writer.println("   <name>" + TextUtils.htmlEncode(String.valueOf(label.message)) + "</name>");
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

                    // Clears the whole table once the export has been written.
                    SmsTracker.database.helper.delete(SmsTracker.tableName, null, null);
                }

            }
        };
        exporterThread.start();

        System.currentTimeMillis();

    }

}
