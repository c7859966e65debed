/*
 * A Vector2 built from a Speed holding the distance and an Angle holding the angle.
 */
package geo2;

public class Location2 extends Vector2 {

    static {
        new Location2(0.0, 0.0);
    }

    public Location2(double angle, double distance) {
        super(new Speed(distance), new Angle(angle));
    }
}
