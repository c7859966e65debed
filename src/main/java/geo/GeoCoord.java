package geo;

/**
 * Immutable geographic position in degrees. The callers read it as latitude/longitude, lat/lon
 * and y/x, so each pair is kept under those names.
 */
public class GeoCoord {

    public final double latitude;
    public final double longitude;
    public final double lat;
    public final double lon;
    public final double x;
    public final double y;

    public GeoCoord(double latitude, double longitude) {
        this.latitude = this.lat = this.y = latitude;
        this.longitude = this.lon = this.x = longitude;
    }

    /** Euclidean distance in degrees. */
    public double distanceTo(GeoCoord other) {
        return Math.hypot(longitude - other.longitude, latitude - other.latitude);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeoCoord)) {
            return false;
        }
        GeoCoord other = (GeoCoord) obj;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
