package app.s57;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.track.MapList;
import app.track.RouteArea;

/** Job 63: an S-57 cell imported in the map list, chosen and drawn by the map view: its light where the cell puts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class S57ChartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void drawsImportedCell() throws Exception {
        File file = folder.newFile("GB5X01SW.000");
        Files.write(file.toPath(), S57DecoderTest.cell());
        // The chart theme comes from the S-57 plugin app.
        PackageInfo theme = new PackageInfo();
        theme.packageName = "org.example.mapplugin.s57";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(theme);
        MapList.start();
        RouteArea map = MapList.importMap(file.getPath());

        // The light at 50.5 N, 1.25 W in the middle of the view, its soundings far outside.
        Bitmap shown = MapList.show(map, 50500000, -1250000, 14, Color.DKGRAY);
        int near = 0;
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 256; y++) {
                if (Color.alpha(shown.getPixel(x, y)) > 0) {
                    assertTrue(x + "," + y, Math.abs(x - 128) <= 5 && Math.abs(y - 128) <= 5);
                    near++;
                }
            }
        }
        assertTrue(near > 0);
    }
}
