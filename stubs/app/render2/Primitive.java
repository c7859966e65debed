package app.render2;

/**
 * Stand-in for the vector map renderer's drawn shape: its type code (1 circle or arc, 2 shaded
 * image, 3 line), which GeoTypes turns into the renderer's case.
 */
public interface Primitive {

    int type();
}
