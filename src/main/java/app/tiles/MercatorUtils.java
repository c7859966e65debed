package app.tiles;

import app.geo2.TileMath;

/** Tile column and row of a position on the spherical Mercator map. */
public class MercatorUtils {

    public static int lonToTileX(int zoom, float longitude) {
        return TileMath.lonToTileXInt(zoom, longitude);
    }

    public static int latToTileY(int zoom, float latitude) {
        return TileMath.latToTileYInt(zoom, latitude);
    }
}
