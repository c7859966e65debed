package app.geo;

/** Pixel position of the tile grid's origin on the screen. */
public class TileOrigin {
    public int x;
    public int y;
}
