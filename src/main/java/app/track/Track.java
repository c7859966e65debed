/*
 * Holds a track's points together with the parallel lists depths, elapsedTimes and distances, and
 * keeps running statistics. addPoint stores each point, repairs bad altitudes, and updates
 * distance, top speed, ascent, descent and depth range. For state 0 it also chains an MD5 hash
 * over the coordinates, which addHashedPoint sets up with a salt before the first point. The
 * getters derive the last coordinates, duration, distance and the hash value from this state.
 */
package app.track;

import android.net.Uri;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import app.files.Logger2;
import app.geo.SimplifyPoint;
import app.model.MapItem;

public class Track {
	public static final Uri CONTENT_URI = Uri.parse("content://de.example.synovia.sailtimer" + "/tracks");
	
	public long id = -1;
	public String name = "None";
	public String description = "None";
	public long startTime = -1;
	public long endTime = -1;
	public int pointCount = 0;
	/**
	 * A state of 0 enables hashing in addPoint, and getHashValue answers only for state 1.
	 */
	public int state = 0;
	
	public long firstTime = 0;
	public long lastTime = 0;
	public long duration = 0; //total duration in msec
	public int segmentCount = 0;
	public int segments = 0;
	public int firstLatE6 = 0;
	public int firstLonE6 = 0;
	public double maxSpeed = 0;
	public double minSpeed = 0;
	/**
	 * The minimum starts at 13999.0, so the first altitude below that value replaces it.
	 */
	public double minDepth = 13999.0;
	public double maxDepth = 0;
	public double ascent = 0;
	public double descent = 0;
	public double totalDistance = 0;
	/**
	 * Altitude of the previous point. It is used to fill invalid altitudes and as the reference
	 * for ascent, descent and the jump filter.
	 */
	public double lastDepth;
	public boolean dirty = false;
	public double distance = 0;
	public double refLatitude;
	public double refLongitude;
	public boolean closed = false;
	/** Centre of the bounds in microdegrees. */
	public int centerLat;
	public int centerLon;
	public boolean crossesDateline = false;
	public int color = -1;
	public double area = 0;
	public double averageSpeed;
	public double movingAverageSpeed;
	public boolean hasMapItems = false;
	/** Route hints: one MapItem a turn, kind being the point index. */
	public ArrayList<MapItem> turns;
	public boolean hasTurns = false;
	/** Climb and descent over the simplified points, in metres. */
	public int totalAscent;
	public int totalDescent;

	public ArrayList<MapItem> mapItems = null;
	public List<SimplifyPoint> extraPoints;
	public int index = -1;
	public ArrayList<Track> children = new ArrayList<Track>();

	/**
	 * Each addPoint appends exactly one entry to points, depths, elapsedTimes and distances, so
	 * index i refers to the same point in all four lists.
	 */
	public ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
	public ArrayList<Integer> depths;
	public ArrayList<Integer> elapsedTimes;
	public ArrayList<Double> distances;
	public TrackStatistics stats = null;

	public String hash = "";
	public String hashSalt = "";
	public MessageDigest digest = null;
	public StringBuilder hashBuffer = new StringBuilder(30);
	
	public Track() {
		stats = new TrackStatistics();
		stats.setBounds(0, 0, 0, 0);
		depths = new ArrayList<Integer>();
		elapsedTimes = new ArrayList<Integer>();
		distances = new ArrayList<Double>();
		extraPoints = null;
	}
	
	/**
	 * Totals, firstTime and the digest are not reset. Because pointCount is recomputed from
	 * points.size(), the next point added takes the first-point branch again.
	 */
	public void clear() {
		points.clear();
		depths.clear();
		elapsedTimes.clear();
		distances.clear();
		if(extraPoints != null)
			extraPoints.clear();
		extraPoints = null;
	}

	public void addPoint(TrackPoint p) {
		// Stores new TrackPoint(p) instead of p, which is why each altitude fix below is written
		// to both p and the stored point.
		points.add(new TrackPoint(p));
    	pointCount = points.size();
    	
    	if(!p.altitudeValid) {
    		p.altitude = lastDepth;
    		points.get(points.size() - 1).altitude = lastDepth;
    	}
    	// The altitude is truncated to an int, so 12.7 is stored as 12.
    	depths.add(Integer.valueOf((int)p.altitude));
    	if(pointCount == 1) {
    		elapsedTimes.add(Integer.valueOf(0));
    		distances.add(0.0);
    		firstTime = p.timestamp;
    		firstLatE6 = (int)(p.latitude * 1E6);
    		firstLonE6 = (int)(p.longitude * 1E6);
    		lastDepth = p.altitude;
    		descent = 0;
    		ascent = 0;
    		minSpeed = 0.0;
    		maxSpeed = 0.0;
    	} else {
    		// Elapsed milliseconds since the first point, clamped so the list never decreases. For
    		// example, times 0, 5000 and 3000 are stored as 0, 5000 and 5000.
    		elapsedTimes.add(Integer.valueOf((int)(p.timestamp - firstTime)));
    		if(elapsedTimes.get(elapsedTimes.size() - 1) < elapsedTimes.get(elapsedTimes.size() - 2))
    			elapsedTimes.set(elapsedTimes.size() - 1, elapsedTimes.get(elapsedTimes.size() - 2));
			// Unlike elapsedTimes, duration uses the raw, unclamped timestamp.
			duration = p.timestamp - firstTime;
			double dist = TrackManager.distanceBetween(points.get(points.size() - 2), p);
    		// Speed is dist divided by the gap in seconds, so 100 over 20000 ms gives 5. Gaps of
    		// 1000 ms or less are skipped.
    		if(points.get(points.size() - 1).timestamp - points.get(points.size() - 2).timestamp > 1000) { //ignore duplicate time
	    		double speed = dist / ((points.get(points.size() - 1).timestamp - points.get(points.size() - 2).timestamp) / 1000.0);
	    		maxSpeed = (maxSpeed < speed) ? speed : maxSpeed;
    		}
			totalDistance = totalDistance + dist;
    		distances.add(totalDistance);
    		// Going from 10 to 25 adds 15 to ascent. A jump of 150 or more, such as 10 to 200, is
    		// replaced by 10, and the last depths entry is rewritten to match.
    		if(Math.abs(p.altitude - points.get(points.size() - 2).altitude) < 150) { // filter unlikely depth shift
	    		if(lastDepth < p.altitude) {
	    			ascent = ascent + (p.altitude - lastDepth);
	    		} else if(lastDepth > p.altitude) {
	    			descent = descent + (lastDepth - p.altitude);
	    		}
    		} else {
        		p.altitude = lastDepth;
        		points.get(points.size() - 1).altitude = lastDepth;
        		depths.remove(depths.size() - 1);
    			depths.add(Integer.valueOf((int)lastDepth));
    		}
    		lastDepth = p.altitude;
    	}
    	// The depth range uses the altitude after any repair.
    	minDepth = Math.min(p.altitude, minDepth);
    	maxDepth = Math.max(p.altitude, maxDepth);
    	if(state == 0 && digest != null) {
    		hashBuffer.setLength(0);
    		// The hash input is latitude and longitude in 1E-6 degrees, concatenated, so 52.5 and
    		// 13.4 give "5250000013400000".
    		hashBuffer.append((int)(p.latitude * 1E6)).append((int)(p.longitude * 1E6));
    		String hashInput = hashBuffer.toString();
    		if(digest != null)
    			digest.update(hashInput.getBytes());
    		if(digest != null) {
    			// digest() finishes and resets the MessageDigest, so each hash covers only the
    			// input since the previous point, and the salt counts only for the first point.
    			byte byteData[] = digest.digest();
    			//convert the byte to hex format method
    			StringBuffer sb = new StringBuffer();
    			for (int i = 0; i < byteData.length; i++) {
    				// Bytes 0 to 15 get a leading zero and negative bytes are masked to 0 to 255.
    				// For example, 0x0A becomes "0A" and -1 becomes "FF" after upper-casing.
    				if(byteData[i] <= 0x0F && byteData[i] >= 0x00)
    					sb.append("0");
    				sb.append(Integer.toHexString(0xFF & byteData[i]));
    			}
    			hash = sb.toString().toUpperCase();
    		} else {
    			hash = "hasherror";
    		}
    	}
	}

	/**
	 * The digest is created only before the first point and only when withHash is set. If MD5 is
	 * unavailable, digest stays null and no hash is computed.
	 */
	public void addHashedPoint(TrackPoint p, boolean withHash) {
		// set up the salted verify digest before the first point
		if(pointCount == 0 && withHash) {
			try {
				digest = MessageDigest.getInstance("MD5");
				digest.reset();
				if(digest != null)
					digest.update("x1y2".getBytes());
			} catch (NoSuchAlgorithmException e) {
				digest = null;
				Logger2.logError("SynoVia SE", "verify " + e);
			}
		}
		addPoint(p);
	}
	
	/** The last point's latitude and longitude in 1E-6 degrees, 0 without points. */
	public int getLastLatE6() {
		return points.isEmpty() ? 0 : (int) (points.get(points.size() - 1).latitude * 1E6);
	}

	public int getLastLonE6() {
		return points.isEmpty() ? 0 : (int) (points.get(points.size() - 1).longitude * 1E6);
	}

	public double getDistanceKm() {
		// Divides the statistics distance by 1000, so 2500 gives 2.5.
		return stats.distance / 1000.0;
	}

	public double getAverageSpeed() {
		return stats.getAverageSpeed();
	}
	
	/**
	 * Time between the first and last point. It falls back to the duration field when there are no
	 * points or the span is zero.
	 */
	public long getDuration() {
		long dur = 0;
		if(points.size() > 0)
			dur = points.get(points.size()-1).timestamp - points.get(0).timestamp;
		return (dur == 0) ? duration : dur;
	}
	
	/**
	 * Time from point n to the last point. It falls back to duration when n is not below the point
	 * count or the span is zero.
	 */
	public long getDurationTo(int n) {
		long dur = 0;
		if(points.size() > 0 && n < points.size())
			dur = points.get(points.size()-1).timestamp - points.get(n).timestamp;
		return (dur == 0) ? duration : dur;
	}
	
	/**
	 * Returns hashSalt only for state 1, and null for every other state.
	 */
	public String getHashValue() {
		if(state != 1)
			return null;
		else
			return hashSalt;
	}
}
