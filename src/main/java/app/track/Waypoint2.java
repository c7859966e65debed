/*
 * Mutable waypoint record: name, notes, position stored both as GeoPoint and as lat/lon, motion
 * values, screen pixel and index.
 */
package app.track;

import android.graphics.Point;

import app.geo.GeoPoint;

public class Waypoint2 {
    public String name;
    public String notes = "";
    public GeoPoint position;
    public double lat, lon;
    public long timestamp;
    public double speed, bearing, altitude, distance;
    public Point pixel;
    public int index;
}
