/*
 * Android Location extended with per-fix tracking data: sequence, error sigma, distances, tilt,
 * bearings, wind, depth and a tag set. The copy constructor and copyFrom carry every extra field
 * over but zero cachedBearing, so a copy starts its own bearing smoothing; tags is shared by
 * reference, not duplicated. setFromPoint loads a stored TrackPoint, and reset restores sequence,
 * sigma, distances, tilt, bearings and tags to their defaults.
 */
package app.track;

import android.location.Location;

import java.util.Set;

public class ExtendedLocation extends Location {
	public long sequence = 0;
	/**
	 * 99999.9 is the no-sigma sentinel; setFromPoint derives sigmaValid by comparing a track
	 * point's sigma against this exact value.
	 */
	public float sigma = 99999.9f;
	public boolean sigmaValid = false;
	/**
	 * -1 marks no distance known, the value reset restores.
	 */
	public float distance = -1.0f;
	public float tilt = 0.0f;
	public double accumulatedDistance = 0.0;
	/**
	 * -1 marks no raw bearing, as reset restores it.
	 */
	public double rawBearing = -1.0;
	public float cachedBearing = 0.0f;
	// True wind (m/s, degrees) as GpsState.applyTargetFix sets it, apparent wind (m/s, degrees
	// -180..180) as applySensorCourse sets it; -1 is "none". Depth as updateBiasedSpeed sets it.
	public float speedMs = -1;
	public float bearingDeg = 0;
	public double apparentWindSpeed = -1;
	public double apparentWindAngle = 0;
	public float depth = 0;
	public boolean hasDepth = false;

	public Set<String> tags;

	public ExtendedLocation(String providerName) {
		super(providerName);
	}
	
	public ExtendedLocation(ExtendedLocation location) {
		super(location);
		this.sequence = location.sequence;
		this.sigma = location.sigma;
		this.sigmaValid = location.sigmaValid;
		this.distance = location.distance;
		this.tilt = location.tilt;
		this.accumulatedDistance = location.accumulatedDistance;
		this.rawBearing = location.rawBearing;
		this.speedMs = location.speedMs;
		this.bearingDeg = location.bearingDeg;
		this.apparentWindSpeed = location.apparentWindSpeed;
		this.apparentWindAngle = location.apparentWindAngle;
		this.depth = location.depth;
		this.hasDepth = location.hasDepth;
		this.tags = location.tags;
		this.cachedBearing = 0.0f;
	}

	/**
	 * Holds the last bearing read while moving: above 0.5 speed (Location speed is m/s) it
	 * refreshes cachedBearing from getBearing, otherwise it returns the stored one. At 0.3 m/s it
	 * returns the bearing from the last faster fix, or 0 right after a copy or reset.
	 */
	public float smoothedBearing() {
		if (getSpeed() > 0.5)
			cachedBearing = getBearing();
		return cachedBearing;
	}
	
	public float getTilt() {
		return tilt;
	}
	
	public float getDistance() {
		return distance;
	}

	public void copyFrom(ExtendedLocation o) {
		super.set(o);
		this.sequence = o.sequence;
		this.sigma = o.sigma;
		this.sigmaValid = o.sigmaValid;
		this.distance = o.distance;
		this.tilt = o.tilt;
		this.accumulatedDistance = o.accumulatedDistance;
		this.rawBearing = o.rawBearing;
		this.speedMs = o.speedMs;
		this.bearingDeg = o.bearingDeg;
		this.apparentWindSpeed = o.apparentWindSpeed;
		this.apparentWindAngle = o.apparentWindAngle;
		this.depth = o.depth;
		this.hasDepth = o.hasDepth;
		this.tags = o.tags;
		this.cachedBearing = 0.0f;
	}

	public void setFromPoint(TrackPoint t) {
		super.set(this);
		super.setLatitude(t.latitude);
		super.setLongitude(t.longitude);
		super.setAltitude(t.altitude);
		super.setSpeed(t.speed);
		super.setBearing(t.bearing);
		super.setAccuracy(t.accuracy);
		super.setTime(t.timestamp);
		
		this.sequence = t.sequence;
		this.sigma = t.sigma;
		// Valid unless the point carries the exact sentinel, so sigma 12.5 gives true and 99999.9
		// gives false.
		this.sigmaValid = t.sigma != 99999.9f;
		this.distance = t.distance;
		this.tilt = t.tilt;
		this.tags = t.tags;
		this.cachedBearing = 0.0f;
	}

	public void reset() {
		super.reset();

		this.sequence = 0;
		this.sigma = 99999.9f;
		this.sigmaValid = false;
		this.distance = -1.0f;
		this.tilt = 0;
		this.accumulatedDistance = 0;
		this.rawBearing = -1;
		// Drops the reference only: the set may be shared with the copy or track point it came from.
		this.tags = null;
		
		this.cachedBearing = 0.0f;
	}
}
