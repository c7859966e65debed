/*
 * Holds decoded tiles in a Hashtable keyed by zoom and tile x/y. It also keeps a view rectangle
 * and margin that a recycling pass uses to pick tiles to drop, and a static list that collects the
 * dropped entries.
 */
package map.bitmap;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Hashtable;

public class BitmapCache {
	/**
	 * Static and shared by all instances, but each constructor replaces it with a new empty list.
	 */
	public static ArrayList<CachedBitmap> recycled = null;

	public Hashtable<CacheKey, CachedBitmap> cache;
	public final CacheKey scratchKey = new CacheKey(0, 0, 0);
	public Rect viewRect = new Rect();
	public int margin = 5;

	public BitmapCache() {
		cache = new Hashtable<BitmapCache.CacheKey, CachedBitmap>();
		recycled = new ArrayList<CachedBitmap>();
	}

	public static class CacheKey {
		public int zoom;
		public int x, y;

		public CacheKey(int zoom, int x, int y) {
			this.zoom = zoom;
			this.x = x;
			this.y = y;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || obj.getClass() != this.getClass()) {
				return false;
			}
			CacheKey cacheKey = (CacheKey) obj;
			if (cacheKey.x != x) {
				return false;
			} else if (cacheKey.y != y) {
				return false;
			} else if (cacheKey.zoom != zoom) {
				return false;
			}
			return true;
		}

		@Override
	    public int hashCode() {
			// Zoom is left out of the hash, so keys that differ only in zoom share a bucket and
			// are told apart by equals. For example, x=3 and y=5 give 3<<16|5 = 196613.
			return x << 16 | y;
		}
	}
}
