package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.track.RouteManager;
import app.track.Track;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.sailtimer.R;

/** Job 52: a route drawn on the map from the long press menu, its points dragged, and saved as a route. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteEditViewTest {
    long downTime;

    void touch(View v, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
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
        touch(map, MotionEvent.ACTION_DOWN, cx + 100, cy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(map, MotionEvent.ACTION_UP, cx + 100, cy);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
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
}
