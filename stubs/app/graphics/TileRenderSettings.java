package app.graphics;

/**
 * Stand-in for the vector map renderer's colour filter setting; this stand-in draws unfiltered.
 */
public enum TileRenderSettings {
    NONE
}
