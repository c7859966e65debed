package map.bitmap;

import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import map.bitmap.BitmapCache.CacheKey;

/**
 * Recycles bitmaps at the given zoom that lie outside a square of margin tiles around (tileX,
 * tileY). Columns wrap at 1 << zoom tiles.
 */
public class RecycleThread extends Thread {

	public final BitmapCache cache;
	public final int tileX;
	public final int tileY;
	public final int zoom;

	public RecycleThread(BitmapCache cache, int tileX, int tileY, int zoom) {
		super();
		this.cache = cache;
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoom = zoom;
	}

	@Override
	public void run() {
		// Set the current viewport
		this.cache.viewRect.set(tileX - this.cache.margin, tileY - this.cache.margin, tileX + this.cache.margin, tileY
				+ this.cache.margin);

		// Collect the keys that need to be deleted
		ArrayList<CacheKey> deleteKeys = new ArrayList<BitmapCache.CacheKey>();
		
		Iterator<Map.Entry<CacheKey, CachedBitmap>> it;
		
		// Always access cache serialized.
		synchronized (this.cache.cache){		
			int recycleImageCount = 0;
			
			it = this.cache.cache.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<CacheKey, CachedBitmap> multibitmap = it.next();
				
				CacheKey key = multibitmap.getKey();
				
				int x = key.x;
				int y = key.y;
				
				// Check for the X position being outside the parent rectangle
				if (this.cache.viewRect.left < 0 && x + this.cache.margin > (1 << zoom)) {
					x = x - (1 << zoom);
				} else if (this.cache.viewRect.right > (1 << zoom) && x - this.cache.margin < 0) {
					x = x + (1 << zoom);
				}
				
				// Only tiles of the current zoom level are recycled
				if (key.zoom == zoom) {
					// Check if the tile ended up inside the viewport
					if (x >= this.cache.viewRect.left) {
						if (this.cache.viewRect.left >= (1 << zoom)) {
							x = x + (1 << zoom);
						}
						
						if (x < this.cache.viewRect.right && y >= this.cache.viewRect.top && y < this.cache.viewRect.bottom) {
							continue;
						}
					}
					
					CachedBitmap recycleImage = multibitmap.getValue();
					if (recycleImage != null) {
						if (recycleImage.bitmap != null) {
							recycleImage.bitmap.recycle();
							recycleImage.bitmap = null;
							
							recycleImageCount += 1;
						}
					}
					
					// Every entry removed at this zoom goes on the shared recycled list, even if
					// its bitmap was already null.
					BitmapCache.recycled.add(recycleImage);
					
					// Save this image so it will be removed
					deleteKeys.add(key);
				}
			}
			
			// Delete and garbage collect
			if (recycleImageCount > 0) {
				// Now remove all items to be deleted
				Iterator<CacheKey> it2 = deleteKeys.iterator();
				
				while (it2.hasNext()) {
					CacheKey key = it2.next();
					this.cache.cache.remove(key);
				}

				// Garbage collect
				if (Build.VERSION.SDK_INT < 21) {
					System.gc();
				}
			}
		}
	}
}
