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
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
import app.files.StoragePaths;
import app.track.AreaLoader;
import app.track.Track;
import app.track.TrackManager2;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.sailtimer.R;

/** An area drawn and measured on the map, listed, shown, edited and deleted; areas imported, edited, exported and shown from the list. */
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
        AreaListFragment fragment = openList(main);
        ListsTabActivityFragment lists = (ListsTabActivityFragment) fragment.getActivity();
        Intent intent = lists.getIntent();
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

    /** The drawer's area list. */
    static AreaListFragment openList(SynoVia main) {
        main.findViewById(R.id.area).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ListsTabActivityFragment lists = Robolectric.buildActivity(ListsTabActivityFragment.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AreaListFragment) lists.currentFragment;
    }

    /** The text of a file that a thread writes, once it holds the given text (or after 5 s). */
    static String written(File file, String text) throws Exception {
        for (int i = 0; i < 50 && !(file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text)); i++)
            Thread.sleep(100);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void areasImportedFromAGpxTrackAndAKmlLineKeepTheirPoints() throws Exception {
        SynoVia main = (SynoVia) LaunchApp.launch();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String points = "<trkpt lat=\"53.51\" lon=\"10.01\"/><trkpt lat=\"53.52\" lon=\"10.03\"/><trkpt lat=\"53.50\" lon=\"10.04\"/>";
        Files.write(new File(dir, "mole.gpx").toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><trk><name>Mole</name><trkseg>"
                + points + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "basin.kml").toPath(), ("<?xml version=\"1.0\"?><kml><Document><Placemark><name>Basin</name><LineString>"
                + "<coordinates>10.01,53.51,0 10.03,53.52,0 10.04,53.50,0</coordinates></LineString></Placemark></Document></kml>").getBytes(StandardCharsets.UTF_8));

        // Each file imported in the list as an area of the chosen type: free from the track, caution from the line.
        AreaListFragment fragment = openList(main);
        int first = TrackManager2.tracks.size();
        String[] files = {"mole.gpx", "basin.kml"};
        for (int type = 0; type < 2; type++) {
            fragment.getView().findViewById(androidx.appcompat.R.id.add).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
            Intent picker = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
            shadowOf(fragment.getActivity()).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putExtra("RESULT_PATH", new File(dir, files[type]).getPath()));
            for (int i = 0; i < 50 && TrackManager2.tracks.size() == first + type; i++)
                Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(type + 2, TrackManager2.tracks.get(first + type).state);
        }

        // At the next start the areas are loaded without their points, the selected one aside;
        // each is edited in the list (now restricted), exported as GPX, KML and GeoJSON, and shown.
        new AreaLoader(null, "TrackManager2-Thread", new Handler(Looper.getMainLooper())).run();
        fragment = openList(main);
        // Each row shows the triangle's area, about 1.84 km², in nm².
        for (int area = first; area < first + 2; area++) {
            String row = ((TextView) fragment.listView.getAdapter().getView(area, null, fragment.listView).findViewById(R.id.textoben)).getText().toString();
            assertEquals(row, 1.84 * 0.2915533, Double.parseDouble(row.split(" - ")[1].replace(',', '.').replaceAll("[^0-9.]", "")), 0.01);
        }
        // Each format's file, with the middle point as it writes it.
        String[][] formats = {{".gpx", "lat=\"53.520000\" lon=\"10.030000\""}, {".kml", "10.030000,53.520000"}, {".json", "[10.030000, 53.520000"}};
        for (int area = first; area < first + 2; area++) {
            fragment.onContextItemSelected(contextItem(2, area));
            AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
            ((Spinner) edit.findViewById(R.id.area_typ)).setSelection(2);
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, TrackManager2.database.findTrack(TrackManager2.tracks.get(area).id).state);
            for (int format = 0; format < 3; format++) {
                fragment.onContextItemSelected(contextItem(4, area));
                AlertDialog export = (AlertDialog) ShadowDialog.getLatestDialog();
                ((EditText) export.findViewById(R.id.input)).setText("area" + area);
                ((Spinner) export.findViewById(R.id.format_to)).setSelection(format == 2 ? 3 : format);
                export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                String text = written(new File(StoragePaths.exportDir, "area" + area + formats[format][0]), formats[format][1]);
                assertTrue(text, text.contains(formats[format][1]));
            }
        }
        for (int area = first; area < first + 2; area++) {
            fragment.onContextItemSelected(contextItem(3, area));
            assertEquals(3, TrackManager2.getCurrentTrack().points.size());
        }
    }
}
