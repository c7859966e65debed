/*
 * Sets a paint's style and returns a separate copy of the result.
 */
package app.dock;

import android.graphics.Paint;

public final class PaintStyleUtils {

    /**
     * The passed paint is changed as well; the returned copy is independent, so later edits to one
     * do not affect the other.
     */
    public static Paint withStyle(Paint paint, Paint.Style style) {
        paint.setStyle(style);
        return new Paint(paint);
    }
}
