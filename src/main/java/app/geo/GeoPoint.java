/*
 * Stores a position as latitude and longitude in millionths of a degree held as ints, plus a
 * whole-number altitude. Double inputs are scaled by 1E6 and truncated toward zero, int inputs are
 * taken as already scaled, and bearing and distance scale back to degrees before the trigonometry.
 * Two points are equal when their scaled latitude and longitude match; altitude is ignored.
 */
package app.geo;

import android.location.Location;

import app.track.TrackPoint;

public class GeoPoint {

	public int latitudeE6;
	public int longitudeE6;
	public int altitude;

    public GeoPoint(double p_lat, double p_lon) {

        // Example: 48.1234567 becomes 48123456, because the cast drops the fraction toward zero.
        latitudeE6 = (int) (p_lat * 1E6);
        longitudeE6 = (int) (p_lon * 1E6);
        altitude = 0;

    }

    /**
     * This overload is chosen for int arguments, so GeoPoint(48, 11) means 0.000048 and 0.000011
     * degrees, not 48 and 11.
     */
    public GeoPoint(int p_lat, int p_lon) {

        latitudeE6 = p_lat;
        longitudeE6 = p_lon;
        altitude = 0;

    }

    public GeoPoint(Location p_loc) {

        this(p_loc.getLatitude(), p_loc.getLongitude());
        altitude = (int) p_loc.getAltitude();

    }
    
    /**
     * TrackFix fields are copied without rescaling, so they are taken as already in millionths.
     */
    public GeoPoint(TrackFix p_pos) {

        latitudeE6 = p_pos.latitudeE6;
        longitudeE6 = p_pos.longitudeE6;
        altitude = p_pos.altitude;

    }

    public GeoPoint(TrackPoint p_pos) {
        this(p_pos.latitude, p_pos.longitude);
        altitude = (int) p_pos.altitude;
    }

    // returns the fix bearing relative to TRUE_NORTH to the given lat/lon
    public double bearingTo(GeoPoint p_other) {
        double p1_lat = Math.toRadians((double) latitudeE6 / 1E6);
        double p1_lng = Math.toRadians((double) longitudeE6 / 1E6);
        double p2_lat = Math.toRadians((double) p_other.latitudeE6 / 1E6);
        double p2_lng = Math.toRadians((double) p_other.longitudeE6 / 1E6);
        double dlng = p2_lng - p1_lng;
        double y = Math.sin(dlng) * Math.cos(p2_lat);
        double x = Math.cos(p1_lat) * Math.sin(p2_lat) - Math.sin(p1_lat) * Math.cos(p2_lat) * Math.cos(dlng);

        // atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps it to [0,
        // 360), so -90 becomes 270.
        return ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    // great-circle distance in meters
    public int distanceTo(GeoPoint p_other) {
        double p1_lat = (double) latitudeE6 / 1E6 * 0.01745329238474369;
        double p1_lng = (double) longitudeE6 / 1E6 * 0.01745329238474369;
        double p2_lat = (double) p_other.latitudeE6 / 1E6 * 0.01745329238474369;
        double p2_lng = (double) p_other.longitudeE6 / 1E6 * 0.01745329238474369;


        // Takes acos of the dot product of the two points' unit vectors and scales it by 6378140.
        // If rounding pushes that product above 1 for nearly equal points, acos returns NaN and
        // the int cast yields 0.
        return (int) (6378140 * Math.acos(Math.cos(p1_lat) * Math.cos(p1_lng) * Math.cos(p2_lat) * Math.cos(p2_lng) + Math.cos(p1_lat) * Math.sin(p1_lng) * Math.cos(p2_lat) * Math.sin(p2_lng) + Math.sin(p1_lat)
                * Math.sin(p2_lat)));
    }


    public double getLatitude() {
        return ((double) latitudeE6) / 1E6;
    }

    public double getLongitude() {
        return ((double) longitudeE6) / 1E6;
    }

    public void setPosition(double p_lat, double p_lon, int p_alt) {
        latitudeE6 = (int) (p_lat * 1E6);
        longitudeE6 = (int) (p_lon * 1E6);
        altitude = p_alt;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof GeoPoint)) return false;

        GeoPoint tp = (GeoPoint)obj;
        return tp.latitudeE6 == latitudeE6 && tp.longitudeE6 == longitudeE6;
    }

    public void setFromLocation(Location p_loc) {
        // A null location resets the point to 0, 0 with altitude 0 rather than leaving the old
        // values.
        if (p_loc != null) {
            latitudeE6 = (int) (p_loc.getLatitude() * 1E6);
            longitudeE6 = (int) (p_loc.getLongitude() * 1E6);
            altitude = (int) p_loc.getAltitude();
        } else {
            latitudeE6 = 0;
            longitudeE6 = 0;
            altitude = 0;
        }
    }

    public void copyFrom(GeoPoint p_pos) {
        latitudeE6 = p_pos.latitudeE6;
        longitudeE6 = p_pos.longitudeE6;
        altitude = p_pos.altitude;
    }

    public void setFromFix(TrackFix p_pos) {
        if (p_pos != null) {
            latitudeE6 = p_pos.latitudeE6;
            longitudeE6 = p_pos.longitudeE6;
            altitude = p_pos.altitude;
        } else {
            latitudeE6 = 0;
            longitudeE6 = 0;
            altitude = 0;
        }
    }

    public void setFromFix(TrackPoint p_pos) {
        setPosition(p_pos.latitude, p_pos.longitude, (int) p_pos.altitude);
    }

    /**
     * Leaves altitude unchanged, unlike setPosition.
     */
    public void setLatLon(double p_lat, double p_lon) {
        latitudeE6 = (int) (p_lat * 1E6);
        longitudeE6 = (int) (p_lon * 1E6);
    }

    /**
     * Prints the raw scaled ints, such as 48123456,11654321.
     */
    public String toString() {
        return latitudeE6 + "," + longitudeE6;
    }


  
}
