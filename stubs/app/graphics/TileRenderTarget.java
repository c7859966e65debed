package app.graphics;

/**
 * Stand-in for the vector map renderer's drawing surface: the Android canvas that tiles and
 * overlay items are drawn on.
 */
public interface TileRenderTarget {
}
