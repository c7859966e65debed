package map.tiles;

import java.util.List;
import java.util.Set;

import geo.TileCoord;
import items.TileItem;

/**
 * Stand-in for the vector map renderer's label store: the labels (items) of a set of tiles.
 */
public interface TileSource {

    List<TileItem> getTiles(Set<TileCoord> tiles);
}
