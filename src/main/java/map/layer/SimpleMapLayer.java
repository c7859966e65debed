package map.layer;

import app.dock.MapLayer;

/**
 * Adds nothing to MapLayer; instances behave exactly as MapLayer.
 */
public abstract class SimpleMapLayer extends MapLayer {
}
