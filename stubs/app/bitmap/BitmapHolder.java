package app.bitmap;

import android.graphics.Bitmap;

import app.graphics.Recyclable;
import app.graphics.TileImage;

/**
 * Stand-in for the vector map renderer's Android bitmap: it holds the bitmap that a tile is drawn
 * into or decoded to.
 */
public class BitmapHolder implements Recyclable, TileImage {
    public Bitmap bitmap;

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    /** Lets go of the bitmap. */
    public void returnToPool() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void recycle() {
        returnToPool();
    }
}
