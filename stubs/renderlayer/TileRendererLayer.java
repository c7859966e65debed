package renderlayer;

import app.bitmap.TileBuffer;
import app.graphics.GraphicsProvider;
import app.render3.ZoomControl;
import app.tilecache.TileStore;
import app.tiles2.TileKey;
import datastore.MapDataStore;
import map.layer.TileLayer;

/**
 * Stand-in for the vector map renderer's map layer that renders the tiles of a store at a map
 * position. The app draws through the tile renderer (MapTileLayer); this layer only keeps its
 * set-up: the store, the theme it was given and whether it was added to a map.
 */
public class TileRendererLayer extends TileLayer<TileKey> {
    public final MapDataStore store;
    public final GraphicsProvider graphicFactory;
    public app.render2.RenderJob renderTheme;
    public boolean added;

    public TileRendererLayer(TileStore tileCache, MapDataStore store, ZoomControl position, GraphicsProvider graphicFactory) {
        super(tileCache, position, new TileBuffer(), false);
        this.store = store;
        this.graphicFactory = graphicFactory;
    }

    public void onAdd() {
        added = true;
    }
}
