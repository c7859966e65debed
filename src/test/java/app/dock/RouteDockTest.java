package app.dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import app.export.RouteOverlay;
import app.track.RouteManager;
import app.track.Track;
import app.track.TrackPoint;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

/** The route dock lists the route's hints, starts following it, and opens the route information. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteDockTest {

    @Test
    public void theRouteDockListsHintsAndStartsTheRoute() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        // A route north, then a right turn to the east.
        RouteManager.createRoute("Harbour");
        Track route = RouteManager.getCurrentRoute();
        double[][] points = {{54.0, 10.0}, {54.01, 10.0}, {54.02, 10.0}, {54.02, 10.02}, {54.02, 10.04}};
        for (double[] p : points) {
            TrackPoint point = new TrackPoint();
            point.latitude = p[0];
            point.longitude = p[1];
            route.addPoint(point);
        }
        RouteManager.routeDatabase.updateTrack(route);
        RouteManager.routeDatabase.saveTrackPoints(route);
        RouteManager.routeReady = true;

        // Shown on the map from a tap on it, with the boat at rest: no time to go can be told.
        DockViewTest.fix(activity, 54.0, 10.0, 0, 0);
        SynoVia.mapFragment.onTrackSelected(route.id);
        LaunchApp.drawScreen(activity);
        assertEquals("\u221E", ((RouteOverlay) MapFragmentBase.mapContainer).timeText.getText().toString());

        activity.onContextItemSelected(new RoboMenuItem(R.id.dock_route));
        DockFragment.showDock();
        DockView dock = DockFragment.dockView;
        RouteListDock panel = (RouteListDock) dock.dockContent;
        panel.update();
        assertEquals("Harbour", panel.nameView.getText().toString());

        // The button of a route without hints generates them: the turn is listed.
        panel.genButton.performClick();
        panel.update();
        panel.update();
        assertTrue(panel.hintList.getAdapter().getCount() > 0);

        // Play: the route is followed.
        panel.playImage.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SynoVia.routeActive);

        // The information button shows the route's hint panel.
        dock.findViewById(R.id.imageInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dock.dockContent instanceof RouteHintDock);
        LaunchApp.drawScreen(activity);
    }
}
