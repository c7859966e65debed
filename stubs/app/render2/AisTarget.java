package app.render2;

import geo.TileCoord;
import geo.TileDrawState;

/**
 * Stand-in for the vector map renderer's line or area outline: its points in map pixels, and in
 * pixels of its tile once the renderer has worked them out.
 */
public class AisTarget implements Primitive {
    public final TileCoord tile;
    public final TileDrawState[][] absoluteCoordinates;
    public TileDrawState[][] relativeCoordinates;

    public AisTarget(TileCoord tile, TileDrawState[][] absoluteCoordinates) {
        this.tile = tile;
        this.absoluteCoordinates = absoluteCoordinates;
    }

    public TileDrawState[][] getAbsoluteCoordinates() {
        return absoluteCoordinates;
    }

    @Override
    public int type() {
        return 3;
    }
}
