package de.dortetia.synovia.map.direct;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import map.bitmap.BitmapSource;

/**
 * A raster chart decoded whole into one bitmap (KAP, GeoTIFF), which DirectMap draws through
 * getScaledBitmap: the part of the chart that the view of setSize shows.
 */
public abstract class ChartImage extends BitmapSource {

    private Bitmap view;

    /**
     * The view with the chart's top left corner at (x, y); below scale 1 the view is drawn
     * unscaled, so the chart comes scaled down by it.
     */
    @Override
    public Bitmap getScaledBitmap(int x, int y, double scale) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        if (view == null || view.getWidth() != width || view.getHeight() != height) {
            view = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        view.eraseColor(0);
        Canvas canvas = new Canvas(view);
        float s = scale < 1 ? (float) scale : 1f;
        canvas.scale(s, s);
        canvas.drawBitmap(bitmap, x, y, null);
        return view;
    }
}
