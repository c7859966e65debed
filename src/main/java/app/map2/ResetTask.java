package app.map2;

/**
 * Drops the rendered tiles of a loader after its map was reset; runs on its own thread, since the
 * tile cache may be on disk.
 */
public class ResetTask implements Runnable {
    public final TileLoader loader;

    public ResetTask(TileLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (loader.tileCache != null) {
            loader.tileCache.purge();
        }
    }
}
