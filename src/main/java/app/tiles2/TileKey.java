/*
 * Identifies a tile by its coordinate and overview flag; equality uses both but the hash uses only
 * the tile, so keys differing in the flag share a bucket.
 */
package app.tiles2;

import java.io.File;

import geo.TileCoord;

public class TileKey {

	public final TileCoord tile;
	public final boolean overview;
	public final String key;
	
	public TileKey(TileCoord tile, boolean overview){
		if (tile==null) throw new IllegalArgumentException("tile must not be null");
		this.tile=tile;
		this.overview=overview;
		// Path-like key, e.g. zoom 12, x 2200, y 1343 with a / separator gives 12/2200/1343.
		this.key = ""+tile.zoomLevel+File.separatorChar+tile.tileX+File.separatorChar+tile.tileY;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TileKey)) return false;
		TileKey r = (TileKey)o;
		return overview == r.overview && tile.equals(r.tile);
	}
	
	@Override
	public int hashCode() {
		return tile.hashCode();
	}
	
}
