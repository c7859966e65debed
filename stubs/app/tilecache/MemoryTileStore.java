/*
 * Holds tiles in an access-ordered map keyed by job.toString() and drops the least recently used
 * tile beyond capacity. A capacity of 0 or a null bitmap stores nothing.
 */
package app.tilecache;

import java.util.LinkedHashMap;
import java.util.Map;

import app.bitmap.BitmapHolder;

/**
 * Stand-in for the vector map renderer's in-memory tile cache: the last capacity tiles used.
 */
public class MemoryTileStore extends TileStore {
    public final int capacity;
    public final LinkedHashMap<String, BitmapHolder> tiles;

    public MemoryTileStore(final int capacity) {
        this.capacity = capacity;
        this.tiles = new LinkedHashMap<String, BitmapHolder>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, BitmapHolder> eldest) {
                return size() > capacity;
            }
        };
    }

    @Override
    public synchronized boolean contains(Object job) {
        return tiles.containsKey(job.toString());
    }

    @Override
    public synchronized BitmapHolder get(Object job) {
        return tiles.get(job.toString());
    }

    @Override
    public synchronized void put(Object job, BitmapHolder bitmap) {
        if (capacity > 0 && bitmap != null) {
            tiles.put(job.toString(), bitmap);
        }
    }

    @Override
    public int getCacheSize() {
        return capacity;
    }

    @Override
    public synchronized void purge() {
        tiles.clear();
    }
}
