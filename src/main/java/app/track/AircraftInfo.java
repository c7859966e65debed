/*
 * Holds one aircraft's last reported identity, position, altitude, speed and heading in public
 * mutable fields, turns the position into a GeoPoint, and formats the fields as an HTML snippet
 * with <br/> line breaks and a flight link.
 */
package app.track;

import android.graphics.Point;

import app.geo.GeoPoint;

public class AircraftInfo {
    public String icao;
    public String flight = "";
    public double latitude = 0;
    public double longitude = 0;
    public int altitude = 0;
    public int speed = 0;
    public int heading = 0;
    public long timestamp;
    /**
     * Starts at (0, 0) and is never set by this class.
     */
    public Point screenPoint = new Point();

    public AircraftInfo() {
    }

    public GeoPoint toLatLng() {
        return new GeoPoint(latitude, longitude);
    }

    @Override
    public String toString() {
        return "Air craft <br/>"
                + "ICAO "+ icao +"<br/>"
                + "Flight <a href='https://planefinder.net/flight/"+ flight +"'>"+ flight +"</a><br/>"
                + "Heading "+ heading +"\u00b0<br/>"
                + "Speed "+ speed +" kts<br/>"
                + "Altitude "+ altitude +" ft<br/>";
    }
}
