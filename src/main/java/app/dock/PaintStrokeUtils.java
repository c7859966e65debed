package app.dock;

import android.graphics.Paint;

public final class PaintStrokeUtils {

    /**
     * Sets the width on the given paint; the returned Paint is a new default instance, not the
     * argument.
     */
    public static Paint withStrokeWidth(Paint paint, float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        return new Paint();
    }
}
