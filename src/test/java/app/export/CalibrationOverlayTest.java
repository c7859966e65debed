package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.FrameLayout;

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
import app.track.MapPoint;
import app.track.RouteArea;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.map.direct.DirectMap;
import de.dortetia.synovia.sailtimer.R;

/** Job 62, the data side: points set on an image map are stored, and the map is then placed by them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibrationOverlayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storesPointsAndPlacesTheImage() throws Exception {
        File png = new File(folder.getRoot(), "bay.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MapList.start();
        // an image without calibration is taken into the list, not yet usable
        RouteArea map = MapList.importMap(png.getPath());
        assertFalse(map.enabled);

        // the list's Calibrate hands the map to the calibration screen
        MapFragmentBase.savedMapMode = (int) map.routeId;
        MapFragmentBase.pendingText = png.getPath();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        CalibrationOverlay overlay = new CalibrationOverlay(RuntimeEnvironment.getApplication(), new MapFragmentBase(), parent);
        parent.findViewById(R.id.addpoint).performClick();
        parent.findViewById(R.id.addpoint).performClick();
        // the two points placed on the image corners
        overlay.pointList.get(0).point.set(0, 0);
        overlay.pointList.get(0).destination.latitude = 50.0;
        overlay.pointList.get(0).destination.longitude = 10.0;
        overlay.pointList.get(1).point.set(200, 100);
        overlay.pointList.get(1).destination.latitude = 49.0;
        overlay.pointList.get(1).destination.longitude = 12.0;
        parent.findViewById(R.id.addcalok).performClick();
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
