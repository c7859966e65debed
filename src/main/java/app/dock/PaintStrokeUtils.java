package app.dock;

import android.graphics.Paint;

public final class PaintStrokeUtils {

    /**
     * Sets the width on the given paint and returns a copy of it.
     */
    public static Paint withStrokeWidth(Paint paint, float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        return new Paint(paint);
    }
}
