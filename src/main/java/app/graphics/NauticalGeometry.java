package app.graphics;

/** A path that a tile canvas draws. */
public interface NauticalGeometry {
}
