package app.tilecache;

import app.bitmap.BitmapHolder;

/**
 * Stand-in for the vector map renderer's cache of rendered tiles. A tile is stored under its
 * render job, whose toString names the tile, the map and the theme that drew it.
 */
public abstract class TileStore {

    public abstract boolean contains(Object job);

    public abstract BitmapHolder get(Object job);

    public abstract void put(Object job, BitmapHolder bitmap);

    /** How many tiles the first level holds. */
    public abstract int getCacheSize();

    /** Drops every stored tile. */
    public abstract void purge();

    public void clear() {
        purge();
    }

    public void release() {
        purge();
    }
}
