package app.map2;

import android.graphics.Bitmap;
import android.os.Messenger;

import app.tiles.Tile;

import java.util.ArrayList;

/**
 * A tile loader that a TileWorker serves: it holds the queue of tile jobs, fetches a tile's
 * bitmap (and reports it to getReplyTo itself), and keeps fetched tiles in its cache.
 */
public abstract class TileLoaderBase {

    public abstract void addToCache(Tile tile);

    public abstract TileQueue getQueue();

    public abstract Messenger getReplyTo();

    public abstract ArrayList<TileLayer> getListeners();

    public abstract Bitmap fetchBitmap(Tile tile);
}
