/*
 * Starts the managers and a GPS service with route hints on, imports a GPX route, opens it, and
 * feeds positions to GPSService.onLocationUpdate as a moving boat. One test follows a route with a
 * right turn. It checks that the route position advances and that a single routing stop broadcast
 * arrives at the end. The other test turns the corridor on and checks that its alarm service
 * starts only once the boat is well off the leg. After each test the static route flags are
 * cleared, so later tests start with following off.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.dortetia.synovia.CorridorRoutingAlarmService;
import de.dortetia.synovia.sailtimer.R;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.gps.GPSService;

/** Following a route with the positions of the GPS service, its hints, arrival and corridor. */
@RunWith(RobolectricTestRunner.class)
public class RouteFollowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GPSService service;
    /**
     * Fix times start from a fixed millisecond value and step by one second per move, so each fix
     * is newer than the one before.
     */
    private long time = 1_700_000_000_000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startService() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showroutehints", true).commit();
        TrackRecorderTest.startManagers(app);
        // A fresh sensor state, so fixes from earlier tests do not carry over into this one.
        GPSService.sensorData = new GpsState();
        service = Robolectric.buildService(GPSService.class).get();
        SynoVia.gpsService = service;
        // Empties the started-services queue, so the corridor test sees only the services its own
        // moves start.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void stopRoute() {
        // These statics outlive a test, so a route left active or a corridor left on would change
        // what the next test sees.
        SynoVia.gpsService = null;
        SynoVia.routeActive = false;
        SynoVia.useRouteCorridor = false;
    }

    /** Imports the route from a GPX file and opens it as the route list does. */
    private Track open(String... points) throws Exception {
        // TemporaryFolder.newFile fails if the name already exists, so open can run only once per
        // test.
        File file = folder.newFile("route.gpx");
        try (FileWriter out = new FileWriter(file)) {
            out.write("<gpx version=\"1.1\"><rte><name>Harbour</name>");
            for (String point : points)
                out.write("<rtept " + point + "/>");
            out.write("</rte></gpx>");
        }
        RouteManager.importGpx(file.getPath());
        RouteManager.openRoute(RouteManager.routes.size() - 1);
        // Joins any thread with this name that is still running, so the opened route has finished
        // loading before it is read.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("TrackManager Ext--Thread"))
                thread.join();
        return RouteManager.getCurrentRoute();
    }

    /** Warms the fix up near the start and starts following as toggleRoute does. */
    private void startFollowing() {
        // Six reports near the start warm the receiver up before following begins.
        for (int i = 0; i < 6; i++)
            move(54.0001, 10);
        // Clears the following state and finds the closest route point from index 0, then switches
        // following on. This is the order toggleRoute uses.
        RouteManager.resetState();
        RouteManager.findClosestPosition(0, false);
        SynoVia.routeActive = true;
    }

    private void move(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(time += 1000);
        service.onLocationUpdate(location);
    }

    @Test
    public void followsHintsToTheEndOfTheRoute() throws Exception {
        // North for 1.1 km, then right (east) for 1 km.
        Track route = open("lat=\"54.000\" lon=\"10.000\"", "lat=\"54.010\" lon=\"10.000\"", "lat=\"54.010\" lon=\"10.016\"");
        // The route turns east at the middle point, so the first ';'-separated part of that
        // point's label is the turn-right string.
        assertEquals(app.getString(R.string.route_tr), route.points.get(1).label.split(";")[0]);
        ArrayList<String> seen = new ArrayList<>();
        // Records each local "routing" broadcast as its action plus its route extra, so the test
        // can see exactly which events were sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction() + " " + intent.getStringExtra("route"));
            }
        }, new IntentFilter("routing"));

        startFollowing();
        // One fix after following starts lets the route position and the remaining distance be
        // worked out.
        move(54.0001, 10);
        // Heading for the turn point, with the leg after it still to go.
        assertEquals(1, RouteManager.routePosition);
        assertEquals(1, RouteManager.nextPosition);
        // The leg after the turn is 0.016° × 111320 m × cos 54° ≈ 1047 m.
        assertEquals(1046, RouteManager.totalDistance, 15);
        move(54.010, 10.00015); // round the turn
        assertEquals(2, RouteManager.routePosition);
        // Rounding the turn sends nothing on "routing"; only the end does.
        assertTrue(seen.isEmpty());
        move(54.010, 10.0159); // at the end
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
        // received list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[routing stop]", seen.toString());
    }

    @Test
    public void corridorAlarmOnlyOutsideTheCorridor() throws Exception {
        open("lat=\"54.000\" lon=\"10.000\"", "lat=\"54.010\" lon=\"10.000\"", "lat=\"54.020\" lon=\"10.000\"");
        SynoVia.useRouteCorridor = true; // route corridor on, alarm in the background
        SynoVia.corridorAlarmSingle = true;
        // The alarm service starts out marked as not active for this test.
        CorridorRoutingAlarmService.active = false;
        startFollowing();
        move(54.005, 10.0002); // 13 m beside the first leg
        // Still inside the corridor, so no service has been started.
        assertNull(shadowOf(app).getNextStartedService());
        move(54.005, 10.003); // 196 m beside it
        // Off the leg by the second move's distance, the corridor alarm service is started.
        assertEquals(CorridorRoutingAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
