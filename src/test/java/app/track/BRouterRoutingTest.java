/*
 * Installs a package named btools.routingapp and answers binds to its service with the binder of
 * BRouterService. It then imports a two-point GPX route and recalculates it. The checks cover the
 * result's BR_ name, its 12 points ending at the last route point, and the copy stored in the
 * track database with that point count and state 1.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import btools.routingapp.BRouterService;
import btools.routingapp.a_2;

/** A route recalculated offline by the BRouter app's service (its stand-in), bound as the app binds it. */
@RunWith(RobolectricTestRunner.class)
public class BRouterRoutingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recalculatesARouteThroughTheRoutingService() throws Exception {
        PackageInfo brouter = new PackageInfo();
        brouter.packageName = "btools.routingapp";
        brouter.versionCode = 41;
        shadowOf(app.getPackageManager()).installPackage(brouter);
        // A bind to that component name returns this binder, so the app's bind reaches
        // BRouterService inside the test process.
        shadowOf(app).setComponentNameAndServiceForBindService(a_2.SERVICE, new BRouterService().onBind(null));
        TrackRecorderTest.startManagers(app);
        // Runs the main looper's queued work, where Robolectric delivers service connections,
        // before the route is recalculated.
        shadowOf(Looper.getMainLooper()).idle();

        File file = folder.newFile("legs.gpx");
        try (FileWriter out = new FileWriter(file)) {
            out.write("<gpx version=\"1.1\"><rte><name>Legs</name><rtept lat=\"47.0\" lon=\"8.0\"/>"
                    + "<rtept lat=\"47.009\" lon=\"8.0\"/></rte></gpx>");
        }
        RouteManager.importGpx(file.getPath());
        // Recalculates the route that was imported last, the final entry of RouteManager.routes.
        RouteManager.recalculate(RouteManager.routes.size() - 1, 2, true);

        Track routed = RouteManager.getCurrentRoute();
        assertEquals("BR_Legs", routed.name);
        // 1000.6 m in 11 steps of at most 100 m, from the start to the end.
        assertEquals(12, routed.points.size());
        // Index 11 is the last of the 12 points and lands on the route's end point.
        assertEquals(47.009, routed.points.get(11).latitude, 1e-6);
        // Reads the track back by id to show it was written to the database, not only held in
        // memory.
        Track stored = TrackManager.database.findTrack(routed.id);
        assertEquals(12, stored.pointCount);
        assertEquals(1, stored.state);
    }
}
