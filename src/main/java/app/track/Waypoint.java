/*
 * Mutable holder for one waypoint's position, motion, pressure and display data, plus the content
 * Uri and table name it is stored under. The latitude and longitude setters also fill geoPoint in
 * microdegrees. toTrackPoint copies position and time into one shared TrackPoint.
 */
package app.track;

import android.graphics.Point;
import android.net.Uri;

import app.geo.GeoPoint;

// Datenhalter für Wegpunkt-Daten
public class Waypoint {
	public static final Uri CONTENT_URI = Uri.parse("content://de.example.synovia.sailtimer/waypoints");
	public static final String TABLE = "waypoints";
	public long wayPointId=-1;
	public String name = "Way Point";
    public String description = "---";
	public long sourceId = 0;
	public String trackName ="";
	public int icon=1;
	public double radius=50;
	/**
	 * Set latitude and longitude through setLatitude and setLongitude so that geoPoint stays in
	 * step; direct writes leave geoPoint unchanged.
	 */
	public double latitude = 0, longitude = 0, altitude = 0, speed=0, bearing=0, distance=0;
	public double maxSpeed=0;
	public double pressure=0;
	public int pressureSource;
	public long timestamp = 0;
	public int flags = 0;
	/** Set from the waypoint lists; above 1 the list marks the waypoint with a star. */
	public int type = 0;
	public Point pixelPosition=new Point(0,0);
	public GeoPoint geoPoint=new GeoPoint(0,0);
	public boolean visible=true;
	public double climb=0;
	public double previousAltitude=-1;


	// Shared instance that toTrackPoint() fills and returns
	public static TrackPoint cachedTrackPoint;

	public Waypoint() {
	}
	/**
	 * Each call overwrites and returns the same static TrackPoint, so a caller holding an earlier
	 * result sees it change. altitudeValid is set true even when altitude is still its default 0.
	 */
	public TrackPoint toTrackPoint() {
		if (cachedTrackPoint==null) cachedTrackPoint=new TrackPoint();
		cachedTrackPoint.altitude=altitude;
		cachedTrackPoint.altitudeValid=true;
		cachedTrackPoint.latitude=latitude;
		cachedTrackPoint.longitude=longitude;
		cachedTrackPoint.timestamp=timestamp;
		return cachedTrackPoint;
	}
	public void setLatitude(double value){
		// The int cast truncates toward zero, e.g. 52.5123456 gives 52512345 and -1.5E-6 gives -1.
		geoPoint.latitudeE6=(int)(value*1E6);
		latitude=value;
	}

	public void setLongitude(double value){
		geoPoint.longitudeE6=(int)(value*1E6);
		longitude=value;
	}

	public void setSpeed(double value){
		speed=value;
		// maxSpeed only ever rises, e.g. speeds 3, 5, 2 leave it at 5.
		if (speed>maxSpeed) maxSpeed=speed;
	}

	public void setPressure(float p, int ps) {
		pressure=p;
		pressureSource=ps;
	}

	public void setId(long value) { wayPointId=value; }

	public void setName(String value) { name=value; }

	public void setDescription(String value) { description=value; }

	/** The group's id: stored in column wptgrp_id. */
	public void setSourceId(long value) { sourceId=value; }

	public void setRadius(double value) { radius=value; }

	public void setIcon(int value) { icon=value; }

	/** The group's icon picture: stored in column icon, read back into trackName. */
	public void setIconPath(String value) { trackName=value; }

	public void setAltitude(double value) { altitude=value; }

	public void setTimestamp(long value) { timestamp=value; }

	public void setFlags(int value) { flags=value; }

	public void setBearing(double value) { bearing=value; }
}
