package app.geo;

/** A position in degrees. */
public class GeoPoint2 extends DestinationPoint {

    public GeoPoint2(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
