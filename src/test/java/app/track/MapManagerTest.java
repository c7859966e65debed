package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data side of the map list: a map file imported, chosen, kept over a restart and deleted; the overlay list read at start. */
@RunWith(RobolectricTestRunner.class)
public class MapManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void importsChoosesKeepsAndDeletesMaps() throws Exception {
        File file = new File(folder.getRoot(), "harbour.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        for (String[] m : new String[][]{{"name", "Harbour"}, {"format", "png"}, {"bounds", "8.5,47.0,9.5,48.0"}}) {
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", m);
        }
        db.execSQL("INSERT INTO tiles VALUES (10, 536, 666, x'00')");
        db.execSQL("INSERT INTO tiles VALUES (12, 2145, 2665, x'00')");
        db.close();
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "no map".getBytes("UTF-8"));

        MapList.start();
        assertEquals(0, MapManager.maps.size());
        // the online overlays of conf/overlays.xml, copied from the assets at the first start
        for (int i = 0; i < 500 && MapManager.overlayFilePaths.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("[Seamarks]", MapManager.overlayFilePaths.toString());
        // imported as the map list does with a picked file
        assertFalse(MapManager.addMapPath(text.getPath()));
        assertTrue(MapManager.addMapPath(file.getPath()));
        assertEquals(1, MapManager.maps.size());
        long id = MapManager.maps.get(0).routeId;

        // the next start reads it back from the database
        MapList.start();
        assertEquals(1, MapManager.maps.size());
        RouteArea map = MapManager.maps.get(0);
        assertEquals(id, map.routeId);
        assertEquals("Harbour", map.name);
        assertEquals(file.getPath(), map.source);
        assertEquals(47000000, map.minLat);
        assertEquals(48000000, map.maxLat);
        assertEquals(8500000, map.minLon);
        assertEquals(9500000, map.maxLon);
        assertEquals(10, map.minZoom);
        assertEquals(12, map.maxZoom);

        // chosen in the list
        MapManager.setCurrentMapId(id);
        assertEquals(file.getPath(), MapManager.getCurrentMapPath());

        // deleted: gone from the list, the current map and the database
        MapManager.removeMap(id);
        assertEquals(0, MapManager.maps.size());
        assertNull(MapManager.currentMap);
        MapList.start();
        assertEquals(0, MapManager.maps.size());
    }
}
