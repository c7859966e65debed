package app.geo;

/** A point of a drawn line: a fix in micro-degrees with its point type (0 a plain point, 1 a waypoint). */
public class TrackPoint extends TrackFix {
    public int type;

    public TrackPoint(int latitudeE6, int longitudeE6, int altitude) {
        super(latitudeE6, longitudeE6, altitude);
    }
}
