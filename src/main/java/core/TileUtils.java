package core;

import app.geo2.TileMath;

/**
 * Tile rows, columns and pixel offsets on the spherical Mercator map, and on the ellipsoidal one
 * where the name says Mercator.
 */
public class TileUtils {

    public static int latToTileMercator(int zoomLevel, float latitude) {
        return TileMath.mercatorTileY(zoomLevel, latitude);
    }

    public static int latToTile(int zoomLevel, float latitude) {
        return TileMath.latToTileYInt(zoomLevel, latitude);
    }

    public static int lonToTile(int zoomLevel, float longitude) {
        return TileMath.lonToTileXInt(zoomLevel, longitude);
    }

    public static int lonToTilePixel(int zoomLevel, float longitude, int tileSize) {
        return TileMath.lonToPixelOffset(zoomLevel, longitude, tileSize);
    }

    public static int latToTilePixel(int zoomLevel, float latitude, int tileSize) {
        return TileMath.latToPixelOffset(zoomLevel, latitude, tileSize);
    }

    public static int latToTilePixelMercator(int zoomLevel, float latitude, int tileSize) {
        return TileMath.mercatorYOffset(zoomLevel, latitude, tileSize);
    }

    /** Latitude of the top border of the tile row. */
    public static double tileToLatMercator(int tileY, int zoomLevel) {
        return TileMath.pixelYToLatDegrees(tileY, zoomLevel);
    }
}
