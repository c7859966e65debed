package de.dortetia.synovia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.Display;
import android.view.Surface;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.GoToFragment;
import de.dortetia.synovia.display.InfoToast;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.sailtimer.R;
import de.dortetia.synovia.util.online.ais.AisService;
import de.dortetia.synovia.util.online.gpsgate.GpsGateService;
import java.util.ArrayList;
import synovia.services.OverlayServiceConnection;
import synovia.services.PreferencesLoader;

import app.track.LaylineCalculator;
import app.track.TrackingHub;
import app.track.TrackManager;
import app.track.ReadyHandler;
import app.track.WorkerThread;
import app.track.NvDataManager;
import app.track.TrackManager2;
import app.track.WaypointManager;
import app.track.RouteManager;
import app.track.MapManager;
import app.track.GpsState;

import app.ui.NvChartDialog;
import app.ui.GotoSailingFragment;

import app.gps.LoggerHost;

import app.settings.AppSettings;
import app.settings.EditorCompat;

import app.files.Logger2;
import app.files.ToastRunnable;

import app.map.NullSafeStrings;

public class SynoVia extends MainTabActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener, LoggerHost
{

    /**
     * Request codes that tell apart the permission results handled in onRequestPermissionsResult.
     */
    private static final int REQ_MEDIA_PERMISSION = 100;
    private static final int REQ_PICK_NVCHART = 102;

    // track navigation state
    public static boolean routeActive;
    // multiple dock support
    public static int dockMode;
    // sms provider switching
    public static String defaultSmsPackage;
    public static GPSService gpsService;
    public static int currentTab;
    public static boolean gpsLoggingEnabled;

    // fragments
    public static MapFragmentBase mapFragment;
    public static Fragment dockFragment;
    public static Fragment currentFragment;
    public static int lastHeight;
    public static boolean debugEnabled;
    public static ImageView routeIndicator;
    public static ImageView compassImage2;
    public static Handler uiHandler;
    public static RouteManager alarmController;
    public static TrackManager navigationState;
    public static TrackManager2 navManager;
    public static MapManager anchorManager;
    public static WaypointManager anchorAlarmController;
    public static String currentPackage;

    // auto rotate
    public static int lastRotation = -1;
    public static Display defaultDisplay = null;
    public static boolean autoDock = true;
    public static boolean canSwitch = true;
    public static int dockOffset = 0;
    public static boolean orientationLocked = false;
    public static boolean resumed = false;
    public static boolean gpsDebug;

    public NvDataManager dataManager;
    public TrackingHub trackingHub;
    public SharedPreferences prefs;
    public IntentFilter connectivityFilter;
    public BroadcastReceiver screenReceiver;
    public BroadcastReceiver alarmReceiver;
    public ArrayList<String> items;
    public ScrollView scrollView;
    public ImageView imageView;
    public float[] accelValues;
    public float[] geomagnetic;
    public boolean layoutPending;
    public InfoToast displayHelper;
    public OverlayServiceConnection overlayConnection;
    public ImageView iconView1;
    public ImageView iconView2;
    public ImageView iconView3;
    public ImageView iconView4;
    public ImageView iconView5;
    public ImageView iconView6;
    public int dockCount = 3;
    public int dockMenuId = R.menu.dock_menu;
    public float[] rotationMatrix = new float[9];
    public float[] inclinationMatrix = new float[9];
    public float[] orientationValues = new float[3];
    public int displayMode = 0;
    public boolean menuOpen = false;

    // tracks whether the screen is switched on
    public static class ScreenStateReceiver extends BroadcastReceiver
    {
        /**
         * Starts as true, because the activity is created while the screen is on. Actions other
         * than screen on and screen off leave the value unchanged.
         */
        public static boolean screenOn = true;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            NullSafeStrings.toStringIfPresent(intent);
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                screenOn = false;
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                screenOn = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case REQ_MEDIA_PERMISSION:
                // Grant results are matched to permissions by index. An empty array, which arrives
                // when the request is cancelled, leaves the loop without doing anything.
                for (int i = 0; i < grantResults.length; i++)
                {
                    String permission = permissions[i];
                    int result = grantResults[i];
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            // Once storage is granted, every storage-backed manager that already
                            // exists is initialised again. Each one is null-checked because the
                            // static fields may not have been set yet.
                            displayHelper.clearAndHide();
                            if (anchorAlarmController != null)
                            {
                                anchorAlarmController.initStorage();
                            }
                            if (anchorManager != null)
                            {
                                anchorManager.init();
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
                                // The ready flag is lowered before the decode thread starts, so
                                // readers see the data as not ready until ReadyHandler is
                                // notified.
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
                            int mode = GPSPrefs.getLocationMode(gpsService.getApplicationContext());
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
                // Returns early, so the help display is left as it is for this request code.
                return;
        }
        // Reached only after the media permission case or an unknown request code.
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
                // commitAllowingStateLoss lets the transaction go through even if the activity
                // state has already been saved; losing this layout change on restore is
                // acceptable.
                detachTx.commitAllowingStateLoss();
            }
            // Fragments are detached before the content view is replaced and attached again
            // afterwards, so that each one drops its old view and builds a new one inside the
            // fresh layout; attaching without the detach would keep views that belong to the
            // discarded layout.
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
            // The attach transaction must run now, because switchInfoFragment and setupViews below
            // look up views that only exist once the fragments have rebuilt them.
            getSupportFragmentManager().executePendingTransactions();
            switchInfoFragment(currentTab);
            setupViews();
            if (mapFragment != null)
            {
                MapFragmentBase.refreshMap();
                mapFragment.updateButtons();
            }
        }
        // Cleared on every resume, so the layout is rebuilt only on the first resume after it was
        // flagged.
        layoutPending = false;
        refreshDisplay();
        // remember the version and show infos when it has changed
        int v = prefs.getInt("versionkey", 0);
        if (v == 0)
        {
            SharedPreferences.Editor ed2 = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
            ed2.putInt("versionkey", 11209);
            EditorCompat.applyEditor(ed2);
        }
        else if (11209 > v)
        {
            SharedPreferences.Editor ed2 = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
            ed2.putInt("versionkey", 11209);
            EditorCompat.applyEditor(ed2);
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
        // Sensor updates are dropped entirely while the map reports a nonzero touch mode, so the
        // compass does not move while the user is touching the map.
        if (ourVal != 0)
        {
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE)
        {
            if (event.values != null)
            {
                // Raw pressure reading, the first value of the event, kept as the latest sample.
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
            MainTabActivity.logging = true;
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
            MainTabActivity.gpsSpeed = smoothBearing(agl + rotation);
            // Same whole-degree check as in the accelerometer path. Here the heading is not
            // wrapped into 0..360 first, so a rotation offset can push it past 360.
            if (MainTabActivity.lastRequestCode == (int) MainTabActivity.gpsSpeed)
            {
                return; // only process if phone rotated
            }
            MainTabActivity.lastRequestCode = (int) MainTabActivity.gpsSpeed;
            MainTabActivity.locationHelper.setMagneticHeading(MainTabActivity.gpsSpeed);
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
                // Each detector event counts as a single step, whatever its value.
                MainTabActivity.locationHelper.stepCount++;
            }
            return;
        }
        else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            if (accelValues == null)
            {
                // The array is sized from the first event. Later events copy only that many
                // values.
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
            MainTabActivity.logging = true;
            boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, geomagnetic);
            // The orientation is computed only when getRotationMatrix succeeds and displayMode has
            // passed 10, so only about one combined sample in eleven is evaluated;
            // getRotationMatrix returns false in free fall or when the field readings are
            // unusable.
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
                // getOrientation returns radians in the range -π to π. Example: an azimuth of
                // -0.5236 rad is -30°; with ROTATION_90 this gives 60°.
                azimuth = (float) (Math.toDegrees(orientationValues[0]) + currentAngle);
                MainTabActivity.gpsSpeed = smoothBearing((float) azimuth);
                // Wraps negative headings into 0..360, so -30 becomes 330. This holds only for
                // inputs down to -360.
                MainTabActivity.gpsSpeed = (MainTabActivity.gpsSpeed + 360.0) % 360;
                float xRotation = (float) Math.toDegrees(orientationValues[1]);
                float yRotation = (float) Math.toDegrees(orientationValues[2]);
                // only process if phone rotated
                if (MainTabActivity.lastRequestCode == (int) MainTabActivity.gpsSpeed)
                {
                    return;
                }
                MainTabActivity.lastRequestCode = (int) MainTabActivity.gpsSpeed;
                MainTabActivity.locationHelper.setMagneticHeading(MainTabActivity.gpsSpeed);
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
            // The counter advances only while both arrays exist, and only on samples that are not
            // skipped by the unchanged-heading check above.
            displayMode++;
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        // A null key is delivered when the preferences are cleared. Without this return, the
        // equalsIgnoreCase calls below would throw.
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
            if (GPSPrefs.isGpsGateEnabled(getAppContext()))
            {
                // The handler is set before the service is started, so status messages from the
                // service reach the UI.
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
                boolean secure = GPSPrefs.isSecureConnection(getAppContext());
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
            // The activity is rebuilt so that its resources load in the newly chosen language.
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
            lastHeight = GPSPrefs.getSmsLogMode(getAppContext());
        }
        else if ("nmeaonlyuse".equals(key))
        {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("nmeaonlyuse", false);
        }
        else if ("nmealog".equals(key))
        {
            GPSPrefs.isSecureConnection(this);
        }
        else if ("rotation".equals(key))
        {
            // -1 marks that no rotation has been applied yet, which forces initOrientation to
            // apply the new setting even if the rotation value is unchanged.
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
            // A default SMS app exists from API 19 onward. Before asking to become the default,
            // the current default package is saved and gpsDebug is set, so that when the option is
            // turned off the role is handed back only if this app requested it.
            if (Build.VERSION.SDK_INT >= 19)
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
                    // Cleared after the hand-back, so turning the option off a second time does
                    // not ask again.
                    gpsDebug = false;
                }
            }
        }
        else if ("windrouting".equals(key))
        {
            RouteManager.showWaypoints = AppSettings.isWindRouting(getAppContext());
            RouteManager.showRouteLabels = MapPrefs.isWindVisible(getAppContext());

            getActiveGpsSource().fallbackSpeed = AppSettings
                    .getBoatBestSpeed(getAppContext());

            // Only a wind routing change reloads the layline settings. A visibility change
            // refreshes just the display flags and the fallback speed.
            LaylineCalculator.loadSettings();
        }
        else if ("windvisible".equals(key))
        {
            RouteManager.showWaypoints = AppSettings.isWindRouting(getAppContext());
            RouteManager.showRouteLabels = MapPrefs.isWindVisible(getAppContext());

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

    /**
     * Returns true for any intent whose action is "routing", even one without a "route" extra. The
     * intent must carry extras, because getExtras() is dereferenced directly. An "action" extra
     * takes precedence over the intent action.
     */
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
                // Both "run" and "stop" toggle the route. Whether the route starts or stops
                // depends on its current state, not on the value sent.
                if (routeState != null && (routeState.equalsIgnoreCase("run") || routeState.equalsIgnoreCase("stop")))
                {
                    // The toast is shown only when a running route is about to be toggled off.
                    if (routeActive)
                    {
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new ToastRunnable(this, R.string.rte_reached));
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
        // Without a captured display this reports ROTATION_0, so headings receive no rotation
        // offset.
        if (defaultDisplay == null)
        {
            return 0;
        }
        else
        {
            return defaultDisplay.getRotation();
        }
    }

}
