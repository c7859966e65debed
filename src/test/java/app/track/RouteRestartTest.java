/*
 * Imports a four-point route running north along longitude 10 and opens it. GPS positions are then
 * passed straight to the GPS service. Restarting from the context menu in the middle puts the
 * route at its third point. The negative answer to the start question resets it to the first
 * point. Positions near each point in turn then carry the route to its end, which clears
 * SynoVia.routeActive and shows the arrival toast.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

/** A route restarted from the menu in its middle, from its start on request, and ended on arrival. */
@RunWith(RobolectricTestRunner.class)
public class RouteRestartTest {
    /**
     * Time of each position in milliseconds, advanced one second per move so every position is
     * newer than the one before.
     */
    private long time = 1_700_000_000_000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sends a position at the given latitude on the route's longitude, with 5 m accuracy.
     */
    private void move(double lat) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(10);
        location.setAccuracy(5);
        // The pre-increment stores the new time before use, so the first position is one second
        // after the field's start value.
        location.setTime(time += 1000);
        SynoVia.gpsService.onLocationUpdate(location);
    }

    @Test
    public void restartsFromTheStartAndStopsOnArrival() throws Exception {
        SynoVia main = (SynoVia) LaunchApp.launch();
        File file = folder.newFile("north.gpx");
        try (FileWriter out = new FileWriter(file)) {
            out.write("<gpx version=\"1.1\"><rte><name>North</name><rtept lat=\"54.00\" lon=\"10\"/><rtept lat=\"54.01\" lon=\"10\"/>"
                    + "<rtept lat=\"54.02\" lon=\"10\"/><rtept lat=\"54.03\" lon=\"10\"/></rte></gpx>");
        }
        // The import appends the route, so its index is size() - 1.
        RouteManager.importGpx(file.getPath());
        RouteManager.openRoute(RouteManager.routes.size() - 1);
        // Warmed up between the second and third point.
        for (int i = 0; i < 6; i++)
            move(54.012);

        main.onContextItemSelected(new RoboMenuItem(R.id.todo_routerestart));
        assertTrue(SynoVia.routeActive);
        // At 54.012 the route stands at index 2, the point at 54.02.
        assertEquals(2, RouteManager.routePosition);
        // Asked whether the route starts here: no, from its start.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.rte_atstart), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the button posts before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, RouteManager.routePosition);

        // Along the route to its end.
        for (double lat : new double[] { 54.0001, 54.0102, 54.0202, 54.0299 })
            move(lat);
        // Each of those positions lies at most 0.0002 degrees, about 22 m, from the route points
        // in order. Idling lets the arrival's stop and toast run before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SynoVia.routeActive);
        assertEquals(main.getString(R.string.rte_reached), ShadowToast.getTextOfLatestToast());
    }
}
