package app.track;

import geo2.CourseSpeed;

/**
 * Running statistics of a track, kept by TrackRecorder and stored with the track row. The ranges
 * are CourseSpeed in its min/max form: course is the minimum and speed the maximum.
 */
public class TrackStatistics {
	public TrackPoint firstPoint = new TrackPoint();
	public TrackPoint lastPoint = new TrackPoint();
	/** Time of the first resume; firstTime moves with every resume. lastTime is -1 while recording. */
	public long startTime = 0;
	public long firstTime = 0;
	public long lastTime = -1;
	/** Time spent above GpsState.minSpeed, in ms. */
	public long movingDuration = 0;
	/** Time from startTime to the latest point or pause, in ms. */
	public long duration = 0;
	/** In metres; speeds in m/s. */
	public double distance = 0;
	public double maxSpeed = 0;
	public double ascent = 0;
	public double descent = 0;
	public CourseSpeed altitudeRange = new CourseSpeed();
	/** Latitudes and longitudes of the points, in degrees. */
	public CourseSpeed latitudeRange = new CourseSpeed();
	public CourseSpeed longitudeRange = new CourseSpeed();
	public boolean crossesDateline = false;

	public TrackStatistics() {
	}

	public TrackStatistics(TrackStatistics other) {
		firstPoint.copyFrom(other.firstPoint);
		lastPoint.copyFrom(other.lastPoint);
		startTime = other.startTime;
		firstTime = other.firstTime;
		lastTime = other.lastTime;
		movingDuration = other.movingDuration;
		duration = other.duration;
		distance = other.distance;
		maxSpeed = other.maxSpeed;
		ascent = other.ascent;
		descent = other.descent;
		altitudeRange.setRange(other.altitudeRange.course, other.altitudeRange.speed);
		latitudeRange.setRange(other.latitudeRange.course, other.latitudeRange.speed);
		longitudeRange.setRange(other.longitudeRange.course, other.longitudeRange.speed);
		crossesDateline = other.crossesDateline;
	}

	/** Bounds in microdegrees. */
	public void setBounds(int minLon, int maxLat, int maxLon, int minLat) {
		latitudeRange.setRange(minLat / 1E6, maxLat / 1E6);
		longitudeRange.setRange(minLon / 1E6, maxLon / 1E6);
		crossesDateline = minLon < 0 && maxLon > 0 && minLon < -90000000;
	}

	/** Bounds in microdegrees. */
	public int getMaxLatitude() {
		return toE6(latitudeRange.speed);
	}

	public int getMinLatitude() {
		return toE6(latitudeRange.course);
	}

	public int getMaxLongitude() {
		return toE6(longitudeRange.speed);
	}

	public int getMinLongitude() {
		return toE6(longitudeRange.course);
	}

	/** Distance over the whole time from the start, in m/s. */
	public double getAverageSpeed() {
		return duration > 0 ? distance / (duration / 1000.0) : 0;
	}

	/** Distance over the time in motion, in m/s. */
	public double getMovingAverageSpeed() {
		return movingDuration > 0 ? distance / (movingDuration / 1000.0) : 0;
	}

	private static int toE6(double degrees) {
		return Double.isInfinite(degrees) ? 0 : (int) (degrees * 1E6);
	}
}
