package app.ui;

import org.robolectric.RuntimeEnvironment;
import android.preference.PreferenceManager;
import org.junit.Before;
import static de.dortetia.synovia.display.MapScreenTest.longPress;
import static de.dortetia.synovia.display.MapScreenTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.export.AreaEditor;
import app.export.RouteEditView;
import app.export.RouteOverlay2;
import app.track.Track;
import app.track.TrackManager2;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.sailtimer.R;

/** Job 49: an area drawn and measured on the map, listed, shown, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AreaListFragmentTest {

    /** The position saved at the last exit, which stands until a fix: (0, 0). */
    @Before
    public void savedPositionAtZero() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastlatd", "0").putString("lastlond", "0").commit();
    }

    static RoboMenuItem contextItem(int itemId, final int position) {
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    static double number(TextView text) {
        return Double.parseDouble(text.getText().toString().replace(',', '.').replaceAll("[^0-9.]", ""));
    }

    @Test
    public void anAreaIsDrawnListedShownEditedAndDeleted() throws Exception {
        SynoVia main = (SynoVia) LaunchApp.launch();
        SynoVia.mapFragment.centerOn(0.0, 0.0);
        MapFragmentBase.refreshMap();
        MapView map = MapFragmentBase.mapView;
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;

        // "Route from here" in the area mode: the position, the pressed point and a third point
        // added in the ring around the end point and dragged south make a triangle.
        shadowOf(longPress(map, cx + 100, cy)).clickOnItem(4);
        RouteEditView drawing = (RouteEditView) MapFragmentBase.mapContainer;
        drawing.typeSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        LaunchApp.drawScreen(main);
        Point end = new Point(drawing.route.screenPoints.get(1));
        int ring = drawing.pointRadius * 3 / 2;
        touch(map, MotionEvent.ACTION_DOWN, end.x + ring, end.y);
        touch(map, MotionEvent.ACTION_MOVE, end.x, end.y + 50);
        touch(map, MotionEvent.ACTION_MOVE, end.x, end.y + 100);
        touch(map, MotionEvent.ACTION_UP, end.x, end.y + 100);
        assertEquals(3, drawing.route.waypoints.size());
        // Half of 100 px by 100 px at zoom 10 on the equator, in km², shown in nm².
        double side = 100 / 256.0 / 1024 * 40075.0, nm2 = 0.2915533;
        assertEquals(side * side / 2 * nm2, number(drawing.distanceText), side * side * 0.02);

        // Saved as the first area type.
        int areas = TrackManager2.tracks.size();
        drawing.panel.findViewById(R.id.savelinealwpt).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(areas + 1, TrackManager2.tracks.size());
        Track area = TrackManager2.tracks.get(areas);
        assertEquals(2, area.state);
        assertEquals(3, area.pointCount);

        // The drawer's area list holds it.
        main.findViewById(R.id.area).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ListsTabActivityFragment lists = Robolectric.buildActivity(ListsTabActivityFragment.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AreaListFragment fragment = (AreaListFragment) lists.currentFragment;
        assertEquals(area, fragment.listView.getAdapter().getItem(areas));

        // "Show" returns to the main screen, which shows it on the map with its area.
        fragment.onContextItemSelected(contextItem(3, areas));
        assertTrue(lists.isFinishing());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(lists).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, MapFragmentBase.getMapMode());
        RouteOverlay2 shown = (RouteOverlay2) MapFragmentBase.mapContainer;
        LaunchApp.drawScreen(main);
        assertEquals(side * side / 2 * nm2, number(shown.distanceText), side * side * 0.02);

        // Edit: a point added before the first, half way to its neighbour; saving stores the four
        // points and the area that the editor measures.
        shown.panel.findViewById(R.id.editArea).performClick();
        assertEquals(11, MapFragmentBase.getMapMode());
        AreaEditor editor = (AreaEditor) MapFragmentBase.mapContainer;
        LaunchApp.drawScreen(main);
        editor.rootView.findViewById(R.id.addPnt).performClick();
        double measured = number(editor.distanceText) / nm2;
        editor.rootView.findViewById(R.id.savelinealwpt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, MapFragmentBase.getMapMode());
        Track stored = TrackManager2.database.findTrack(area.id);
        assertEquals(4, stored.pointCount);
        assertEquals(measured, stored.area, measured * 0.01);

        // Delete, confirmed.
        fragment.onContextItemSelected(contextItem(1, areas));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TrackManager2.tracks.contains(area));
        assertEquals(null, TrackManager2.database.findTrack(area.id));
    }
}
