/*
 * Opens the track and route managers and a WaypointManager, waits for their loader threads, and
 * then works on WaypointManager.currentGroup. One test imports a GPX file with two waypoints and
 * exports the whole group as GPX and KML. It then imports both exports back into the same group.
 * The other test runs the map menu's waypoint collection at a set map point. namesInGroup reads
 * the group back through loadWaypoints, so the comparisons see what was stored.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.MapMenuClickListener;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;

/** Waypoints imported from GPX into the current group, and the group exported as GPX and KML and read back. */
@RunWith(RobolectricTestRunner.class)
public class WaypointFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void openDatabase() throws Exception {
        TrackRecorderTest.startManagers(app);
        new WaypointManager(app, new Handler(Looper.getMainLooper()));
        // Joins every WaypointLoader thread and every thread of a WaypointManager inner class, so
        // loading has ended before the group is read. A thread that already ended returns from
        // join at once.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof WaypointLoader || thread.getClass().getName().startsWith(WaypointManager.class.getName() + "$"))
                thread.join();
    }

    /**
     * Formats each waypoint as name, latitude and longitude separated by spaces, using Java's
     * double-to-string form, so 53.5 stays 53.5.
     */
    private static ArrayList<String> namesInGroup() {
        ArrayList<String> names = new ArrayList<>();
        for (Waypoint waypoint : WaypointManager.loadWaypoints(WaypointManager.currentGroup.id))
            names.add(waypoint.name + " " + waypoint.latitude + " " + waypoint.longitude);
        return names;
    }

    @Test
    public void importsAndExportsTheGroup() throws Exception {
        File gpx = folder.newFile("marks.gpx");
        try (FileWriter out = new FileWriter(gpx)) {
            out.write("<gpx version=\"1.1\"><wpt lat=\"53.5\" lon=\"9.9\"><name>Pier</name><ele>3</ele></wpt>"
                    + "<wpt lat=\"53.6\" lon=\"10.1\"><name>Buoy</name></wpt></gpx>");
        }
        // Counted first because the current group may already hold waypoints.
        int before = namesInGroup().size();
        assertEquals(2, WaypointManager.importFile(gpx.getPath(), "gpx"));
        ArrayList<String> imported = namesInGroup();
        assertTrue(imported.toString(), imported.contains("Pier 53.5 9.9") && imported.contains("Buoy 53.6 10.1"));

        String path = folder.getRoot() + "/export/group.";
        // Export 0 writes GPX and export 1 writes KML. Each writes the whole group, the earlier
        // waypoints plus the two imported, so both return before + 2.
        assertEquals(before + 2, WaypointManager.exportWaypoints(0, path + "gpx"));
        assertEquals(before + 2, WaypointManager.exportWaypoints(1, path + "kml"));
        // Each import adds the full exported set again to the same group.
        assertEquals(before + 2, WaypointManager.importFile(path + "gpx", "gpx"));
        assertEquals(before + 2, WaypointManager.importFile(path + "kml", "kml"));
        ArrayList<String> all = namesInGroup();
        // Buoy came in once from the file and once from each re-imported export, three entries,
        // given that no earlier name starts with Buoy.
        all.removeIf(name -> !name.startsWith("Buoy"));
        assertEquals(3, all.size());
    }

    /** The waypoint collection of the map menu: a group named by its first entry, a waypoint for each other one at the chosen point. */
    @Test
    public void collectionMakesAGroupAtTheChosenPoint() {
        // Set before the click so the listener has a location helper to read.
        MainTabActivity.locationHelper = new GpsState();
        MapFragmentBase.selectedLat = 54.1;
        MapFragmentBase.selectedLon = 10.2;
        // Menu entry 5 is the waypoint collection. The dialog passed in is a new, unshown one.
        new MapMenuClickListener(new MapFragmentBase()).onClick(new AlertDialog.Builder(app).create(), 5);
        assertEquals("Marks", WaypointManager.currentGroup.name);
        // Marks, the first entry, became the group's name and not a waypoint. Start and Finish
        // both sit at the selected point.
        assertEquals("[Start 54.1 10.2, Finish 54.1 10.2]", namesInGroup().toString());
    }
}
