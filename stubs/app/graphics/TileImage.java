package app.graphics;

/**
 * Stand-in for the vector map renderer's image type: a bitmap with its size.
 */
public interface TileImage {

    int getWidth();

    int getHeight();
}
