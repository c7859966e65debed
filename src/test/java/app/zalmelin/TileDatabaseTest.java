/*
 * Checks TileDatabase against SQLite files built in a temporary folder. Each file has an info
 * table of minimum and maximum zoom and a tiles table keyed by x, y, z and s. The first test opens
 * such a file directly and reads back its zoom range and a tile. The second hands a file to
 * MapList, which imports it as a RouteArea and draws it.
 */
package app.zalmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.track.MapList;
import app.track.RouteArea;

/** An SQLiteDB tile map imported and drawn; its levels are stored as 17 - zoom; a missing file opens no database. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class TileDatabaseTest {

    /**
     * Holds the tile files; each test builds its own.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsZoomRangeAndTiles() {
        // The file is built and closed before TileDatabase opens it, so the class reads a finished
        // database.
        File file = new File(folder.getRoot(), "map.sqlitedb");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE info (minzoom INTEGER, maxzoom INTEGER)");
        db.execSQL("CREATE TABLE tiles (x INTEGER, y INTEGER, z INTEGER, s INTEGER, image BLOB)");
        // The info row holds stored levels, not zooms: 17 - 12 = 5 and 17 - 3 = 14 give the range
        // [5, 14] asserted below.
        db.execSQL("INSERT INTO info VALUES (12, 3)");
        db.execSQL("INSERT INTO tiles VALUES (8, 5, 13, 0, x'0102')");
        db.close();

        // The second argument is passed as null.
        TileDatabase tiles = new TileDatabase(file.getPath(), null);
        tiles.open(false, "1.0");
        assertEquals(Arrays.asList(5, 14), tiles.getZoomRange());
        try (Cursor c = tiles.db.rawQuery("select image from tiles where x=? and y=? and z=? and s=0 LIMIT 1",
                new String[]{"8", "5", Integer.toString(17 - 4)})) {
            c.moveToFirst();
            assertEquals(2, c.getBlob(0).length);
        }
        tiles.close();

        // No file exists at this path, and open leaves db null instead of creating one.
        TileDatabase missing = new TileDatabase(new File(folder.getRoot(), "none.sqlitedb").getPath(), null);
        missing.open(false, "1.0");
        assertNull(missing.db);
    }

    /** The map list imports the file and the map view draws its tile. */
    @Test
    public void drawsImportedMap() throws Exception {
        File file = new File(folder.getRoot(), "lake.sqlitedb");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE info (minzoom INTEGER, maxzoom INTEGER)");
        db.execSQL("CREATE TABLE tiles (x INTEGER, y INTEGER, z INTEGER, s INTEGER, image BLOB)");
        db.execSQL("INSERT INTO info VALUES (7, 7)");
        // The tile image comes from MapList.redTile, so a red pixel at the drawn map's centre
        // shows that the tile was read and drawn.
        byte[] png = MapList.redTile();
        db.execSQL("INSERT INTO tiles VALUES (536, 357, 7, 0, ?)", new Object[]{png});
        db.close();

        // MapList is started before the import.
        MapList.start();
        RouteArea map = MapList.importMap(file.getPath());
        assertEquals(Color.RED, MapList.show(map, 47635783, 8613281, 10, Color.RED).getPixel(128, 128));
    }
}
