/*
 * Records one tile's name, zoom and position together with its bitmap, and orders tiles by
 * ascending sortKey.
 */
package map.bitmap;

import android.graphics.Bitmap;
import android.graphics.Point;

public class CachedBitmap implements Comparable {
	// Position int
	public int x, y, zoom;
	// Position as a point
	public Point point = new Point();
	public double sortKey = 0;
	public String name;
	// Bitmap
	public Bitmap bitmap = null;

	@Override
	public int compareTo(Object other) {
		// The cast throws ClassCastException for anything but a CachedBitmap. Equal sort keys
		// compare as 0.
		CachedBitmap multiTileBitmap = (CachedBitmap) other;
		if (sortKey < multiTileBitmap.sortKey) {
            return -1;
        } else if (sortKey > multiTileBitmap.sortKey) {
            return 1;
        }
        return 0;
	}

	public CachedBitmap(String name, int zoom,int x, int y, double sortKey) {
		this.name = name;
		this.zoom = zoom;
		this.x = x;
		this.y = y;
		// point is a copy of x and y taken here; later changes to x or y do not update it.
		this.point.set(x, y);
		this.sortKey = sortKey;
	}
}
