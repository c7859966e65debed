package app.geom;

/** Stand-in for the map engine's rectangles, given as top, bottom, left, right, with y growing downwards. */
public class Rects {

    /** True when the two rectangles overlap; edges are inclusive, so touching rectangles overlap. */
    public static boolean intersects(int top, int bottom, int left, int right,
            int otherTop, int otherBottom, int otherLeft, int otherRight) {
        return top <= otherBottom && bottom >= otherTop && left <= otherRight && right >= otherLeft;
    }
}
