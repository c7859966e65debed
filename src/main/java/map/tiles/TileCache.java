package map.tiles;

import app.geo2.TileMath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.lru.LruMap;
import geo.TileCoord;
import items.TileItem;

/**
 * A cache for lists of tile items with LRU policy.
 */
public class TileCache extends LruMap<TileCoord, List<TileItem>> implements TileSource {
	/**
	 * Raised by every putTiles, including one that replaces a key. Overlays compare it to decide
	 * when to rebuild.
	 */
	public int version;
	public Set<TileCoord> pendingKeys;

	/**
	 * Create a new tile cache.
	 *
	 * @param capacity
	 *            the maximum number of entries in the cache.
	 */
	public TileCache(int capacity) {
		super(capacity);
		this.pendingKeys = new HashSet<TileCoord>();
	}

	/**
	 * Return the tile items stored for the given keys.
	 *
	 * @param tileSet
	 *            the keys to look up.
	 * @return all items found for these keys.
	 */
	@Override
	public final synchronized List<TileItem> getTiles(Set<TileCoord> tileSet) {
		// The caller's set is kept as is and holds the last requested range.
		this.pendingKeys = tileSet;
		List<TileItem> tileItems = new ArrayList<TileItem>();
		for (TileCoord tileCoord : this.pendingKeys) {
			// Is there an item for this key?
			if (containsKey(tileCoord)) {
				List<TileItem> dids = get(tileCoord);
				tileItems.addAll(dids);
			}
		}
		return tileItems;
	}

	/**
	 * Add a list of tile items to the cache.
	 *
	 * @param key
	 *            the identifier of the tile.
	 * @param list
	 *            the items to be added.
	 */
	public synchronized void putTiles(TileCoord key, List<TileItem> list) {
		put(key, TileMath.copyOf(list));
		version++;
	}

	/**
	 * Whether the labels of the tile have been stored (none counts).
	 */
	public synchronized boolean isReady(TileCoord tile) {
		return containsKey(tile);
	}

	/**
	 * Size limit: with capacity 100, inserting the 101st entry makes this return true and drops
	 * the eldest entry.
	 */
	@Override
	public boolean removeEldestEntry(Map.Entry<TileCoord, List<TileItem>> eldest) {
		return this.size() > this.capacity;
	}
}
