/*
 * Each public method runs one inverse computation through Location.distanceBetween and keeps
 * either the distance or the bearing from its result.
 */
package app.track;

import android.location.Location;

/** Distances in metres and initial bearings in degrees (0..360) on the WGS84 ellipsoid. */
public class GeoCalc {

    private static float[] inverse(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[2];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        // distanceBetween gives the initial bearing in -180..180; adding 360 and taking the
        // remainder maps it to 0..360, e.g. -90 gives 270 and 45 gives 405 % 360 = 45.
        result[1] = (result[1] + 360f) % 360f;
        return result;
    }

    public static double distanceBetween(TrackPoint from, TrackPoint to) {
        return inverse(from.latitude, from.longitude, to.latitude, to.longitude)[0];
    }

    public static double bearingBetween(TrackPoint from, TrackPoint to) {
        return inverse(from.latitude, from.longitude, to.latitude, to.longitude)[1];
    }

    public static double distanceFromLocation(Location from, TrackPoint to) {
        return inverse(from.getLatitude(), from.getLongitude(), to.latitude, to.longitude)[0];
    }

    public static double bearingFromLocation(Location from, TrackPoint to) {
        return inverse(from.getLatitude(), from.getLongitude(), to.latitude, to.longitude)[1];
    }
}
