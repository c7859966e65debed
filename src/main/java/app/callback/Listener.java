package app.callback;

import android.graphics.Bitmap;

import app.tiles.Tile;

/**
 * Hears of a tile loader's tiles and layers.
 */
public interface Listener {

    void onTileLoaded(Tile tile);

    void onLayersChanged();

    Bitmap getTileBitmap(Tile tile);
}
