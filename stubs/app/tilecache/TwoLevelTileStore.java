package app.tilecache;

import app.bitmap.BitmapHolder;

/**
 * Stand-in for the vector map renderer's two-level tile cache: memory first, then disk; a tile
 * found on disk is kept in memory again.
 */
public class TwoLevelTileStore extends TileStore {
    public final TileStore first;
    public final TileStore second;

    public TwoLevelTileStore(TileStore first, TileStore second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean contains(Object job) {
        return first.contains(job) || second.contains(job);
    }

    @Override
    public BitmapHolder get(Object job) {
        BitmapHolder bitmap = first.get(job);
        if (bitmap == null) {
            bitmap = second.get(job);
            if (bitmap != null) {
                first.put(job, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    public void put(Object job, BitmapHolder bitmap) {
        first.put(job, bitmap);
        second.put(job, bitmap);
    }

    @Override
    public int getCacheSize() {
        return first.getCacheSize();
    }

    @Override
    public void purge() {
        first.purge();
        second.purge();
    }
}
