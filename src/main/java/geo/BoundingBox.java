package geo;

/**
 * Immutable latitude/longitude rectangle in degrees. Constructor order is minLat, minLon, maxLat,
 * maxLon. The callers read the edges as min/max latitude and longitude, as south/west/north/east
 * and as minY/minX/maxY/maxX (x is the longitude), so each edge is kept under those names.
 */
public class BoundingBox {

    public final double minLatitude;
    public final double minLongitude;
    public final double maxLatitude;
    public final double maxLongitude;
    public final double south;
    public final double west;
    public final double north;
    public final double east;
    public final double minY;
    public final double minX;
    public final double maxY;
    public final double maxX;

    public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.minLatitude = this.south = this.minY = minLatitude;
        this.minLongitude = this.west = this.minX = minLongitude;
        this.maxLatitude = this.north = this.maxY = maxLatitude;
        this.maxLongitude = this.east = this.maxX = maxLongitude;
    }

    /** Parses "minLat,minLon,maxLat,maxLon". */
    public static BoundingBox fromString(String text) {
        String[] parts = text.split(",");
        if (parts.length != 4) {
            throw new IllegalArgumentException("invalid bounding box: " + text);
        }
        return new BoundingBox(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim()));
    }

    /** Edges count as inside. */
    public boolean contains(GeoCoord coord) {
        return coord.latitude >= minLatitude && coord.latitude <= maxLatitude
                && coord.longitude >= minLongitude && coord.longitude <= maxLongitude;
    }

    public boolean intersects(BoundingBox other) {
        return other.maxLatitude >= minLatitude && other.minLatitude <= maxLatitude
                && other.maxLongitude >= minLongitude && other.minLongitude <= maxLongitude;
    }

    /** True when the box around all the points touches this one. */
    public boolean intersectsArea(GeoCoord[][] area) {
        double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        boolean any = false;
        for (GeoCoord[] ring : area) {
            for (GeoCoord c : ring) {
                minLat = Math.min(minLat, c.latitude);
                maxLat = Math.max(maxLat, c.latitude);
                minLon = Math.min(minLon, c.longitude);
                maxLon = Math.max(maxLon, c.longitude);
                any = true;
            }
        }
        return any && intersects(new BoundingBox(minLat, minLon, maxLat, maxLon));
    }

    public GeoCoord getCenterPoint() {
        return new GeoCoord((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
    }

    @Override
    public String toString() {
        return minLatitude + "," + minLongitude + "," + maxLatitude + "," + maxLongitude;
    }
}
