package datastore;

import geo.BoundingBox;
import geo.GeoCoord;
import geo.TileCoord;
import geo2.StringTokens;

/**
 * A source of vector map data for the tile renderer: its bounds and start position, whether it
 * covers a tile, and the points and areas (StringTokens: items, separator) that fall on a tile.
 */
public abstract class MapDataStore {

    /** The language that names are wanted in, or null for the map's own. */
    public String preferredLanguage;

    public abstract BoundingBox getBounds();

    public abstract void dispose();

    /** When the data of this tile expires, in ms since the epoch; 0 for never. */
    public abstract long getValidity(TileCoord tileCoord);

    public abstract StringTokens queryFeatures(TileCoord tileCoord);

    public abstract GeoCoord getCoverage();

    public abstract Byte getZoomLevel();

    public abstract boolean supportsTile(TileCoord tileCoord);
}
