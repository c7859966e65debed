package app.render3;

import datastore.MapDataStore;
import geo.TileCoord;

/**
 * Stand-in for the vector map renderer's render job: one tile of one map store, drawn with one
 * theme and display settings. Its toString names all of these, so that tile caches can key by it.
 */
public class RenderJob {
    public final TileCoord tile;
    public final MapDataStore store;
    public final app.render2.RenderJob theme;
    public final RenderSettings settings;
    public final float textScale;
    public final boolean transparent;
    public final boolean labelsOnly;
    /** Set when only the labels of a tile already cached are wanted again. */
    public boolean refreshLabels;

    public RenderJob(TileCoord tile, MapDataStore store, app.render2.RenderJob theme, RenderSettings settings,
                     float textScale, boolean transparent, boolean labelsOnly) {
        this.tile = tile;
        this.store = store;
        this.theme = theme;
        this.settings = settings;
        this.textScale = textScale;
        this.transparent = transparent;
        this.labelsOnly = labelsOnly;
    }

    @Override
    public String toString() {
        return tile.zoomLevel + "/" + tile.tileX + "/" + tile.tileY + "/" + tile.tileSize + " "
                + System.identityHashCode(store) + " " + System.identityHashCode(theme) + " " + textScale
                + (transparent ? " t" : "") + (labelsOnly ? " l" : "");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderJob && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
