package app.geo;

/** A position in degrees that its holders may move. */
public class DestinationPoint {

    public double latitude;
    public double longitude;

    public DestinationPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
