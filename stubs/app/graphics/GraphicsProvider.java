package app.graphics;

import android.content.Context;

/**
 * Stand-in for the vector map renderer's graphic factory on Android: the one instance that holds
 * the application context the renderer and its caches work in.
 */
public class GraphicsProvider {
    public static final GraphicsProvider INSTANCE = new GraphicsProvider();

    public Context context;
}
