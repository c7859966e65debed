package app.geo;

/**
 * A sample of a profile for the line simplification: x is the distance along the track, y the
 * value there. Route statistics read the value as timeDelta, the profile as depth.
 */
public class SimplifyPoint {

    public final double x;
    public final double y;
    public final double distance;
    public final double timeDelta;
    public final double depth;

    public SimplifyPoint(double distance, double value) {
        this.x = this.distance = distance;
        this.y = this.timeDelta = this.depth = value;
    }
}
