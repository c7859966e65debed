/*
 * Builds an MBTiles file by hand with SQLite, then reads it back through MbTilesHolder and
 * UtfGrid, and draws a file made by MapList. The first test writes the metadata, tiles, grids and
 * grid_data tables and closes that connection. It then opens the holder, reads metadata, zoom
 * levels, a tile, a scaled tile and the grid, and closes the holder last. The second test leaves
 * writing, import and drawing to MapList and checks only the centre pixel.
 */
package mbtiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.track.MapList;
import app.track.RouteArea;

/** An MBTiles map imported, chosen and drawn; its metadata, zoom levels, a tile, a tile made from its parent, and the UTFGrid of a tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MbTilesTest {

    /**
     * Each test gets a fresh directory that is deleted afterwards, so no written .mbtiles file
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsMetadataTilesAndGrid() throws Exception {
        File file = new File(folder.getRoot(), "map.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("CREATE TABLE grids (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, grid BLOB)");
        db.execSQL("CREATE TABLE grid_data (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, key_name TEXT, key_json TEXT)");
        // Bounds are stored as one comma-separated string and come back as four doubles in the
        // same order.
        String[][] meta = {{"name", "Harbour"}, {"format", "png"}, {"bounds", "8.5,47.0,9.5,48.0"}};
        for (String[] m : meta) {
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", m);
        }
        // These exact PNG bytes are compared with what getTile returns, so the tile must come back
        // unchanged.
        byte[] png = MapList.redTile();
        ContentValues tile = new ContentValues();
        // A single tile at zoom 10 makes 10 the only zoom level the holder can report.
        tile.put("zoom_level", 10);
        tile.put("tile_column", 536);
        tile.put("tile_row", 666);
        tile.put("tile_data", png);
        db.insert("tiles", null, tile);
        // one grid character a 4 pixel block: '!' (33) names key 1, the restaurant
        ByteArrayOutputStream grid = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(grid)) {
            // The 64 copies of '!' form one grid row, stored deflated. The keys array puts "1" at
            // index 1, so the decoded index turned into a string equals the key_name in grid_data.
            out.write(("{\"grid\":[\"" + String.join("", Collections.nCopies(64, "!")) + "\"],\"keys\":[\"\",\"1\"]}").getBytes("UTF-8"));
        }
        db.execSQL("INSERT INTO grids VALUES (10, 536, 666, ?)", new Object[]{grid.toByteArray()});
        // This row has the same zoom, column and row as the grid, and its key_name '1' ties it to
        // the grid's key.
        db.execSQL("INSERT INTO grid_data VALUES (10, 536, 666, '1', '{\"name\":\"Harbour Inn\"}')");
        // The writing connection is closed before MbTilesHolder opens the same file.
        db.close();

        MbTilesHolder holder = new MbTilesHolder(file.getPath(), null);
        holder.open(false);
        MbTilesMetadata metadata = holder.loadMetadata("1.2");
        assertEquals("Harbour", metadata.name);
        assertArrayEquals(new double[]{8.5, 47.0, 9.5, 48.0}, metadata.bounds, 0);
        assertEquals(Collections.singletonList(10), holder.getZoomLevels());
        assertArrayEquals(png, holder.getTile(536, 666, 10));
        // zoom 11 has no tiles: the quarter of the zoom 10 tile that covers it is stretched
        Bitmap scaled = holder.getScaledTile(1073, 1333, 11, 1);
        // Column 1073 and row 1333 at zoom 11 halve to 536 and 666 at zoom 10, the stored tile.
        // The result is still 256 pixels wide, and its centre is red because the whole source tile
        // is red.
        assertEquals(256, scaled.getWidth());
        assertEquals(Color.RED, scaled.getPixel(128, 128));

        UtfGrid.Grid decoded = UtfGrid.decode(holder.getGrid(10, 536, 666));
        // With 4-pixel cells, 64 cells span 256 pixels, and pixel (1,1) falls in the first cell.
        // Its '!' (33) decodes to index 1 under UTFGrid's rule of subtracting 32.
        String key = Integer.toString(UtfGrid.getKeyIndex(256, 1, 1, decoded, 4));
        assertEquals("{\"name\":\"Harbour Inn\"}", holder.getGridData(10, 536, 666).get(key));
        // Closed after the last read from the holder.
        holder.close();
    }

    /** The map list imports the file and the map view draws its tile. */
    @Test
    public void drawsImportedMap() throws Exception {
        File file = MapList.lakeMbtiles(folder.getRoot(), MapList.redTile());

        // start is called before the map is imported, the order in which the test calls them.
        MapList.start();
        RouteArea map = MapList.importMap(file.getPath());
        // Only the centre pixel is checked; with an all-red tile, any part of it that is drawn is
        // red.
        assertEquals(Color.RED, MapList.show(map, 47635783, 8613281, 10, Color.RED).getPixel(128, 128));
    }
}
