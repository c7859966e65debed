package app.rendering;

import java.util.ArrayList;
import java.util.List;

import app.render2.TileItem;

/**
 * Stand-in for the vector map renderer's drawing list of a tile: shapes by layer, then by level.
 */
public class TileGrid {
    public final List<List<List<TileItem>>> layers = new ArrayList<>();
}
