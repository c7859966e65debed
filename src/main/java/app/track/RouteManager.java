/*
 * Keeps the app's route state in static fields: the list of routes read from the track database,
 * the current and pending route, the position along the current route, and three ChartHolders for
 * the previous, current and next route point. Imports parse a file into the database, append each
 * new track to the list and make the last one current. openRoute, findClosestPosition and
 * setRoutePosition move along a route, and onLocationUpdate, fed with each new fix, drives the
 * corridor alarm or advances the position. Export writes the current route through a TrackStore,
 * and routing requests go to a bound router service on its own thread. The constructor must run
 * first, because it sets appContext, fills the distance window and creates the database, list and
 * ChartHolders that the other methods read. Background threads started here write the same static
 * fields.
 */
package app.track;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.documentfile.provider.DocumentFile;

import btools.routingapp.IBRouterService;

import app.geo.FileUriUtil;
import app.geo.FlagHolder;
import app.geo.GeoFormat;
import app.geo.IntHolder;
import app.geo.SimplifyPoint;
import app.gps.ToneGenerator;
import app.model.MapItem;
import app.overlay.RouteOverlay;
import app.polar.PolarTable;
import app.routing.RouteHelper;
import app.settings.AppSettings;
import app.files.Logger2;
import app.geo2.TileMath;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.CorridorRoutingAlarmService;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class RouteManager {

    /**
     * Corridor width and arrival radius in GeoCalc distance units. alarmDistance starts from this
     * value and is replaced by the proximity setting in initialize.
     */
    public static final int DEFAULT_ROUTE_ALARM_DISTANCE = 25;
    /**
     * Preference key holding the database id of the last route. initialize reads it with -1 as the
     * default.
     */
    private static final String LAST_ROUTEID_PREFERENCE = "lastrouteid";
    /**
     * Preference key holding the list index of the last selected route, read into
     * currentRouteIndex.
     */
    private static final String LAST_ROUTESELECTION_PREFERENCE = "lastrouteselection";
    /**
     * Created in initialize and used by every import, load, save and delete, so it is null until a
     * RouteManager has been constructed.
     */
    public static TrackDatabase routeDatabase;
    /**
     * The route being followed, whose track is reached through target. Position, alarm, export and
     * drawing code all read it.
     */
    public static TrackSegmentRef currentRoute;
    /**
     * A second route loaded by setPendingRoute without replacing the current one.
     */
    public static TrackSegmentRef pendingRoute;
    /**
     * In-memory list of routes. Several methods take an index into this list rather than a
     * database id, so list order matters.
     */
    public static ArrayList<Track> routes;
    // Currently selected route either for simulation or for selection
    public static long currentRouteId = -1;
    /**
     * Index into routes, not a database id. recalculate and loadRoute take their id argument as
     * this index.
     */
    public static long currentRouteIndex = -1;
    // Currently pending route in background
    public static long pendingRouteId;
    /**
     * Speed setting read once in initialize.
     */
    public static float calculateSpeed;

    /**
     * Set by the constructor and used for resources, dialogs and the router version check.
     */
    public static Context appContext;
    // Current position inside of currently selected route

    public static int routePosition = 0;
    /**
     * Point index of the next turn, found by setRoutePosition. It stays -1, or keeps its old
     * value, when no turn lies at or after the current position.
     */
    public static int nextPosition = -1;
    // Holds the wind table for the currently selected route

    public static LaylineCalculator laylineCalculator;
    // Current proximity for route alarm
    public static int alarmDistance = DEFAULT_ROUTE_ALARM_DISTANCE;
    /**
     * False while openRoute or setPendingRoute loads points, and true once the segment ref exists.
     */
    public static boolean routeReady = false;
    /**
     * Set with needsRedraw by recalculate and loadRoute. drawRoute clears needsRedraw once it has
     * refilled the overlay.
     */
    public static boolean routeUpdated = false;
    public static boolean needsRedraw;
    // Last handled position in micro degrees
    public static int lastLatE6;

    /**
     * Together with lastLatE6, the last fix truncated to microdegrees (52.1234567 becomes
     * 52123456). In corridor mode a fix equal in both values is skipped as a repeat.
     */
    public static int lastLonE6;
    // Corridor alarm if outside route course
    public static ToneGenerator corridorAlarm;
    /**
     * Sliding window of the last five distances to the current point. resetState refills it with
     * five zeros, and onLocationUpdate reads indices 0 to 4, so it must hold exactly five entries.
     */
    public static ArrayList<Integer> distanceHistory = new ArrayList<Integer>();
    /**
     * The entry dropped from distanceHistory on the latest update, which the five newer entries
     * are compared with.
     */
    public static int oldestDistance;
    /**
     * Remaining distance from the current point to the end of the route, summed by
     * setRoutePosition.
     */
    public static double totalDistance = 0;
    /**
     * Charts at current, previous and next position. These are used to
     * calculate bearing and distance to the next route point
     */
    public static ChartHolder prevState;
    /**
     * All three are created in initialize. setRoutePosition writes prevState and nextState without
     * a null check, so it needs initialize to have run.
     */
    public static ChartHolder currentState;
    public static ChartHolder nextState;
    /**
     * Database ids returned by the most recent import.
     */
    public static long[] importedIds = null;

    /**
     * Database ids to draw. When non-empty, drawRoute draws these routes instead of the current
     * one.
     */
    public static List<Long> routeFilter = null;
    /**
     * Created on first use by requestRouting and reused across requests.
     */
    public static RoutingOptions routingOptions;
    public static boolean windRouting = false;
    public static boolean windVisible = false;
    /**
     * Connection returned by bind in initialize or getRouterService, or null when binding threw.
     */
    public static btools.routingapp.a_2 routerConnection;
    /**
     * Selects "json" instead of "gpx" as the routing output format.
     */
    public static boolean jsonExport;

    /**
     * Parses the file into the database. Each returned track is loaded, appended to routes and
     * made current, so the last track stays current and its id is stored. The result is the sum of
     * point counts, so tracks of 120 and 80 points give 200. Any exception is logged and the count
     * reached so far is returned.
     */
    public static int importTcx(String fileName) {
        int importedCount = 0;
        try {
            long start = System.currentTimeMillis();
            importedIds = TcxParser.parse(new FileInputStream(fileName), routeDatabase);
            long end = System.currentTimeMillis();
            if (importedIds != null) {
                for (int i = 0; i < importedIds.length; i++) {
                    currentRouteId = importedIds[i];
                    Track route = routeDatabase.findTrack(currentRouteId);
                    routeDatabase.loadTrackPoints(route, route.pointCount, false);
                    currentRoute = new TrackSegmentRef(route, 0);
                    routes.add(route);
                    currentRouteIndex = routes.indexOf(route);
                    importedCount += route.pointCount;
                }
                AppSettings.setLastRouteId(SynoVia.getAppContext(), currentRouteId);
            }
        } catch (Exception e) {
            Logger2.logErrorWithException("SynoVia SE", "Exception tcx import", e);
        }
        return importedCount;
    }


    /**
     * id is taken as an index into routes. The route's points go to the router in chunks, and the
     * result replaces the track's points or fills a new track. It returns without setting the
     * redraw flags when the index is -1, the list is empty, the router version check fails or
     * routing leaves no points.
     */
    public static void recalculate(long id, int profile, boolean newTrack) {
        Track calculatedData = null;
        currentRouteIndex = id;
        // Check for valid route index
        if (currentRouteIndex == -1 || routes.size() <= 0) {
            return;
        }
        currentRoute = null;
        Track running = routes.get((int) currentRouteIndex);
        long i = running.id;
        running.points.size();

        // A failed version check shows the router help dialog and changes nothing, so
        // calculatedData stays null.
        if (!RouteHelper.checkRouterVersion(appContext)) {
            showHelpDialog(appContext);
        } else {
            // The router works on a copy, and afterwards pointList is taken as the routed points.
            // An empty result skips all storing.
            ArrayList<TrackPoint> pointList = new ArrayList<TrackPoint>(running.points);
            pointList.size();
            RouteHelper.routeInChunks(pointList, null, null, null, profile, 0, "gpx", getRouterService());
            if (pointList.size() != 0) {
                ArrayList<TrackPoint> newPoints = new ArrayList<TrackPoint>(pointList);
                newPoints.size();

                // A new track gets the "BR_" prefix and state 1. Its id is parsed from the last
                // path segment of the returned Uri, so a Uri ending in /42 gives id 42.
                if (newTrack) {
                    calculatedData = new Track();
                    calculatedData.name = "BR_" + running.name;
                    calculatedData.state = 1;
                    calculatedData.description = running.description;
                    long trackid = Long.parseLong(routeDatabase.database.insert(Track.CONTENT_URI, routeDatabase.trackValues(calculatedData)).getLastPathSegment());
                    calculatedData.id = trackid;
                } else {
                    calculatedData = running;
                }

                // Points are cleared first so an overwritten track does not keep its old points in
                // front of the new ones.
                calculatedData.clear();

                for (TrackPoint point : newPoints) {
                    calculatedData.addPoint(point);
                }
                // Store new track points to database
                routeDatabase.updateTrack(calculatedData);
                routeDatabase.saveTrackPoints(calculatedData);

                // Add new route to list and activate
                currentRouteId = calculatedData.id;
                // The stored track is read back so the list holds the database copy. Only state 1
                // tracks become current: a new track is appended, otherwise the entry at the same
                // index is replaced.
                Track route = routeDatabase.findTrack(currentRouteId);
                if (route.state == 1) {
                    routeDatabase.loadTrackPoints(route, route.pointCount, false);
                    currentRoute = new TrackSegmentRef(route, 0);
                    if (newTrack) {
                        routes.add(route);
                    } else {
                        routes.set((int) currentRouteIndex, route);
                    }
                    currentRouteIndex = routes.indexOf(route);
                }
                calculatedData.points.size();
            }
        }

        if (calculatedData == null) {
            return;
        }
        calculatedData.points.size();
        // Triggers redraw and laylines recalculation
        needsRedraw = true;
        routeUpdated = true;
    }

    /**
     * id is an index into routes. The listed track's points are cleared, reloaded with the third
     * argument true, written back, and the redraw flags are set. currentRoute is null while this
     * runs.
     */
    public static void loadRoute(long id) {
        currentRouteIndex = id;
        // Check for valid route index
        if (currentRouteIndex == -1 || routes.size() <= 0) {
            return;
        }
        currentRoute = null;
        Track route = routes.get((int) currentRouteIndex);
        // Reload track points
        route.clear();
        routeDatabase.loadTrackPoints(route, route.pointCount, true);
        // Create new segment ref
        currentRoute = new TrackSegmentRef(route, 0);

        routeDatabase.saveTrackPoints(route);
        // Triggers redraw and laylines recalculation
        needsRedraw = true;
        routeUpdated = true;
    }

    /**
     * position must be a valid point index, because pointList.get throws otherwise. routePosition
     * is stored even when there is no route to update.
     */
    public static void setRoutePosition(int position) {
        routePosition = position;
        if (currentRoute == null) {
            return;
        }
        Track route = currentRoute.target;
        if (route == null) {
            return;
        }
        ArrayList<TrackPoint> pointList = route.points;
        if (pointList.size() == 0) {
            return;
        }
        // Calculate current, next and previous point and angle etc
        if (currentState == null) {
            currentState = new ChartHolder();
        }
        ArrayList<MapItem> segmentList = route.turns;
        // Turns are ordered by point index, so the first one at or after routePosition is the next
        // turn. turnDistance then holds the summed distance from the current point to that turn. The loop
        // reads up to index nextPosition, which is a valid point index.
        if (route.hasTurns && segmentList != null) {
            Iterator<MapItem> segmentIterator = segmentList.iterator();
            while (segmentIterator.hasNext()) {
                int turnIndex = segmentIterator.next().kind;
                // computeTurns stores the point index of each turn in kind, which is what this
                // compares.
                if (turnIndex >= routePosition) {
                    nextPosition = turnIndex;
                    // Sum up distance to the next turn
                    currentState.turnDistance = 0;
                    // For example, with routePosition 3 and nextPosition 6 the legs 3-4, 4-5 and
                    // 5-6 are summed.
                    for (int i = routePosition; i < nextPosition; i++) {
                        currentState.turnDistance += GeoCalc.distanceBetween(currentRoute.target.points.get(i), currentRoute.target.points.get(i + 1));
                    }
                    break;
                }
            }
        }
        currentState.setPoint(pointList.get(routePosition));
        // At position 0 the previous state is point 0 itself, so the leg before the current point
        // has zero length.
        prevState.setPoint(pointList.get(routePosition == 0 ? routePosition : routePosition - 1));
        // At the last point nextState, bearing and distance keep their values from the previous
        // call, and outsideCount is not reset.
        if (routePosition + 1 < pointList.size()) {
            nextState.setPoint(pointList.get(routePosition + 1));
            currentState.bearing = GeoCalc.bearingBetween(currentState.getPoint(), nextState.getPoint());
            currentState.distance = GeoCalc.distanceBetween(currentState.getPoint(), nextState.getPoint());
            // Reset outsiders counter
            currentState.outsideCount = 0;
        }
        // The pending waypoint is created once and then retargeted on every call. Position 3 of a
        // 10-point route is named "Route 4/10".
        if (WaypointManager.pendingWpt == null) {
            WaypointManager.pendingWpt = new Waypoint();
            WaypointManager.pendingWpt.sourceId = -1L;
            WaypointManager.pendingWpt.radius = 0;
            WaypointManager.pendingWpt.icon = 0;
        }
        WaypointManager.pendingWpt.name = "Route " + (routePosition + 1) + "/" + pointList.size();
        WaypointManager.pendingWpt.setLatitude(currentState.point.latitude);
        WaypointManager.pendingWpt.setLongitude(currentState.point.longitude);

        // Remaining distance to the end of the route
        totalDistance = 0;
        // Sums every leg from the current point to the end. For 4 points at position 1 that is
        // legs 1-2 and 2-3. At the last point the loop does not run and the total is 0.
        for (int i = routePosition; i + 1 < pointList.size(); i++) {
            totalDistance += GeoCalc.distanceBetween(pointList.get(i), pointList.get(i + 1));
        }
    }

    /**
     * Loads track information into initialized route manager and refreshes
     * cached points
     *
     * @param id index of the route in the route list
     */
    public static void openRoute(long id) {
        // id is an index into routes. Any value outside the list clears the current route, and -1
        // is then stored as the last route id.
        if (id == -1 || id >= routes.size()) {
            currentRoute = null;
            currentRouteId = -1;
        } else {
            currentRouteIndex = id;
            routeReady = false;
            currentRouteId = routes.get((int) currentRouteIndex).id;
            // The track is read again by its database id, so the list entry itself is not
            // modified. If the database has no such track, the current route is cleared.
            Track route = routeDatabase.findTrack(currentRouteId);
            if (route != null) {
                routeDatabase.loadTrackPoints(route, route.pointCount, false);
                boolean runInBackground = SynoVia.activityReady;
                // A tolerance of 0.0 takes the early return in simplifyTrack and only clears
                // extraPoints.
                simplifyTrack(route, 0.0);
                currentRoute = new TrackSegmentRef(route, 0);
                // saveRouteAsync fills point extensions and computes turns on another thread, so
                // routeReady becomes true before that thread has finished.
                saveRouteAsync(currentRoute);
                routeReady = true;
            } else {
                currentRoute = null;
                currentRouteId = -1;
            }
        }
        // The last route id is stored in every branch, and resetState clears the distance window
        // and drops the corridor tone generator.
        AppSettings.setLastRouteId(SynoVia.getAppContext(), currentRouteId);
        resetState();
    }

    /**
     * With corridorAlarmSingle set, the alarm runs as a background service. Otherwise the local tone
     * generator's sweep is switched on or off.
     */
    public static void setCorridorAlarm(boolean on) {
        /* Start an background alarm service */
        if (on) {
            // In single mode the alarm service starts only when it is not already active.
            // Otherwise the tone generator sweeps, and it exists only after onLocationUpdate has
            // created it.
            if (SynoVia.corridorAlarmSingle) {
                if (!CorridorRoutingAlarmService.active) {
                    CorridorRoutingAlarmService.startRouteAlarm(appContext.getApplicationContext());
                }
            } else {
                if (corridorAlarm != null)
                    corridorAlarm.setSweep(true);

            }
        } else {
            // Switching off does both: it stops the service, if active, with a STOP action intent,
            // and it stops the local sweep. Exceptions from stopService are printed and ignored.
            Context context = appContext.getApplicationContext();
            if (CorridorRoutingAlarmService.active) {
                Intent corridor = new Intent(context, CorridorRoutingAlarmService.class);
                corridor.setAction("org.example.tracker.route.STOP");
                try {
                    context.stopService(corridor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (corridorAlarm != null)
                corridorAlarm.setSweep(false);
        }
    }

    /**
     * Unlike openRoute, id is a database id here, and -1 clears the pending route. It returns the
     * loaded route's id and leaves currentRoute untouched.
     */
    public static long setPendingRoute(long id) {
        if (id == -1) {
            pendingRoute = null;
            pendingRouteId = -1;
            return -1;
        } else {
            routeReady = false;
            Track route = routeDatabase.findTrack(id);
            routeDatabase.loadTrackPoints(route, route.pointCount, false);
            pendingRoute = new TrackSegmentRef(route, 0);
            pendingRouteId = route.id;
            saveRouteAsync(pendingRoute);
            routeReady = true;
            return pendingRouteId;
        }
    }

    /**
     * Called with the latest position while a route is selected. Updates the
     * position on the route and the corridor alarm.
     *
     * @return true when the end of the route has been reached
     */
    public static boolean onLocationUpdate() {
        // There are two modes. With the global useRouteCorridor flag the fix is checked against
        // the corridor around the route. Otherwise, with routeActive, arrival and moving away are
        // judged from the distance to the current point. With neither flag set it returns false.
        int distance;
        double previousClimb = 0;
        Track route = null;
        if (currentRoute == null) {
            return false;
        }
        route = currentRoute.target;
        if (route == null) {
            return false;
        }
        List<TrackPoint> pointList = route.points;
        // Check route alarm
        if (SynoVia.useRouteCorridor) {
            // The tone generator is created enabled on first use. Arrival and resetState disable
            // it and set it to null, so it is recreated later.
            if (corridorAlarm == null) {
                corridorAlarm = new ToneGenerator(null, 0);
                corridorAlarm.setEnabled(true);
            }
            // Ignore multiple updates
            if (lastLatE6 == (int) (SynoVia.getNavData().getLatitude() * 1E6)
                    && lastLonE6 == (int) (SynoVia.getNavData().getLongitude() * 1E6)) {
                return false;
            }
            // Truncating to an int means fixes that differ by less than one microdegree count as
            // the same position.
            lastLatE6 = (int) (SynoVia.getNavData().getLatitude() * 1E6);
            lastLonE6 = (int) (SynoVia.getNavData().getLongitude() * 1E6);

            // This updates routePosition and, through setRoutePosition, the three chart states
            // that the corridor test below reads.
            findClosestPosition(routePosition, false);

            double dist;
            // Set alarm if outside of corridor
            if (routePosition == 0) {
                TrackPoint c = new TrackPoint();
                c.copyFrom(currentState.getPoint());
                TrackPoint n = new TrackPoint();
                n.copyFrom(nextState.getPoint());
                TrackPoint loc = new TrackPoint();
                loc.copyFromFix(SynoVia.getNavData());
                double dist3 = distanceToLine(c, n, loc);
                if (dist3 > alarmDistance) {
                    setCorridorAlarm(true);
                } else {
                    setCorridorAlarm(false);
                }

            } else {
                TrackPoint c = new TrackPoint();
                c.copyFrom(currentState.getPoint());
                TrackPoint n = new TrackPoint();
                n.copyFrom(nextState.getPoint());
                TrackPoint p = new TrackPoint();
                p.copyFrom(prevState.getPoint());
                TrackPoint loc = new TrackPoint();
                loc.copyFromFix(SynoVia.getNavData());
                double d1 = distanceToLine(c, n, loc);
                double d2 = distanceToLine(c, p, loc);
                // The smaller of the distances from the legs after and before the current point is
                // compared with alarmDistance.
                dist = (d1 > d2) ? d2 : d1;
                if (dist > alarmDistance) {
                    setCorridorAlarm(true);
                } else {
                    setCorridorAlarm(false);
                }
            }
            // Arrival means being at the last point and within alarmDistance of it. The tone
            // generator is then dropped and true is returned.
            if (routePosition + 1 == pointList.size()
                    && GeoCalc.distanceFromLocation(SynoVia.getNavData(), currentState.getPoint()) < alarmDistance) {
                if (corridorAlarm != null) {
                    corridorAlarm.setEnabled(false);
                    corridorAlarm = null;
                }
                return true;
            }
        } else if (SynoVia.routeActive) {
            // ignore if empty state
            if (currentState == null) {
                return false;
            }

            // The position is stored here too but, unlike corridor mode, is not compared, so
            // repeated fixes are processed again.
            lastLatE6 = (int) (SynoVia.getNavData().getLatitude() * 1E6);
            lastLonE6 = (int) (SynoVia.getNavData().getLongitude() * 1E6);

            distance = (int) GeoCalc.distanceFromLocation(SynoVia.getNavData(), currentState.getPoint());
            // Analyse route for falling distance and increase outside route
            // counter
            int countbelow = 0;
            // The oldest entry moves out and the new distance goes in at the end. For example,
            // [100,110,120,130,140] with a new 150 gives oldestDistance 100 and the window
            // [110,120,130,140,150].
            oldestDistance = distanceHistory.get(0);
            distanceHistory.remove(0);
            distanceHistory.add(distance);
            // New distance bigger than oldest distance?
            for (int i = 0; i < 5; i++) {
                // Entries larger than the dropped one are counted. Window 110,120,130,90,140
                // against 100 counts 4 and raises outsideCount. Right after resetState the dropped
                // entry is 0, so any positive distance counts.
                if (distanceHistory.get(i) > oldestDistance) {

                    countbelow++;
                }
            }
            // Distance got bigger 4 of 5 times
            if (countbelow >= 4) {
                currentState.outsideCount++;
            } else {
                // Count down unless the distance has not changed
                if (distanceHistory.get(0).intValue() != distanceHistory.get(1).intValue()
                        || distanceHistory.get(0).intValue() != distanceHistory.get(2).intValue()
                        || distanceHistory.get(0).intValue() != distanceHistory.get(3).intValue()
                        || distanceHistory.get(0).intValue() != distanceHistory.get(4).intValue())
                    currentState.outsideCount--;

                // The counter never goes below zero, so a long approach does not bank credit
                // against later moving away.
                if (currentState.outsideCount < 0) {
                    currentState.outsideCount = 0;
                }
            }

            // Ascent and descent are recomputed from scratch over the remaining points on every
            // update.
            currentRoute.target.descent = 0;
            currentRoute.target.ascent = 0;

            // At the last point, being within alarmDistance ends the route before the elevation
            // sums are computed.
            if (routePosition + 1 >= pointList.size()) {
                if (distance < alarmDistance) {
                    return true;
                }
            }
            // Count route elevation
            previousClimb = pointList.get(routePosition).altitude;
            // Altitudes 100, 110, 105 from the current point give ascent 10 and descent 5.
            for (int i = routePosition; i < pointList.size(); i++) {
                double currentAltitude = pointList.get(i).altitude;
                // Climbing?
                if (previousClimb < currentAltitude) {
                    currentRoute.target.ascent += currentAltitude - previousClimb;
                    // Descend?
                } else if (previousClimb > currentAltitude) {
                    currentRoute.target.descent += previousClimb - currentAltitude;
                }
                previousClimb = currentAltitude;
            }
            // Near enough to position or 4 times moving away?
            if (distance < alarmDistance || currentState.outsideCount >= 4) {
                // Route not ended?
                if (routePosition + 1 < pointList.size()) {
                    // resetState refills the window and drops the tone generator. The search
                    // starts at the current index, and setRoutePosition resets outsideCount
                    // whenever a next point exists.
                    resetState();
                    findClosestPosition(routePosition, false);
                    return false;
                } else {
                    return true;
                }
            }
            // Laylines are updated only when this fix neither advanced the route nor ended it.
            LaylineCalculator.updateLaylines();
        } else {
            return false;
        }
        return false;
    }

    /**
     * id is used as the name of a new empty route with state 1 and the "none" string as its
     * description. The route becomes current, its id and list index are stored as preferences, and
     * the database id is returned.
     */
    public static long createRoute(String id) {
        Track track = new Track();
        track.state = 1;
        track.name = id;
        track.description = appContext.getResources().getString(R.string.none);

        // The database id is parsed from the last path segment of the Uri returned by insert.
        long trackid = Long.parseLong(routeDatabase.database.insert(Track.CONTENT_URI, routeDatabase.trackValues(track)).getLastPathSegment());
        track.id = trackid;
        currentRoute = new TrackSegmentRef(track, 0);
        currentRouteId = trackid;
        routes.add(track);
        // Activate ID
        AppSettings.setLastRouteId(SynoVia.getAppContext(), currentRouteId);
        currentRouteIndex = routes.indexOf(track);
        AppSettings.setLastRouteSelection(SynoVia.getAppContext(), currentRouteIndex);
        return currentRouteId;
    }

    /**
     * Simplifies the profile of a track with the given tolerance and sums up
     * its ascent and descent. A tolerance of zero or less clears the
     * simplified points.
     *
     * @param track
     * @param finalTolerance
     */
    public static void simplifyTrack(Track track, double finalTolerance) {
        // Pairs each entry of track.distances with the entry of track.depths at the same index,
        // simplifies that profile with the tolerance, and sums rises and falls between consecutive
        // simplified values. distances must have at least as many entries as depths.
        if (finalTolerance <= 0) {
            track.extraPoints = null;
            return;
        }
        int state = track.state;
        double distance = 0;

        ArrayList<SimplifyPoint> curvePoints = new ArrayList<SimplifyPoint>();
        // Each sample pairs a track distance with its depths entry. The simplified values are
        // summed below as climb and descent.
        for (int i = 0; i < track.depths.size(); i++) {
            distance = track.distances.get(i);
            curvePoints.add(new SimplifyPoint(track.distances.get(i), track.depths.get(i)));
        }
        ArrayList<SimplifyPoint> results = new ArrayList<SimplifyPoint>();
        int end = curvePoints.size();
        int previousAltitude = 0;
        // Results are collected into the results list that is passed in, starting from index 0
        // over all points.
        TileMath.simplify(curvePoints, 0, end, finalTolerance, results);
        int totalClimb = 0, totalDescent = 0;
        boolean first = true;
        // Values are truncated to int before comparing. Simplified values 10, 15, 12, 20 give
        // climb 5 + 8 = 13 and descent 3.
        for (SimplifyPoint point : results) {
            if (!first) {
                if ((int) point.timeDelta > previousAltitude) {
                    totalClimb = (int) (point.timeDelta - previousAltitude + totalClimb);
                } else if ((int) point.timeDelta < previousAltitude) {
                    totalDescent = (int) (previousAltitude - point.timeDelta + totalDescent);
                }
            }
            previousAltitude = (int) point.timeDelta;
            first = false;
        }
        // This reads the last simplified point, so the simplification must return at least one
        // point.
        distance = results.get(results.size() - 1).distance;
        track.totalAscent = totalClimb;
        track.totalDescent = totalDescent;
        track.extraPoints = results;
    }

    /**
     * Removes only the first list entry with this database id, then deletes the track from the
     * database even when no list entry matched. -1 is ignored, and currentRoute is left as it is.
     */
    public static void deleteRoute(long id) {
        if (id == -1) {
            return;
        }

        for (int i = 0; i < routes.size(); i++) {
            if (routes.get(i).id == id) {
                routes.remove(i);
                break;
            }
        }
        routeDatabase.deleteTrack(id);
    }

    /**
     * format 0 uses GpxWriter, 1 and 2 KmlExporter, 3 TrackWriter and 4 GeoJsonWriter; any other
     * value returns without writing. mask 1 adds the waypoints of the current group, and mask 2
     * adds the selected waypoints. currentRoute must be set.
     */
    public static void exportRoute(int format, int mask, String fileName) {
        TrackStore store = null;
        OutputStream out;

        if (format == 0) {
            store = new GpxWriter();
        } else if (format == 1) {
            store = new KmlExporter();
        } else if (format == 2) {
            store = new KmlExporter();
        } else if (format == 3) {
            store = new TrackWriter();
        } else if (format == 4) {
            store = new GeoJsonWriter();
        }
        if (store == null)
            return;

        boolean exportAll = mask == 1;
        boolean exportSelected = mask == 2;
        try {
            // content: names are opened through the ContentResolver, and anything else as a file
            // path whose parent directories are created first. If they cannot be created, nothing
            // is written.
            if (fileName.startsWith("content:")) {
                out = SynoVia.getAppContext().getContentResolver().openOutputStream(Uri.parse(fileName));
            } else {
                // Export to file
                File exportFile = new File(fileName);
                // Make sure directory exist
                String path = exportFile.getParent();
                File dir = new File(path);
                if (!dir.exists()) {
                    // Directory not created? Stop
                    if (!dir.mkdirs()) {
                        return;
                    }
                }
                out = new FileOutputStream(new File(fileName));
            }
        } catch (FileNotFoundException e) {
            Logger2.logErrorWithException("SynoVia SE", "Exception gpx export", e);
            return;
        }
        // Export current route
        store.exportTrack(currentRoute.target, out);
        store.stop();

        // GPX gets the waypoints in front of the route points
        if (format == 0 && exportAll) {
            writeWaypointsFor(store, WaypointManager.getCurrentGroupId());
        }
        if (format == 0 && exportSelected) {
            writeWaypoints(store);
        }

        ArrayList<TrackPoint> trackPoints = currentRoute.target.points;
        int points = trackPoints.size();
        // The first point goes to insertPoint, every point goes to addPoint between pause and
        // resume, and the last point goes to updatePoint. After the loop pointIndex equals the
        // point count, so 5 points end with updatePoint on index 4.
        if (points > 0) {
            store.insertPoint(trackPoints.get(0));
            store.pause();
            int pointIndex = 0;
            for (; pointIndex < points; pointIndex++) {
                store.addPoint(trackPoints.get(pointIndex));
            }

            store.resume();
            store.updatePoint(trackPoints.get(pointIndex - 1));
        }
        // Other formats get the waypoints after the route points
        if (format != 0 && exportAll) {
            writeWaypointsFor(store, WaypointManager.getCurrentGroupId());
        }
        if (format != 0 && exportSelected) {
            writeWaypoints(store);
        }
        // start and close run even when the route has no points.
        store.start();
        store.close();
    }

    /**
     * There are three cases. A non-empty filter redraws all filtered routes on a thread when
     * needsRedraw is set. Otherwise the current route is redrawn when flagged or when the
     * overlay's point count differs. With neither, the overlay is cleared.
     */
    public static void drawRoute(RouteOverlay routeOverlay) {
        if (routeFilter != null && routeFilter.size() > 0) {
            // Check for redraw flag
            if (needsRedraw) {
                needsRedraw = false;
                // Reset drawn points
                routeOverlay.clearTracks();
                (new Thread("RouteM.fill-Thread") {
                    @Override
                    public void run() {
                        boolean first = true;

                        // Fill all routes matching the filter to overlay
                        for (Track route : routes) {
                            if (!routeFilter.contains(route.id)) {
                                continue;
                            }
                            if (route.points.size() == 0) {
                                routeDatabase.loadTrackPoints(route, route.pointCount, false);
                            }

                            for (TrackPoint point : route.points) {
                                IntHolder vertexPoint = new IntHolder(route.color);
                                routeOverlay.addPoint(route.id, point, vertexPoint);
                            }
                            routeOverlay.setDateLineCrossing(route.crossesDateline);
                            if (first) {
                                currentRouteId = route.id;
                                currentRoute = new TrackSegmentRef(route, 0);
                                MapFragmentBase mapFragment = SynoVia.mapFragment;
                                MapFragmentBase.setViewMode(7);
                                first = false;
                            }
                        }
                    }

                }).start();
            }
        } else if (currentRoute != null) {
            // Check for redraw flag
            if (needsRedraw || routeOverlay.getNumberOfPoints() != currentRoute.target.points.size()) {

                needsRedraw = false;
                // Reset drawn points
                routeOverlay.clearTracks();
                // Fill current route to overlay
                routeOverlay.setDateLineCrossing(currentRoute.target.crossesDateline);
                // One IntHolder is shared by every point of the current route, while filter mode
                // creates one per point.
                IntHolder vertexPoint = new IntHolder(currentRoute.target.color);
                for (TrackPoint tp : currentRoute.target.points) {
                    routeOverlay.addPoint(currentRoute.getId(), tp, vertexPoint);
                }
            }
        } else {
            routeOverlay.clearTracks();

        }
    }

    /**
     * Searches for the route point nearest the current fix, starting at startFromIndex, and then
     * hands the result to setRoutePosition. With first set to true the search is skipped, and only
     * the backwards check can move the start index. It returns false only when there is no route.
     */
    public static boolean findClosestPosition(int startFromIndex, boolean first) {
        // Filter for valid routes
        if (currentRoute == null) {
            return false;
        } else if (currentRoute.target == null) {
            return false;
        }
        int calculationLimit = 0;

        routePosition = startFromIndex;
        ArrayList<Integer> distances = new ArrayList<Integer>();
        calculationLimit = currentRoute.target.pointCount;
        // Starting at 0 clears lastLatE6, so the next corridor update is not skipped as a repeat.
        if (startFromIndex == 0) {
            lastLatE6 = 0;
        } else {

            // The limit is the stored pointCount minus the start, so with pointCount 10 and start
            // 4, distances are measured to points 4 to 9. The loop also stops at the loaded list
            // size.
            calculationLimit -= startFromIndex;
        }
        ArrayList<TrackPoint> point = currentRoute.target.points;
        // Distances to all remaining points
        for (int startIndex = 0; startIndex < calculationLimit; startIndex++) {
            if (startIndex + startFromIndex >= point.size()) {
                break;
            }
            distances
                    .add((int) GeoCalc.distanceFromLocation(SynoVia.getNavData(), point.get(startIndex + startFromIndex)));
        }
        int distLimit = 0;
        if (distances.size() > 0) {
            // Use first distance as limit
            distLimit = distances.get(0);
            // The comparison is strict, so with equal distances the earlier point wins.
            int closestIndex = startFromIndex;
            // Search for the nearest point
            for (int subIndex = 1; subIndex < calculationLimit
                    && subIndex < point.size() && subIndex < distances.size(); subIndex++) {
                if (!first) {
                    if (distLimit > distances.get(subIndex)) {
                        // Found nearer position
                        closestIndex = startFromIndex + subIndex;
                        distLimit = distances.get(subIndex);
                    }
                }
            }
            startFromIndex = closestIndex;
        }
        // Near route way, check for backwards movement
        if (startFromIndex + 1 < point.size()) {
            double bear1 = GeoCalc.bearingFromLocation(SynoVia.getNavData(), point.get(startFromIndex + 1));
            double bear2 = GeoCalc.bearingFromLocation(SynoVia.getNavData(), point.get(startFromIndex));
            if (Math.abs(GeoFormat.wrapDegrees360(bear1) - GeoFormat.wrapDegrees360(bear2)) > 90) {
                // position approximated in wrong direction, move forward
                startFromIndex++;
            }
        }

        // setRoutePosition also stores the index, and it recomputes the chart states, the pending
        // waypoint and the remaining distance.
        routePosition = startFromIndex;
        setRoutePosition(startFromIndex);

        return true;
    }

    /**
     * Always returns null. The routing itself runs on the thread that startRouteThread starts,
     * with the given handler, database and service. If the router version check fails, only the
     * help dialog is shown.
     */
    public static List requestRouting(List coords, List dummy, List vias, List nogos, int profile, int abortWhenFinished, int timesParam, int runningState, Handler handler) {
        if (!RouteHelper.checkRouterVersion(appContext)) {
            showHelpDialog(appContext);
            return null;
        } else {
            // Ask router service if connected
            IBRouterService service = getRouterService();
            if (routingOptions == null) {
                routingOptions = new RoutingOptions();
            }
            routingOptions.format = jsonExport ? "json" : "gpx";
            routingOptions.profile = null;

            String profilePath = null;
            // Set selected profile from settings
            if (profile == 2) {
                profilePath = "routing_profile_foot";
            } else if (profile == 3) {
                profilePath = "routing_profile_bike";
            } else if (profile == 4) {
                profilePath = "routing_profile_car";
            } else if (profile == 5) {
                profilePath = "routing_profile_boat";
            } else if (profile == 6) {
                profilePath = "routing_profile_canoe";
            } else {
                profilePath = "routing_profile_foot";
            }
            // The setting holds a content: URI or a file path and is replaced by the text it
            // names. A read failure leaves null. A missing file, or a content URI below KitKat,
            // leaves the setting's string itself as the profile.
            routingOptions.profile = AppSettings.getString(appContext, profilePath, null);
            if (routingOptions.profile != null) {
                if (routingOptions.profile.startsWith("content:")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            DocumentFile route = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(routingOptions.profile));
                            String uri = route.getUri().toString();
                            boolean readable = route.canRead();
                            routingOptions.profile = FileUriUtil.readTextFromUri(SynoVia.getAppContext(), route.getUri());
                        } catch (IOException e) {
                            e.printStackTrace();
                            routingOptions.profile = null;
                        }
                    }
                } else {
                    File profileFile = new File(routingOptions.profile);
                    if (profileFile.exists()) {
                        try {
                            FileInputStream reader = new FileInputStream(profileFile);
                            BufferedReader bis = new BufferedReader(new InputStreamReader(reader));
                            StringBuilder file = new StringBuilder();
                            String line;

                            // Lines are rejoined with "\n", so the text always ends with a
                            // newline.
                            while ((line = bis.readLine()) != null) {
                                file.append(line).append("\n");
                            }
                            bis.close();
                            routingOptions.profile = file.toString();
                            reader.close();
                        } catch (Exception e) {
                            routingOptions.profile = null;
                            e.printStackTrace();
                        }
                    }
                }
            }
            RouteHelper.startRouteThread(coords, null, null, nogos,
                    profile, abortWhenFinished, timesParam, runningState, routingOptions.format, routingOptions.profile, handler, routeDatabase, service);

            return null;
        }
    }

    /**
     * Needs at least two points, because the first pass reads point 1. It visits every point
     * except the last, storing the bearing to the next point in climbRate and that leg's length,
     * as an int, in pressureAltitude. From the second point on, fixQuality gets the 45-degree
     * sector of the change in bearing, and each change to a new nonzero sector adds a labelled
     * turn.
     */
    public static boolean computeTurns(Track track) {
        double totalDistance = 0;
        double bearing = 0;
        double newBearing = 0;
        // Index of the point following the current one
        int index = 1;
        int currentType = 0;
        int newType = 0;
        List<TrackPoint> points = track.points;
        int pointCount = points.size();

        for (TrackPoint point : points) {
            newBearing = GeoCalc.bearingBetween(point, track.points.get(index));
            newBearing = GeoFormat.normalizeDegrees(newBearing);
            point.climbRate = newBearing;
            point.pressureAltitude = (int) GeoCalc.distanceBetween(point, track.points.get(index));
            totalDistance += point.pressureAltitude;
            // The first point has no incoming bearing, so it gets no sector.
            if (index > 1) {
                double diff = newBearing - bearing;
                diff = GeoFormat.normalizeDegrees(diff);
                // Adding 22.5 centres each sector on a multiple of 45. A change of 90 degrees
                // becomes 112.5 and sector 2, and a change of 10 becomes 32.5 and sector 0.
                diff += 22.5;
                if (diff > 360) {
                    diff -= 360;
                }
                // Turn direction in sectors of 45 degrees, 0 is straight on
                int type = (int) (diff / 45);
                // A change of 337.5 becomes exactly 360 and gives 8, which is mapped back to
                // sector 0, straight on.
                if (type > 7) {
                    type = 0;
                }
                newType = type;
                point.fixQuality = newType;
                if (newType != 0) {
                    // Only a change of sector makes a turn, so consecutive points in the same
                    // nonzero sector give one turn. A straight point in between sets currentType
                    // to 0, so the next bend counts again.
                    if (currentType != newType) {
                        StringBuilder builder = new StringBuilder();
                        // Each sector picks a fixed code for turnText, and the icon switch below
                        // uses the same code for each sector.
                        switch (point.fixQuality) {
                            case 1:
                                builder.append(TileMath.turnText(6, 0));
                                break;
                            case 2:
                                builder.append(TileMath.turnText(5, 0));
                                break;
                            case 3:
                                builder.append(TileMath.turnText(7, 0));
                                break;
                            case 4:
                                builder.append(TileMath.turnText(10, 0));
                                break;
                            case 5:
                                builder.append(TileMath.turnText(4, 0));
                                break;
                            case 6:
                                builder.append(TileMath.turnText(2, 0));
                                break;
                            case 7:
                                builder.append(TileMath.turnText(3, 0));
                                break;
                            default:
                                builder.append(TileMath.turnText(1, 0));
                                break;
                        }
                        // The distance is the sum of leg lengths since the previous turn,
                        // including the leg that leaves this point. It is appended to the label
                        // after a semicolon.
                        int segmentDistance = (int) totalDistance;
                        builder.append(";").append(segmentDistance);
                        point.label = builder.toString();
                        track.hasTurns = true;
                        if (track.turns == null) {
                            track.turns = new ArrayList<MapItem>();
                        } else if (track.turns.size() > 0) {
                            // Distance from the previous turn to this one
                            track.turns.get(track.turns.size() - 1).rotation = segmentDistance;
                        }
                        MapItem turn = new MapItem();
                        // index is one ahead of the point being visited, so kind holds this
                        // point's position in the list. setRoutePosition and findSegment rely on
                        // that.
                        turn.kind = index - 1;
                        int[] icon = new int[2];
                        turn.coords = icon;
                        int iconType;
                        // Sector 0 never reaches this switch because newType is nonzero here.
                        switch (point.fixQuality) {
                            case 0:
                                iconType = 1;
                                break;
                            case 1:
                                iconType = 6;
                                break;
                            case 2:
                                iconType = 5;
                                break;
                            case 3:
                                iconType = 7;
                                break;
                            case 4:
                                iconType = 10;
                                break;
                            case 5:
                                iconType = 4;
                                break;
                            case 6:
                                iconType = 2;
                                break;
                            case 7:
                                iconType = 3;
                                break;
                            default:
                                iconType = 0;
                                break;
                        }
                        icon[0] = iconType;
                        icon[1] = 0;
                        turn.label = TileMath.encodeIcon(icon);
                        turn.rotation = 0;
                        track.turns.add(turn);
                        // The distance sum restarts so the next turn measures from this one.
                        totalDistance = 0;
                    }
                }
                currentType = newType;
            }
            bearing = newBearing;
            index++;
            // Once index reaches the point count the last point is not visited, because it has no
            // next point. The last turn's rotation then gets the distance from it to the end.
            if (index < pointCount) {
                continue;
            }

            if (track.turns != null && track.turns.size() > 0) {
                track.turns.get(track.turns.size() - 1).rotation = totalDistance;
            }
            break;
        }
        return track.hasTurns;
    }

    /**
     * When there is no connection it binds one and returns null, so the service is available only
     * on a later call. When binding throws, the next call tries again.
     */
    public static IBRouterService getRouterService() {
        if (routerConnection == null) {
            try {
                routerConnection = btools.routingapp.a_2.bind(SynoVia.getAppContext());
            } catch (Exception e) {
                routerConnection = null;
                e.printStackTrace();
            }
            return null;
        }
        return routerConnection.service;
    }

    public static PolarTable getRouteWindTable() {
        // The instance field is checked, but the table itself is read from the static
        // LaylineCalculator.routeWindTable.
        return laylineCalculator == null ? null : LaylineCalculator.routeWindTable;
    }

    /**
     * Returns 0 without a calculator or table. Otherwise it interpolates at the truncated angle,
     * so 45.8 is looked up as 45.
     */
    public static double getSampleValue(double angle, double wind) {
        if (laylineCalculator == null) {
            return 0;
        }
        // Look up wind and remember its index
        PolarTable routeWindTable = LaylineCalculator.routeWindTable;
        // Side effect: the table found for wind is stored in selectedTable before interpolating.
        // angle is truncated to an int.
        return routeWindTable != null ? routeWindTable.interpolateAt(routeWindTable.selectedTable = routeWindTable.interpolateTable(wind), (int) angle) : 0;
    }

    /**
     * routeIndex is a list index. "None" is returned for -1 or an empty list.
     */
    public static String getRouteDescription(int routeIndex) {
        if (routes.size() <= 0 || routeIndex == -1) {
            return "None";
        }
        return routes.get(routeIndex).description;
    }

    public static String getRouteName(int routeIndex) {
        if (routes.size() <= 0 || routeIndex == -1) {
            return "None";
        }
        return routes.get(routeIndex).name;
    }

    /**
     * Ids of -1 are skipped. Only state 1 tracks are loaded and added to routes, but every track's
     * point count is added to the result. The last id is stored only when it is not -1.
     */
    public static int importGeoJson(String fileName) {
        int importedCount = 0;
        try {
            importedIds = TrackImporter.importTrack(new FileInputStream(fileName), routeDatabase);

            for (int i = 0; i < importedIds.length; i++) {
                currentRouteId = importedIds[i];
                if (currentRouteId != -1) {
                    Track r = routeDatabase.findTrack(currentRouteId);
                    if (r.state == 1) {
                        routeDatabase.loadTrackPoints(r, r.pointCount, false);
                        currentRoute = new TrackSegmentRef(r, 0);
                        routes.add(r);
                        currentRouteIndex = routes.indexOf(r);
                    }
                    importedCount += r.pointCount;
                }
            }
            if (currentRouteId != -1) {
                AppSettings.setLastRouteId(SynoVia.getAppContext(), currentRouteId);
            }
        } catch (Exception e) {
            Logger2.logErrorWithException("SynoVia SE", "Exception goejson import", e);
        }
        return importedCount;

    }

    /**
     * Analyze records for imported GPX files and store it in database
     */
    public static int importGpx(String fileName) {
        // Works like importTcx, except that the last route id is not stored as a preference.
        int importedCount = 0;

        try {
            long start = System.currentTimeMillis();
            importedIds = GpxParser.parseTrackIds(new FileInputStream(fileName), routeDatabase);
            long end = System.currentTimeMillis();
            if (importedIds == null) {
                return importedCount;
            }
            for (long id : importedIds) {
                currentRouteId = id;
                Track route = routeDatabase.findTrack(currentRouteId);
                routeDatabase.loadTrackPoints(route, route.pointCount, false);
                currentRoute = new TrackSegmentRef(route, 0);
                routes.add(route);
                currentRouteIndex = routes.indexOf(route);
                importedCount += route.pointCount;
            }
        } catch (Exception e) {
            Logger2.logErrorWithException("SynoVia SE", "Exception gpx import", e);
        }
        return importedCount;
    }

    public static int importIgc(String fileName) {
        int importedCount = 0;

        try {
            long start = System.currentTimeMillis();
            // The reader also receives the file name as well as the stream.
            importedIds = IgcReader.readTrack(new FileInputStream(fileName), routeDatabase, fileName);
            long end = System.currentTimeMillis();
            if (importedIds == null) {
                return importedCount;
            }
            for (long id : importedIds) {
                currentRouteId = id;
                Track route = routeDatabase.findTrack(currentRouteId);
                routeDatabase.loadTrackPoints(route, route.pointCount, false);
                currentRoute = new TrackSegmentRef(route, 0);
                routes.add(route);
                currentRouteIndex = routes.indexOf(route);
                importedCount += route.pointCount;
            }
            AppSettings.setLastRouteId(SynoVia.getAppContext(), currentRouteId);
        } catch (Exception e) {
            Logger2.logErrorWithException("SynoVia SE", "Exception igc import", e);
        }
        return importedCount;

    }

    /**
     * Only state 1 tracks are loaded and added to the list, but the point count of every returned
     * track is summed, and the last id is stored whatever its state.
     */
    public static int importKml(String fileName) {
        int importedCount = 0;

        try {
            importedIds = KmlParser.parseTrackIds(new FileInputStream(fileName), routeDatabase);
            for (long id : importedIds) {
                currentRouteId = id;
                Track route = routeDatabase.findTrack(currentRouteId);

                if (route.state == 1) {
                    routeDatabase.loadTrackPoints(route, route.pointCount, false);
                    currentRoute = new TrackSegmentRef(route, 0);
                    routes.add(route);
                    currentRouteIndex = routes.indexOf(route);
                }
                importedCount += route.pointCount;
            }
            AppSettings.setLastRouteId(SynoVia.getAppContext(), currentRouteId);
        } catch (Exception e) {
            Logger2.logErrorWithException("SynoVia SE", "Exception kml import", e);
        }
        return importedCount;

    }

    /**
     * If the database is not ready, it returns before routes, the preferences, alarmDistance and
     * the ChartHolders are set, so most other methods then find null fields.
     */
    public void initialize() {
        //  Create new database object for route access
        RouteManager.routeDatabase = new TrackDatabase(appContext);
        if (!RouteManager.routeDatabase.database.ready) {
            return;
        }
        routes = new ArrayList<Track>();
        // Spawn route loading thread
        (new RouteLoader("RouteManager-Thread", new RefreshHandler())).start();
        // Both preferences default to -1, meaning no route and no selection.
        currentRouteId = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getLong(RouteManager.LAST_ROUTEID_PREFERENCE, -1);
        currentRouteIndex = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getLong(RouteManager.LAST_ROUTESELECTION_PREFERENCE, -1);
        GPSPrefs.init(SynoVia.getAppContext());
        calculateSpeed = AppSettings.getCalculateSpeed(SynoVia.getAppContext());
        alarmDistance = AppSettings.getRouteProximity(SynoVia.getAppContext());
        prevState = new ChartHolder();
        currentState = new ChartHolder();
        nextState = new ChartHolder();
        SimpleDateFormat dateFormat = GeoFormat.dateFormat;
        try {
            // The router connection is bound here as well, so getRouterService can return a
            // service on its first call.
            routerConnection = btools.routingapp.a_2.bind(SynoVia.getAppContext());
        } catch (Exception e) {
            routerConnection = null;
            e.printStackTrace();
        }

    }

    /**
     * appContext is set first because LaylineCalculator and initialize use it. resetState fills
     * the distance window before any location update can read it.
     */
    public RouteManager(Context context, Handler handler) {
        appContext = context;
        windRouting = AppSettings.isWindRouting(SynoVia.getAppContext());
        windVisible = MapPrefs.isWindVisible(SynoVia.getAppContext());
        resetState();
        laylineCalculator = new LaylineCalculator(context, handler);
        initialize();

        pendingRoute = null;
    }

    /**
     * null turns filtering off. An array is copied into a new list, and needsRedraw makes the next
     * drawRoute rebuild the overlay.
     */
    public static void setRouteFilter(Long[] mSelectedTrackIds) {
        if (mSelectedTrackIds == null) {
            routeFilter = null;
        } else {
            routeFilter = new ArrayList<Long>(Arrays.asList(mSelectedTrackIds));
        }
        needsRedraw = true;
    }

    /**
     * Shows the router help page from app assets in a WebView inside a dialog with an OK button.
     */
    public static void showHelpDialog(final Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        LayoutInflater li;
        li = LayoutInflater.from(context);
        View view;
        view = li.inflate(R.layout.webview_fragment, null);

        WebView wv = view.findViewById(R.id.web_view);
        WebSettings webSettings = wv.getSettings();
        // The page is a local asset, loaded with JavaScript and database storage off and without
        // cache.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Every URL returns true, so the WebView never navigates itself. mailto links open a mail
        // app, http and market links open outside, and other schemes are dropped.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    try {
                        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        context.startActivity(mailto);
                    } catch (Exception e) {
                        // Ignore
                    }
                } else if (url.startsWith("http") || url.startsWith("https")) {
                    // Open links outside of the dialog
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        // Ignore
                    }
                } else if (url.startsWith("market://")) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                return true;
            }
        });
        Locale current = SynoVia.getAppContext().getResources().getConfiguration().locale;
        String url = "file:///android_asset/manual/brouter.html";
        // A German locale selects the German manual, and every other language gets the default
        // one.
        if (current.getLanguage().equalsIgnoreCase("de")) {
            url = "file:///android_asset/manual_de/brouter_de.html";
        }
        wv.loadUrl(url);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view).setTitle("BRouter").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        // The window type is set before show.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
        alert.show();
    }

    /**
     * Each selected waypoint is handed to the store's setListener, one call per waypoint.
     */
    public static void writeWaypoints(TrackStore trackStore) {
        List<Waypoint> selected = WaypointManager.loadSelected();
        for (Waypoint wpt : selected) {
            trackStore.setListener(wpt);
        }

    }

    /**
     * Same as writeWaypoints, but for every waypoint of the given group.
     */
    public static void writeWaypointsFor(TrackStore trackStore,
                                         long groupId) {
        List<Waypoint> data = WaypointManager.loadWaypoints(groupId);
        for (Waypoint wpt : data) {
            trackStore.setListener(wpt);
        }

    }

    /**
     * Five zero entries are required because onLocationUpdate always reads indices 0 to 4. The
     * tone generator is disabled and dropped, so the corridor alarm starts fresh.
     */
    public static void resetState() {
        distanceHistory.clear();
        distanceHistory.add(0);
        distanceHistory.add(0);
        distanceHistory.add(0);
        distanceHistory.add(0);
        distanceHistory.add(0);
        oldestDistance = 0;
        totalDistance = 0;
        if (corridorAlarm != null) {
            corridorAlarm.setEnabled(false);
            corridorAlarm = null;
        }
    }

    /**
     * @return the current route point
     */
    public static TrackPoint getCurrentPosition() {
        // Without chart state a new empty TrackPoint is returned rather than null.
        if (currentState == null)
            return new TrackPoint();
        return currentState.getPoint();
    }

    /**
     * The handler runs on the UI thread, so the route merger may call this from its background
     * thread.
     */
    public static void saveRouteAsync(final TrackSegmentRef route) {
        // The handler runs on the main looper, so the display refresh happens on the UI thread.
        // Any message with a positive what triggers it.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what > 0) {
                    SynoVia.refreshDisplay();
                }
            }
        };
        new Thread("TrackManager Ext--Thread") {
            @Override
            public void run() {
                // Runs at minimum priority and does nothing for a null route or track. A true
                // result from fillTrackPointExtensions marks the overlay for redraw.
                setPriority(Thread.MIN_PRIORITY);
                boolean showHints = AppSettings.isShowRouteHints(SynoVia.getAppContext());
                FlagHolder flagHolder = new FlagHolder(false);
                if (route == null || route.target == null) {
                    return;
                }
                if (routeDatabase.fillTrackPointExtensions(route.target, flagHolder)) {
                    needsRedraw = true;
                }

                int pointCount = route.target.points.size();

                // Routes get their turn hints calculated
                if (route.target.state == 1 && pointCount > 2 && !flagHolder.enabled && showHints) {
                    computeTurns(route.target);
                    handler.sendEmptyMessage(1);
                }

                // When turns exist, an end item with icon code 15 is appended at the last point's
                // index, and its label is also set on that point.
                if (route.target.turns != null && route.target.turns.size() > 0) {
                    // Add a final item for the end of the route
                    TrackPoint templatePoint = route.target.points.get(
                            route.target.points.size() - 1);
                    MapItem mapItem = new MapItem();
                    mapItem.kind = route.target.points.size() - 1;
                    int[] icon = new int[2];
                    mapItem.coords = icon;
                    icon[0] = 15;
                    icon[1] = 0;
                    templatePoint.label = mapItem.label = TileMath.encodeIcon(icon);
                    mapItem.rotation = 0;
                    route.target.turns.add(mapItem);
                }
                // Sent in every case, so a refresh also follows when no turns were computed.
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    /**
     * Returns the turn whose kind equals the point index, or null for -1, no turns or no match.
     * currentRoute must be set.
     */
    public static MapItem findSegment(int index) {
        if (index == -1) {
            return null;
        }

        ArrayList<MapItem> items = currentRoute.target.turns;
        if (items == null) {
            return null;
        }
        MapItem selected = null;
        for (MapItem mapItem : items) {
            if (mapItem.kind == index) {
                return mapItem;
            }
        }
        return selected;

    }

    /**
     * @return the currentRoute
     */
    public static Track getCurrentRoute() {
        // null when no route is current.
        return currentRoute == null ? null : currentRoute.target;
    }

    /**
     * @return the alarmDistance
     */
    public static int getAlarmDistance() {
        return alarmDistance;
    }

    /**
     * @return the pendingRoute
     */
    public static Track getPendingRouteData() {
        return pendingRoute == null ? null : pendingRoute.target;
    }

    /**
     * Approximates the distance of pp from the infinite line through cp and np as the cp-to-pp
     * distance times the sine of the bearing difference, taken as degrees. For example, 100 at a
     * 30-degree difference gives 50.
     */
    public static double distanceToLine(TrackPoint cp, TrackPoint np, TrackPoint pp) {
        // Angular distance between the current point and pp
        double angle37 = GeoCalc.distanceBetween(cp, pp) / 6.37814E06;
        // Bearing from the current point to the next point
        double angle13 = GeoCalc.bearingBetween(cp, np);
        // Bearing from the current point to pp
        double angle23 = GeoCalc.bearingBetween(cp, pp);
        // Cross track distance on the sphere
        double crossTrack = Math.asin(Math.sin(angle37) * Math.sin(angle23 - angle13)) * 6.37814E06;
        // The distance between the current point and pp
        angle37 = GeoCalc.distanceBetween(cp, pp);
        // Angle between the line and the direction to pp
        double angold = GeoCalc.bearingBetween(cp, pp) - GeoCalc.bearingBetween(cp, np);
        // Distance of pp from the line through cp and np
        double dist = angle37 * Math.sin(Math.toRadians(angold));
        String lineString = String.format("dist %3.1f h %3.1f", Math.abs(crossTrack), Math.abs(dist));

        // The sign only tells the side of the line, so it is dropped. A pp beyond np is measured
        // to the extended line, not to the segment.
        return Math.abs(dist);
    }

    /**
     * Holds the output format and the profile text, as read in requestRouting, for the routing
     * thread.
     */
    public static class RoutingOptions {
        public String format;  // gpx or json
        public String profile;
    }
}
