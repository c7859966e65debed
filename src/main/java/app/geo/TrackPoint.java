package app.geo;

/** A point of a route being edited, in microdegrees with its altitude in metres. */
public class TrackPoint extends TrackFix {

    public TrackPoint(int latitudeE6, int longitudeE6, int altitude) {
        super(latitudeE6, longitudeE6, altitude);
    }
}
