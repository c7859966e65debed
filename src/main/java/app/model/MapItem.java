package app.model;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;

/**
 * Plain data holder; kind starts at 0 and every reference starts null.
 */
public class MapItem {
    public Point anchor;
    public Bitmap icon;
    public int kind = 0;
    public String label;
    public Path outline;
    public Point offset;
    public double rotation;
    public int[] values;
}
