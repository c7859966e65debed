package de.dortetia.synovia;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.assist.AssistContent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import de.dortetia.synovia.display.DirDialog;
import de.dortetia.synovia.display.InfoToast;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.SettingsTabFragmentActivity;
import de.dortetia.synovia.gps.GPSService;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import synovia.services.CloseListener;
import synovia.services.LinkWebViewClient;
import app.track.NvDataManager;
import synovia.services.PreferenceUtils;
import app.track.TrackingHub;
import core.Vessel;
import app.track.AisManager;
import app.track.GpsState;
import app.track.RouteManager;
import app.track.TrackDatabase;
import app.files.Logger2;
import app.files.StoragePaths;
import menu.MenuActions;
import app.settings.AppSettings;
import app.settings.EditorCompat;

public class SynoVia extends MainTabActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        MenuActions {
    //-------------------------------------------------------------------
    // Static vars
    // -------------------------------------------------------------------
    public static boolean recording;   // true: track is running
    public static boolean routeActive;
    public static GPSService gpsService;
    public static boolean inMultiWindowMode;
    public static int currentTab;
    public static int defaultTab = 1;
    public static boolean exiting;
    public static boolean refresh;
    public static boolean anchorActive; // Anchor mode
    public static boolean brinotorEnabled;
    public static boolean dayMode;
    public static Fragment currentFragment;
    public static boolean anchorMode;
    public static String currentPackage;
    // static image views
    public static ImageView compassImage;
    public static ImageView routeIndicator;
    public static AisManager aisManager;
    public static String lastMessage;
    public static boolean autoStart = false;
    public static boolean canSwitch = true;
    public static boolean resumed = false;
    public static boolean fullScreen = false;  // true: no title bar

    //-------------------------------------------------------------------
    // Variables
    // -------------------------------------------------------------------
    public ImageView depthIcon;
    public TrackDatabase trackDatabase;
    public SharedPreferences prefs;
    public BroadcastReceiver alarmReceiver;
    public ArrayList<String> historyNames;
    public DrawerLayout drawerLayout;
    public ScrollView drawerScroll;
    public ActionBarDrawerToggle drawerToggle;
    public ImageView dayNightIcon;
    public ImageView lockIcon;
    public ImageView compassIcon;
    public float[] accelValues;
    public boolean autoSave;
    public ArrayList<Vessel> mapPackages;
    public InfoToast displayHelper;
    public TrackingHub trackingHub;
    public NvDataManager nvDataManager;
    public ImageView zoomButton;
    public ImageView mapZoom;
    public ImageView statusIndicator;
    public ImageView alarmStatusIcon;
    public ImageView anchorImage;
    public int dockCount = 3;
    public String showPointsAction = "com.example.tracker.action.SHOW_POINTS";
    public int dockMenuId = de.dortetia.synovia.sailtimer.R.menu.dock_menu;
    public boolean mapReady = false;
    public boolean mapLocked = false;
    public float[] rotationMatrix = new float[9];
    public float[] orientationValues = new float[3];
    public int sensorUpdateCount = 0;
    public boolean sensorsRegistered = false;

    /**
     * Tab 0 shows only the map zoom control; every other tab shows the status, alarm, anchor and
     * depth icons and hides the zoom.
     */
    public final void setToolbarMode(int tab) {

        if (tab != 0) {
            statusIndicator.setVisibility(View.VISIBLE);
            alarmStatusIcon.setVisibility(View.VISIBLE);
            anchorImage.setVisibility(View.VISIBLE);
            depthIcon.setVisibility(View.VISIBLE);
            mapZoom.setVisibility(View.GONE);
            updateFragments(true);
        } else {
            statusIndicator.setVisibility(View.GONE);
            alarmStatusIcon.setVisibility(View.GONE);
            anchorImage.setVisibility(View.GONE);
            depthIcon.setVisibility(View.GONE);
            mapZoom.setVisibility(View.VISIBLE);
            updateFragments(false);
        }
        adjustButtonLayout();
    }

    @Override
    public boolean requestSensorAccess() {
        // Nothing happens without a bound service, and the method always returns false.
        if (gpsService != null) {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt == null) {
                return false;
            } else {
                if (!bt.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The result returns to onActivityResult with request code 109; the settings
                    // screen below uses 114.
                    startActivityForResult(enableBtIntent, 109);
                } else {
                    Bundle bundle = androidx.media.a_2.a("set", 8);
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

        // Both picker variants report back under request code 104.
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
        // The later call on line 211 wins, so the wide viewport ends up enabled.
        settings.setUseWideViewPort(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        htmlview.setVerticalScrollBarEnabled(true);
        htmlview.setHorizontalScrollBarEnabled(true);
        // Only a "de" language code, in any case, selects the German pages; every other language
        // gets English.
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
        // The size is set on the created dialog before show so it takes the full width and only
        // the height of its content.
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (tab == 1) {
            d.setTitle(de.dortetia.synovia.sailtimer.R.string.whatsnew_dialog_title);
        } else {
            d.setTitle("");
            // The no-title feature has to be requested before show, or it is ignored.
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

    /**
     * The service is stopped before it is unbound; a SecurityException is logged instead of
     * propagating.
     */
    public final void stopAndUnbindService() {
        try {
            stopService(new Intent(getApplicationContext(), GPSService.class));
            unbindGpsService();
        } catch (SecurityException ex) {
            Logger2.logErrorWithException("SynoVia", "Error stop service", ex);
        }
    }

    /**
     * Returns true only when storage write and fine location are both already granted. Otherwise
     * the missing ones are requested with request code 100 and false is returned. The coarse
     * location result is discarded and never requested.
     */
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
                        100);
            }
        } else {
            // older devices
            result = true;
        }
        return result;
    }

    /**
     * autoSave serves as the bound flag here: unbinding is attempted only while it is true.
     * Afterwards the flag and gpsService are reset even if the unbind threw.
     */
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
        // The per-path storage state needs API 21; a null path or an older device uses the primary
        // storage state.
        if (extStateFlag != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            state = Environment.getExternalStorageState(new File(extStateFlag));
        } else {
            state = Environment.getExternalStorageState();
        }
        Environment.isExternalStorageRemovable();

        // mounted gives mapReady and mapLocked both true; read-only gives ready but not locked;
        // any other state clears both.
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
        if (sensor.getType() == Sensor.TYPE_ORIENTATION && accuracy != MainTabActivity.requestCount) {
            MainTabActivity.requestCount = accuracy;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer open, no items are added, but returning true still shows the empty menu.
        if (drawerLayout.isDrawerOpen(drawerScroll)) {
            return true;
        }

        // All items use order 0, so they appear in insertion order; ids are not sequential (6 is
        // added before 5).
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
            // Once exit has been confirmed, back presses are not consumed.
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
                            // Set before anything else so further back key-ups return false while
                            // finish() is running and no second exit dialog opens.
                            exiting = true;
                            // Unregistered before the preference writes below, so those writes do
                            // not call back into onSharedPreferenceChanged on an activity that is
                            // closing.
                            prefs.unregisterOnSharedPreferenceChangeListener(SynoVia.this);
                            autoStart = false;

                            // Save state
                            recording = false;
                            routeActive = false;
                            anchorActive = false;
                            AppSettings
                                    .setRunTrack(getAppContext(), recording);
                            AppSettings.setRunTrackForWpt(getAppContext(), -1L);
                            SharedPreferences.Editor editor =
                                    PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
                            editor.putBoolean("anchoralarm", anchorActive);
                            EditorCompat.applyEditor(editor);
                            PreferenceUtils.setBoolean(getAppContext(), "anchoralarmfromwpt", anchorActive);

                            // Stop recording
                            GPSService g = SynoVia.gpsService;
                            if (g != null) {
                                g.stopForegroundMode();
                                g.stopTracking();
                                g.running = false;
                                // A Timer keeps its own thread until cancelled, and this handler
                                // does not call stopService, so both timers are cancelled by hand.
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
                            // The result and intent are cleared before finish so the closing
                            // activity hands back no result and keeps no intent.
                            SynoVia.this.setResult(Activity.RESULT_CANCELED, null);
                            SynoVia.this.setIntent(null);

                            SynoVia.this.finish();
                        }
                    }).setNegativeButton(de.dortetia.synovia.sailtimer.R.string.no, null);
            final AlertDialog d = builder.create();
            d.show();
            // The Handler is created on the UI thread during the key event, so the auto-close
            // runnable also runs on the UI thread.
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

            // Removing the callback on any dismiss stops the delayed runnable from staying queued
            // after the user has already answered.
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
        // The display is refreshed only on entering multi-window mode, not on leaving it.
        inMultiWindowMode = isInMultiWindowMode;
        if (isInMultiWindowMode) {
            refreshDisplay();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setResult(Activity.RESULT_CANCELED, null);
        // Null parts are written as the text "null", for example a VIEW intent with no data is
        // stored as "android.intent.action.VIEW null".
        AppSettings.setString(this, "last_intent_str", intent.getAction() + " " + intent.getDataString());
        Bundle extras = intent.getExtras();
        // With extras present, the "action" extra takes precedence over the intent action, and the
        // method returns when both are null. Without extras, only VIEW or the show-points action
        // is handled.
        if (extras != null) {
            String action = extras.getString("action");
            if (action == null) {
                action = intent.getAction();
                if (action == null) {
                    return;
                }
            }
            // A routing intent consumed here skips every action check below.
            if (handleRoutingIntent(intent)) {
                return;
            }
            if (action.equalsIgnoreCase("routing")) {
                if (intent.hasExtra("route")) {
                    forwardToMap(0);
                    String route = intent.getExtras().getString("route");
                    // "run" and "stop" both call the same toggle, so the result depends on the
                    // route state before the call.
                    if (route != null && (route.equalsIgnoreCase("run") || route.equalsIgnoreCase("stop"))) {
                        toggleRoute();
                        // After the toggle, routeUpdated is set only when the route ended up
                        // inactive.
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
                                // Answering no only silences the sound, and only when the service
                                // is bound; the anchor alarm stays set.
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
                    // Runtime permission requests exist only from API 23; older devices get the
                    // hint text instead. The result returns with request code 102.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 102);
                    } else {
                        showPermissionHint("readIdProblem");
                    }
                } else if (Intent.ACTION_VIEW.equalsIgnoreCase(action) || showPointsAction.equalsIgnoreCase(action)) {
                    handleIntent(intent);
                    // Marks the intent as already handled.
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

        // Day mode is reset to false on every create, whatever its value was before.
        dayMode = false;
    }

    @Override
    public void onPostResume() {
        System.currentTimeMillis();
        super.onPostResume();

        // A failure in the fullscreen toggle is logged so that resume still completes.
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
        // Keys must match those written in onSaveInstanceState; a missing key reads as false or 0.
        recording = savedInstanceState.getBoolean("RUN_TRACK");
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
        recording = !recording;
        toggleRecording();
        if (routeActive) {
            // INVISIBLE keeps the indicator's layout space, so the toolbar does not shift when the
            // route state changes.
            routeIndicator.setVisibility(View.VISIBLE);
        } else {
            routeIndicator.setVisibility(View.INVISIBLE);
        }
        // The anchor position comes from stored preferences, not the bundle, so it survives even
        // when the bundle holds no anchor data.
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

        // On API 23 and below the foreground call happens here; above 23 it happens in onStart, so
        // exactly one of the two paths runs on any device, and it repeats on every resume or
        // start.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            setForeground(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("RUN_TRACK", recording);
        savedInstanceState.putBoolean("RUN_ROUTE", routeActive);
        savedInstanceState.putInt("TAB_SEL", currentTab);
        savedInstanceState.putInt("SUBTAB_SEL", defaultTab);
        savedInstanceState.putBoolean("FULLSCREEN", fullScreen);
        savedInstanceState.putDouble("LAT", getNavData().getLatitude());
        savedInstanceState.putDouble("LON", getNavData().getLongitude());
        // Cleared here because saving state happens while the activity is leaving the foreground.
        resumed = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 23 is Build.VERSION_CODES.M, the same boundary as the check in onResume, so the two
        // conditions never overlap and never leave a gap.
        if (Build.VERSION.SDK_INT > 23) {
            setForeground(true);
        }
    }
}
