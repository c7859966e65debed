package app.geo2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;

import app.geo.GeoBounds;
import geo.GeoCoord;
import geo.TileCoord;

/** The tile maths of the map sources, destination points, and the codes of route turns. */
public class TileMathTest {

    @Test
    public void positionToTileAndBack() {
        // Berlin at zoom 10 lies in column 550, row 335 of the OSM grid.
        int[] tile = TileMath.latLonToTile(52520000, 13405000, 10, null);
        assertArrayEquals(new int[] { 335, 550 }, tile);
        assertEquals(550, TileMath.lonToTileX(10, 13.405f));
        assertEquals(335, TileMath.latToTileY(10, 52.52f));
        assertEquals(TileMath.tileX(10, 13.405f), (int) TileMath.tileCoordX(10, 13.405f));
        // The pixel offset inside the tile is the fraction of the column.
        float column = TileMath.lonToTileXFloat(10, 13.405f);
        assertEquals(Math.round((column - 550) * 256), TileMath.pixelX(10, 13.405f, 256));
        // The tile's bounds hold the position, both as TileMath gives them and as a TileCoord.
        GeoBounds bounds = TileMath.tileToBoundingBox(tile, 10);
        assertTrue(bounds.contains(52520000, 13405000));
        assertTrue(new TileCoord(550, 335, (byte) 10, 256).getBoundingBox().contains(new GeoCoord(52.52, 13.405)));
        // Row 0 starts at the Mercator limit; the ellipsoidal row of Yandex lies further south.
        assertEquals(85.0511, TileMath.tileYToLatitude(0, 5), 1e-4);
        assertEquals(336, TileMath.tileYYandex(10, 52.52f));
        // Columns and rows stay inside the map at its edges.
        assertEquals(1023, TileMath.lonToTileX(180.0, (byte) 10));
        assertEquals(1023, TileMath.latToTileY(-90.0, (byte) 10));
    }

    @Test
    public void destinationAndOffsetInNauticalMiles() {
        PointF target = TileMath.destinationPoint(54.0, 10.0, 45.0, 60.0, null);
        PointF back = TileMath.rangeAndBearing(54.0, 10.0, target.y, target.x, null);
        assertEquals(60.0, back.x, 0.01);
        assertEquals(45.0, back.y, 0.01);
        // Due east: the latitude stays, 30 nm at 54 N are about 0.85 degrees of longitude.
        PointF east = TileMath.projectPoint(54.0, 10.0, 90.0, 30.0, null);
        assertEquals(54.0, east.y, 1e-4);
        assertEquals(10.85, east.x, 0.01);
        // Across the antimeridian the short way: from 179 E to 179 W is 2 degrees east.
        PointF wrap = TileMath.computeOffsetPoint(0.0, 179.0, 0.0, -179.0, null);
        assertEquals(90.0, wrap.y, 1e-6);
        assertEquals(120.0, wrap.x, 1e-3);
    }

    @Test
    public void turnCodesRoundTrip() {
        for (int command = 1; command <= 15; command++) {
            int direction = command == 13 || command == 14 ? 3 : 0;
            assertArrayEquals(new int[] { command, direction },
                    TileMath.parseCoords(TileMath.encodeIcon(new int[] { command, direction })));
        }
        assertEquals("RNLB-3", TileMath.commandToCode(14, 3));
    }
}
