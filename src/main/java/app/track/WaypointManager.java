/*
 * Keeps the app-wide waypoint state in static fields: a copy-on-write list of waypoints mirrored
 * from a TrackDatabase, the group list, the current waypoint and group, a cached sorted view,
 * favourite ids and pending waypoints. Constructing an instance stores the context and UI handler
 * and runs initStorage, which opens the database, starts a WaypointLoader and starts a worker
 * thread that writes marker bitmaps, reads the symbol collection file and then creates the image
 * cache. Methods that add, update, import or delete write through db first, then patch or rebuild
 * the in-memory list, usually reset sortedCache, store the last waypoint id and may post message
 * 103 or 104 to the UI handler. Incoming position reports, as NMEA or SMS text, become waypoints
 * matched by name and are logged into tracks according to the GPS mode. Most static methods assume
 * the constructor has already set db, waypoints and groups.
 */
package app.track;

import track.AisTarget;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;

import btools.routingapp.IBRouterService;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import synovia.tiles.GeoUtils;

import app.files.Logger2;
import app.files.StoragePaths;
import app.geo.BitmapCache;
import app.geo.FileNameParts;
import app.geo.FileUriUtil;
import app.geo.GeoFormat;
import app.geo.RollingAverage;
import app.gps.SentenceParser;
import app.map.NullSafeStrings;
import app.routing.ElevationSampler;
import app.settings.AppSettings;
import app.settings.EditorCompat;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All state is static, so every caller shares one waypoint list and one selection; an instance
 * exists only to run the constructor, initStorage and writeBitmapFile.
 */
public class WaypointManager {
    /**
     * Set by the constructor and used by initStorage to open the TrackDatabase.
     */
    public static Context appContext;
    public static TrackDatabase db;
    /**
     * Stays null until the storage worker in initStorage has finished and its handler message has
     * run.
     */
    public static BitmapCache imageCache;
    /**
     * Target for what-codes 103 and 104; saveWaypoint and updateWaypoint post to it only when it
     * is non-null.
     */
    public static Handler uiHandler;
    /**
     * When this and tempWpt are both set, getPendingWaypoint moves tempWpt to this target's latest
     * position on each call.
     */
    public static AisTarget pendingAisTarget;
    /**
     * Collects the unsaved waypoints built by setPendingWaypoint; created lazily there and
     * replaced by initStorage.
     */
    public static ArrayList<Waypoint> pendingList = null;
    public static Waypoint tempWpt = null, pendingWpt = null;
    /**
     * currentIndex is a position in waypoints, or -1 for none; sortMode records which ordering
     * sortedCache holds (1 name, 2 distance, anything else id).
     */
    public static int currentIndex = -1, sortMode = 0;
    /**
     * currentGroupIndex is a position in groups, not a database id; selectGroup and addGroup set
     * it.
     */
    public static long currentId = -1, currentGroupIndex = -1;

    public static Waypoint currentWpt;
    public static WaypointGroup currentGroup;
    /**
     * For-each loops iterate over a snapshot, so adds made during a loop do not throw; importFile
     * and getSortedWaypoints replace the whole list from db, while the other mutators patch it in
     * place.
     */
    public static CopyOnWriteArrayList<Waypoint> waypoints;
    public static ArrayList<WaypointGroup> groups;
    /**
     * importFile sets this to a new empty list before parsing, bulk-inserts and reads its contents
     * afterwards, and sets it to null after a successful import.
     */
    public static ArrayList<Waypoint> importList;
    /**
     * Filled by the initStorage worker from wptcollection.txt, one entry per valid line.
     */
    public static ArrayList<WptCollectionEntry> symbolList = new ArrayList<WptCollectionEntry>();
    /**
     * Holds the result of getSortedWaypoints; most methods that change waypoints set it to null so
     * the next call rebuilds it.
     */
    public static ArrayList<Waypoint> sortedCache;
    /**
     * Favourite waypoint ids; each change is written to AppSettings, and loadSelected reloads the
     * list from there.
     */
    public static ArrayList<Long> selectedIds;
    /**
     * Favourite waypoints resolved by loadSelected; the same instance is cleared, refilled and
     * returned on each call.
     */
    public static ArrayList<Waypoint> searchResults = new ArrayList<Waypoint>();

    /**
     * currentSpeed adds each closing speed here and returns the average; the constructor argument
     * is 20.
     */
    public static final RollingAverage speedAverage = new RollingAverage(20);

    /**
     * Ascending wayPointId, taken from the difference of the two ids cast to int.
     */
    public static class IdComparator implements Comparator {
        public int compare(Object o, Object o1) {
            Waypoint wpt1 = (Waypoint) o;
            Waypoint wpt2 = (Waypoint) o1;
            return (int) (wpt1.wayPointId - wpt2.wayPointId);
        }
    }

    /**
     * Compares the bearing field, which getSortedWaypoints fills with the distance from the
     * current fix; the difference is truncated to int, so 12.7 and 12.2 give 0 and compare as
     * equal.
     */
    public static class DistanceComparator implements Comparator {
        public int compare(Object o, Object o1) {
            Waypoint wpt1 = (Waypoint) o;
            Waypoint wpt2 = (Waypoint) o1;
            return (int) (wpt1.bearing - wpt2.bearing);
        }
    }

    /**
     * Case-insensitive order by name; a waypoint with a null name throws.
     */
    public static class NameComparator implements Comparator {
        public int compare(Object o, Object o1) {
            Waypoint wpt1 = (Waypoint) o;
            Waypoint wpt2 = (Waypoint) o1;
            return wpt1.name.compareToIgnoreCase(wpt2.name);
        }
    }

    /**
     * One "key;value" line of wptcollection.txt.
     */
    public static class WptCollectionEntry {

        public String key;
        public String value;

    }

    /**
     * Copies the document behind uri to a temp file and imports it; DocumentFile.fromSingleUri
     * needs API 19. The extension is the display name after its last dot, so "trip.GPX" gives
     * "GPX", which importFile matches case-insensitively; a name with no dot passes the whole name
     * as the extension. Returns 0 when the copy gives null.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static int importFromUri(Uri uri) {
        int count = 0;
        DocumentFile df = DocumentFile.fromSingleUri(SynoVia.getAppContext(), uri);
        boolean file = df.isFile();
        String parent = NullSafeStrings.toStringIfPresent(df.getParentFile());
        String name = df.getName();
        String path = NullSafeStrings.toStringIfPresent(df.getUri());
        name = df.getName();
        boolean canRead = df.canRead();
        String mimetype = df.getType();
        mimetype = df.getType();

        FileNameParts fnp = FileUriUtil.copyToTempFile(uri, name.substring(name.lastIndexOf(".") + 1));
        if (fnp != null) {
            count = importFile(fnp.path, fnp.extension);
            File f = new File(fnp.path);
            // The temp file is only marked for removal when the process exits, after the import
            // has read it.
            f.deleteOnExit();
        }

        return count;

    }

    /**
     * The parser is chosen by extension: "gpx" uses GpxParser, while "kml" or a path ending in
     * "kml.txt" uses KmlParser2; any other extension parses nothing and returns 0. Any exception
     * is logged and 0 is returned, because count is set only after the bulk insert.
     */
    public static int importFile(String path, String extension) {
        int count = 0;
        try {
            File importFile = new File(path);
            // The parent directory is stored as the import directory before parsing; a path
            // without a parent throws here and ends in the catch below.
            AppSettings.setImportDir(SynoVia.getAppContext(), importFile.getParentFile().getPath());
            importList = new ArrayList<Waypoint>();
            FileInputStream fin = new FileInputStream(path);
            long before = System.currentTimeMillis();
            long parsed = 0;
            if (extension.equalsIgnoreCase("gpx")) {
                parsed = GpxParser.parse(fin, db);
            } else if (extension.equalsIgnoreCase("kml") || path.endsWith("kml.txt")) {
                parsed = KmlParser2.parse(fin, db);
            }

            if (parsed > 0) {
                // Only runs when the parser reported rows; the last entry of importList then
                // becomes the current waypoint.
                db.bulkInsertWaypoints(importList, (int) parsed);
                currentWpt = importList.get(importList.size() - 1);
            }
            long after = System.currentTimeMillis();
            if (parsed > 0) {
                count = (int) parsed;
                // Reloaded from db so the imported rows appear with their database ids, which also
                // drops any stale sorted view.
                waypoints = new CopyOnWriteArrayList<Waypoint>(db
                        .getAllWaypoints());
                sortedCache = null;
                importList = null;
            }
        } catch (Exception e) {
            Logger2.logErrorWithException("SynoVia SE", "Exception gpx import", e);
        }
        return count;
    }

    /**
     * Parses message first as NMEA and then as an SMS position; a parse exception or a double
     * failure returns false before any state changes. The waypoint is matched by name: currentWpt
     * when its name equals Id exactly, otherwise a lookup through db. A new one takes its radius,
     * icon and icon path from currentGroup and is inserted; an existing one gets the new fix and
     * goes through updateWaypoint. Returns true once the waypoint is stored and logged.
     */
    public static boolean saveWaypoint(Context ctx, String Id, String message) {
        Waypoint wpt;
        GpsState gpsState = new GpsState();
        boolean res = false;
        // A one-element array serves as an output slot for parseIncomingPosition.
        final String[] number = new String[1];
        number[0] = null;
        try {
            res = SentenceParser.parseNmea(message, gpsState, true);
            if (!res)
                res = SmsTracker.parseIncomingPosition(message, gpsState, number);
        } catch (Exception ex) {
            return false;
        }

        if (!res)
            return false;

        Long groupid;
        // With no current group, the id stored under "lastwptgrpid" (0 by default) is looked up;
        // db is created first when still null because the lookup needs it.
        if (currentGroup == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            groupid = prefs.getLong("lastwptgrpid", 0);
            if (db == null) {
                db = new TrackDatabase(ctx);
            }
            currentGroup = db.findWaypointGroup(groupid);
        }

        if (db == null) {
            db = new TrackDatabase(ctx);
        }
        if (currentWpt != null && currentWpt.name.equals(Id)) {
            wpt = currentWpt;
        } else {
            wpt = db.findWaypointByName(Id);
        }
        // currentGroup must be non-null here, because the new waypoint copies its id, size,
        // sortOrder and iconPath.
        if (wpt == null) {
            wpt = new Waypoint();
            wpt.setSourceId(currentGroup.id);
            wpt.setRadius(currentGroup.size);
            wpt.setIcon(currentGroup.sortOrder);
            wpt.setName(Id);
            wpt.setIconPath(currentGroup.iconPath);
            wpt.setLatitude(gpsState.latitude);
            wpt.setLongitude(gpsState.longitude);
            wpt.setAltitude(gpsState.getAltitude());
            wpt.setSpeed(gpsState.speed);
            wpt.setPressure(gpsState.minDistance, gpsState.minInterval);
            wpt.setTimestamp(gpsState.fixTime);

            Uri uri = db.insertWaypoint(wpt);
            // The new id is the Uri's last path segment, so a Uri ending in segment 42 gives id
            // 42.
            Long v = Long.parseLong(uri.getLastPathSegment());
            wpt.setId(v);
            currentWpt = wpt;
        } else {
            currentWpt = wpt;
            wpt.setLatitude(gpsState.latitude);
            wpt.setLongitude(gpsState.longitude);
            wpt.setAltitude(gpsState.getAltitude());
            wpt.setSpeed(gpsState.speed);
            wpt.setPressure(gpsState.minDistance, gpsState.minInterval);
            wpt.setTimestamp(gpsState.fixTime);
            // updateWaypoint also writes to db, moves the entry to the tail of waypoints and posts
            // 103.
            updateWaypoint(wpt);
        }
        AppSettings.setLastWptId(ctx
                .getApplicationContext(), currentWpt.wayPointId);

        // Runs before the UI block, so the track point is recorded even when no handler is
        // attached.
        logWaypoint(ctx, gpsState);
        if (uiHandler != null) {

            // For an existing waypoint, updateWaypoint has already put it at the tail, so the
            // first case-insensitive name match is patched with the current values; a new waypoint
            // is appended only when no name matches.
            boolean found = false;
            for (Waypoint w : waypoints) {
                if (w.name.equalsIgnoreCase(Id)) {
                    currentIndex = waypoints.indexOf(w);
                    w.setLatitude(currentWpt.latitude);
                    w.setLongitude(currentWpt.longitude);
                    w.setAltitude(currentWpt.altitude);
                    w.setTimestamp(currentWpt.timestamp);
                    w.setFlags(currentWpt.flags);
                    found = true;
                    break;
                }
            }
            if (!found) {
                waypoints.add(currentWpt);
            }

            // Centering applies only with the SMS-centering option on and no tracks loaded; view
            // mode 3 is then set unless the map is in mode 12.
            if (SynoVia.centerSmsWaypoint && TrackManager.getTrackIds().size() == 0) {
                if (SynoVia.mapFragment.viewMode != 12) {
                    SynoVia.mapFragment.setViewMode(3);
                }
            }
            if (SynoVia.smsWaypointSound) {
                try {
                    GeoUtils.playNotificationSound(SynoVia.getAppContext());
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {

                }
            }
            // A Location built from the waypoint, with accuracy 35 and a "satellites" extra of 5,
            // is passed to gpsService through onLocationUpdate.
            if (SynoVia.reloadNeeded) {
                Location newLocation = new Location("wpt");
                newLocation.setLatitude(currentWpt.latitude);
                newLocation.setLongitude(currentWpt.longitude);
                newLocation.setAltitude(0);
                newLocation.setBearing(0);
                newLocation.setSpeed(0);
                newLocation.setTime(currentWpt.timestamp);
                newLocation.setAccuracy(35);
                Bundle bundle = newLocation.getExtras();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putInt("satellites", 5);
                newLocation.setExtras(bundle);
                if (SynoVia.gpsService != null)
                    SynoVia.gpsService.onLocationUpdate(newLocation);

            }
            // Posted after the list is patched, so a UI refresh sees the new position.
            Message.obtain(uiHandler, 104)
                    .sendToTarget();

            if (SynoVia.labelSmsWaypoint) {
                try {
                    Toast.makeText(ctx.getApplicationContext(), Id + SynoVia.getAppContext().getResources().getText(R.string.receive_sms), Toast.LENGTH_LONG).show();
                } catch (Exception exception) {
                }
            }
        }

        // Also returned when uiHandler is null and only db and the track were updated.
        return true;
    }

    /**
     * Writes wpt to the database, makes it current and moves its list entry to the tail. A wpt not
     * yet in waypoints is appended there.
     */
    public static void updateWaypoint(Waypoint wpt) {
        if (wpt != null) {

            // The database write comes before the list change. Removing by id and then appending
            // reorders the list: updating B in [A, B, C] gives [A, C, B].
            db.updateWaypoint(wpt);
            currentWpt = wpt;
            int idx = indexOfId(wpt.wayPointId);
            if (idx != -1)
                waypoints.remove(idx);
            waypoints.add(wpt);
            sortedCache = null;
            // In goto state 2, the route state is rebuilt with this waypoint as its only point.
            if (SynoVia.gotoState == 2) {
                ChartHolder ch = new ChartHolder();
                ch.setPoint(currentWpt.toTrackPoint());
                RouteManager.currentState = ch;
            }

            // Message 103 is posted only when a UI handler is attached.
            if (uiHandler != null) {
                Message.obtain(uiHandler, 103)
                        .sendToTarget();
            }
        }
    }

    /**
     * id is used as a position in groups (cast to int), not as a database id; selectGroup(0) picks
     * the first group. Both the position ("lastwptgrp") and the group's database id
     * ("lastwptgrpid") are stored; saveWaypoint and addOrUpdateWaypoint read the latter when no
     * group is current. Nothing happens when groups is empty or id is -1.
     */
    public static void selectGroup(long id) {
        if (groups.size() > 0 && id != -1) {
            currentGroup = groups.get((int) id);
            currentGroupIndex = id;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("lastwptgrp", currentGroupIndex);
            EditorCompat.applyEditor(edit);

            prefs = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
            edit = prefs.edit();
            edit.putLong("lastwptgrpid", currentGroup.id);
            EditorCompat.applyEditor(edit);

        }
    }

    /**
     * Returns 1 once a "<trkpt" line with a numeric <ele> value has set wpt's altitude, and 0
     * otherwise, including on read errors. The lat, lon and ele values must all sit on that one
     * line; for <trkpt lat="47.1" lon="8.2"><ele>512.0</ele> the text between "<ele>" and the next
     * "<" is "512.0", so the altitude becomes 512.0.
     */
    public static int readElevation(String fileName, Waypoint wpt) {
        String line;
        int success = 0;
        File f = new File(fileName);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));

            // the elevation of the first track point is taken
            while ((line = reader.readLine()) != null) {
                if (line.contains("<trkpt")) {
                    int start = line.indexOf("lat=\"");
                    start += 5;
                    int end = line.indexOf("\"", start);
                    String lat = line.substring(start, end);
                    start = line.indexOf("lon=\"");
                    start += 5;
                    end = line.indexOf("\"", start);
                    String lon = line.substring(start, end);
                    start = line.indexOf("<ele>");
                    start += 5;
                    end = line.indexOf("<", start);
                    String ele = line.substring(start, end);
                    try {
                        wpt.setAltitude(Double.valueOf(ele));
                        success = 1;
                        break;
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Builds an unsaved waypoint (id 0, source 0, radius 25) and does nothing when name is null. A
     * name longer than 20 characters is cut: 25 characters become the first 20 plus "...", 23 in
     * all, while the full text is kept as the description. aisTarget may be null.
     */
    public static void setPendingWaypoint(String name, double lat, double lon, AisTarget aisTarget) {

        if (name == null) {
            return;
        }
        Waypoint wpt = new Waypoint();
        wpt.setSourceId(0);
        wpt.setRadius(25);
        wpt.setIcon(0);
        wpt.setName(name.length() > 20 ? name.substring(0, 20) + "..." : name);
        wpt.setDescription(name);
        wpt.setLatitude(lat);
        wpt.setLongitude(lon);
        wpt.setAltitude(0);
        wpt.setTimestamp(SynoVia.getNavData().getTime());
        wpt.setId(0);
        pendingAisTarget = aisTarget;

        if (pendingList == null) {
            pendingList = new ArrayList<Waypoint>();
        }
        pendingList.add(wpt);
        tempWpt = wpt;
    }

    /**
     * Works like saveWaypoint, but takes the position and time directly instead of parsing text.
     * db must already be set when the name lookup below runs, because the null checks come later.
     * A new waypoint is inserted into currentGroup; an existing one gets the new position and
     * time. In both cases updateWaypoint writes it and moves it to the tail, and the position is
     * logged. Always returns true.
     */
    public static boolean addOrUpdateWaypoint(Context ctx, String Id,
                                              double lat, double lon, long time) {
        Waypoint wpt;

        if (currentWpt != null && currentWpt.name.equals(Id)) {
            wpt = currentWpt;
        } else {
            wpt = db.findWaypointByName(Id);
        }
        if (wpt == null) {
            if (currentGroup == null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                Long groupId = prefs.getLong("lastwptgrpid", 0);
                if (db == null) {
                    db = new TrackDatabase(ctx);
                }
                currentGroup = db.findWaypointGroup(groupId);
            }

            if (db == null) {
                db = new TrackDatabase(ctx);
            }

            wpt = new Waypoint();
            wpt.setSourceId(currentGroup.id);
            wpt.setRadius(currentGroup.size);
            wpt.setIcon(currentGroup.sortOrder);
            wpt.setName(Id);
            wpt.setIconPath(currentGroup.iconPath);
            wpt.setLatitude(lat);
            wpt.setLongitude(lon);
            wpt.setAltitude(0);
            wpt.setSpeed(0);
            wpt.setPressure(0, 0);
            wpt.setTimestamp(time);

            Uri uri = db.insertWaypoint(wpt);
            Long v = Long.parseLong(uri.getLastPathSegment());
            wpt.setId(v);
            // updateWaypoint then removes this entry by id and appends it again, so it ends up
            // once, at the tail.
            waypoints.add(wpt);
        } else {
            wpt.setLatitude(lat);
            wpt.setLongitude(lon);
            wpt.setTimestamp(time);
            // The list entry with the same id is patched too, in case it is a different instance
            // from the waypoint found above.
            int idx = indexOfId(wpt.wayPointId);
            if (waypoints.size() > 0 && idx != -1)
                waypoints.get(idx).setLatitude(lat);
            if (waypoints.size() > 0 && idx != -1)
                waypoints.get(idx).setLongitude(lon);
            if (waypoints.size() > 0 && idx != -1)
                waypoints.get(idx).setTimestamp(time);
        }
        currentWpt = wpt;

        WaypointManager.updateWaypoint(wpt);
        AppSettings.setLastWptId(
                ctx.getApplicationContext(), currentWpt.wayPointId);

        // A fresh GpsState carrying only the given position and time is passed to logWaypoint.
        GpsState gs = new GpsState();
        gs.latitude = lat;
        gs.fix.setLatitude(lat);
        gs.updateLongitude(lon);
        gs.updateTime(time);
        logWaypoint(ctx, gs);
        return true;

    }

    /**
     * Adds an unnamed waypoint at the current navigation position in currentGroup and makes it
     * current. Nothing happens without a current group, or when the insert gives a null Uri.
     */
    public static void addCurrentPosition() {
        if (currentGroup == null) {
            return;
        }

        Waypoint wpt = new Waypoint();
        wpt.setSourceId(currentGroup.id);
        wpt.setRadius(currentGroup.size);
        wpt.setIcon(currentGroup.sortOrder);
        wpt.setIconPath(currentGroup.iconPath);
        wpt.setLatitude(SynoVia.getNavData().getLatitude());
        wpt.setLongitude(SynoVia.getNavData().getLongitude());
        wpt.setAltitude(SynoVia.getNavData().getAltitude());
        wpt.setTimestamp(SynoVia.getNavData().getTime());

        Uri uri = db.insertWaypoint(wpt);
        if (uri == null) {
            return;
        }
        Long v = Long.parseLong(uri.getLastPathSegment());
        wpt.setId(v);
        waypoints.add(wpt);
        currentWpt = wpt;

        AppSettings.setLastWptId(
                SynoVia.getAppContext(), currentWpt.wayPointId);
        currentId = currentWpt.wayPointId;
        currentIndex = waypoints.indexOf(wpt);
        sortedCache = null;
    }

    /** Before a waypoint is taken from the map: without a chosen group the first one takes it (addCurrentPosition needs one). */
    public static void prepareWaypointFromMap() {
        // selectGroup(0) uses position 0 and does nothing when groups is empty, so currentGroup
        // can still be null afterwards.
        if (currentGroup == null)
            selectGroup(0);
    }

    /**
     * Adds a named waypoint to currentGroup; a null iconPath falls back to the group's icon path.
     * Nothing happens without a current group. The new waypoint becomes current, its index and id
     * are recorded and the id is stored.
     */
    public static void addWaypointAt(String name, double lat, double lon,
                                     double elevation, String iconPath) {
        if (currentGroup == null) {
            return;
        }

        Waypoint wpt = new Waypoint();
        wpt.setSourceId(currentGroup.id);
        wpt.setRadius(currentGroup.size);
        wpt.setIcon(currentGroup.sortOrder);
        if (iconPath == null) {
            iconPath = currentGroup.iconPath;
        }
        wpt.setIconPath(iconPath);
        wpt.setName(name);
        wpt.setLatitude(lat);
        wpt.setLongitude(lon);
        wpt.setAltitude(elevation);
        wpt.setTimestamp(SynoVia.getNavData().getTime());

        Uri uri = db.insertWaypoint(wpt);
        Long v = Long.parseLong(uri.getLastPathSegment());
        wpt.setId(v);
        waypoints.add(wpt);

        currentWpt = wpt;
        currentIndex = waypoints.indexOf(wpt);
        currentId = currentWpt.wayPointId;
        sortedCache = null;

        AppSettings.setLastWptId(
                SynoVia.getAppContext(), currentWpt.wayPointId);
        sortedCache = null;
        // An elevation of exactly 0.0 triggers a router lookup; when the callback gets what > 0,
        // the altitude has been set on the worker thread and the waypoint is written again through
        // updateWaypoint.
        if(elevation==0.0) {
            // look up the elevation through the router and store it once known
            routeToWaypoint(wpt, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what > 0) {
                        updateWaypoint(wpt);
                    }
                    return true;
                }
            }));
        }

    }

    /**
     * Inserts a waypoint that is already built, takes the id from the returned Uri, appends it and
     * makes it current. sortedCache and the stored last waypoint id stay as they are.
     */
    public static void addWaypointRecord(Waypoint wpt) {
        wpt.setId(Long.parseLong(db.insertWaypoint(wpt).getLastPathSegment()));
        waypoints.add(wpt);
        currentWpt = wpt;
        currentIndex = waypoints.indexOf(wpt);
        currentId = currentWpt.wayPointId;
    }

    /**
     * The group is inserted with the placeholder id -1 and then gets the id parsed from the
     * returned Uri. It is appended, becomes current and its position becomes currentGroupIndex.
     * Nothing changes when the insert gives null.
     */
    public static void addGroup() {
        WaypointGroup group = new WaypointGroup();
        group.id = -1;

        Uri uri = db.database.insert(WaypointGroup.contentUri, db
                .waypointGroupValues(group));
        if (uri == null) {
            return;
        }
        Long v = Long.parseLong(uri.getLastPathSegment());
        group.id = v;
        groups.add(group);
        currentGroup = group;
        currentGroupIndex = groups.indexOf(group);
        sortedCache = null;
    }

    /**
     * Picks one of three paths. In GPS mode 1 with run-track on, points are added to the last
     * track only when the stored "runtrackforwpt" id equals the current waypoint. In mode 2 with
     * run-track on, each waypoint gets its own track. Otherwise points are recorded against the
     * waypoint id. On each path, a null route gives one point from gpsState.fix, and a route gives
     * one point per location. currentWpt must be non-null.
     */
    public static void logWaypoint(Context context, GpsState gpsState) {
        long trackId = -1;
        long runTrackForWpt = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong("runtrackforwpt", -1);
        // When no waypoint is bound yet (-1), the current one is stored as the run-track waypoint.
        if (runTrackForWpt == -1) {
            AppSettings.setRunTrackForWpt(context
                    .getApplicationContext(), currentWpt.wayPointId);

        }
        if (GPSPrefs.getGpsMode(context.getApplicationContext()) == 1
                && AppSettings.isRunTrack(context
                .getApplicationContext())
                && PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong("runtrackforwpt", -1) == currentWpt.wayPointId) {

            trackId = AppSettings.getLastTrackId(context.getApplicationContext());

            if (gpsState.route == null) {
                TrackPoint point = new TrackPoint();
                point.copyFromFix(gpsState.fix);
                TrackManager.addPoint(context
                                .getApplicationContext(),
                        trackId, point, null);
                return;
            }
            for (ExtendedLocation location : gpsState.route) {
                TrackPoint point = new TrackPoint();
                point.copyFromFix(location);
                TrackManager.addPoint(context
                                .getApplicationContext(),
                        trackId, point, null);
            }
        } else {

            if (GPSPrefs.getGpsMode(context.getApplicationContext()) == 2
                    && AppSettings.isRunTrack(context
                    .getApplicationContext())) {
                // one track per waypoint, created on first use
                Map<Long, Long> lookup = TrackManager.trackGroups;
                Long mappedTrackId = lookup
                        .get(currentWpt.wayPointId);
                if (mappedTrackId == null) {
                    mappedTrackId = TrackManager.createTrack(true);
                    lookup.put(currentWpt.wayPointId, mappedTrackId);
                }
                trackId = mappedTrackId;
                if (trackId == -1) {
                    return;
                }

                if (gpsState.route == null) {

                    TrackPoint point = new TrackPoint();
                    point.copyFromFix(gpsState.fix);
                    TrackManager.addPoint(context
                                    .getApplicationContext(),
                            trackId, point, null);
                    return;
                }
                for (ExtendedLocation location : gpsState.route) {
                    TrackPoint point = new TrackPoint();
                    point.copyFromFix(location);
                    TrackManager.addPoint(context
                                    .getApplicationContext(),
                            trackId, point, null);
                }

            } else {
                // flags goes up by one per call on this path, whether one point or a whole route
                // is recorded.
                currentWpt.flags++;

                if (gpsState.route == null) {
                    TrackPoint point = new TrackPoint();
                    point.copyFromFix(gpsState.fix);

                    TrackManager.recordPoint(currentWpt.wayPointId, point);
                    return;
                }
                for (ExtendedLocation location : gpsState.route) {
                    TrackPoint point = new TrackPoint();
                    point.copyFromFix(location);
                    TrackManager.recordPoint(currentWpt.wayPointId, point);
                }
            }
        }
        // Reached only after a route loop, because the single-point branches return early; the
        // route is cleared so it is not logged twice.
        gpsState.route = null;
    }

    /**
     * Opens a new TrackDatabase on appContext and returns at once when it is not ready, leaving
     * the lists as they were. When no waypoints are loaded yet, it creates empty groups, waypoints
     * and pendingList and starts a WaypointLoader that reports to LastWaypointCallback. When no
     * image cache exists, a lowest-priority worker prepares the icon files and the symbol list,
     * then signals a handler that creates BitmapCache(50, iconDir). Both Handlers bind to the
     * calling thread's Looper.
     */
    public void initStorage() {
        db = new TrackDatabase(appContext);
        if (!db.database.ready) {
            return;
        }

        if (waypoints == null || waypoints.size() <= 0) {
            groups = new ArrayList<WaypointGroup>();
            waypoints = new CopyOnWriteArrayList<Waypoint>();
            pendingList = new ArrayList<Waypoint>();

            Handler handler = new Handler(new LastWaypointCallback(this));
            WaypointLoader loader = new WaypointLoader(WaypointManager.this,
                    handler);
            loader.start();
        }

        if (imageCache == null) {
            // The cache is created on the thread that called initStorage, once the worker posts
            // its message.
            final Handler imageCacheHandler = new Handler(
                    new Handler.Callback() {
                        public boolean handleMessage(Message msg) {
                            imageCache = new BitmapCache(50, StoragePaths.iconDir);
                            return true;
                        }

                    });
            Thread thread = new Thread() {
                public void run() {

                    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                    String state = Environment.getExternalStorageState();

                    // When storage is not mounted, the directory step is skipped, but the bitmap
                    // writes below are still tried, and writeBitmapFile logs any failure.
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        File dir = new File(StoragePaths.iconDir);
                        if (!dir.exists()) {
                            dir.mkdirs();

                            // A ".nomedia" file keeps the media scanner
                            // from listing the files in this directory.
                            File nomediaFile = new File(StoragePaths.iconDir, ".nomedia");
                            try {
                                FileOutputStream fos = new FileOutputStream(nomediaFile);
                                fos.write(0);
                                fos.close();
                            } catch (IOException e) {
                            }

                        }
                    }
                    // pointer.png and boot.png go to confDir and pointer1 to pointer3 to iconDir;
                    // writeBitmapFile leaves files that already exist as they are.
                    writeBitmapFile(StoragePaths.confDir + "pointer.png", R.drawable.direction_arrow);
                    writeBitmapFile(StoragePaths.iconDir + "pointer1.png", R.drawable.pointer1);
                    writeBitmapFile(StoragePaths.iconDir + "pointer2.png", R.drawable.pointer2);
                    writeBitmapFile(StoragePaths.iconDir + "pointer3.png", R.drawable.pointer3);
                    writeBitmapFile(StoragePaths.confDir + "boot.png", R.drawable.boot_pointer);

                    String confFilename = StoragePaths.confDir + "wptcollection.txt";
                    File f = new File(confFilename);
                    // The asset is copied only when confDir has no wptcollection.txt, so an
                    // existing file is kept.
                    if (!f.exists()) {
                        File file = new File(confFilename);
                        String fullPath = file.getAbsolutePath();
                        try {
                            InputStream inputStream = SynoVia.getAppContext().getAssets().open("wptcollection.txt");
                            File dir = new File(StoragePaths.confDir);
                            if (dir.exists() || dir.mkdirs()) {
                                FileOutputStream fileOutputStream = new FileOutputStream(fullPath);

                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = inputStream.read(buffer)) > 0) {
                                    fileOutputStream.write(buffer, 0, length);
                                }

                                fileOutputStream.flush();
                                fileOutputStream.close();
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    File destinationFile = new File(StoragePaths.confDir + "wptcollection.txt");

                    try {
                        InputStream fis = new FileInputStream(destinationFile);
                        InputStreamReader isr = new InputStreamReader(fis);
                        BufferedReader br = new BufferedReader(isr);

                        String readString = br.readLine();

                        // each line holds "key;value"
                        while (readString != null) {
                            try {
                                WptCollectionEntry entry = new WptCollectionEntry();
                                // Only lines with exactly two fields are kept: "a;b" gives key a
                                // and value b, while "a;b;c" has three fields and "a;" splits to
                                // one, so both are skipped.
                                String[] fields = readString.split(";");
                                if (fields.length == 2) {
                                    entry.key = fields[0];
                                    entry.value = fields[1];
                                    symbolList.add(entry);
                                }
                            } catch (NumberFormatException nfe) {
                            }

                            readString = br.readLine();
                        }
                        br.close();
                        fis.close();
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                        e.printStackTrace();
                        e.printStackTrace();
                    }

                    // Sent after errors too, so the image cache is created either way.
                    imageCacheHandler.sendEmptyMessage(0);
                }
            };

            thread.start();

        }

    }

    /**
     * Decodes the drawable resource and writes it as PNG, only when fileString does not exist yet;
     * the quality value 75 has no effect on PNG. Decode or write failures are logged and leave the
     * file missing or partial. An OutOfMemoryError is logged too, and below API 21 it also
     * triggers System.gc().
     */
    public final void writeBitmapFile(String fileString, int resource) {
        final File destination = new File(fileString);
        if (!destination.exists()) {
            BufferedOutputStream bos = null;
            try {
                try {
                    Bitmap bitmap = BitmapFactory.decodeResource(SynoVia
                                    .getAppContext().getResources(),
                            resource);
                    bos = new BufferedOutputStream(new FileOutputStream(
                            destination));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, bos);
                    bos.flush();
                    bos.close();
                } catch (Exception e) {
                    Logger2.logError("SynoVia SE", destination
                            .getAbsoluteFile()
                            + ": " + e.toString());
                } catch (OutOfMemoryError e) {
                    Logger2.logError("SynoVia SE", "OutOfMemory " + e.getMessage());
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        System.gc();
                    }
                }
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        Logger2.logError("SynoVia SE", e.toString());
                    }
                }
            }

        }
    }

    /**
     * Asks the routing service for a foot route from the waypoint to a point next to it and reads
     * the elevation of the first track point of the GPX result into wpt. The handler gets what 1
     * once an elevation is set, and 0 when no router is available, when nothing was found or when
     * an exception occurs.
     */
    public static void routeToWaypoint(Waypoint wpt, Handler handler) {

        final Waypoint wpt2 = wpt;
        double[] lats = new double[2];
        double[] lons = new double[2];
        lats[0] = wpt2.latitude;
        lons[0] = wpt2.longitude;
        // The second point is offset by 0.000000001 degrees, about 0.11 mm at the equator, where 1
        // degree is about 111 km.
        lats[1] = wpt2.latitude + 0.000000001;
        lons[1] = wpt2.longitude + 0.000000001;

        final Bundle params = new Bundle();
        params.putDoubleArray("lats", lats);
        params.putDoubleArray("lons", lons);
        params.putString("fast", "0");
        params.putString("v", "foot");
        params.putString("trackFormat", "gpx");
        params.putString("turnInstructionFormat", "osmand");
        ArrayList<String> error = new ArrayList<String>();

        File routeFile = new File(StoragePaths.exportDir + "brouterwpt.gpx");
        // mkdir creates only the last directory level.
        if (!routeFile.getParentFile().exists()) {
            routeFile.getParentFile().mkdir();
        }
        final File outFile = routeFile;
        // The old file is deleted before the request, so outFile.exists() below reflects only this
        // request.
        outFile.delete();

        final IBRouterService router = RouteManager.getRouterService();
        if (router == null) {
            handler.sendEmptyMessage(0);
            return;
        }
        Thread thread = new Thread("WptManager-Thread") {
            public void run() {
                int result = 0;
                try {
                    // A null return means success; outFile is then read when it exists.
                    String errorMessage = router.getTrackFromParams(params);
                    if (errorMessage == null) {
                        if (outFile.exists()) {
                            result = readElevation(outFile.getAbsolutePath(), wpt);
                        }

                        else {
                            // This branch returns before the send below, so the handler receives
                            // no message at all.
                            result = 0;
                            return;
                        }
                    } else {
                        String s = errorMessage;
                        // A returned string starting with "<" is taken as GPX text, written to
                        // outFile and parsed like a result file.
                        if (s.startsWith("<")) {
                            FileUriUtil.writeTextToFile(outFile, errorMessage);
                            result = readElevation(outFile.getAbsolutePath(), wpt);
                        } else {

                            // For any other error text, a NaN from ElevationSampler means no
                            // value; the error is then shown as a toast and 0 is sent.
                            double elevation = ElevationSampler.getElevation(wpt.latitude, wpt.longitude);
                            if (!Double.isNaN(elevation)) {
                                wpt.setAltitude(elevation);
                                handler.sendEmptyMessage(1);
                                return;
                            }

                            Logger2.showToast(SynoVia.getAppContext(), errorMessage);
                            result = 0;
                        }
                    }

                    handler.sendEmptyMessage(result);
                } catch (Exception e) {
                    handler.sendEmptyMessage(0);
                }
            }
        };
        thread.start();

    }

    /**
     * With an AIS target, tempWpt follows the target's latest position on each call, and a
     * non-null RouteManager.currentState is given Waypoint.cachedTrackPoint. Returns tempWpt,
     * which may be null.
     */
    public static Waypoint getPendingWaypoint() {
        if (pendingAisTarget != null && tempWpt != null) {
            tempWpt.setLatitude(pendingAisTarget.latitude);
            tempWpt.setLongitude(pendingAisTarget.longitude);
            if (RouteManager.currentState != null) {
                RouteManager.currentState.setPoint(Waypoint.cachedTrackPoint);
            }

        }
        return tempWpt;
    }

    /**
     * Returns -1 for an empty list or position -1; a position at or past the end throws.
     */
    public static long getGroupId(int position) {
        if (groups.size() > 0 && position != -1) {
            return (groups.get(position)).id;
        }
        return -1;
    }

    /**
     * Returns "None" in the same cases where getGroupId returns -1.
     */
    public static String getGroupName(int position) {
        if (groups.size() > 0 && position != -1) {
            return (groups.get(position)).name;
        }
        return "None";
    }

    /**
     * Rebuilds only when the cache is null or the mode changed. A rebuild reloads waypoints from
     * db, replacing the shared list, writes each waypoint's distance from the active GPS fix into
     * its bearing field, and sorts a copy: mode 1 by name, 2 by distance, anything else by id.
     * Calling getSortedWaypoints(2) twice returns the same list without new distances until
     * something resets sortedCache.
     */
    public static ArrayList<Waypoint> getSortedWaypoints(int mode) {
        if (sortedCache == null || sortMode != mode) {
            ArrayList<Waypoint> result = new ArrayList<Waypoint>();
            waypoints = new CopyOnWriteArrayList<Waypoint>(
                    db.getAllWaypoints());
            for (Waypoint wpt : waypoints) {
                wpt.setBearing(TrackManager.distanceFromLocation(SynoVia.getActiveGpsSource().fix, wpt.toTrackPoint()));
                result.add(wpt);
            }
            if (mode == 1) {
                Collections.sort(result, new NameComparator());
                if (currentWpt != null)
                    indexOfName(currentWpt.name);
            } else if (mode == 2) {
                Collections.sort(result, new DistanceComparator());
                if (currentWpt != null)
                    indexOfName(currentWpt.name);
            } else {
                Collections.sort(result, new IdComparator());
                if (currentWpt != null)
                    indexOfId(currentWpt.wayPointId);
            }
            sortedCache = result;
            sortMode = mode;

        }

        return sortedCache;
    }

    /**
     * Stores the context and handler, clears sortedCache and tempWpt, and adds the stored
     * favourite ids to selectedIds before initStorage runs. It must run on a Looper thread,
     * because initStorage creates Handlers.
     */
    public WaypointManager(Context context, Handler handler) {
        this.appContext = context;
        uiHandler = handler;

        sortedCache = null;
        tempWpt = null;
        if (selectedIds == null) {
            selectedIds = new ArrayList<Long>();
        }
        selectedIds.addAll(AppSettings.getWptFavorites(SynoVia.getAppContext()));
        initStorage();
    }

    /**
     * Reads the rows for groupId (query arguments 0 and 10000) into a new list that is separate
     * from the shared waypoints field. Any Throwable while reading returns the rows read so far,
     * and a null cursor returns null.
     */
    public static ArrayList<Waypoint> loadWaypoints(long groupId) {
        Cursor cursor = db.queryWaypoints(groupId, 0, 10000);
        if (cursor != null) {
            ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
            try {
                while (cursor.moveToNext()) {
                    Waypoint w = db.waypointFromCursor(cursor);
                    waypoints.add(w);
                }
            } catch (Throwable t) {
                // keep what was read so far
                cursor.close();
                return waypoints;
            }
            cursor.close();
            return waypoints;
        }
        return null;
    }

    /**
     * Takes the bearing and the distance in km from the navigation data to the current waypoint,
     * and subtracts SynoVia.lastSpeed from the bearing before converting it to radians. Since
     * distanceKm / 6378140 is tiny, asin(sin(x)) gives back x, so the result is about sin(angle) ×
     * distanceKm: 2000 m away (2.0) at 30 degrees gives about 1.0. Returns 0.0 when no waypoint is
     * current.
     */
    public static double distanceToWaypoint() {
        if (currentWpt == null) {
            return 0.0;
        }

        double angle = TrackManager.bearingFromLocation(SynoVia.getNavData(), currentWpt.toTrackPoint());
        double distanceKm = TrackManager.distanceFromLocation(SynoVia.getNavData(), currentWpt.toTrackPoint()) / 1000.0;

        if (SynoVia.gotoState == 2) {
            double heading = SynoVia.lastSpeed;
        }
        angle = angle - SynoVia.lastSpeed;
        angle = angle * Math.PI / 180;
        double sine = Math.sin(angle);
        double cross = Math.sin(distanceKm / 6378140.0);
        double distance = Math.asin(cross);
        distance = Math.sin(angle) * distance * 6378140;
        return distance;
    }

    public static boolean isSelected(Waypoint w) {
        if (selectedIds == null) {
            return false;
        }
        // The long id is autoboxed to Long, so contains compares by value through Long.equals.
        return selectedIds.contains(w.wayPointId);
    }

    public static void deselectWaypoint(Waypoint w) {
        if (selectedIds != null) {
            // Long.valueOf makes this call remove(Object), which removes the id; a plain long
            // would call remove(int) and remove by position instead.
            selectedIds.remove(Long.valueOf(w.wayPointId));
            AppSettings.setWptFavorites(SynoVia.getAppContext(), selectedIds);
            loadSelected();
        }
    }

    /**
     * Passes each waypoint to importer.setListener and returns how many were passed. Group id -2
     * takes the favourites from loadSelected; any other id reads that group's rows through db and
     * closes the cursor in finally.
     */
    public static int exportGroup(long groupId, TrackStore importer) {
        int count = 0;

        // -2 stands for the favourites
        if (groupId != -2) {
            Cursor cursor = db.queryWaypoints(groupId, 0, 10000);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        Waypoint w = db.waypointFromCursor(cursor);
                        importer.setListener(w);
                        count++;
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            for (Waypoint w : loadSelected()) {
                importer.setListener(w);
                count++;
            }

        }
        return count;
    }

    /**
     * Takes a position in waypoints, writes that waypoint back through db, makes it current and
     * posts 103. currentIndex and currentId stay unchanged, and uiHandler must be set.
     */
    public static void selectWaypoint(int position) {
        if (waypoints.size() > 0 && position != -1) {
            Waypoint w = waypoints.get(position);
            db.updateWaypoint(w);
            currentWpt = w;
            Message.obtain(uiHandler, 103)
                    .sendToTarget();
        }
    }

    public static void selectWaypointRecord(Waypoint w) {
        if (selectedIds != null) {
            // An id that is already present is added again.
            selectedIds.add(Long.valueOf(w.wayPointId));
            AppSettings.setWptFavorites(SynoVia.getAppContext(), selectedIds);
            loadSelected();
        }
    }

    /**
     * A valid index makes that waypoint current and stores its id; an index past the end throws.
     */
    public static void setCurrentByIndex(int idx) {
        if (waypoints.size() > 0 && idx != -1) {
            currentWpt = waypoints.get(idx);
            currentIndex = idx;
            AppSettings.setLastWptId(
                    SynoVia.getAppContext(), currentWpt.wayPointId);
            currentId = currentWpt.wayPointId;
        }
    }

    /**
     * Posts 103 so the UI picks up the new goto state; uiHandler must be set.
     */
    public static void setMode(int mode) {
        SynoVia.gotoState = mode;

        Message.obtain(uiHandler, 103).sendToTarget();
    }

    public static void setCurrentById(long id) {

        if (waypoints.size() > 0 && id != -1) {
            // An unknown id sets currentIndex to -1 and leaves currentWpt and currentId as they
            // were.
            currentIndex = indexOfId(id);
            if (currentIndex != -1) {
                currentWpt = waypoints.get(currentIndex);
                AppSettings.setLastWptId(
                        SynoVia.getAppContext(), currentWpt.wayPointId);
                currentId = currentWpt.wayPointId;
            }
        }
    }

    /**
     * Format 0 writes GPX, 1 and 2 KML, 3 TCX, 4 GeoJSON, and any other value returns 0. content: names open
     * through the content resolver; plain paths get their parent directories created. Exports
     * currentGroup, which must be non-null.
     */
    public static int exportWaypoints(int exportFormat, String fileName) {
        TrackStore importer = null;

        if (exportFormat == 0) {
            importer = new GpxWriter();
        } else if (exportFormat == 1) {
            importer = new KmlExporter();
        } else if (exportFormat == 2) {
            importer = new KmlExporter();
        } else if (exportFormat == 3) {
            importer = new TrackWriter();
        } else if (exportFormat == 4) {
            importer = new GeoJsonWriter();
        }

        if (importer == null) {
            return 0;
        }
        OutputStream oStream;
        try {
            if (fileName.startsWith("content:")) {
                Uri u = Uri.parse(fileName);
                oStream = SynoVia.getAppContext().getContentResolver().openOutputStream(u);
            } else {

                File f = new File(fileName);
                String parentDir = f.getParent();
                File directory = new File(parentDir);
                if (!directory.exists()) {
                    if (!directory.mkdirs()) {
                        return 0;
                    }
                }

                oStream = new FileOutputStream(new File(fileName));
            }

        } catch (FileNotFoundException ex) {
            Logger2.logErrorWithException("SynoVia SE", "Exception gpx export", ex);
            return 0;
        }

        // The exporter needs the stream first, then stop (the head), the entries, start (the
        // tail) and close in this order, as the track export calls them.
        importer.exportTrack(null, oStream);
        importer.stop();
        // The count is the number of waypoints in currentGroup handed to the exporter, so a group
        // of 3 returns 3.
        int count = exportGroup(currentGroup.id, importer);
        importer.start();
        importer.close();
        return count;
    }

    /**
     * Sets goto state 4, posts 103 with arg1 4 and clears sortedCache; uiHandler must be set.
     */
    public static void resetMode() {
        SynoVia.gotoState = 4;
        Message msg = Message.obtain(uiHandler, 103);
        msg.arg1 = 4;
        msg.sendToTarget();
        sortedCache = null;
    }

    /**
     * Deletes through db, then removes the list entry with that id. Afterwards the first waypoint
     * in the list becomes current whatever was current before, so deleting any entry from [A, B,
     * C] leaves A current. An empty list stores -1 as the last waypoint id.
     */
    public static void deleteWaypoint(long currentWptId) {

        db.deleteWaypoint(currentWptId);
        int idx = indexOfId(currentWptId);
        if (idx != -1) {
            if (idx < waypoints.size()) {
                waypoints.remove(indexOfId(currentWptId));
            }

        }
        if (waypoints.size() > 0) {
            currentIndex = 0;
            currentWpt = waypoints.get(0);
            AppSettings.setLastWptId(
                    SynoVia.getAppContext(), currentWpt.wayPointId);
            currentId = currentWpt.wayPointId;
        } else {
            currentWpt = null;
            currentIndex = -1;
            AppSettings.setLastWptId(
                    SynoVia.getAppContext(), -1);
            currentId = -1;
        }

        sortedCache = null;
    }

    /**
     * Returns the first case-sensitive substring match, so indexOfName("Buoy") also finds "Buoy
     * 12"; -1 when nothing matches.
     */
    public static int indexOfName(String name) {
        for (int i = 0; i < waypoints.size(); i++) {
            if (waypoints.get(i).name.contains(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear scan by id; returns -1 when the list is null or the id is absent.
     */
    public static int indexOfId(long id) {
        if (waypoints == null) {
            return -1;
        }
        for (int i = 0; i < waypoints.size(); i++) {
            if (waypoints.get(i).wayPointId == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reloads selectedIds from AppSettings, then fills searchResults with the matching entries of
     * waypoints. Ids that are not in the in-memory list are skipped, and selectedIds must be
     * non-null.
     */
    public static ArrayList<Waypoint> loadSelected() {
        if (searchResults != null) {
            selectedIds.clear();
            searchResults.clear();
            selectedIds.addAll(AppSettings.getWptFavorites(SynoVia.getAppContext()));
            for (Long id : selectedIds) {
                Waypoint w = findWaypointById(id);
                if (w != null) {
                    searchResults.add(w);
                }
            }
        }
        return searchResults;
    }

    public static WaypointGroup getGroup(int index) {
        // Returns null for an empty list or index -1.
        if (groups.size() > 0 && index != -1) {
            return (groups.get(index));
        }
        return null;
    }

    public static long getCurrentGroupId() {
        if (currentGroup == null) {
            return -1;
        }
        return currentGroup.id;
    }

    /**
     * The bearing to the waypoint is first normalised to 0 to 360, for example -30 becomes 330.
     * The course is subtracted, and the cosine of the difference scales the speed. Math.abs counts
     * motion away from the waypoint as positive too. At 10 kn and 60 degrees off, that is 10 ×
     * 0.51444 × 0.5 ≈ 2.572 m/s before averaging. The return value is the rolling average, not the
     * latest sample. Returns 0.0 when no waypoint is current.
     */
    public static double currentSpeed() {
        if (currentWpt == null) {
            return 0.0;
        }
        double bearing = SynoVia.getNavData().getBearing();
        double angle = TrackManager.bearingFromLocation(SynoVia.getNavData(), currentWpt.toTrackPoint());

        if (angle < 0) {
            angle = angle + 360;
        }
        angle = angle - bearing;
        angle = (angle * Math.PI) / 180;
        double cos = Math.cos(angle);
        // knots to m/s
        double speed = SynoVia.getActiveGpsSource().getBestSpeed() * 0.51444;
        SimpleDateFormat dateFormat = GeoFormat.dateFormat;
        double closingSpeed = Math.abs(cos * speed);
        speedAverage.add(closingSpeed);
        closingSpeed = speedAverage.getAverage();
        return closingSpeed;
    }

    public static Waypoint getWaypointAt(int idx) {
        // Returns null for an empty list or index -1; an index past the end throws.
        if (waypoints.size() > 0 && idx != -1) {
            return waypoints.get(idx);
        }
        return null;
    }

    /**
     * Same scan as indexOfId but returns the waypoint, or null; the list must be non-null.
     */
    public static Waypoint findWaypointById(long id) {
        for (int i = 0; i < waypoints.size(); i++) {
            if (waypoints.get(i).wayPointId == id) {
                return waypoints.get(i);
            }
        }
        return null;
    }

    public static long getCurrentIndex() {
        return currentIndex;
    }

    public static ArrayList<WaypointGroup> getGroups() {
        // When groups is null, a new empty list is returned, so items a caller adds to it are not
        // kept.
        if (groups == null) {
            return new ArrayList<WaypointGroup>();
        }
        return groups;
    }

}
