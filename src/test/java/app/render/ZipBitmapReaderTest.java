package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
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

/** Job 60: an OSZ tile map imported and drawn; the tile type is taken from the first image entry, the manifest read by name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZipBitmapReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTilesAndManifest() throws Exception {
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        File file = folder.newFile("map.osz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("Manifest.txt"));
            zip.write("zoom=7\nzoom=8\n".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("7/12/34.jpg"));
            zip.write(jpg.toByteArray());
        }

        ZipBitmapReader reader = new ZipBitmapReader(file.getPath(), new Handler(Looper.getMainLooper()));
        reader.loader.join();
        assertEquals(1, reader.state);
        assertEquals(".jpg", reader.imageExt);
        assertEquals(256, reader.decodeBitmap("7/12/34").getWidth());
        assertNull(reader.decodeBitmap("7/12/35"));
        try (BufferedReader manifest = new BufferedReader(new InputStreamReader(reader.openEntry("Manifest.txt")))) {
            assertEquals("zoom=7", manifest.readLine());
        }
        assertEquals("osz", reader.getType());
        reader.close();
    }

    /** Job 60: the map list imports the file and the map view draws its tile. */
    @Test
    public void drawsImportedMap() throws Exception {
        byte[] png = MapList.redTile();
        File file = folder.newFile("lake.osz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("Manifest.txt"));
            zip.write("zoom=10\nminx=536\nmaxx=536\nminy=357\nmaxy=357\n".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("10/536/357.png"));
            zip.write(png);
        }

        MapList.start();
        RouteArea map = MapList.importMap(file.getPath());
        assertEquals(Color.RED, MapList.show(map, 47635783, 8613281, 10, Color.RED).getPixel(128, 128));
    }
}
