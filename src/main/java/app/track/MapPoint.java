package app.track;

import android.graphics.Point;
import android.net.Uri;

import app.geo.DestinationPoint;

/**
 * A calibration point of a map: a pixel of the map image and the position it stands for. Stored
 * in the mappoints table (x, y, lat, lon, map_id, point_type).
 */
public class MapPoint {
	public static final String TABLE = "mappoints";
	public static final Uri CONTENT_URI = Uri.parse("content://de.example.synovia.sailtimer/" + TABLE);
	public static final Uri MAPPOINTS_URI = CONTENT_URI;

	/** -1 until the row is stored. */
	public long id = -1;
	public long mapId = -1;
	public int pointType = 0;
	/** The pixel on the map image; position is the same object, as the calibration screen reads it. */
	public Point point;
	public Point position;
	public DestinationPoint destination;

	public MapPoint() {
		this(new Point(), new DestinationPoint(0, 0));
	}

	public MapPoint(Point point, DestinationPoint destination) {
		this.point = this.position = point;
		this.destination = destination;
	}

	public MapPoint(Point point, DestinationPoint destination, long mapId) {
		this(point, destination);
		this.mapId = mapId;
	}
}
