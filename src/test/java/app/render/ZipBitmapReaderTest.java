package app.render;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.track.MapList;
import app.track.RouteArea;

/** An OSZ tile map imported and drawn; the tile type is taken from the first image entry, the manifest read by name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZipBitmapReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The map list imports the file and the map view draws its tile, a JPEG after the manifest. */
    @Test
    public void drawsImportedMap() throws Exception {
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.RED);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        File file = folder.newFile("lake.osz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("Manifest.txt"));
            zip.write("zoom=10\nminx=536\nmaxx=536\nminy=357\nmaxy=357\n".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("10/536/357.jpg"));
            zip.write(jpg.toByteArray());
        }

        MapList.start();
        RouteArea map = MapList.importMap(file.getPath());
        assertEquals(Color.RED, MapList.show(map, 47635783, 8613281, 10, Color.RED).getPixel(128, 128));
    }
}
