/*
 * Returns shaded tile images from a TileStore, which openStore rebuilds whenever the enabled flag,
 * directory or scheduler change. getTile finds the entry for a grid position. When the requested
 * size exceeds the entry's level from SimpleShadingAlgorithm.levelOf, the entry is loaded through
 * a LoadFuture run on the store's executor. Otherwise it is loaded directly with entry.load().
 * Either way the call blocks until the image is ready.
 */
package app.tiles.loader;

import app.graphics.GraphicsProvider;
import app.graphics.TileImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Provides tile images from a tile store that is rebuilt when its configuration changes.
 */
public class TileLoader {

    /**
     * Store built by the last openStore call, reused while its configuration matches.
     */
    public TileStore store;
    public boolean enabled = true;
    public final GraphicsProvider source;
    public File directory;
    public TaskScheduler scheduler;

    public TileLoader(File directory, TaskScheduler scheduler, GraphicsProvider source) {
        this.source = source;
        this.directory = directory;
        this.scheduler = scheduler;
    }

    /**
     * Returns null when no store can be opened or the position has no entry; an exception thrown
     * by the load reaches the caller as ExecutionException.
     */
    public TileImage getTile(int column, int row, double tileWidth, double tileHeight)
            throws InterruptedException, ExecutionException {
        TileImage rc = null;

        TileStore store = openStore();
        if (store == null) return null;

        TileStore.TileEntry entry = store.entries.get().get(new TileStore.TileKey(column, row));
        if (entry != null) {

            Object future = null;

            if (entry.store.enabled) {

                // Determine tile level.
                double loadThreshold = ((SimpleShadingAlgorithm)entry.store.scheduler).levelOf(entry);

                // Tile visible at the requested detail level?
                if (tileWidth > loadThreshold || tileHeight > loadThreshold) {

                    // Tile is already loading?
                    if (entry.pending != null) {
                        // pending is weak, so get() returns null once the earlier future has been
                        // collected, and a new LoadFuture is then created.
                        future = entry.pending.get();
                    }

                    // Return future.
                    if (future instanceof TileStore.LoadFuture) {
                        future = (TileStore.LoadFuture) future;
                    }
                    // Tile is waiting: wrap it in a new future.
                    else if (future instanceof TileStore.WaitingTile) {
                        TileStore.WaitingTile tile = (TileStore.WaitingTile)future;

                        // Create future.
                        future = entry.store.new LoadFuture(entry, tile);
                        entry.pending = new WeakReference<Future<TileImage>>((TileStore.LoadFuture)future);

                        // Add the waiting tile to the store's waiting list.
                        if (entry.store.waiting.count > 0) {
                            synchronized (entry.store.waiting.items) {
                                entry.store.waiting.items.add(tile);
                            }
                        }
                    }
                    else {
                        // Create future.
                        future = entry.store.new LoadFuture(entry);
                        entry.pending = new WeakReference<Future<TileImage>>((TileStore.LoadFuture)future);
                    }

                    // Add tile to tile loader.
                    entry.store.executor.submit((TileStore.LoadFuture)future);
                }
                else {
                    future = entry.load();
                }
            }
            else {
                future = entry.load();
            }

            // Blocks the calling thread until the image is loaded.
            rc = ((Future<TileImage>)future).get();
        }

        return rc;
    }

    public final TileStore openStore() {
        TileStore store = this.store;
        // With no directory or scheduler, the cached store is dropped as well.
        if (directory == null || scheduler == null) {
            this.store = null; return null;
        }

        // The grid is fixed at 4 by 4 tiles, so only the other settings can trigger a rebuild.
        int tileWidth = 4;
        int tileHeight = 4;

        if (store != null) {

            // Check if store configuration changed.
            if (!(store != null
                    && (enabled == store.enabled)
                    && !(tileWidth != store.gridWidth)
                    && !(tileHeight != store.gridHeight)
                    && directory.equals(store.directory)
                    && scheduler.equals(this.store.scheduler))) {

                store = null;
            }
        }

        if (store == null) {
            store = new TileStore(directory,enabled,source, scheduler, tileWidth,tileHeight);
            this.store = store;
        }

        return store;
    }
}
