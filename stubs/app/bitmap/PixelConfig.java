package app.bitmap;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import app.graphics.GraphicsProvider;

/**
 * Stand-in for the set-up of the vector map renderer on Android: init binds the graphic factory
 * to the application; the bitmap configs of tiles with and without transparency; the context of a
 * chart plugin whose theme is in use (null: the app's own themes).
 */
public final class PixelConfig {
    public static final Bitmap.Config WITH_ALPHA = Bitmap.Config.ARGB_8888;
    public static final Bitmap.Config WITHOUT_ALPHA = Bitmap.Config.RGB_565;
    public static GraphicsProvider instance;
    public static Context pluginContext;

    public static void init(Application app) {
        GraphicsProvider.INSTANCE.context = app;
        instance = GraphicsProvider.INSTANCE;
    }
}
