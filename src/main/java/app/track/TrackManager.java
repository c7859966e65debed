/*
 * Keeps the app-wide track state in static fields (the loaded track list, the active track and its
 * recorder, group and filter selections, the map overlay) and moves GPS fixes into the track
 * database and onto that overlay. One instance is built with a context and handler; its
 * constructor reads routing and logging preferences and starts loading tracks and the colour list.
 * selectTrack loads a track's points on a background thread and then fills point extensions, while
 * addPoint stores each new fix, updates the active track's stats, name and centre, posts to the
 * shared handler and may forward the position by SMS or HTTP. refreshOverlay draws filtered
 * tracks, grouped tracks or the active track, in that order of priority. The distance and bearing
 * helpers share two scratch locations and are synchronized on the class for that reason, and
 * exportTrack writes one track through a writer picked by a format code.
 */
package app.track;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import btools.routingapp.IBRouterService;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.HTTPPrefs;
import de.dortetia.synovia.prefs.SMSPrefs;
import de.dortetia.synovia.sailtimer.R;

import app.routing.RouteHelper;
import app.overlay.RouteOverlay;
import app.gps.SentenceParser;
import app.settings.AppSettings;
import app.files.StoragePaths;
import app.files.Logger2;
import app.geo.FlagHolder;
import app.geo.IntHolder;
import app.ui.CoordinateFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state here is static, so every instance and every thread sees the same fields; only the
 * distance and bearing helpers take a lock.
 */
public class TrackManager {

    /**
     * Returns null while the list is unloaded or empty; any other index must lie in 0..size-1, or
     * the list access throws.
     */
    public static Track getTrackAt(int index) {
        if (tracks == null || tracks.size() == 0)
            return null;
        return tracks.get(index);
    }

    /**
     * Returns the values of trackGroups, which are the ids the group methods below match against
     * each track's id; the collection is a view backed by the map, so later changes show through
     * it.
     */
    public static Collection<Long> getTrackIds() {
        return trackGroups.values();
    }

    /**
     * One entry of the colour list that loadColors builds: a display label and an ARGB colour.
     */
    public static class ColorEntry {
        public String label;
        public int color;
    }

    /**
     * Unlike the other fields this list belongs to the instance; loadColors fills it, starting
     * with the "none" entry.
     */
    public ArrayList<ColorEntry> colorEntries = new ArrayList<ColorEntry>();

    public static Context appContext;
    public static TrackDatabase database;
    public static ArrayList<Track> tracks;
    /**
     * A track counts as part of the group when its id appears among the values; refreshOverlay and
     * the getGroup methods test only values, never keys.
     */
    public static Map<Long/*id*/, Long/*parentId*/> trackGroups = new HashMap<>();
    /**
     * Set by addPoint when a point is stored with no active track; refreshOverlay then reselects
     * selectedIndex and clears the flag.
     */
    public static boolean needsReload = false;
    /**
     * When non-empty, refreshOverlay draws only the tracks whose ids are listed here, and only
     * while filterDirty is true, so each change to the filter is drawn once.
     */
    public static List<Long> filterTrackIds = null;
    public static boolean filterDirty = true;
    /**
     * Set by the extension-filling thread in selectTrack; it makes refreshOverlay redraw the
     * active track even when the overlay already holds the same number of points.
     */
    public static boolean overlayDirty = false;

    /**
     * Index into tracks, kept as a long and cast to int on use; -1 means nothing is selected.
     */
    public static long selectedIndex = -1;
    /**
     * The track that new points go to; activeTrackId below mirrors its id.
     */
    public static TrackSegmentRef activeTrack;
    public static long activeTrackId = -1;
    /**
     * Accumulates statistics for incoming points; createTrack sets it to null so the next stored
     * point builds a fresh one.
     */
    public static TrackRecorder recorder;
    /**
     * Copy of the last point stored on the active-track path; addPoint drops a fix whose timestamp
     * equals this one's.
     */
    public static TrackPoint lastSavedPoint;
    /**
     * The handler passed to the constructor; addPoint posts message 0 to it after each point
     * stored for the active track.
     */
    public static Handler handler;
    public static RouteOverlay overlay;


    /**
     * Writes context and handler into static fields, so a second instance replaces them for every
     * caller.
     */
    public TrackManager(Context context, Handler handler) {
        appContext = context;
        TrackManager.handler = handler;

        int router = GPSPrefs.getRouterType(context);
        useRouter = false;
        // Maps router type to routerProfile: 3 gives 2, 1 gives 4, 2 gives 5; any other type
        // leaves routerProfile as it was. useRouter ends up false on every path.
        if (router == 3 || router == 1 || router == 2) {
            useRouter = false;
            int mode;
            switch (router) {
                case 3:
                    mode = 2;
                    break;
                case 1:
                    mode = 4;
                    break;
                case 2:
                    mode = 5;
                    break;
                case 8:
                    mode = 3;
                    break;
                default:
                    mode = 1;
                    break;
            }
            routerProfile = mode;
        }

        // createTrack reads these two preferences again, so changes take effect when the next
        // track is made.
        gpsLoggingEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gps_logging_check", false);
        speedLimit = GPSPrefs.getGpsCheckSpeed(context);

        // Besides colours, loadColors opens the database and starts the thread that loads the
        // track list.
        loadColors();
    }

    /**
     * Each helper copies its inputs into the shared fromPoint and toPoint and measures between
     * them; synchronized so that two threads cannot overwrite each other's scratch values halfway
     * through a calculation.
     */
    public static synchronized double distanceBetween(TrackPoint from, TrackPoint to) {
        fromPoint.setFromPoint(from);
        toPoint.setFromPoint(to);
        return fromPoint.distanceTo(toPoint);
    }

    public static synchronized double distanceToLocation(TrackPoint from, Location to) {
        fromPoint.setFromPoint(from);
        toPoint.set(to);
        return fromPoint.distanceTo(toPoint);
    }

    public static synchronized double distanceFromLocation(ExtendedLocation from, TrackPoint to) {
        fromPoint.copyFrom(from);
        toPoint.setFromPoint(to);
        return fromPoint.distanceTo(toPoint);
    }

    /**
     * Null when no track is active.
     */
    public static Track getCurrentTrack() {
        return activeTrack == null ? null : activeTrack.target;
    }

    /**
     * Same scratch scheme as the distance helpers, returning the bearing from the first point to
     * the second.
     */
    public static synchronized double bearingBetween(TrackPoint tp1, TrackPoint tp2) {
        fromPoint.setFromPoint(tp1);
        toPoint.setFromPoint(tp2);
        return fromPoint.bearingTo(toPoint);
    }

    public static synchronized double bearingToLocation(TrackPoint tp1, Location tp2) {
        fromPoint.setFromPoint(tp1);
        toPoint.set(tp2);
        return fromPoint.bearingTo(toPoint);
    }

    public static synchronized double bearingFromLocation(ExtendedLocation tp1, TrackPoint tp2) {
        fromPoint.copyFrom(tp1);
        toPoint.setFromPoint(tp2);
        return fromPoint.bearingTo(toPoint);
    }

    /**
     * Copies the array into a new list, so later changes to the caller's array do not reach the
     * filter; null clears the filter. The dirty flag makes the next refresh redraw once.
     */
    public static void setFilterIds(Long[] values) {
        if (values == null) {
            filterTrackIds = null;
        } else {
            filterTrackIds = new ArrayList<Long>(Arrays.asList(values));
        }
        filterDirty = true;
    }

    /**
     * Empties the group map and the overlay, leaving filterTrackIds as it is, then reselects
     * selectedIndex. selectTrack returns at once when the index is unchanged and a track is
     * active, so in that case only the clearing happens.
     */
    public static void clearFilter() {
        trackGroups.clear();
        if (overlay != null)
            overlay.clearTracks();

        selectTrack(selectedIndex);
    }

    /**
     * Opens the database and returns at once if it is not ready, leaving tracks unchanged and
     * adding no colours. Otherwise replaces tracks with an empty list, starts the loader thread,
     * then builds the colour list from osm.txt in the config directory, copying it from the app
     * assets when absent.
     */
    public void loadColors() {
        database = new TrackDatabase(appContext);
        if (!(database.database.ready))
            return;
        // tracks is replaced before the loader starts, so any reader sees an empty list at first.
        tracks = new ArrayList<Track>();
        TrackManagerHandler handler = new TrackManagerHandler(this);
        new TrackLoader(this, "TrackManager-Thread", handler).start();

        // colour list, copied from the assets on first use
        String fName = StoragePaths.confDir + "osm.txt";
        File linesFile = new File(fName);
        if (!linesFile.exists()) {
            String fileName = linesFile.getAbsolutePath();
            InputStream fromFile;
            try {
                fromFile = SynoVia.getAppContext().getAssets().open("osm.txt");
                File parent = new File(StoragePaths.confDir);
                if (!parent.exists()) {
                    // If the config directory cannot be created the method returns, so no colour
                    // entries at all are added, not even "none".
                    if (!parent.mkdirs()) {
                        return;
                    }
                }

                OutputStream fout = new FileOutputStream(fileName);
                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 at end of stream; the loop also stops on a zero-length read.
                while ((len = fromFile.read(buffer)) > 0) {
                    fout.write(buffer, 0, len);
                }
                fout.flush();
                fout.close();
                fromFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            InputStream inputLines = new FileInputStream(linesFile);
            String line;

            InputStreamReader isReader = new InputStreamReader(inputLines);
            BufferedReader reader = new BufferedReader(isReader);
            line = reader.readLine();
            ColorEntry e;

            // The first entry is the "none" choice with colour 0, added before any line of the
            // file.
            e = new ColorEntry();
            e.color = 0x00000000;
            e.label = appContext.getResources().getString(R.string.none);
            colorEntries.add(e);

            while (line != null) {
                try {
                    e = new ColorEntry();
                    String[] splitted = line.split(";");
                    // A line is used only when it splits into exactly two fields on ';'; lines
                    // whose colour part Integer.decode rejects are dropped by the catch below.
                    // Decode accepts decimal, 0x, # and leading-zero octal forms.
                    if (splitted.length == 2) {
                        e.color = Integer.decode(splitted[1]);
                        // The compare is signed, so 0xff000000 is -16777216. A plain RGB value
                        // such as 0x00FF0000 (16711680) passes, and subtracting 0x01000000 gives
                        // -65536, which is 0xFFFF0000: the same colour with full alpha.
                        if (0xff000000 < e.color)
                            e.color -= 0x01000000;
                        e.label = splitted[0];
                        colorEntries.add(e);
                    }

                } catch (NumberFormatException ex) {
                    // Ignore broken lines
                }
                line = reader.readLine();
            }
            reader.close();
            inputLines.close();
        } catch (FileNotFoundException e) {
            // Ignore missing file
        } catch (IOException e) {
            e.printStackTrace();
            e.printStackTrace();
        }
    }

    /**
     * Selects a track for rendering
     */
    public static void selectTrack(long index) {
        // When the list is loaded but empty a new track is made; createTrack makes it active and
        // sets selectedIndex to 0, so the same-index check below then returns without starting the
        // load thread.
        if (tracks != null && tracks.size() == 0) {
            createTrack(true);
            index = 0;
        }
        if (tracks == null || tracks.size() == 0) {
            return;
        }
        // Reselecting the current index while a track is active does nothing; removeTrack sets
        // selectedIndex to -1 first so that its call gets past this check.
        if (selectedIndex == index && activeTrack != null) {
            return;
        }

        if (index >= tracks.size()) {
            return;
        }
        // Set synchronously so callers see the new index at once; the load thread sets it again.
        selectedIndex = index;

        // The no-argument Handler binds to the calling thread's Looper, so selectTrack must be
        // called on a thread that has one.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs after the load thread reports back: fills point extensions for whatever
                // track is active by then and sets overlayDirty when the database says the overlay
                // needs redrawing, which refreshOverlay acts on.
                new Thread("TrackManager Ext--Thread") {
                    public void run() {
                        setPriority(Thread.MIN_PRIORITY);
                        if (activeTrack == null || activeTrack.target == null) return;

                        FlagHolder needsHires = new FlagHolder(false);
                        boolean overlayNeedsUpdate = database.fillTrackPointExtensions(activeTrack.target, needsHires);
                        if (overlayNeedsUpdate) {
                            overlayDirty = true;
                        }
                    }
                }.start();
            }
        };

        final long indexToLoad = index;
        // Loads the full track and its points from the database, puts that object into the list in
        // place of the entry there, makes it the active track, simplifies it, tries to name it and
        // stores its id as the last track. Any exception is printed, and the handler is still
        // messaged.
        new Thread("TrackM.sel-Thread") { // Cursor on separate thread
                public void run() {
                    selectedIndex = indexToLoad;
                    try {
                        activeTrackId = tracks.get((int) selectedIndex).id;
                        Track t = database.findTrack(activeTrackId);
                        database.loadTrackPoints(t, 0, false);
                        // Fills a missing end time from the last point: with lastTime -1 and 120
                        // points, lastTime becomes the timestamp of point 119.
                        if (t.stats.lastTime == -1 && t.points.size() != 0)
                            t.stats.lastTime = t.points.get(t.points.size() - 1).timestamp;
                        // Uses the index captured when the thread started, not selectedIndex,
                        // which a later call may have changed.
                        tracks.set((int) indexToLoad, t);
                        activeTrack = new TrackSegmentRef(t, 1);
                        RouteManager.simplifyTrack(t, SynoVia.lastAnchorDistance);
                        updateTrackName(t);
                        activeTrack.target.maxSpeed = t.stats.maxSpeed;
                        activeTrack.target.movingAverageSpeed = t.stats.getMovingAverageSpeed();
                        AppSettings.setLastTrackId(SynoVia.getAppContext(), activeTrackId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    handler.sendEmptyMessage(0);
                }
            }.start();
    }

    /**
     * Names a track from place names at its start, its end and, for a round trip, its farthest
     * point. For example start "A", end "A", farthest "B" gives "A - B" plus the round word; start
     * "A", end "C" gives "A - C"; start and end equal with no distinct farthest name leaves "A".
     */
    public static void updateTrackName(Track track) {

        // This only runs when trackDescUpdate is set and the description is still "---". The track
        // needs at least one point, and points must hold pointCount entries.
        if (SynoVia.trackDescUpdate && track.description.equals("---")) {
            String startName, farName, endName;
            startName = CoordinateFormatter.getPlaceName(
                    track.points.get(0).latitude,
                            track.points.get(0).longitude
                                    );
            farName = null;
            // A farthest point is looked for only when start and end lie less than 2000 apart;
            // otherwise farName stays null and the round form cannot be chosen.
            if (distanceBetween(track.points.get(0), track.points.get(
                    track.pointCount - 1)) < 2000) {
                // start and end are close: name the round by its farthest point
                int index = 0;
                double max = 0;
                ArrayList<TrackPoint> points = track.points;
                // Linear scan from point 1; if no point lies farther than 0 from the start, index
                // stays 0 and farName equals startName, which rules out the round form.
                for (int i = 1; i < points.size(); i++) {
                    double dist = distanceBetween(points.get( 0 ),
                            points.get( i ));
                    if (dist > max) {
                        index = i;
                        max = dist;
                    }
                }
                farName = CoordinateFormatter.getPlaceName(
                        points.get( index ).latitude,
                                points.get( index ).longitude
                                        );
            }
            endName = CoordinateFormatter.getPlaceName(track.points.get( track.pointCount -
                                                1).latitude, track.points.get( track.pointCount -
                                                1).longitude);
            // The description is replaced and saved whenever the start name is not "---", even
            // when it stays just the start name.
            if (!startName.equals( "---" )) {
                if (startName.equals( endName ) && farName != null && !startName.equals( farName ))
                    startName = startName + " - " + farName + " " + appContext.getResources().getString( R.string.round );
                else if (!startName.equals( endName ))
                    startName = startName + " - " + endName;
                track.description = startName;
                database.updateTrack( track );
            }
        }
    }

    /**
     * Inserts an empty track row named "Track", makes it the active track and appends it to
     * tracks, which must already exist. Returns the new id, or -1 when the insert yields no URI,
     * in which case the active track and list are untouched.
     */
    public static long createTrack(boolean isActive) {
        int which = GPSPrefs.DEFAULT_INDEX;
        gpsLoggingEnabled = PreferenceManager.getDefaultSharedPreferences( appContext ).getBoolean("gps_logging_check",
                false);
        speedLimit = GPSPrefs.getGpsCheckSpeed(appContext);
        Track track = new Track();

        track.state = 0;
        track.name = "Track";
        track.description = appContext.getResources().getString(R.string.none);

        // get a database instance
        if (database == null && appContext != null) {
            database = new TrackDatabase(appContext);
        }
        Uri uri = database.database.insert(Track.CONTENT_URI, database.trackValues(track));
        if (uri == null) {
            return -1;
        }

        // The id is parsed from the last segment of the URI the insert returned, so a URI ending
        // in "/42" gives id 42; a non-numeric segment would throw here.
        String idString = uri.getLastPathSegment();
        activeTrackId = Long.parseLong(idString);
        track.id = activeTrackId;
        activeTrack = new TrackSegmentRef(track, 1);
        tracks.add(activeTrack.target);

        if (isActive) {
            selectedIndex = tracks.indexOf(track);
        }
        // Dropping the recorder and resetting lastAccuracy makes the next stored point start fresh
        // statistics.
        recorder = null;
        lastAccuracy = -1;

        return activeTrackId;
    }

    /**
     * The previous accepted point; both the router request and the plausibility check measure from
     * it. routeBuffer is reused for each routing request, and pendingPoints holds the points
     * stored by the current addPoint call.
     */
    public static TrackPoint lastRoutedPoint;
    public static List<TrackPoint> routeBuffer;
    public static List<TrackPoint> pendingPoints;
    /**
     * When true, addPoint routes between consecutive fixes and stores the routed points instead of
     * the raw fix.
     */
    public static boolean useRouter = false;
    static public boolean gpsLoggingEnabled;
    static public double speedLimit;
    public static int routerProfile;

    /**
     * Points at exactly 0,0 are dropped. With no active track the point is only inserted and
     * needsReload set. With one, the point (or routed points between the last and this one) is
     * stored, track statistics, centre and name are updated, and the handler is messaged.
     */
    public static void addPoint(Context context, long trackId, TrackPoint point, String target) {
        if (point.latitude == 0 && point.longitude == 0) return;
        if (activeTrack == null) {
            if (database == null) {
                database = new TrackDatabase(context);
            }
            if (point.timestamp == 0) {
                point.timestamp = System.currentTimeMillis();
            }
            try {
                database.insertTrackPoint(point, trackId, 0);

                needsReload = true; // the track is selected again on the next overlay refresh
            } catch (Exception e) {
                Logger2.logError("SynoVia SE", "insert point " + e);
                return;
            }
        } else {
            // The check runs before a zero timestamp is filled in, while lastSavedPoint always
            // holds a filled one, so a point arriving with timestamp 0 is never dropped here.
            if (lastSavedPoint != null && point.timestamp == lastSavedPoint.timestamp) {
                return; // same fix as the last saved point
            }
            if (point.timestamp == 0)
                point.timestamp = System.currentTimeMillis();

            if (database == null) {
                database = new TrackDatabase(context);
            }

            if (pendingPoints == null) {
                pendingPoints = new ArrayList<TrackPoint>();
            }
            // Cleared on every call, so the loops below see only the points stored by this call.
            pendingPoints.clear();
            try {
                if (useRouter) {

                    IBRouterService routingService = RouteManager.getRouterService();

                    // The first routed call only creates an empty lastRoutedPoint and buffer;
                    // nothing is routed or inserted, and the copy after the branch seeds
                    // lastRoutedPoint so the next call routes from this point.
                    if (lastRoutedPoint == null) {
                        lastRoutedPoint = new TrackPoint();
                        routeBuffer = new ArrayList<TrackPoint>();
                    }  else {
                        routeBuffer.clear();
                        routeBuffer.add(lastRoutedPoint);
                        routeBuffer.add(point);

                        // The buffer goes in holding [last, new]; whatever it holds afterwards is
                        // what gets stored, and an empty buffer returns without moving
                        // lastRoutedPoint.
                        RouteHelper.routeInChunks(routeBuffer, null, null, null, routerProfile, 0, "gpx", routingService);

                        if (routeBuffer.size() == 0) {
                            return;
                        }
                        for (TrackPoint p : routeBuffer) {
                            database.insertTrackPoint(p, trackId, 0);
                            pendingPoints.add(p);
                        }
                    }
                } else {
                    // On the first plain call lastRoutedPoint is null and isPlausibleStep creates
                    // it from this point.
                    if (!isPlausibleStep(lastRoutedPoint, point)) {
                        Logger2.logError("TrkMng", "not valid " + point);
                        return;
                    }

                    database.insertTrackPoint(point, trackId, 0);
                    pendingPoints.add(point);
                }
                // Moved only after the inserts succeed, so a rejected or failed point does not
                // become the next reference.
                lastRoutedPoint.copyFrom(point);

            } catch (Exception e) {
                Logger2.logError("SynoVia SE", "insert point " + e);
                return;
            }

            // In SMS log mode 2 (multi) the track is looked up by id rather than taken from activeTrack.
            // A new TrackRecorder is also built for every point, seeded from the stored pointCount
            // and stats. In other modes the recorder lives across calls and is created on first
            // use.
            if (GPSPrefs.getSmsLogMode(context) == 2) {
                Track track = findTrack(trackId);
                if (MapManager.scanned && overlay != null) {
                    overlay.addPoint(trackId, point, new IntHolder(track.color));
                }
                if (track.pointCount > 0) {
                    recorder = new TrackRecorder(track.pointCount, track.stats);
                } else {
                    recorder = new TrackRecorder(point.timestamp);
                }
                recorder.resume(point.timestamp);
                track.addHashedPoint(point, true);
                recorder.addLocation(point, point.timestamp);

                // On the first point startTime is taken from the database, and a track still named
                // "Track" gets a name from SimpleDateFormat: an 11-character "T" plus year, month,
                // day, hour and minute digits, or the waypoint name in front of the digits when
                // the track id is a group value.
                if (track.pointCount == 1) {
                    track.startTime = database.getLastTrackPointId(track.id);
                    if (track.name.equalsIgnoreCase("Track")) {
                        SimpleDateFormat format;
                        long trackIdOriginal = -1;
                        for (Map.Entry<Long, Long> entry : trackGroups.entrySet()) {
                            // getValue() is a Long and trackId a long, so the Long is unboxed and
                            // the ids are compared by number.
                            if (entry.getValue() == trackId) {
                                trackIdOriginal = entry.getKey();
                                break;
                            }
                        }
                        if (trackIdOriginal == -1) format = new SimpleDateFormat("'T'yyMMddHHmm");
                        else format = new SimpleDateFormat("'" + WaypointManager.currentWpt.name + "'yyMMddHHmm");
                        String name = format.format(new Date(System.currentTimeMillis()));
                        track.name = name;
                    }

                    // The first point is the centre, in millionths of a degree: 52.5 becomes
                    // 52500000.
                    track.centerLat = (int) (point.latitude * 1E6);
                    track.centerLon = (int) (point.longitude * 1E6);
                } else {
                    track.centerLat = ProgressMathLow.computeProgress(recorder, recorder.getStats().getMaxLatitude(), 2, recorder.getStats().getMaxLatitude());
                    // Width in millionths of a degree, adding a full turn when the track crosses
                    // the dateline, then centre = min + width/2 wrapped back into range. Min
                    // 179500000 and max -178500000 give width 2000000 and centre 180500000, which
                    // becomes -179500000.
                    int lonSpan = ((recorder.getStats().crossesDateline) ? recorder.getStats().getMaxLongitude() + 360000000 : recorder.getStats().getMaxLongitude()) - recorder.getStats().getMinLongitude();
                    track.centerLon = recorder.getStats().getMinLongitude() + lonSpan / 2;
                    if (track.centerLon > 180000000) {
                        track.centerLon -= 360000000;

                    }
                }

                if (SynoVia.trackRecording) {
                    track.hashSalt = track.hash;
                }
                track.endTime = database.getLastTrackPointId(track.id);

                track.crossesDateline = recorder.getStats().crossesDateline;
                track.stats = recorder.getStats();

                database.updateTrack(track);

                // Created once and then overwritten in place, so the same object is reused for
                // every later point.
                if (lastSavedPoint == null) {
                    lastSavedPoint = new TrackPoint(point);
                }
                lastSavedPoint.copyFrom(point);
            } else {
                // Each point stored by this call (one, or several routed ones) is fed to the
                // recorder in order. The recorder is created lazily and, when the track already
                // has points, seeded from its count and stats so totals carry on.
                for (TrackPoint p : pendingPoints) {
                    if (recorder == null) {
                        if (activeTrack.target.pointCount > 0) {
                            recorder = new TrackRecorder(activeTrack.target.pointCount, activeTrack.target.stats);
                        }
                        else {
                            recorder = new TrackRecorder(p.timestamp);
                        }

                    }
                    recorder.resume(p.timestamp);

                    recorder.addLocation(p, p.timestamp);
                    if (MapManager.scanned && overlay != null) {
                        overlay.addPoint(trackId, p, new IntHolder(activeTrack.target.color));
                    }

                    // The second argument is true unless routing is on.
                    activeTrack.target.addHashedPoint(p, !useRouter);

                    if (activeTrack.target.pointCount == 1) {
                        activeTrack.target.startTime = database
                                .getLastTrackPointId(activeTrack.getId());
                        if (activeTrack.target.name.equalsIgnoreCase("Track")) {
                            SimpleDateFormat format;
                            if (GPSPrefs.getSmsLogMode(context) == 1)
                                format = new SimpleDateFormat("'"+WaypointManager.currentWpt.name.replace("'", "''")+"'yyMMddHHmm");
                            else format = new SimpleDateFormat("'T'yyMMddHHmm");
                            String name = format.format(new Date(System.currentTimeMillis()));
                            activeTrack.target.name = name;
                        }
                        activeTrack.target.centerLat = (int) (p.latitude * 1E6);
                        activeTrack.target.centerLon = (int) (p.longitude * 1E6);
                    } else {

                        activeTrack.target.centerLat = ProgressMathLow.computeProgress(recorder, recorder.getStats().getMaxLatitude(), 2, recorder.getStats().getMaxLatitude());
                        activeTrack.target.centerLon = ProgressMathHigh.computeProgress(recorder, recorder.getStats().getMaxLongitude(), 2, recorder.getStats().getMinLongitude());
                    }

                    if (SynoVia.trackRecording) {
                        activeTrack.target.hashSalt = activeTrack.target.hash;
                    }
                    activeTrack.target.endTime = database.getLastTrackPointId(activeTrack.getId());
                    activeTrack.target.crossesDateline = recorder.getStats().crossesDateline;
                    activeTrack.target.stats = recorder.getStats();

                    // Written once per stored point, so a routed step of n points updates the
                    // track row n times.
                    database.updateTrack(activeTrack.target);

                    if (lastSavedPoint == null) {
                        lastSavedPoint = new TrackPoint(p);
                    }
                    lastSavedPoint.copyFrom(p);
                }
            }
            // Sent after each call that stored points for the active track; the early returns
            // above skip it.
            Message.obtain(handler, 0).sendToTarget();
        }
        // SMS and HTTP reports also run for points stored without an active track. They are
        // skipped on every early return and in SMS log mode 2 (multi).
        if (SMSPrefs.isSmsWithLog(context) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sms_resend",
                false) && GPSPrefs.getSmsLogMode(context.getApplicationContext()) != 2) {

            // The point is wrapped as a location, turned into an NMEA message and sent; the
            // sms_resend preference suppresses this.
            ExtendedLocation sLoc = new ExtendedLocation("sms");
            sLoc.setFromPoint(point);

            SynoVia.sendPosition(context, SynoVia.buildNmeaMessage(context, sLoc), true);
        }
        if (HTTPPrefs.getHttpPrefs(context).getBoolean("http_with_log", false) &&
                GPSPrefs.getSmsLogMode(context.getApplicationContext()) != 2) {


            ExtendedLocation sLoc = new ExtendedLocation("htp");
            sLoc.setFromPoint(point);

            // Same location wrapping for HTTP upload, gated by the http_with_log preference.
            PositionUploader.sendPosition(context, sLoc, "", null, true);
        }


    }

    /**
     * Checks whether p2 is a plausible next point after p1.
     */
    public static boolean isPlausibleStep(TrackPoint p1, TrackPoint p2) {
        // First point: it seeds lastRoutedPoint even when rejected, and passes only when its
        // accuracy is at most SentenceParser.defaultError.
        if (p1 == null) {
            lastRoutedPoint = new TrackPoint(p2);
            return p2.accuracy <= SentenceParser.defaultError;
        }
        // With GPS logging off every later point passes.
        if (!gpsLoggingEnabled)
            return true;

        // Speed is the distance from lastRoutedPoint over seconds since p1. 450 apart in 10 s
        // gives 45, rejected in log modes 2, 8 and 3 but accepted in mode 1. With equal timestamps
        // a nonzero distance gives Infinity, rejected under any limit, and zero distance gives
        // NaN, which passes because NaN > x is false.
        double distance = (double) distanceBetween(lastRoutedPoint, p2);
        double dtSecs = (p2.timestamp - p1.timestamp) / 1000.;
        double speed = distance / dtSecs; // meter/sec
        // Keeps the largest speed value seen since createTrack reset lastAccuracy to -1.
        lastAccuracy = Math.max(p2.speed, lastAccuracy);

        switch (SynoVia.logMode) {
            case 1:
                if (speed > 60) { // ignore too fast
                    return false;
                }
                break;
            case 2:
            case 8:
                if (speed > 15)
                    return false;
                break;
            case 3:
                if (speed > 3) { // ignore too fast
                    return false;
                }
                break;
            default:
                // Outside the fixed modes the configured speedLimit applies, and 0 means no limit.
                if (speedLimit != 0.0) {
                    if (speed > speedLimit)
                        return false;
                }
                break;
        }

        return true;
    }


    /**
     * Stores a point with the third insert argument 6 instead of the 0 addPoint uses, touching no
     * statistics, overlay or handler. database must already be set, since unlike addPoint this
     * does not create one.
     */
    public static void recordPoint(long trackId, TrackPoint p) {
        if (p.latitude == 0 && p.longitude == 0) return;

        if (p.timestamp == 0)
            p.timestamp = System.currentTimeMillis();

        try {
            database.insertTrackPoint(p, trackId, 6);
        } catch (Exception e) {
            Logger2.logError("SynoVia SE", "insert point " + e);
        }

        return;
    }

    /**
     * Stores wp through addPoint under whatever track is active at that moment, then makes tid the
     * active track, which must be in tracks, copies recorder stats into it if a recorder exists,
     * saves it and renames it on a background thread.
     */
    public static void startTrack(final Context context, long tid,
                                  final TrackPoint wp) {
        if (wp != null && wp.timestamp == 0)
            wp.timestamp = System.currentTimeMillis();
        if (wp != null) {
            addPoint(context, tid, wp, null);
        }
        activeTrack = new TrackSegmentRef(findTrack(tid), 1);
        activeTrack.target.endTime = database.getLastTrackPointId(activeTrack
                .getId());

        activeTrack.target.lastTime = (wp == null ? System.currentTimeMillis()
                : wp.timestamp);
        if (recorder != null) {
            activeTrack.target.stats = recorder.getStats();
            activeTrack.target.stats.lastTime = (wp == null ? System
                    .currentTimeMillis() : wp.timestamp);
            activeTrack.target.centerLat = ProgressMathLow.computeProgress(
                    recorder,
                            recorder.getStats().getMaxLatitude(), 2,
                                    recorder.getStats().getMaxLatitude()
                                            );
            activeTrack.target.centerLon = ProgressMathHigh.computeProgress(
                    recorder,
                            recorder.getStats().getMaxLongitude(), 2, recorder
                                            .getStats().getMinLongitude()
                                    );
            activeTrack.target.crossesDateline = recorder.getStats().crossesDateline;
        }

        database.updateTrack(activeTrack.target);

        // The thread reads activeTrack when it runs, which may by then be a different track.
        new Thread("track-update") {
            @Override
            public void run() {
                updateTrackName(activeTrack.target);
            }
        }.start();
        // Cleared so the next fix is not compared against a point from the earlier track.
        lastSavedPoint = null;
    }

    /**
     * flags selects the writer: 0 GPX, 1 or 2 KML, 3 Ozi, 4 IGC, 5 TrackWriter, 6 GeoJSON; any
     * other value returns without writing. insWaypoints 1 adds the current group's waypoints and 2
     * the selected ones, before the track points for GPX and after them otherwise.
     */
    public static void exportTrack(Track track, int flags, int insWaypoints,
                                   String targetFile) {
        ArrayList<TrackPoint> mediaPoints = null;
        TrackStore storer = null;
        if (flags == 0)
            storer = new GpxWriter();
        else if (flags == 1 || flags == 2) storer = new KmlExporter();
        else if (flags == 4)
            storer = new IgcWriter();
        else if (flags == 3)
            storer = new OziWriter();
        else if (flags == 5)
            storer = new TrackWriter();
        else if (flags == 6)
            storer = new GeoJsonWriter();

        if (storer == null)
            return;

        boolean insStartpoints = insWaypoints == 1;
        boolean insEndpoints = insWaypoints == 2;
        OutputStream ostream;
        try {
            // A target starting with "content:" is opened through the ContentResolver; anything
            // else is a file path whose parent directories are created first.
            if (targetFile.startsWith("content:")) {
                ostream = SynoVia.getAppContext().getContentResolver()
                        .openOutputStream(Uri.parse(targetFile));
            } else {
                String parent = new File(targetFile).getParent();
                File dir = new File(parent);
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return;
                    }
                }

                ostream = new FileOutputStream(new File(targetFile));
            }
        } catch (Exception ex) {
            Logger2.logErrorWithException("SynoVia SE", "track export", ex);
            return;
        }

        // Points are cleared and reloaded from the database with extensions, so the export uses
        // the stored points rather than what is in memory.
        track.points.clear();
        database.loadTrackPoints(track, 0, false);
        FlagHolder needsHiRes = new FlagHolder(false);
        database.fillTrackPointExtensions(track, needsHiRes);
        storer.exportTrack(track, ostream);
        storer.stop();
        if (flags == 0 && insStartpoints) {
            exportWaypointsFor(storer, WaypointManager.getCurrentGroupId());
        }
        if (insEndpoints && flags == 0) {
            exportWaypoints(storer);
        }
        ArrayList<TrackPoint> points = track.points;
        int size = points == null ? 0 : points.size();
        TrackPoint last = null;
        if (size > 0) {
            int i;
            last = points.get(0);
            // The first point goes to insertPoint once before the loop and again through addPoint
            // when i is 0.
            storer.insertPoint(points.get(0));
            storer.pause();
            for (i = 0; i < size; i++) {
                TrackPoint p = points.get(i);

                // GeoJSON holds one LineString (one pause/resume pair), so it gets no segments.
                if (last != null && flags != 6) {
                    // Timestamps 0 s and 1200 s apart differ by 1200000 ms, above 900000, so a
                    // resume/pause pair is written before the later point.
                    if (p.timestamp - last.timestamp > (1000 * 60 * 15)) { // a gap of more than 15 min starts a new segment
                        storer.resume();
                        storer.pause();
                    }
                }
                storer.addPoint(p);
                if (p.tags != null) {
                    if (mediaPoints == null) {
                        mediaPoints = new ArrayList<TrackPoint>();

                    }

                    mediaPoints.add(p);
                }
                last = p;
            }
            storer.resume();
            // After the loop i equals size, so this is the last point.
            storer.updatePoint(points.get(i - 1));
        }
        if (mediaPoints != null) {
            for (TrackPoint p : mediaPoints) {
                if (p.tags != null)
                    for (String uri : p.tags) {
                        Waypoint wp = new Waypoint();
                        // Each tag on a point becomes a waypoint named after the text past its
                        // last '/', so "a/b/img1.jpg" gives "img1.jpg", placed at that point's
                        // position and time.
                        wp.name = uri.substring(uri.lastIndexOf("/") + 1);
                        wp.description = "---";
                        wp.latitude = p.latitude;
                        wp.longitude = p.longitude;
                        wp.altitude = p.altitude;
                        wp.timestamp = p.timestamp;
                        storer.setListener(wp);
                    }
            }
        }

        if (flags != 0 && insWaypoints == 1) {
            exportWaypointsFor(storer, WaypointManager.getCurrentGroupId());
        }
        if (insEndpoints && flags != 0) {
            exportWaypoints(storer);
        }

        // The writer is finished and closed before the stream; a failure closing the stream is
        // only printed.
        storer.start();
        storer.close();
        try {
            ostream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes each selected waypoint to the writer.
     */
    public static void exportWaypoints(TrackStore writer) {
        for (Waypoint w : WaypointManager.loadSelected()) {
            writer.setListener(w);
        }
    }

    /**
     * Passes each waypoint of the given group to the writer.
     */
    public static void exportWaypointsFor(TrackStore writer, long parent) {
        for (Waypoint w : WaypointManager.loadWaypoints(parent)) {
            writer.setListener(w);
        }
    }

    /**
     * Deletes the child tracks' rows, then the track's row, then the list entry; index must be
     * valid. With tracks left, resetting selectedIndex to -1 gets selectTrack(0) past its
     * same-index check, and 273 sets selectedIndex to 0 before it is read back. An emptied list
     * gets a new active track.
     */
    public static void removeTrack(int index) {
        if (tracks == null) return;
        long id = tracks.get(index).id;
        for (Track t : tracks.get(index).children) {
            database.deleteTrack(t.id);
        }
        database.deleteTrack(id);
        tracks.remove(index);

        if (tracks.size() > 0) {
            selectedIndex = -1;
            TrackManager.selectTrack(0);
            TrackManager.activeTrackId = tracks.get((int) selectedIndex).id;
        } else {
            TrackManager.createTrack(true);
        }
    }

    /**
     * Remembers the overlay for addPoint, then draws nothing until tracks is loaded and
     * MapManager.scanned is set.
     */
    public static void refreshOverlay(RouteOverlay routeOverlay) {
        overlay = routeOverlay;
        if (tracks == null) {
            return;
        }
        if (!MapManager.scanned) {
            return;
        }
        if (needsReload && selectedIndex != -1) {
            needsReload = false;
            selectTrack(selectedIndex);
        }
        if (filterTrackIds != null && filterTrackIds.size() > 0) {
            // filter active: draw the filtered tracks once
            if (!filterDirty) {
                return;
            }
            filterDirty = false;
            routeOverlay.clearTracks();

            new Thread("TrackM.fill-Thread") {
                @Override
                public void run() {
                    // Looper.prepare gives this thread a Looper, so code on it can create
                    // Handlers.
                    Looper.prepare();
                    boolean first = true;
                    // Every listed track is drawn in its colour, loading points first when none
                    // are in memory; the first match becomes the active track and switches the
                    // view mode to 6.
                    for (Track t : tracks) {
                        if (filterTrackIds.contains(t.id)) {
                            if (t.points.size() == 0)
                                database.loadTrackPoints(t, t.pointCount, false);
                            for (TrackPoint p : t.points) {
                                IntHolder color;

                                color = new IntHolder(t.color);
                                routeOverlay.addPoint(t.id, p, color);
                            }
                            routeOverlay.setDateLineCrossing(t.crossesDateline);

                            if (first) {
                                activeTrackId = t.id;
                                activeTrack = new TrackSegmentRef(t, 1);
                                MapFragmentBase.setViewMode(6);
                                first = false;
                            }
                        }
                    }
                }
            }.start();
        } // track groups
        else if (trackGroups != null && trackGroups.size() > 0) {

            // Sums pointCount over grouped tracks and redraws only when the overlay count differs:
            // grouped tracks of 100 and 50 points give 150, and an overlay holding 150 is left
            // alone.
            int size = 0;
            for (Track t : tracks)
                if (trackGroups.containsValue(t.id))
                    size += t.pointCount;
            if (routeOverlay.getNumberOfPoints() != size) {
                routeOverlay.clearTracks();
                for (Track t : tracks)
                    if (trackGroups.containsValue(t.id)) {
                        for (TrackPoint p : t.points) {
                            IntHolder color;
                            color = new IntHolder(t.color);
                            routeOverlay.addPoint(t.id, p, color);
                        }
                        routeOverlay.setDateLineCrossing(t.crossesDateline);
                    }
            }

        } // single active track
        else if (activeTrack != null) {
            // Redraws the active track when overlayDirty is set or counts differ; any exception
            // leaves the overlay empty, and the flag is cleared either way.
            if (overlayDirty
                    || routeOverlay.getNumberOfPoints() != activeTrack.target.points
                    .size()) {
                routeOverlay.clearTracks();
                routeOverlay.setDateLineCrossing(activeTrack.target
                        .crossesDateline);
                try {
                    int activeColor = activeTrack.target.color;
                    IntHolder color = new IntHolder(activeColor);
                    for (TrackPoint p : activeTrack.target.points) {
                        routeOverlay.addPoint(activeTrack.getId(), p, color);
                    }
                } catch (Exception ex) {
                    routeOverlay.clearTracks();
                }
                overlayDirty = false;
            }
        } else {
            routeOverlay.clearTracks();
        }
    }

    /**
     * Sums pointCount over tracks whose id is a group value; 0 when none match.
     */
    public static int getGroupPointCount() {
        int count = 0;
        for (Track t : tracks) {
            if (trackGroups.containsValue(t.id)) {
                count += t.pointCount;
            }
        }
        return count;
    }

    /**
     * Latest stats.lastTime among grouped tracks; -1 when there is no group, 0 when no track in
     * the list matches.
     */
    public static long getGroupLastTime() {
        if (trackGroups != null && trackGroups.size() != 0) {
            long last = 0;
            for (Track t : tracks) {
                if (trackGroups.containsValue(t.id)) {
                    long time = t.stats.lastTime;
                    if (time > last) {
                        last = time;
                    }
                }
            }
            return last;
        }
        return -1;
    }

    /**
     * Earliest stats.startTime among grouped tracks, starting from the current time, which is
     * returned when none match; 0 when there is no group.
     */
    public static long getGroupStartTime() {
        if (trackGroups != null && trackGroups.size() != 0) {
            long start = System.currentTimeMillis();
            for (Track t : tracks) {
                if (trackGroups.containsValue(t.id)) {
                    long time = t.stats.startTime;
                    if (time < start) {
                        start = time;
                    }
                }
            }
            return start;
        }
        return 0;
    }

    /**
     * Latest lastPoint timestamp among grouped tracks minus the group start time: start 1000 and
     * last 61000 give 60000 ms. Returns 0 when there is no group.
     */
    public static long getGroupDuration() {
        long end = 0;
        if (trackGroups != null && trackGroups.size() != 0) {
            for (Track t : tracks) {
                if (trackGroups.containsValue(t.id)) {
                    long time = t.stats.lastPoint.timestamp;
                    if (time > end) {
                        end = time;
                    }
                }
            }
            end -= getGroupStartTime();
        }
        return end;
    }

    /**
     * Linear search returning the first track with that id, or null when the list is unloaded or
     * has no match.
     */
    public static Track findTrack(long curTrackId) {
        if (tracks != null) {
            for (Track t : tracks) {
                if (t.id == curTrackId) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Returns "None" for an unloaded or empty list or index -1; any other index must be in range.
     */
    public static String getTrackDescription(int index) {
        if (tracks != null && tracks.size() > 0 && index != -1)
            return tracks.get(index).description;
        return "None";
    }

    public static String getTrackName(int index) {
        if (tracks != null && tracks.size() > 0 && index != -1)
            return tracks.get(index).name;
        return "None";
    }

    /**
     * Reset to -1 by createTrack and raised in isPlausibleStep.
     */
    public static float lastAccuracy = -1.0F;

    /**
     * Scratch locations shared by the distance and bearing helpers; only touch them inside those
     * synchronized methods.
     */
    public static ExtendedLocation fromPoint = new ExtendedLocation("f");
    public static ExtendedLocation toPoint = new ExtendedLocation("t");
}
