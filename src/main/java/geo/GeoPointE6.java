package geo;

import app.geo.TrackFix;

/** A track fix in microdegrees with its altitude in metres. */
public class GeoPointE6 extends TrackFix {

    public GeoPointE6(int latitudeE6, int longitudeE6, int altitude) {
        super(latitudeE6, longitudeE6, altitude);
    }
}
