/*
 * A mutable record for one drawable map item: anchor and offset points, coordinate and value
 * arrays, icon, outline path, rotation and text labels.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;

public class MapItem {
    public Point anchor;
    public int[] coords;
    public Bitmap icon;
    public int index;
    public int kind = 0;
    public String label;
    public Path outline;
    public Point offset;
    public double rotation;
    public String text;
    public int turnValue;
    public int[] values;
}
