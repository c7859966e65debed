/*
 * Plain holder for a labelled tile position with its minimum and maximum GeoPoints and a float
 * bounds rectangle.
 */
package app.maptiles;

import android.graphics.Rect;
import android.graphics.RectF;

import app.geo.GeoPoint;

/** Areas defined by Tile Bounds
 */
public class TileBounds {
    public String label;
    public int tileX;
    public int tileY;
    public GeoPoint maxPoint;
    public GeoPoint minPoint;
    public RectF bounds;

    public TileBounds() {
        new Rect();
        bounds = new RectF();
    }
}
