package app.androidgraphics;

import android.graphics.Paint;

import app.graphics.ShapePaint;

/**
 * Stand-in for the vector map renderer's Android paint.
 */
public class AndroidShapePaint implements ShapePaint {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public boolean isTransparent() {
        return paint.getAlpha() == 0;
    }
}
