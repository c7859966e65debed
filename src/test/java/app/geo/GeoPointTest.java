package app.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Distances and bearings that goto, routes and the alarms measure between two positions. */
public class GeoPointTest {

    @Test
    public void greatCircleDistanceAndBearingInEveryQuadrant() {
        GeoPoint origin = new GeoPoint(0.0, 0.0);
        // One degree of latitude on the sphere of 6378140 m.
        assertEquals(111319, origin.distanceTo(new GeoPoint(1.0, 0.0)));
        assertEquals(0.0, origin.bearingTo(new GeoPoint(1.0, 0.0)), 1e-9);
        assertEquals(90.0, origin.bearingTo(new GeoPoint(0.0, 1.0)), 1e-9);
        // A course to the south-west comes out in 180..270, not negative.
        assertEquals(225.0, new GeoPoint(1.0, 1.0).bearingTo(origin), 0.01);
        // Across the antimeridian the short way: from 179.5 E to 179.5 W is one degree east.
        GeoPoint east = new GeoPoint(0.0, 179.5);
        assertEquals(90.0, east.bearingTo(new GeoPoint(0.0, -179.5)), 1e-6);
        assertEquals(111319, east.distanceTo(new GeoPoint(0.0, -179.5)));
    }
}
