package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static de.dortetia.synovia.display.MapScreenTest.touch;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.track.MapList;
import app.track.MapManager;
import app.track.RouteArea;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.map.direct.DirectMap;
import de.dortetia.synovia.sailtimer.R;

/** On the main screen, points are set on an image map by dragging it under the centre; they are stored, and the map is then placed by them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibrationOverlayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The image dragged by the finger, then the map shown and centred on the place, and a point added. */
    static void addPoint(SynoVia main, float dx, float dy, double lat, double lon) {
        MapView map = MapFragmentBase.mapView;
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        LaunchApp.drawScreen(main);
        touch(map, MotionEvent.ACTION_DOWN, cx, cy);
        touch(map, MotionEvent.ACTION_MOVE, cx + dx, cy + dy);
        touch(map, MotionEvent.ACTION_UP, cx + dx, cy + dy);
        main.findViewById(R.id.addshowmap).performClick();
        SynoVia.mapFragment.centerOn(lat, lon);
        main.findViewById(R.id.addpoint).performClick();
    }

    @Test
    public void storesPointsAndPlacesTheImage() throws Exception {
        File png = new File(folder.getRoot(), "bay.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SynoVia main = (SynoVia) LaunchApp.launch();
        // an image without calibration is taken into the list, not yet usable
        RouteArea map = MapList.importMap(png.getPath());
        assertFalse(map.enabled);

        // the list's Calibrate hands the map to the calibration on the map
        MapFragmentBase.savedMapMode = (int) map.routeId;
        MapFragmentBase.pendingText = png.getPath();
        SynoVia.forwardToMap(13);
        // the image's corners dragged under the centre: its top left at 50 N 10 E, its bottom right at 49 N 12 E
        addPoint(main, 100, 50, 50.0, 10.0);
        addPoint(main, -200, -100, 49.0, 12.0);
        assertEquals(0, map.points.get(0).point.x);
        assertEquals(0, map.points.get(0).point.y);
        assertEquals(200, map.points.get(1).point.x);
        assertEquals(100, map.points.get(1).point.y);
        main.findViewById(R.id.addcalok).performClick();
        assertTrue(map.enabled);

        // shown again: the points come from the database and place the image
        map.points = null;
        MapManager.setCurrentMapId(map.routeId);
        DirectMap shown = new DirectMap(RuntimeEnvironment.getApplication(), 0, null);
        assertTrue(shown.containsFile(png.getPath()));
        assertTrue(shown.isEnabled());
        assertEquals(2, map.points.size());
        assertEquals(50000000, shown.projector.bounds.north);
        assertEquals(49000000, shown.projector.bounds.south);
        assertEquals(10000000, shown.projector.bounds.west);
        assertEquals(12000000, shown.projector.bounds.east);
    }
}
