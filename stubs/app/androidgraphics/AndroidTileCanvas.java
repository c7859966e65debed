package app.androidgraphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import app.graphics.NauticalGeometry;
import app.graphics.ShapePaint;
import app.graphics.TileRenderTarget;

/**
 * Stand-in for the vector map renderer's Android canvas: the canvas that tiles and overlay items
 * are drawn on, with the buffers that shaded images reuse.
 */
public class AndroidTileCanvas implements TileRenderTarget {
    public Canvas canvas;
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public ShadingBuffers shadingBuffers;

    public AndroidTileCanvas() {
        this(new Canvas());
    }

    public AndroidTileCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public void drawPath(NauticalGeometry path, ShapePaint paint) {
        if (!paint.isTransparent()) {
            canvas.drawPath(((AndroidPathGeometry) path).path, ((AndroidShapePaint) paint).paint);
        }
    }

    /** Reused while shaded images are drawn. */
    public static class ShadingBuffers {
        public final Paint alphaPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        public final Bitmap neutralBitmap;
        public final Rect srcRect = new Rect();
        public final Rect dstRect = new Rect();
        public Matrix matrix;
        public final Canvas bufferCanvas = new Canvas();
        public Bitmap bufferBitmap;

        public ShadingBuffers(Object unused) {
            neutralBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            neutralBitmap.eraseColor(0xff808080);
        }
    }
}
