package app.bitmap;

import android.graphics.Matrix;

/**
 * Stand-in for the vector map renderer's transformation matrix, which items reuse while they are
 * drawn.
 */
public class TileBuffer {
    public final Matrix matrix = new Matrix();
}
