package app.track;

import java.util.Set;

/**
 * Mutable point record. Fields left unset keep the defaults below.
 */
public class TrackPoint {
	public long sequence = 0;
	public double latitude = 0;
	public double longitude = 0;
	public double altitude = 0;
	public boolean altitudeValid = false;
	public float accuracy = 99;
	public float bearing = 0;
	public float speed = -1;
	public double climbRate = -1;
	public double pressureAltitude = 0;
	public int fixQuality = 0;
	public int segment = 1;
	public String label = null;
	public float sigma = 99999.9f;
	public float distance = -1;
	public float tilt = 0;
	public String note = null;
	public Set<String> tags = null;
	public long timestamp = 0;
	/** Routing mode of a route point: 1 routed to the next point, 0 straight. */
	public int type = 0;
	/** The turn value of a routing hint, as RouteHelper gives it with the hint in label. */
	public double turnValue = 0;

	public TrackPoint() {
	}

	/**
	 * Copies every field except note. The tags set is shared, not duplicated.
	 */
	public TrackPoint(TrackPoint other) {
		sequence = other.sequence;
		turnValue = other.turnValue;
		latitude = other.latitude;
		longitude = other.longitude;
		altitude = other.altitude;
		altitudeValid = other.altitudeValid;
		bearing = other.bearing;
		speed = other.speed;
		accuracy = other.accuracy;
		timestamp = other.timestamp;
		climbRate = other.climbRate;
		pressureAltitude = other.pressureAltitude;
		fixQuality = other.fixQuality;
		segment = other.segment;
		label = other.label;
		sigma = other.sigma;
		distance = other.distance;
		tilt = other.tilt;
		tags = other.tags;
		type = other.type;
	}

	/**
	 * Copy data of a single waypoint from the given instance.
	 *
	 * @param source Location which should provide the source of data.
	 */
	public void copyFromFix(ExtendedLocation source) {
		// Speed and bearing become -1 when the fix has none. climbRate, pressureAltitude,
		// fixQuality, segment and label are reset, and note is left untouched.
		sequence = source.sequence;
		latitude = source.getLatitude();
		longitude = source.getLongitude();
		altitude = source.getAltitude();
		altitudeValid = source.hasAltitude();
		speed = source.hasSpeed() ? source.getSpeed() : -1;
		bearing = source.hasBearing() ? source.getBearing() : -1;
		accuracy = source.getAccuracy();
		timestamp = source.getTime();

		climbRate = -1;
		pressureAltitude = 0;
		fixQuality = 0;
		segment = 1;
		label = null;
		altitudeValid = source.hasAltitude();
		sigma = source.sigma;
		distance = source.distance;
		tilt = source.tilt;
		tags = source.tags;
	}

	/**
	 * Same fields as the copy constructor except turnValue: note is left as is and tags is shared.
	 */
	public void copyFrom(TrackPoint other) {
		sequence = other.sequence;
		latitude = other.latitude;
		longitude = other.longitude;
		altitude = other.altitude;
		altitudeValid = other.altitudeValid;
		bearing = other.bearing;
		speed = other.speed;
		accuracy = other.accuracy;
		timestamp = other.timestamp;
		climbRate = other.climbRate;
		pressureAltitude = other.pressureAltitude;
		fixQuality = other.fixQuality;
		segment = other.segment;
		label = other.label;
		sigma = other.sigma;
		distance = other.distance;
		tilt = other.tilt;
		tags = other.tags;
		type = other.type;
	}

	@Override
	public String toString() {
		// Shows position only, with six decimals.
		return String.format("%7.6f %7.6f",
				this.latitude, this.longitude);
	}
}
