package app.track;

import java.util.ArrayList;

/**
 * A named run of points, such as the anchor position handed to the anchor alarm.
 */
public class TrackSegment {
	public String name;
	public final ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();

	public TrackSegment(String name) {
		this.name = name;
	}

	public void addPoint(TrackPoint point) {
		points.add(point);
	}
}
