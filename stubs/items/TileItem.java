package items;

import app.bitmap.TileBuffer;
import app.graphics.TileRenderSettings;
import app.graphics.TileRenderTarget;
import geo.TileDrawState;

/**
 * Stand-in for the vector map renderer's map element (a label or symbol): drawn over the tiles
 * in order of priority, the highest last.
 */
public abstract class TileItem implements Comparable<TileItem> {
    public int priority;

    public abstract void draw(TileRenderTarget target, TileDrawState origin, TileBuffer matrix, TileRenderSettings filter);

    @Override
    public int compareTo(TileItem other) {
        return Integer.compare(priority, other.priority);
    }
}
