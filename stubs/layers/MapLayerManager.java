package layers;

/**
 * Stand-in for the vector map renderer's layer manager, which the display settings name as their
 * owner. No caller asks it for anything.
 */
public class MapLayerManager {
}
