package app.geo;

/** A fix in microdegrees with its altitude in metres. */
public class PointE6 extends TrackFix {

    public PointE6(int latitudeE6, int longitudeE6, int altitude) {
        super(latitudeE6, longitudeE6, altitude);
    }
}
