package app.geo;

/** A fix in microdegrees (degrees × 1E6) with its altitude in whole metres. */
public class TrackFix {

    public int latitudeE6;
    public int longitudeE6;
    public int altitude;

    public TrackFix(int latitudeE6, int longitudeE6, int altitude) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
        this.altitude = altitude;
    }
}
