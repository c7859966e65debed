package app.export;

import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.dortetia.synovia.display.MapScreenTest.longPress;
import static de.dortetia.synovia.display.MapScreenTest.touch;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.track.RouteManager;
import app.track.Track;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.sailtimer.R;

/** A route drawn on the map from the long press menu, its points dragged, routed online and saved as a route. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteEditViewTest {

    /** The position saved at the last exit, which stands until a fix: (0, 0). */
    @Before
    public void savedPositionAtZero() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastlatd", "0").putString("lastlond", "0").commit();
    }

    @Test
    public void aRouteDrawnFromTheLongPressMenuIsSaved() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        MapFragmentBase fragment = SynoVia.mapFragment;
        MapView map = MapFragmentBase.mapView;
        fragment.centerOn(0.0, 0.0);
        MapFragmentBase.refreshMap();
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;

        // A long press east of the position (0, 0), "route from here".
        shadowOf(longPress(map, cx + 100, cy)).clickOnItem(4);
        RouteEditView editor = (RouteEditView) MapFragmentBase.mapContainer;
        assertEquals(8, MapFragmentBase.getMapMode());
        shadowOf(Looper.getMainLooper()).idle();
        LaunchApp.drawScreen(activity);
        // The route runs from the position to the pressed point, which is selected.
        assertEquals(2, editor.route.waypoints.size());
        assertEquals(0, editor.route.waypoints.get(0).longitudeE6);
        assertEquals(MapFragmentBase.selectedLon, editor.route.waypoints.get(1).longitudeE6 / 1e6, 1e-6);
        assertEquals(1, editor.selectedIndex);

        // The end point dragged 100 px further east doubles the route.
        String before = editor.distanceText.getText().toString();
        Point end = new Point(editor.route.screenPoints.get(1));
        touch(map, MotionEvent.ACTION_DOWN, end.x, end.y);
        touch(map, MotionEvent.ACTION_MOVE, end.x + 50, end.y);
        touch(map, MotionEvent.ACTION_MOVE, end.x + 100, end.y);
        touch(map, MotionEvent.ACTION_UP, end.x + 100, end.y);
        double lon = editor.route.waypoints.get(1).longitudeE6 / 1e6;
        assertEquals(2 * MapFragmentBase.selectedLon, lon, MapFragmentBase.selectedLon * 0.05);
        assertEquals(2 * Double.parseDouble(before), Double.parseDouble(editor.distanceText.getText().toString()), 0.2);

        // Save: the drawn points are the new current route, and the editor closes.
        editor.panel.findViewById(R.id.savelinealwpt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MapFragmentBase.getMapMode());
        Track saved = RouteManager.routeDatabase.findTrack(RouteManager.currentRoute.target.id);
        RouteManager.routeDatabase.loadTrackPoints(saved, saved.pointCount, false);
        assertEquals(2, saved.points.size());
        assertEquals(lon, saved.points.get(1).longitude, 1e-6);
        assertTrue(saved.name.startsWith("R"));
    }

    @Test
    public void aTouchBesideAMiddlePointAddsNoPoint() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        MapView map = MapFragmentBase.mapView;
        SynoVia.mapFragment.centerOn(0.0, 0.0);
        MapFragmentBase.refreshMap();
        shadowOf(longPress(map, map.getWidth() / 2f + 100, map.getHeight() / 2f)).clickOnItem(4);
        RouteEditView editor = (RouteEditView) MapFragmentBase.mapContainer;
        shadowOf(Looper.getMainLooper()).idle();
        LaunchApp.drawScreen(activity);
        int ring = editor.pointRadius * 3 / 2;

        // A touch in the ring around the end point extends the route; the new end is dragged away.
        Point middle = new Point(editor.route.screenPoints.get(1));
        touch(map, MotionEvent.ACTION_DOWN, middle.x + ring, middle.y);
        touch(map, MotionEvent.ACTION_MOVE, middle.x + ring + 100, middle.y);
        touch(map, MotionEvent.ACTION_UP, middle.x + ring + 100, middle.y);
        assertEquals(3, editor.route.waypoints.size());

        // The middle point chosen, then a touch in the ring around it: the route keeps its points.
        touch(map, MotionEvent.ACTION_DOWN, middle.x, middle.y);
        touch(map, MotionEvent.ACTION_UP, middle.x, middle.y);
        assertEquals(1, editor.selectedIndex);
        touch(map, MotionEvent.ACTION_DOWN, middle.x, middle.y + ring);
        touch(map, MotionEvent.ACTION_UP, middle.x, middle.y + ring);
        assertEquals(3, editor.route.waypoints.size());
    }

    /**
     * The OSRM host, served on 127.0.0.1: the route of its request runs through the asked points
     * with a point half way between each two, and takes 60 s.
     */
    static String startOsrmServer(List<String> asked) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/route/v1/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            String[] points = path.substring(path.lastIndexOf('/') + 1).split(";");
            StringBuilder coordinates = new StringBuilder();
            double[] last = null;
            for (String point : points) {
                String[] lonLat = point.split(",");
                double[] p = {Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1])};
                if (last != null) coordinates.append(String.format(Locale.US, "[%f,%f],", (last[0] + p[0]) / 2, (last[1] + p[1]) / 2));
                coordinates.append(String.format(Locale.US, "[%f,%f],", p[0], p[1]));
                last = p;
            }
            byte[] body = ("{\"code\":\"Ok\",\"routes\":[{\"duration\":60,\"geometry\":{\"type\":\"LineString\",\"coordinates\":["
                    + coordinates.substring(0, coordinates.length() - 1) + "]}}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void aRoutingTypeAsksTheOnlineRouterAndItsRouteIsSavedFromTheList() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        List<String> asked = new ArrayList<>();
        // The routing settings: the OSRM server (site 3), here on this machine.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("routing_site", 3)
                .putString("osrm_server", startOsrmServer(asked)).commit();
        MapView map = MapFragmentBase.mapView;
        shadowOf(longPress(map, map.getWidth() / 2f + 100, map.getHeight() / 2f)).clickOnItem(4);
        RouteEditView editor = (RouteEditView) MapFragmentBase.mapContainer;
        shadowOf(Looper.getMainLooper()).idle();
        LaunchApp.drawScreen(activity);

        // Type 4 (by car), then the check button asks the router.
        editor.typeSpinner.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        editor.panel.findViewById(R.id.savelinealwpt).performClick();
        for (int i = 0; i < 50 && editor.routes.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).startsWith("/route/v1/car/0.000000,0.000000;"));
        // The router's route is listed, with its three points, and saved from its row.
        assertEquals(1, editor.routes.size());
        assertEquals(3, editor.routes.get(0).trackPoints.size());
        View row = editor.routeAdapter.getView(0, null, editor.routeList);
        row.findViewById(R.id.saverte).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MapFragmentBase.getMapMode());
        Track saved = RouteManager.routeDatabase.findTrack(RouteManager.currentRouteId);
        assertEquals(1, saved.state);
        RouteManager.routeDatabase.loadTrackPoints(saved, saved.pointCount, false);
        assertEquals(3, saved.points.size());
        assertEquals(MapFragmentBase.selectedLon / 2, saved.points.get(1).longitude, 1e-5);
    }
}
