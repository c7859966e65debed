package app.graphics;

/**
 * Stand-in for the vector map renderer's recyclable resource (a rendered tile bitmap): what the
 * tile caches hold and hand back.
 */
public interface Recyclable {

    void recycle();
}
