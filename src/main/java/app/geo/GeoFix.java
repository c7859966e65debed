package app.geo;

/** A fix in microdegrees with its altitude in metres. */
public class GeoFix extends TrackFix {

    public GeoFix(int latitudeE6, int longitudeE6, int altitude) {
        super(latitudeE6, longitudeE6, altitude);
    }
}
