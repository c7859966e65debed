package de.dortetia.synovia.gps;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import app.files.Logger2;
import app.geo.NotificationHelper;
import app.gps.BluetoothGpsLink;
import app.gps.GooglePlayGps;
import app.gps.GpsBroadcastReceiver;
import app.gps.GpsProviderBase;
import app.gps.InternalGnssSource;
import app.gps.InternalGps;
import app.gps.LoggerHost;
import app.gps.LoggerThread;
import app.gps.NavMath;
import app.gps.NmeaFileReader;
import app.gps.SentenceParser;
import app.gpsd.GpsdServer;
import app.settings.AppSettings;
import app.track.ExtendedLocation;
import app.track.GpsState;
import app.track.DistanceTracker;
import app.track.RouteManager;
import app.track.Waypoint;
import app.track.WaypointManager;
import de.dortetia.synovia.AnchorAlarmService;
import de.dortetia.synovia.R;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.WaypointAlarmService;
import de.dortetia.synovia.prefs.GPSPrefs;
import navdata.SailTimerService;
import synovia.services.GpsServiceConnection;
import usb.UsbGpsReceiver;

/**
 * The bound foreground service that owns the position sources. The preference "gpsmode" picks
 * one: 0 none, 1 the device's GPS (fused with network positions when the location mode is 1 and
 * Play services are there),
 * 2 the device's GPS read as NMEA, 3 a Bluetooth GPS, 4 a USB GPS, 5 a gpsd/NMEA/Signal K server,
 * 6 the replay of a log file, 7 plugins only (the mode list's order). The gpsd client also runs
 * beside another source ("use_gpsd"); beside them run a gpsd server for other apps
 * ("useasgpsd"), GPS sensor plugins, SailTimer wind and wind broadcasts. Every source writes into
 * the one GpsState sensorData and then calls onLocationUpdate, which hands the position to the
 * anchor alarm, route and waypoint alarms, and the activity (message 1000 to uiHandler). The
 * service also runs the track logger and the compass and barometer sensors.
 */
public class GPSService extends Service implements SensorEventListener, LoggerHost,
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int NOTIFY_SERVICE = 11;
    public static final String GPS_PLUGIN = "synovia.intent.category.GPS_PLUGIN";

    /** The position state that every source writes and every view reads. */
    public static GpsState sensorData = new GpsState();
    /** The activity's handler while it is bound: 1000 new position, 1003 location off, 1004/1005 replay or Bluetooth failed. */
    public static Handler uiHandler;
    /** No compass sensors: only the GPS course is used. */
    public static boolean gpsOnlyMode;
    /** The sensors stay registered while the screen is off (vario audio needs the barometer). */
    public static boolean sensorsSuspended;
    /** Set while the anchor alarm watches the position: the update interval stays short. */
    public static boolean trackingDisabled;
    public static boolean alarmSounding;
    /** Raw input is written to the log (preference "nmealog"); both names are one setting. */
    public static boolean logNmea;
    public static boolean logEnabled;
    /**
     * Set while positions come from the device as Location objects (mode 1): position sentences of
     * other streams (gpsd, plugins) are then ignored and those streams add AIS, wind and depth.
     */
    public static boolean externalSource;
    /** MMSI of the own AIS transponder; its reports are not shown as targets. */
    public static String ownAisMmsi = "";

    public int gpsMode;
    public int locationMode;
    public String gpsBtDevice;
    /** The log file (path or content Uri) that mode 6 replays. */
    public String logFile;
    public boolean running;
    public long updateInterval = 1000;
    public float minDistance = 0;

    public GpsProviderBase provider;
    /** The Bluetooth GPS of mode 3; both names are the one link. */
    public BluetoothGpsLink btClient;
    public BluetoothGpsLink bluetoothClient;
    public NmeaFileReader fileReader;
    public UsbGpsReceiver usbReceiver;
    public Timer usbRescanTimer;
    /** The intent that started GpsdService; the service stays in the foreground while it is set. */
    public Intent gpsdClient;
    public GpsdServer gpsdServer;
    public SailTimerService sailTimer;
    public GpsBroadcastReceiver windReceiver;
    public ArrayList<GpsServiceConnection> pluginConnections = new ArrayList<>();

    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;
    public Sensor barometer;
    public float[] gravity;
    public float[] geomagnetic;

    public LoggerThread logger;
    public boolean loggingEnabled;

    public boolean anchorMode;
    public boolean anchorFromWaypoint;
    public Location anchorLocation;
    public boolean corridorRouting;
    public boolean waypointReached;

    public final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public GPSService getService() {
            return GPSService.this;
        }
    }

    /** Data from sensor plugins and SailTimer: message 13 carries type, index and sentence. */
    public final Handler pluginHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 13)
                handleNmeaSentence(msg.arg1, msg.arg2, (String) msg.obj);
        }
    };

    public static Criteria createCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(true);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        return criteria;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        readPreferences();
        GpsdService.gpsService = this;
        GpsdService.gpsData = sensorData;
        // Until a source has a fix, the position is the last one saved, as the activity seeds its own.
        if (sensorData.fixState == 0) {
            Location last = new Location("start");
            last.setLatitude(AppSettings.getLastLatD(this));
            last.setLongitude(AppSettings.getLastLonD(this));
            last.setAccuracy(999f);
            sensorData.setLocation(last);
            sensorData.fixState = 0;
        }

        windReceiver = new GpsBroadcastReceiver(this);
        IntentFilter windFilter = new IntentFilter("de.dortetia.windis.new_data");
        windFilter.addAction("de.dortetia.windis.data_cancel");
        // The wind app is another app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(windReceiver, windFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(windReceiver, windFilter);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        sensorData.watchdogTimer = new Timer("GpsWatchdog");
        sensorData.watchdogTimer.schedule(sensorData.new FixWatchdog(), 1000, 1000);
        if (GPSPrefs.isVarioAudioUse(this)) {
            sensorData.setAltitudeGateHigh(GPSPrefs.getVarioLift(this));
            sensorData.setAltitudeGateLow(GPSPrefs.getVarioSink(this));
            sensorData.setAltitudeGateEnabled(true);
            sensorData.altitudeGate.setEnabled(true);
        }
        registerSensors();
        running = true;
        startSources();
        if (SynoVia.companionInstalled) {
            sailTimer = new SailTimerService(this, pluginHandler);
            sailTimer.startup();
        }
        bindPlugins();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTracking();
        running = false;
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(windReceiver);
        if (sailTimer != null) {
            unregisterReceiver(sailTimer.dataReceiver);
            unregisterReceiver(sailTimer.resultReceiver);
        }
        sensorManager.unregisterListener(this);
        if (sensorData.watchdogTimer != null)
            sensorData.watchdogTimer.cancel();
        sensorData.altitudeGate.setEnabled(false);
        for (GpsServiceConnection connection : pluginConnections)
            unbindService(connection);
        pluginConnections.clear();
        if (GpsdService.gpsService == this)
            GpsdService.gpsService = null;
        super.onDestroy();
    }

    public final void readPreferences() {
        gpsMode = GPSPrefs.getGpsMode(this);
        locationMode = GPSPrefs.getGpsMode(this);
        gpsBtDevice = GPSPrefs.getGpsBtDevice(this);
        logNmea = logEnabled = GPSPrefs.isNmeaLogEnabled(this);
        gpsOnlyMode = !GPSPrefs.isCompassUse(this);
        sensorsSuspended = GPSPrefs.isVarioAudioUse(this);
        externalSource = gpsMode == 1;
        updateInterval = GPSPrefs.getGpsTimeSeconds(this) * 1000L;
        minDistance = GPSPrefs.getGpsTimeDistance(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("gpsmode".equals(key) || "gpsbtdevice".equals(key) || "use_gpsd".equals(key) || "useasgpsd".equals(key)
                || "gpsmixedmode".equals(key))
            restartForGpsMode();
        else if ("nmealog".equals(key))
            logNmea = logEnabled = GPSPrefs.isNmeaLogEnabled(this);
    }

    /** Stops every position source and starts those that the settings now select. */
    public void restartForGpsMode() {
        stopSources();
        readPreferences();
        startSources();
    }

    public void startSources() {
        switch (gpsMode) {
            case 1:
            case 2:
                startProvider();
                break;
            case 3:
                btClient = bluetoothClient = new BluetoothGpsLink(this, gpsBtDevice, 5, sensorData, false, uiHandler);
                // Unbound, the activity connects it when it binds.
                if (uiHandler != null && !btClient.connect())
                    Message.obtain(uiHandler, 1005).sendToTarget();
                break;
            case 4:
                try {
                    usbReceiver = new UsbGpsReceiver(this, sensorData, false);
                    usbReceiver.start();
                    usbRescanTimer = new Timer("UsbRescan");
                    usbRescanTimer.schedule(new UsbRescanTask(), 10000, 10000);
                } catch (IllegalStateException e) {
                    Logger2.logError("GPSService", "USB: " + e.getMessage());
                    usbReceiver = null;
                }
                break;
            case 6:
                fileReader = new NmeaFileReader(this, logFile, sensorData, true, uiHandler);
                // Without a file the activity asks for one (1004) and comes back through restartForGpsMode.
                if (uiHandler != null && !fileReader.startReading())
                    Message.obtain(uiHandler, 1004).sendToTarget();
                break;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (gpsMode == 5 || prefs.getBoolean("use_gpsd", false)) {
            gpsdClient = new Intent(this, GpsdService.class).setAction("com.example.synovia.gpsd.START");
            startService(gpsdClient);
            showTrackingNotification(NOTIFY_SERVICE);
        }
        if (prefs.getBoolean("useasgpsd", false)) {
            gpsdServer = new GpsdServer(2947, sensorData);
            gpsdServer.start();
        }
    }

    public void stopSources() {
        if (provider != null) {
            provider.stop();
            provider = null;
        }
        if (btClient != null) {
            btClient.stop();
            btClient = bluetoothClient = null;
        }
        synchronized (this) {
            if (usbRescanTimer != null) {
                usbRescanTimer.cancel();
                usbRescanTimer = null;
            }
            if (usbReceiver != null) {
                usbReceiver.stop();
                usbReceiver = null;
            }
        }
        if (fileReader != null) {
            fileReader.running = false;
            fileReader = null;
        }
        if (gpsdClient != null) {
            startService(new Intent(this, GpsdService.class).setAction("com.example.synovia.gpsd.STOP"));
            gpsdClient = null;
        }
        if (gpsdServer != null) {
            gpsdServer.shutdown();
            gpsdServer = null;
        }
    }

    /** Starts the device's location source of modes 1 and 2 (again, once permission is granted). */
    public void startProvider() {
        if (provider != null)
            provider.stop();
        // Fused positions need Play services (gpsReady); without them the device's GPS is used.
        if (locationMode == 1 && SynoVia.gpsReady)
            provider = new GooglePlayGps(this, sensorData);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            provider = new InternalGnssSource(this, sensorData);
        else
            provider = new InternalGps(this, sensorData);
        try {
            if (provider.start(gpsMode == 2))
                provider.setUpdateInterval(updateInterval, minDistance);
        } catch (SecurityException e) {
            // no location permission yet: the activity asks for it and calls startProvider again
            Logger2.logError("GPSService", "no location permission");
            provider = null;
        }
    }

    public void restartUpdates() {
        if (provider != null)
            startProvider();
    }

    public LocationManager getLocationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    public void setUpdateInterval(long interval, float minDist) {
        updateInterval = interval;
        minDistance = minDist;
        if (provider != null) {
            try {
                provider.setUpdateInterval(interval, minDist);
            } catch (SecurityException e) {
                Logger2.logError("GPSService", "no location permission");
            }
        }
    }

    /** A new position from the device's location service, or null when a source has parsed one into sensorData. */
    public void onLocationUpdate(Location location) {
        if (location != null)
            sensorData.setLocation(location);
        processState(location);
    }

    public void onLocationLost() {
        sensorData.fixState = 0;
        sensorData.fixStatus = "no fix";
        processState(null);
    }

    /** Hands the current position on to the alarms and the activity. */
    public void processState(Location location) {
        if (anchorMode)
            checkAnchorAlarm();
        if (corridorRouting)
            checkWaypointAlarm();
        // At the end of the route the activity is told as the dock's stop button tells it.
        if (SynoVia.routeActive && RouteManager.onLocationUpdate())
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("routing").putExtra("route", "stop"));
        DistanceTracker.update();
        if (uiHandler != null)
            Message.obtain(uiHandler, 1000).sendToTarget();
    }

    /** Sentences from sensor plugins, SailTimer and wind broadcasts; index -1 ends a sensor's data. */
    public void handleNmeaSentence(int type, int index, String sentence) {
        if (index < 0 || sentence == null)
            return;
        if (SentenceParser.parseNmea(sentence.trim(), sensorData, false))
            processState(null);
    }

    public void setAnchorMode(boolean anchor, boolean fromWpt, Location wpt) {
        anchorMode = anchor && wpt != null;
        anchorFromWaypoint = fromWpt;
        anchorLocation = wpt == null ? null : new Location(wpt);
        trackingDisabled = anchorMode;
        if (!anchorMode) {
            alarmSounding = false;
            stopService(new Intent(this, AnchorAlarmService.class));
        }
        checkAnchorAlarm();
    }

    /** Raises the anchor alarm once the position with a fix is farther from the anchor than the anchor area. */
    public void checkAnchorAlarm() {
        if (!anchorMode || alarmSounding || anchorLocation == null || sensorData.fixState != 1)
            return;
        float[] distance = new float[1];
        Location.distanceBetween(anchorLocation.getLatitude(), anchorLocation.getLongitude(),
                sensorData.latitude, sensorData.longitude, distance);
        if (distance[0] > GPSPrefs.getAnchorArea(this)) {
            alarmSounding = true;
            startService(alarmIntent(AnchorAlarmService.class));
        }
    }

    public void setCorridorRouting(boolean on) {
        corridorRouting = on;
        waypointReached = false;
    }

    /** While going to a waypoint, raises the waypoint alarm once within its radius. */
    public void checkWaypointAlarm() {
        Waypoint target = WaypointManager.currentWpt;
        if (target == null || waypointReached || sensorData.fixState != 1)
            return;
        float[] distance = new float[1];
        Location.distanceBetween(target.latitude, target.longitude, sensorData.latitude, sensorData.longitude, distance);
        if (distance[0] <= target.radius) {
            waypointReached = true;
            startService(alarmIntent(WaypointAlarmService.class));
        }
    }

    public Intent alarmIntent(Class<?> service) {
        Intent alarm = new Intent(this, service);
        alarm.putExtra("Ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        alarm.putExtra("vibrationPatern", new long[] {1000, 500, 1000, 500, 1000, 500, 1000});
        return alarm;
    }

    /** Starts or stops the track logger, which adds sensorData's fixes to the current track. */
    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        if (enabled && logger == null) {
            logger = new LoggerThread(this);
            logger.state = 1;
            logger.start();
            showTrackingNotification(NOTIFY_SERVICE);
        } else if (!enabled && logger != null) {
            logger.stopLogging();
            logger = null;
            if (gpsdClient == null)
                stopForeground(true);
        }
    }

    /** Ends recording and every source, as when the app exits. */
    public void stopTracking() {
        setLoggingEnabled(false);
        stopSources();
        setAnchorMode(false, false, null);
    }

    public void stopForegroundMode() {
        stopForeground(true);
    }

    /** Puts the service in the foreground with a notification that opens the app. */
    public void showTrackingNotification(int id) {
        Intent open = new Intent(this, SynoVia.class);
        PendingIntent pending = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = loggingEnabled ? "Recording track" : SynoVia.routeActive ? "Following route" : "Receiving positions";
        Notification notification = NotificationHelper.buildNotification(this, "SynoVia", text,
                R.drawable.gps_notify, null, pending, null, null);
        startForeground(id, notification);
    }

    /** Asks the system to exempt the app from battery optimisation, which stops positions in the background. */
    public void requestBatteryAccess() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public void registerSensors() {
        if (!gpsOnlyMode) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (accelerometer != null)
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            if (magnetometer != null)
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (barometer != null)
            sensorManager.registerListener(this, barometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_PRESSURE:
                sensorData.sensorAltitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
                        event.values[0]) + GPSPrefs.getAltPressureCorrection(this);
                return;
            case Sensor.TYPE_ACCELEROMETER:
                gravity = NavMath.lowPassFilter(event.values.clone(), gravity, 0.25f);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = NavMath.lowPassFilter(event.values.clone(), geomagnetic, 0.25f);
                break;
            default:
                return;
        }
        if (gravity != null && geomagnetic != null) {
            NavMath.updateOrientation(gravity, geomagnetic);
            sensorData.setMagneticHeading((Math.toDegrees(NavMath.orientation[0]) + 360.0) % 360.0);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean isRecording() {
        return loggingEnabled;
    }

    @Override
    public int getState() {
        return sensorData.fixState;
    }

    @Override
    public ExtendedLocation getLastLocation() {
        return sensorData.fix;
    }

    /** Binds every installed GPS plugin's service; their sentences arrive as message 13. */
    public void bindPlugins() {
        ArrayList<HashMap<String, String>> plugins = SynoVia.pluginList;
        if (plugins == null)
            return;
        for (int i = 1; i < plugins.size(); i++) {
            HashMap<String, String> plugin = plugins.get(i);
            String categories = plugin.get("categories");
            if (categories == null || !categories.contains(GPS_PLUGIN) || plugin.get("servicename") == null)
                continue;
            GpsServiceConnection connection = new GpsServiceConnection(this, pluginHandler);
            Intent intent = new Intent().setComponent(new ComponentName(plugin.get("pkg"), plugin.get("servicename")));
            if (bindService(intent, connection, BIND_AUTO_CREATE))
                pluginConnections.add(connection);
        }
    }

    /** Starts the USB reader anew while no position has come from it for 10 s. */
    public class UsbRescanTask extends TimerTask {
        @Override
        public void run() {
            synchronized (GPSService.this) {
                UsbGpsReceiver receiver = usbReceiver;
                if (receiver != null && System.currentTimeMillis() - sensorData.lastGpsTime > 10000) {
                    receiver.stop();
                    receiver.start();
                }
            }
        }
    }
}
