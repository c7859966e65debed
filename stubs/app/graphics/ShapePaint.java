package app.graphics;

/**
 * Stand-in for the vector map renderer's paint of a shape.
 */
public interface ShapePaint {

    boolean isTransparent();
}
