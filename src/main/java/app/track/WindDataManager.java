/*
 * Keeps app-wide GRIB weather state and cloud-shared boat positions in static fields, fed by two
 * broadcast receivers that the constructor registers after resetting that state. A "grib.data"
 * broadcast merges a parcelled PluginWindData into the per-type map, makes it currentData and
 * rebuilds the parallel time label and value lists. "grib.data.update" broadcasts then deliver
 * single float grids, inline or through a file, which applyWindData routes to a data set and
 * field. selectStep and setTime move currentTime and ask the overlay service listener to send
 * grids for that time, while cloud broadcasts carry JSON positions that updateCloud keys by id and
 * may forward as AIS targets.
 */
package app.track;

import track.AisTarget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.overlay.plugin.grib.PluginWindData;
import de.dortetia.synovia.prefs.MapPrefs;

import app.files.Logger2;
import app.gps.TargetRegistry;
import app.geo.GeoPoint;
import synovia.services.OverlayServiceConnection2;
import navdata.EventItem;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindDataManager {
    public static boolean  animating   = false;
    public static boolean  cloudVisible   = false;
    /**
     * Set from a grib.data broadcast or by applyWindData, which leaves it null when a looked-up
     * type (13, 14, 16, 17, 18) has no set yet and unchanged for unknown codes.
     */
    public static PluginWindData      currentData   = null;
    /**
     * Epoch milliseconds being shown: now after construction, a step time from selectStep, any
     * time from setTime, or the set's timeOffset when a set arrives in step mode.
     */
    public static long      currentTime     = 0;
    /**
     * Raised by applyWindData for codes 103 (dirtyWind) or 107, 109, 115 (dirtyWave), and cleared
     * whenever a new set, step or time is requested.
     */
    public static boolean  dirtyWave     = false;
    public static boolean  dirtyWind     = false;
    public static boolean  gribEnabled   = false;
    public static boolean  gribLoading      = false;
    public static boolean  gribLoaded       = false;
    public static boolean  paused     = false;
    public static boolean  ready     = false;
    /**
     * Index into timeValues of the chosen step; -1 after construction or setTime.
     */
    public static int       stepIndex;
    public static boolean  stepMode     = false;
    public static boolean  useCloudColor= false;
    public static boolean  valid = false;
    public static boolean  showCloudOverlay   = false;
    public static int       timeOffset = 0;
    public static boolean  needsRefresh = false;
    /**
     * Parallel lists with one entry per forecast time, each label formatted yy-MM-dd HH:mm in UTC.
     */
    public static List<String> timeLabels    = null;
    public static List<Long>    timeValues    = null;
    /**
     * Cloud positions keyed by their id string, as held in the waypoint's notes.
     */
    public static ConcurrentSkipListMap<String, Waypoint2> cloudTargets   = null;
    /**
     * Types 10, 11, 12 and 15 are created on demand; other types are only read here.
     */
    public static ConcurrentSkipListMap<Integer, PluginWindData> dataByType   = new ConcurrentSkipListMap<>();
    public static OverlayServiceConnection2 listener  = null;
    public static final SimpleDateFormat timeFormat  = new SimpleDateFormat("yy-MM-dd HH:mm");
    /**
     * Gets another "none" item with id 0 on each constructor call.
     */
    public static ArrayList<EventItem> dataTypes = new ArrayList<>();

    public BroadcastReceiver cloudReceiver;
    public Context           context = null;
    public GribIntentReceiver   gribReceiver;
    public Timer             cleanupTimer = null;



    /**
     * Handles the full data set broadcast and the per-grid update broadcast; other actions are
     * ignored.
     */
    public class GribIntentReceiver extends BroadcastReceiver {
        public GribIntentReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("example.demo.synovia.overlay.grib.data")) {
                if (intent.hasExtra("WindGrip")) {
                    gribLoaded = true;
                    // Type 10 is assumed when the extra is absent; the dirty flags reset because a
                    // whole new set is arriving.
                    int dataType = intent.getIntExtra("dataType", 10);
                    dirtyWind = false;
                    dirtyWave = false;
                    // An existing set for the type receives the parcel through assign; otherwise a
                    // new one is created and stored under the type.
                    PluginWindData grib = dataByType.get(Integer.valueOf(dataType));
                    currentData = grib;
                    if (grib == null) {
                        currentData = new PluginWindData(2, dataType);
                        dataByType.put(Integer.valueOf(dataType), currentData);
                    }
                    currentData.assign((PluginWindData) intent.getParcelableExtra("WindGrip"));
                    // A parcel without u values gets zeroed grids of sizeX * sizeY floats, e.g. 4
                    // by 3 gives 12; gust cells, and aux cells for subtypes 10 and 11, start at
                    // 9.9999E24F until an update replaces the array.
                    if (currentData.uValues == null) {
                        currentData.uValues = new float[currentData.sizeX * currentData.sizeY];
                        currentData.gustValues = new float[currentData.sizeX * currentData.sizeY];
                        Arrays.fill(currentData.gustValues, 9.9999E24F);
                        if (currentData.subtype == 10 || currentData.subtype == 11) {
                            currentData.vValues = new float[currentData.sizeX * currentData.sizeY];
                            currentData.auxValues = new float[currentData.sizeX * currentData.sizeY];
                            Arrays.fill(currentData.auxValues, 9.9999E24F);
                        }
                    }
                    // An empty grid returns here after gribLoaded, currentData and the type map
                    // were already changed, leaving the previous time lists in place.
                    if (currentData == null || currentData.sizeX == 0 || currentData.sizeY == 0) {
                        Toast.makeText(WindDataManager.this.context, "Invalide Grib data", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (timeLabels != null) {
                        timeLabels.clear();
                    } else {
                        timeLabels = new ArrayList<>();
                    }
                    // timeValues is cleared without a null check, relying on the constructor
                    // having created it.
                    timeValues.clear();
                    // Explicit times win; otherwise times run from startTime to endTime inclusive
                    // in steps of referenceTime, e.g. start 0, end 6 h, step 3 h gives 0, 3 h and
                    // 6 h.
                    if (currentData.times.size() > 0) {
                        for (Date date : currentData.times) {
                            timeValues.add(Long.valueOf(date.getTime()));
                            timeLabels.add(timeFormat.format(date));
                        }
                    } else {
                        long time = currentData.startTime;
                        if (currentData.startTime != currentData.endTime) {
                            while (time <= currentData.endTime) {
                                timeValues.add(Long.valueOf(time));
                                timeLabels.add(timeFormat.format(new Date(time)));
                                time += currentData.referenceTime;
                            }
                        } else {
                            timeValues.add(Long.valueOf(time));
                            timeLabels.add(timeFormat.format(new Date(time)));
                        }
                    }
                    if (stepMode) {
                        currentTime = currentData.timeOffset;
                    }
                    SynoVia.refreshDisplay();
                    if (listener != null) {
                        // Only subtypes 10, 11, 12 and 15 ask the listener for the grid at
                        // currentTime, using the step action in step mode; other subtypes just
                        // refresh the display.
                        if ((currentData.subtype == 10) || currentData.subtype == 11 || currentData.subtype == 12 || currentData.subtype == 15) {
                            if (stepMode) {
                                listener.sendData("example.demo.synovia.overlay.grib.data.update.step", currentTime);
                                return;
                            }
                            listener.sendData("example.demo.synovia.overlay.grib.data.update", currentTime);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            // Update broadcasts need a dataType; the grid comes inline as dataArray or, failing
            // that, from dataFile.
            if (intent.getAction().equals("example.demo.synovia.overlay.grib.data.update")) {
                if (intent.hasExtra("dataType")) {
                    int type = intent.getIntExtra("dataType", -1);
                    long dataTime = intent.getLongExtra("dataTime", 0L);
                    if (intent.hasExtra("dataArray")) {
                        applyWindData(type, dataTime, intent.getFloatArrayExtra("dataArray"));
                        return;
                    }
                    if (intent.hasExtra("dataFile")) {
                        String fileName = intent.getStringExtra("dataFile");
                        // The size is a float count, so 0 leaves nothing to read.
                        int arraySize = intent.getIntExtra("dataArraySize", 0);
                        if (arraySize == 0) {
                            return;
                        }
                        float[] values = new float[arraySize];
                        try {
                            FileChannel channel = new RandomAccessFile(fileName, "rw").getChannel();
                            // Four bytes per float, e.g. 1000 floats read 4000 bytes from the file
                            // start; rewind makes the float view begin at byte 0, read in
                            // ByteBuffer's default big-endian order.
                            ByteBuffer buffer = ByteBuffer.allocate(arraySize * 4);
                            ((Buffer) buffer).clear();
                            channel.read(buffer);
                            ((Buffer) buffer).rewind();
                            buffer.asFloatBuffer().get(values);
                            channel.close();
                            applyWindData(type, dataTime, values);
                            return;
                        } catch (IOException e) {
                            // A read failure only prints the message, and no grid is applied.
                            System.err.println(e.getMessage());
                            return;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Resets the shared static state, so each new instance discards grids, times and cloud targets
     * of the previous one, then registers both receivers on the given context.
     */
    public WindDataManager(Context context) {
        dataTypes.add(new EventItem(0, "none"));
        this.cloudReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String cloudData = intent.getStringExtra("Cloud_Data");
                // These replies return before parsing, so they are never logged as parse failures.
                if (cloudData.length() == 0) {
                    return;
                }
                if (cloudData.contains("404:")) {
                    return;
                }
                if (cloudData.contains("Exception:")) {
                    return;
                }
                try {
                    JSONArray entries = new JSONArray(cloudData);
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        Waypoint2 waypoint = new Waypoint2();
                        // The id comes from u_id, else id, else "none"; the name from username,
                        // else name, else the id.
                        waypoint.notes = entry.has("u_id") ? entry.optString("u_id", "none") : entry.optString("id", "none");
                        waypoint.name = entry.has("username") ? entry.optString("username", waypoint.notes) : entry.optString("name", waypoint.notes);
                        // Entries without lat are skipped; a missing lon or time throws and
                        // abandons the rest of the array.
                        if (entry.has("lat")) {
                            waypoint.lat = entry.getDouble("lat");
                            waypoint.lon = entry.getDouble("lon");
                            waypoint.position = new GeoPoint(waypoint.lat, waypoint.lon);
                            // Time is given in seconds, e.g. 1700 becomes 1700000 ms.
                            waypoint.timestamp = entry.getLong("time") * 1000;
                            // Waypoint fields carry the wind and motion values: altitude holds
                            // twd, speed tws, distance cog and bearing sog, which updateCloud
                            // passes on.
                            waypoint.altitude = entry.optDouble("twd", 0.0d);
                            waypoint.speed = entry.optDouble("tws", 0.0d);
                            waypoint.distance = entry.optDouble("cog", 0.0d);
                            waypoint.bearing = entry.optDouble("sog", 0.0d);
                            try {
                                // Color.parseColor throws on an unknown string, so any bad color
                                // falls back to the default.
                                waypoint.index = Color.parseColor(entry.optString("color", "#880000ff"));
                            } catch (Exception e) {
                                waypoint.index = Color.parseColor("#880000ff");
                            }
                            updateCloud(waypoint);
                        }
                    }
                } catch (JSONException e) {
                    // The whole payload is logged to show what failed to parse.
                    Logger2.logError("WindDataManager", "Cloud Result: " + cloudData);
                    e.printStackTrace();
                }
                if (cleanupTimer == null) {
                    cleanupTimer = new Timer();
                    // drop cloud targets not updated for five minutes
                    cleanupTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Iterator<Waypoint2> it = WindDataManager.cloudTargets.values().iterator();
                            while (it.hasNext()) {
                                Waypoint2 next = it.next();
                                if (System.currentTimeMillis() - next.timestamp > 300000) {
                                    WindDataManager.cloudTargets.remove(next.notes);
                                }
                            }
                        }
                    }, 5000L, 60000L);
                }
            }
        };
        this.context = context;
        gribEnabled = false;
        timeLabels = new ArrayList();
        timeValues = new ArrayList();
        timeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        stepIndex = -1;
        needsRefresh = false;
        currentTime = System.currentTimeMillis();
        currentData = null;
        dataByType.clear();
        timeLabels.clear();
        this.gribReceiver = new GribIntentReceiver();
        IntentFilter gribFilter = new IntentFilter();
        gribFilter.addAction("example.demo.synovia.overlay.grib.data");
        gribFilter.addAction("example.demo.synovia.overlay.grib.data.update");
        this.context.registerReceiver(this.gribReceiver, gribFilter);
        IntentFilter cloudFilter = new IntentFilter();
        cloudFilter.addAction("example.demo.st.cloud");
        this.context.registerReceiver(this.cloudReceiver, cloudFilter);
        cloudTargets = new ConcurrentSkipListMap<>();
        cloudTargets.clear();
        // Cloud display settings come from preferences; showCloudOverlay decides whether
        // updateCloud also produces AIS targets.
        useCloudColor = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("clouduseColor", false);
        showCloudOverlay = MapPrefs.isCloudUseAsAis(this.context);
        ready = true;
        PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("cloudsavedata", false);
        timeOffset = 0;
        stepMode = false;
    }

    /**
     * Hiding clouds removes each cloud's AIS target, using the same padded key as updateCloud,
     * while cloudTargets keeps its entries.
     */
    public static void setShowClouds(boolean b) {
        showCloudOverlay = b;
        if (cloudTargets != null && !b) {
            Iterator<String> itr = cloudTargets.keySet().iterator();
            String searchKey = null;
            while (itr.hasNext()) {
                String key = itr.next();
                // The id is left-padded with a prefix to eight characters, e.g. "42" gives
                // "99900042".
                searchKey = "99900000".substring(0, 8 - key.length()) + key;
                AisManager.targets.remove(searchKey);
                TargetRegistry.removeTarget(AisManager.context, searchKey);
            }
        }
    }

    /**
     * The first switch maps a grid code to a data set (100-103 to 10, 104-107 to 11, 108-109 to
     * 12, 114-115 to 15, creating those if absent; 110-121 otherwise only look up 13 to 18); the
     * second stores the array, by reference, in the field the code names. E.g. code 105 writes set
     * 11's vValues and timeOffset.
     */
    public static void applyWindData(int type, long time, float[] values) {
        switch (type) {
            case 100:
            case 101:
            case 102:
            case 103:
                currentData = dataByType.get(10);
                if (currentData == null) {
                    currentData = new PluginWindData(2, 10);
                    dataByType.put(10, currentData);
                }
                break;
            case 104:
            case 105:
            case 106:
            case 107:
                currentData = dataByType.get(11);
                if (currentData == null) {
                    currentData = new PluginWindData(2, 11);
                    dataByType.put(11, currentData);
                }
                break;
            case 108:
            case 109:
                currentData = dataByType.get(12);
                if (currentData == null) {
                    currentData = new PluginWindData(2, 12);
                    dataByType.put(12, currentData);
                }
                break;
            case 110:
            case 111:
                currentData = dataByType.get(13);
                break;
            case 112:
            case 113:
                currentData = dataByType.get(14);
                break;
            case 114:
            case 115:
                currentData = dataByType.get(15);
                if (currentData == null) {
                    currentData = new PluginWindData(2, 15);
                    dataByType.put(15, currentData);
                }
                break;
            case 116:
            case 117:
                currentData = dataByType.get(16);
                break;
            case 118:
            case 119:
                currentData = dataByType.get(17);
                break;
            case 120:
            case 121:
                currentData = dataByType.get(18);
                break;
            default:
                break;
        }
        // Nothing is stored when the selected set is missing, such as code 110 before set 13
        // exists.
        PluginWindData windData = currentData;
        if (windData == null) {
            return;
        }
        switch (type) {
            case 100:
            case 104:
            case 108:
            case 110:
            case 112:
            case 114:
            case 116:
            case 118:
            case 120:
                // The first code of each group carries u values and sets timeOffset; the rest set
                // updateTime.
                windData.timeOffset = time;
                windData.uValues = values;
                break;
            case 101:
            case 105:
                windData.timeOffset = time;
                windData.vValues = values;
                break;
            case 102:
            case 106:
            case 111:
            case 113:
            case 117:
            case 119:
            case 121:
                windData.updateTime = time;
                windData.gustValues = values;
                break;
            case 103:
                windData.updateTime = time;
                windData.auxValues = values;
                // Only these codes raise a dirty flag and refresh the display.
                dirtyWind = true;
                SynoVia.refreshDisplay();
                break;
            case 107:
                windData.updateTime = time;
                windData.auxValues = values;
                dirtyWave = true;
                SynoVia.refreshDisplay();
                break;
            case 109:
            case 115:
                windData.updateTime = time;
                windData.gustValues = values;
                dirtyWave = true;
                SynoVia.refreshDisplay();
                break;
            default:
                break;
        }
        // While either flag stays raised, every call sets needsRefresh, even one with an unknown
        // code.
        if (dirtyWind || dirtyWave) {
            PluginWindData data = currentData;
            if (currentTime >= data.timeOffset) {
                long updateTime = data.updateTime;
            }
            needsRefresh = true;
        }
    }

    /**
     * Callers always get at least one entry: a lone "No Times" when no times are loaded.
     */
    public static String[] getTimeLabels() {
        List<String> list = timeLabels;
        return (list == null || list.size() == 0) ? new String[]{"No Times"} : timeLabels.toArray(new String[0]);
    }

    /**
     * Null for a type never loaded.
     */
    public static PluginWindData getDataByType(int type) {
        return dataByType.get(type);
    }

    /**
     * Does nothing while GRIB is off or the index is already selected; stepIndex is stored before
     * the bounds check, so an out-of-range index is remembered but sends nothing.
     */
    public static void selectStep(int index) {
        if (!gribEnabled) {
            return;
        }
        if (index != stepIndex) {
            stepIndex = index;
            if (timeValues != null && index < timeValues.size()) {
                if (currentData == null) {
                    return;
                }
                long stepTime = timeValues.get(index).longValue();
                currentTime = stepTime;
                // The last time asks for the grid one step earlier while currentTime keeps the
                // end, e.g. end 12:00 with a 3 h step requests 09:00.
                if (stepTime == currentData.endTime) {
                    stepTime -= currentData.referenceTime;
                }
                new Date(stepTime).toString();
                if (listener != null) {
                    // Flags are cleared before asking the listener for the grids of the new step.
                    dirtyWind = false;
                    dirtyWave = false;
                    listener.sendData("example.demo.synovia.overlay.grib.data.update.step", stepTime);
                }
            }
        }
    }

    /**
     * currentTime and stepIndex change even while GRIB is off; a grid request for this exact time,
     * using the non-step action, follows only when GRIB is on and a listener exists.
     */
    public static void setTime(long time) {
        currentTime = time;
        stepIndex = -1;
        if (!gribEnabled) {
            return;
        }
        if (listener != null) {
            dirtyWind = false;
            dirtyWave = false;
            listener.sendData("example.demo.synovia.overlay.grib.data.update", time);
            needsRefresh = true;
        }
    }

    /**
     * The first report of an id stores the given object; later reports copy their fields into the
     * stored one, keeping its identity and notes.
     */
    public void updateCloud(Waypoint2 cloud) {
        Waypoint2 entry = cloudTargets.get(cloud.notes);

        if (entry == null) {
            cloudTargets.put(cloud.notes, cloud);
        } else {
            entry.lat = cloud.lat;
            entry.lon = cloud.lon;
            entry.name = cloud.name;
            entry.position = cloud.position;
            entry.timestamp = cloud.timestamp;
            entry.altitude = cloud.altitude;
            entry.speed = cloud.speed;
            entry.distance = cloud.distance;
            entry.bearing = cloud.bearing;
            entry.index = cloud.index;
        }
        // With the overlay on, every report also feeds a new AIS target to AisManager.
        if (showCloudOverlay) {
            AisTarget target = new AisTarget();

            target.messageType = 1;
            // Ids shorter than eight characters are padded, e.g. "42" gives "99900042"; longer ids
            // are used unchanged because the length is clamped at 0.
            target.mmsi = "99900000".substring(0, Math.max(0, 8 - cloud.notes.length())) + cloud.notes;
            target.prefixText = cloud.name;
            target.latitude = cloud.lat;
            target.longitude = cloud.lon;
            // The target is stamped with the current time rather than the report's time.
            target.timestamp = System.currentTimeMillis();
            // Offsets carry the twd and tws values, which the extra info text then shows as wind
            // direction and speed in kn.
            target.offsetLatitude = cloud.altitude;
            target.offsetLongitude = cloud.speed;
            target.extraInfo = (target.extraInfo) + "Wind speed  " + target.offsetLongitude + " kn";
            target.extraInfo = (target.extraInfo) + "<br/>Wind dir " + target.offsetLatitude;
            target.course = cloud.distance;
            target.speed = cloud.bearing;
            target.color = cloud.index;
            AisManager.processMessage(target);
        }
    }
}
