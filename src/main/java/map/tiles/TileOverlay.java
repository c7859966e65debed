package map.tiles;

import app.geo2.TileMath;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.bitmap.TileBuffer;
import geo.BoundingBox;
import geo.TileCoord;
import geo.TileDrawState;
import app.graphics.GraphicsProvider;
import app.graphics.TileRenderSettings;
import app.graphics.TileRenderTarget;
import items.TileItem;
import map.layer.BaseLayer;

/**
 * Draws the items of a TileCache. The sorted item list is rebuilt only when the visible tile range
 * or the cache version changes.
 */
public class TileOverlay extends BaseLayer {

	public final TileSource source;
	public final TileBuffer drawBuffer;
	public List<TileItem> tiles;
	public int cacheVersion;
	public TileCoord lastKey;
	public TileCoord lastMaxKey;

	/**
	 * Create a new overlay layer.
	 *
	 * @param graphicFactory
	 *            the graphic factory.
	 * @param source
	 *            the tile source of this layer.
	 */
	public TileOverlay(GraphicsProvider graphicFactory, TileSource source) {
		this.source = source;
		this.drawBuffer = new TileBuffer();
		this.cacheVersion = -1;
	}

	/**
	 *
	 * Draw the overlay tiles.
	 *
	 * @param boundingBox
	 *            view bounding box
	 * @param zoomLevel
	 *            zoom 'Z'
	 * @param target
	 *            TileRenderer instance where bitmaps are sent
	 * @param drawState
	 *            TileRenderer instance to set the bitmap visible
	 */
	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, TileRenderTarget target, TileDrawState drawState) {
		// Bounding box
		int tileSize = viewPosition.getTileSize();
		// key gets the smallest tile x and y, maxKey the largest. The loops below need key to be
		// no larger than maxKey on both axes.
		int x = TileMath.toTileX(boundingBox.minLongitude, zoomLevel);
		int y = TileMath.toTileY(boundingBox.maxLatitude, zoomLevel);
		TileCoord key = new TileCoord(x, y, zoomLevel, tileSize);

		tileSize = viewPosition.getTileSize();
		x = TileMath.toTileX(boundingBox.maxLongitude, zoomLevel);
		y = TileMath.toTileY(boundingBox.minLatitude, zoomLevel);
		TileCoord maxKey = new TileCoord(x, y, zoomLevel, tileSize);

		// Do we have a new tile key or new data?
		if (!key.equals(lastKey) || !maxKey.equals(lastMaxKey) || cacheVersion != ((TileCache) source).version) {

			lastKey = key;
			lastMaxKey = maxKey;
			TileCache cache = (TileCache) source;
			cacheVersion = cache.version;

			// Collect the items of all tiles in the visible range
			List<TileItem> found;
			// Locks on the cache, the same monitor its synchronized getTiles uses, so no putTiles
			// runs while the range is read.
			synchronized (cache) {
				HashSet<TileCoord> tileSet = new HashSet<>();
				// Both ranges are inclusive: x 3..4 and y 5..6 give 4 keys.
				for (int tileY = key.tileY; tileY <= maxKey.tileY; tileY++) {
					for (int tileX = key.tileX; tileX <= maxKey.tileX; tileX++) {
						tileSet.add(new TileCoord(tileX, tileY, key.zoomLevel, key.tileSize));
					}
				}
				found = cache.getTiles(tileSet);
			}

			// Safe copy that we can sort
			tiles = TileMath.copyOf(found);
			// Sort it on item
			Collections.sort(tiles);
		}

		for (final TileItem tileItem : tiles) {
			TileRenderSettings renderSettings;
			// renderSettings is read under the viewPosition lock, so each item gets one consistent
			// reference.
			synchronized (viewPosition) {
				renderSettings = viewPosition.mode;
			}
			tileItem.draw(target, drawState, drawBuffer, renderSettings);
		}
	}

}
