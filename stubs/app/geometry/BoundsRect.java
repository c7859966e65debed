package app.geometry;

/**
 * Stand-in for the vector map renderer's rectangle in pixels.
 */
public class BoundsRect {
    public final double left;
    public final double top;
    public final double right;
    public final double bottom;

    public BoundsRect(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
