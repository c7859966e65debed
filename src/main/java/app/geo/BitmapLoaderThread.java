/*
 * Loads the directory into the cache on its own thread, then sends message 0 through the handler;
 * it is sent even when loading stopped early, since loadDirectory catches its own failures.
 */
package app.geo;

import android.os.Handler;

import java.io.File;

public class BitmapLoaderThread extends Thread {

    public final BitmapCache    cache;
    public final File           directory;
    public final Handler        handler;

    public BitmapLoaderThread(BitmapCache p_cache, File p_directory, Handler p_handler) {
	cache = p_cache;
	directory = p_directory;
	handler = p_handler;
    }

    @Override
    public void run() {
	cache.loadDirectory(directory);
	// Tell GUI that we finished
	handler.sendEmptyMessage(0);
    }

}
