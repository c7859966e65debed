package de.dortetia.synovia.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.dock.DockViewTest;
import app.export.AddWaypointOverlay2;
import app.track.Waypoint;
import app.track.WaypointManager;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.sailtimer.R;

/** On the main screen: the map pans, zooms and hands taps to its overlays; waypoints are added on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
    static long downTime;

    /** A touch event of the user's finger on a view, and the time it takes. */
    public static void touch(View v, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** A long press at a point of the map, and the menu that it opens. */
    public static AlertDialog longPress(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(v, MotionEvent.ACTION_UP, x, y);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Waypoint stored(long id) {
        for (Waypoint w : WaypointManager.loadWaypoints(WaypointManager.currentGroup.id)) if (w.wayPointId == id) return w;
        return null;
    }

    @Test
    public void mapPansZoomsAndHandsTapsToTheOverlays() throws Exception {
        LaunchApp.launch();
        MapFragmentBase fragment = SynoVia.mapFragment;
        MapView map = MapFragmentBase.mapView;
        int zoom = fragment.zoomLevel;
        int lat = MapFragmentBase.mapLatE6, lon = MapFragmentBase.mapLonE6;
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;

        // A drag of 64 px to the right shows what lay west: 64 / 256 tiles of the zoom level.
        touch(map, MotionEvent.ACTION_DOWN, cx - 32, cy);
        touch(map, MotionEvent.ACTION_MOVE, cx, cy);
        touch(map, MotionEvent.ACTION_MOVE, cx + 32, cy);
        touch(map, MotionEvent.ACTION_UP, cx + 32, cy);
        assertEquals(7, MapFragmentBase.viewMode);
        assertEquals(lat, MapFragmentBase.mapLatE6, 10);
        assertEquals(lon - 64 / 256.0 / (1 << zoom) * 360e6, MapFragmentBase.mapLonE6, 1000);

        // A double tap zooms in by one level.
        tap(map, cx, cy);
        tap(map, cx, cy);
        assertEquals(zoom + 1, fragment.zoomLevel);

        // A waypoint at the centre: a tap on it reaches the waypoint overlay, which opens its dialog.
        WaypointManager.addWaypointAt("Jetty", MapFragmentBase.mapLatE6 / 1e6, MapFragmentBase.mapLonE6 / 1e6, 5, null);
        MapFragmentBase.refreshMap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The marker stands above its point.
        tap(map, cx, cy - 10);
        TextView name = ShadowDialog.getLatestDialog().findViewById(R.id.nvname);
        assertEquals("Jetty", name.getText().toString());

        // The goto waypoint's label, in the big size, takes a tap (a second after the last) near the end of its
        // name: the hit box is as wide as the name is drawn.
        Waypoint label = new Waypoint();
        label.name = "Harbour entrance";
        label.setLatitude(MapFragmentBase.mapLatE6 / 1e6 - 0.01);
        label.setLongitude(MapFragmentBase.mapLonE6 / 1e6);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("wptviewlabel_list", "big").commit();
        fragment.readPreferences();
        MapFragmentBase.waypointOverlay.setWaypointLocation(label);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.graphics.Point at = fragment.getProjection().locationToPoint(label.geoPoint, fragment.zoomLevel, fragment.getScreenCoords(), null);
        tap(map, at.x + MapFragmentBase.waypointOverlay.textPaint.measureText(label.name) / 2 - 3, at.y);
        name = ShadowDialog.getLatestDialog().findViewById(R.id.nvname);
        assertEquals("Harbour entrance", name.getText().toString());
    }

    @Test
    public void waypointsAreAddedAtTheMapCentreAndByBearingAndDistance() throws Exception {
        // The position saved at the last exit is the position until a source has a fix.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastlatd", "54.0").putString("lastlond", "10.0").commit();
        SynoVia activity = (SynoVia) LaunchApp.launch();
        // The device's keyboard.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
        MapFragmentBase fragment = SynoVia.mapFragment;
        MapView map = MapFragmentBase.mapView;
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        fragment.centerOn(53.5, 10.0);

        // Long press menu, "waypoint at the map centre".
        shadowOf(longPress(map, cx / 2, cy)).clickOnItem(2);
        Waypoint w = stored(WaypointManager.currentWpt.wayPointId);
        assertEquals(53.5, w.latitude, 1e-6);
        assertEquals(10.0, w.longitude, 1e-6);

        // Long press menu, "go to here": the map centre is set by distance and bearing from the position.
        shadowOf(longPress(map, cx, cy)).clickOnItem(3);
        AddWaypointOverlay2 editor = (AddWaypointOverlay2) MapFragmentBase.mapContainer;
        EditText distance = editor.buttonsView.findViewById(R.id.add_wpt_dist);
        EditText bearing = editor.buttonsView.findViewById(R.id.add_wpt_dir);
        assertEquals(View.VISIBLE, distance.getVisibility());
        distance.setText("1");
        bearing.setText("90");
        bearing.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ArrayList<Waypoint> before = WaypointManager.loadWaypoints(WaypointManager.currentGroup.id);
        editor.buttonsView.findViewById(R.id.addwptfrommap).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, MapFragmentBase.getMapMode());
        ArrayList<Waypoint> after = WaypointManager.loadWaypoints(WaypointManager.currentGroup.id);
        assertEquals(before.size() + 1, after.size());
        Waypoint added = stored(WaypointManager.currentWpt.wayPointId);
        // One nautical mile east of the saved position.
        assertEquals(54.0, added.latitude, 1e-4);
        assertEquals(10.0 + 1.852 / 111.195 / Math.cos(Math.toRadians(54)), added.longitude, 1e-4);
    }

    static Bitmap draw(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void layerTogglesAndNightModeChangeTheMap() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        MapView map = MapFragmentBase.mapView;
        int x = map.getWidth() / 2, y = map.getHeight() / 2 - 10;
        WaypointManager.addWaypointAt("Jetty", MapFragmentBase.mapLatE6 / 1e6, MapFragmentBase.mapLonE6 / 1e6, 5, null);
        MapFragmentBase.refreshMap();
        // The waypoint's marker (a red placeholder) stands above its point.
        int marker = draw(map).getPixel(x, y);
        assertTrue(Color.red(marker) > 150 && Color.green(marker) < 60);
        // Going to it with the boat at it: a green highlight round its marker tells that the position is within its radius.
        Waypoint jetty = WaypointManager.currentWpt;
        DockViewTest.fix(activity, jetty.latitude, jetty.longitude, 0, 0);
        SynoVia.mapFragment.centerOn(jetty.latitude, jetty.longitude);
        int water = draw(map).getPixel(x - 24, y + 18);
        activity.onContextItemSelected(new RoboMenuItem(R.id.todo_gotowpt));
        SynoVia.mapFragment.centerOn(jetty.latitude, jetty.longitude);
        int lit = draw(map).getPixel(x - 24, y + 18);
        assertTrue(Color.green(lit) - Color.red(lit) > Color.green(water) - Color.red(water));

        // The overlay button's menu, "visibility": waypoints off.
        activity.onContextItemSelected(new RoboMenuItem(101));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        int day = draw(map).getPixel(x, y);
        assertNotEquals(marker, day);

        // Night mode (unchecked before) darkens the map with red.
        activity.onContextItemSelected(new RoboMenuItem(109));
        int night = draw(map).getPixel(x, y);
        assertEquals(Color.red(day), Color.red(night), 3);
        assertTrue(Color.green(night) < Color.green(day) * 0.6);
    }
}
