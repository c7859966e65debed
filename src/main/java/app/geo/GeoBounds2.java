package app.geo;

/**
 * Rectangle in degrees that its holders fill in. Charts and the view fill north/south/east/west
 * or topLat/bottomLat/leftLon/rightLon, wind data fills minX/minY/maxX/maxY (x is the longitude).
 */
public class GeoBounds2 {

    public double north;
    public double south;
    public double east;
    public double west;
    public double topLat;
    public double bottomLat;
    public double leftLon;
    public double rightLon;
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;

    /** True when the position lies within minY..maxY and minX..maxX, edges included. */
    public boolean contains(double latitude, double longitude) {
        return latitude >= minY && latitude <= maxY && longitude >= minX && longitude <= maxX;
    }

    /** Copies every edge into out, or into a new rectangle when out is null, and returns it. */
    public GeoBounds2 copyTo(GeoBounds2 out) {
        GeoBounds2 that = out == null ? new GeoBounds2() : out;
        that.north = north;
        that.south = south;
        that.east = east;
        that.west = west;
        that.topLat = topLat;
        that.bottomLat = bottomLat;
        that.leftLon = leftLon;
        that.rightLon = rightLon;
        that.minX = minX;
        that.minY = minY;
        that.maxX = maxX;
        that.maxY = maxY;
        return that;
    }
}
