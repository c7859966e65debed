package map.layer;

import app.dock.MapLayer;

/**
 * Adds nothing to MapLayer; instances behave exactly as MapLayer.
 */
public class SimpleMapLayer extends MapLayer {
}
