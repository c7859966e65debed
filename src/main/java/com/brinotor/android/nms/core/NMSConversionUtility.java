package com.brinotor.android.nms.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Turns the app's resources into what the native side takes.
 */
public class NMSConversionUtility {

    /**
     * Draws the drawable at its own size (1 pixel when it has none) into a new bitmap.
     */
    public static Bitmap drawableToBitmap(int drawableId) {
        Drawable drawable = JNIHelper.getContext().getResources().getDrawable(drawableId, null);
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Pixels per density-independent pixel of the screen.
     */
    public static float getDensity() {
        return JNIHelper.getContext().getResources().getDisplayMetrics().density;
    }
}
