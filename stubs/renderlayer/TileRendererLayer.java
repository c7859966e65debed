/*
 * Draws every tile covering the box at the given zoom, top row first, taking each bitmap from the
 * tile cache or rendering it with MapTileLayer and caching it, then placing it relative to
 * topLeft; without a view position nothing is drawn.
 */
package renderlayer;

import app.androidgraphics.AndroidTileCanvas;
import app.bitmap.BitmapHolder;
import app.bitmap.TileBuffer;
import app.geo2.TileMath;
import app.graphics.GraphicsProvider;
import app.graphics.TileRenderTarget;
import app.render3.RenderJob;
import app.render3.ZoomControl;
import app.tilecache.TileStore;
import app.tiles2.TileKey;
import datastore.MapDataStore;
import geo.BoundingBox;
import geo.TileCoord;
import geo.TileDrawState;
import map.layer.TileLayer;

/**
 * Stand-in for the vector map renderer's map layer that renders the tiles of a store at a map
 * position: it draws the tiles of a bounding box with the tile renderer (MapTileLayer), through
 * its tile cache.
 */
public class TileRendererLayer extends TileLayer<TileKey> {
    public final MapDataStore store;
    public final GraphicsProvider graphicFactory;
    public final MapTileLayer renderer;
    public app.render2.RenderJob renderTheme;
    public boolean added;

    public TileRendererLayer(TileStore tileCache, MapDataStore store, ZoomControl position, GraphicsProvider graphicFactory) {
        super(tileCache, position, new TileBuffer(), false);
        this.store = store;
        this.graphicFactory = graphicFactory;
        this.renderer = new MapTileLayer(store, graphicFactory, tileCache, null, true, false, null);
    }

    public void onAdd() {
        added = true;
    }

    @Override
    public void draw(BoundingBox box, byte zoom, TileRenderTarget target, TileDrawState topLeft) {
        if (viewPosition == null) {
            return;
        }
        int size = viewPosition.getTileSize();
        for (int y = TileMath.toTileY(box.maxLatitude, zoom); y <= TileMath.toTileY(box.minLatitude, zoom); y++) {
            for (int x = TileMath.toTileX(box.minLongitude, zoom); x <= TileMath.toTileX(box.maxLongitude, zoom); x++) {
                TileCoord tile = new TileCoord(x, y, zoom, size);
                RenderJob job = new RenderJob(tile, store, renderTheme, viewPosition, 1.0F, true, false);
                BitmapHolder bitmap = tileCache.get(job);
                if (bitmap == null) {
                    bitmap = renderer.executeJob(job);
                    tileCache.put(job, bitmap);
                }
                TileDrawState origin = tile.origin();
                ((AndroidTileCanvas) target).canvas.drawBitmap(bitmap.bitmap, (float) (origin.x - topLeft.x), (float) (origin.y - topLeft.y), null);
            }
        }
    }
}
