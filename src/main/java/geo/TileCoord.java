package geo;

import app.geo2.TileMath;

/** A map tile: column, row, zoom level and size in pixels. */
public class TileCoord {

    public final int tileX;
    public final int tileY;
    public final byte zoomLevel;
    public final int tileSize;

    public TileCoord(int tileX, int tileY, byte zoomLevel, int tileSize) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
        this.tileSize = tileSize;
    }

    /** The area that the tile covers. */
    public BoundingBox getBoundingBox() {
        return new BoundingBox(TileMath.tileYToLatitude(tileY + 1, zoomLevel), TileMath.tileXToLongitude(tileX, zoomLevel),
                TileMath.tileYToLatitude(tileY, zoomLevel), TileMath.tileXToLongitude(tileX + 1, zoomLevel));
    }

    /** The pixel position of the top left corner in the whole map. */
    public TileDrawState origin() {
        return new TileDrawState((double) tileX * tileSize, (double) tileY * tileSize);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TileCoord)) {
            return false;
        }
        TileCoord other = (TileCoord) obj;
        return tileX == other.tileX && tileY == other.tileY && zoomLevel == other.zoomLevel && tileSize == other.tileSize;
    }

    @Override
    public int hashCode() {
        return ((tileX * 31 + tileY) * 31 + zoomLevel) * 31 + tileSize;
    }

    @Override
    public String toString() {
        return "x=" + tileX + ", y=" + tileY + ", z=" + zoomLevel;
    }
}
