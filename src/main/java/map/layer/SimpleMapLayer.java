package map.layer;

import map.MapLayer;

/**
 * Adds nothing to MapLayer; instances behave exactly as MapLayer.
 */
public class SimpleMapLayer extends MapLayer {
}
