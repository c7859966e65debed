package map.layer;

import app.bitmap.TileBuffer;
import app.render3.RenderSettings;
import app.render3.ZoomControl;
import app.tilecache.TileStore;
import app.tiles2.TileKey;
import app.tiles2.TileQueue;

/**
 * Abstract base class for tile layers.
 */
public abstract class TileLayer<T extends TileKey> extends BaseLayer {
	public final TileStore tileCache;
	public final ZoomControl mapPosition;
	public final boolean cacheEnabled;
	public TileQueue<T> tileLayer;

	/**
	 * @param tileCache       the tile cache, must not be null.
	 * @param mapViewPosition the map view position, must not be null.
	 */
	public TileLayer(TileStore tileCache, ZoomControl mapViewPosition, TileBuffer bitmap, boolean isTransparent) {
		super();

		if (tileCache == null) {
			throw new IllegalArgumentException("tileCache must not be null");
		} else if (mapViewPosition == null) {
			throw new IllegalArgumentException("mapViewPosition must not be null");
		}

		this.tileCache = tileCache;
		this.mapPosition = mapViewPosition;

		// Always true here, so a non-null position always creates a queue.
		cacheEnabled = true;
	}

	@Override
	public void setViewPosition(RenderSettings viewPositionIn) {
		// Same monitor as BaseLayer.setViewPosition, so the nested synchronized call re-enters
		// instead of blocking.
		synchronized(this) {
			super.setViewPosition(viewPositionIn);
	
			if (viewPositionIn != null && cacheEnabled) {
				// A new queue is built on every call and the previous one is dropped.
				tileLayer = new TileQueue<T>(mapPosition, viewPositionIn);
			}else {
				// A null position clears the queue.
				tileLayer = null;
			}
		}
	}
}
