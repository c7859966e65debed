/*
 * Keeps one live picture of the vessel's position, motion, altitude, satellites and wind-related
 * vectors. Location fixes enter through setLocation, which updates speed, then bearing, time,
 * altitude, position and accuracy in that order. GnssStatus callbacks enter through
 * onSatelliteStatus, and NMEA-style values through setters such as updateHeadingAndSpeed and
 * setVerticalState. Each setter mirrors its result into the shared ExtendedLocation fix and, when
 * filtersEnabled is set, first passes it through the rolling or circular windows. A FixWatchdog
 * timer task resets the state once fixes stop arriving. Several static flags (minSpeed,
 * forceLocation, forceVelocity, sensorStale) are shared by every instance.
 */
package app.track;

import android.annotation.SuppressLint;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.prefs.GPSPrefs;
import app.geo.CircularWindow;
import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.geo.KalmanFilter;
import app.geo.RollingAverage;
import app.gps.IntervalTimer;
import app.gps.NavMath;
import app.gps.SentenceParser;
import app.gps.ToneGenerator;
import mathutil.VectorMath;
import navdata.SailTimerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All fields are public and other classes also change them. speed and getSpeed are in knots, while
 * speedMs, sensorSpeedMs and the fix's own speed are in metres per second; 0.51444 converts knots
 * to metres per second.
 */
public class GpsState {
	/**
	 * Timestamp of the current fix in milliseconds, taken from the fix itself. The minute cadence
	 * in applyTargetFix, the history maps and the vertical rate all run on this clock rather than
	 * on wall time.
	 */
	public long fixTime;
	/**
	 * Wall-clock time at which the last fix arrived; FixWatchdog resets the state when this is
	 * over 15 s old.
	 */
	public long lastGpsTime;
    /**
     * Wall-clock time of the last applyTargetFix call; FixWatchdog clears the track when this is
     * over 20 s old.
     */
    public long lastUpdate;
	public String provider = "none";

	/**
	 * Location that every setter writes into, so listeners can read one consistent object; reset
	 * blanks it but keeps the last latitude and longitude.
	 */
	public ExtendedLocation fix;
	public double latitude;
	public double longitude;
	public double gpsAltitude;
	/**
	 * Zero means no earlier altitude sample, in which case updateAltitude leaves verticalRate
	 * unchanged.
	 */
	public double previousAltitude;
	public double filteredAltitude;
	/**
	 * Subtracted from GPS altitude when applyAltitudeOffset is set; setAltitudeOffset(0) starts a
	 * loader thread instead of storing zero here.
	 */
	public double altitudeOffset;

	public double sensorAltitude;
	public double speed;
	public double bearing;
	/**
	 * Second value from setVerticalState; getForwardSpeed uses it in place of speed once it
	 * exceeds minSpeed.
	 */
	public double height;
	public double verticalSpeed;
	public boolean hasVerticalSample;

	public double eastComponent;
	public double northComponent;
	public double accuracy;
	
	public double magneticHeading;
	public double trueHeading;
	public double magneticDeclination = 0;
	public int usedSatellites = 0;
	public int visibleSatellites = 0;
	public int fixType = 0;
	public String fixStatus = "none";
	public boolean filtersEnabled = false;
	public boolean applyAltitudeOffset = false;
	public boolean freshFix = false;
	public boolean paused = false;
	/**
	 * 1 while a fix is considered valid and 0 otherwise; set by setFixType and updateAccuracy, and
	 * reset by setLocation when the location has no accuracy.
	 */
	public int fixState = 0;

    public float minDistance = 0;
    public int minInterval = 0;

	/**
	 * Target vector from applyTargetFix in m/s and degrees; -1 marks "not known yet", and
	 * getForwardSpeed and the wind routing code test for that value.
	 */
	public double speedMs = -1;
	public double bearingDeg = -1;
	
	/**
	 * Sensor vector from applySensorCourse; -1 marks "not known yet", and clearTrack restores it.
	 */
	public double sensorSpeedMs = -1;
	public double sensorBearingDeg = 0;
	/**
	 * Returned by getBestSpeed whenever wind routing is on and no better playback speed is
	 * available.
	 */
	public double fallbackSpeed = 5;

	public double verticalRate = 0;

	public int trackCounter = 0;
	public long lastLogTime = 0;

    /**
     * Rebuilt from scratch on every satellite status and keyed by the constellation-offset id
     * computed in onSatelliteStatus.
     */
    public ConcurrentHashMap<Integer, SatelliteInfo> satellitesById;
    /**
     * Pool of SatelliteInfo objects that onSatelliteStatus reuses by index and only grows, so a
     * held entry can change contents on the next callback.
     */
    public ArrayList<SatelliteInfo> satelliteList;
    public Iterable<GpsSatellite> satellites;
    public HashSet<Integer> satelliteIds;
	/**
	 * One satellite from a GnssStatus report, with elevation, azimuth and signal strength
	 * truncated to whole numbers.
	 */
	public static class SatelliteInfo {
		public int satelliteId;
		public int elevation;
		public int azimuth;
		public int snr;
		public boolean usedInFix;
	}

	/**
	 * Set and cleared within the same updateLongitude call, so it reads false between calls.
	 */
	public boolean cellChanged = false;
	/**
	 * Grid cells compared by latitudeE6 and longitudeE6 integer-divided by 10000: for example
	 * 52123456 and 52129999 both give 5212, the same cell, while 52130000 gives 5213.
	 */
	public GeoPoint nextCell = new GeoPoint(0,0);
	public GeoPoint currentCell = new GeoPoint(0,0);

	public double hdop;
	public double sensorVerticalSpeed;
	/**
	 * The timer that runs FixWatchdog; the watchdog cancels it when its recovery step throws.
	 */
	public Timer watchdogTimer;
	/**
	 * Added to every value passed to updateBiasedSpeed.
	 */
	public double speedBias = 0.0;
	public long lastSpeedTime = 0;
	/**
	 * Read only by isMoving, which treats any positive value as moving.
	 */
	public double pendingSpeed = 0;
	/**
	 * Static, so it is shared by all instances; a new GpsState or reset clears it for all of them.
	 */
	public static boolean sensorStale = false;
	/**
	 * Set by updateHeadingAndSpeed; updateBearing recombines the averaged target vector with its
	 * own motion only once this is true.
	 */
	public boolean bearingKnown;

	/**
	 * Previous location, used by setLocation to derive course and speed from two positions; it is
	 * updated at the end of every accepted location.
	 */
	public ExtendedLocation lastFix = null;
	/**
	 * When false, setLocation replaces the receiver's bearing and speed with values computed from
	 * lastFix to the new position.
	 */
	public boolean bearingFromTrack = true;
	
	public CopyOnWriteArrayList<ExtendedLocation> route = null;
	/**
	 * The last 30 fixes recorded while moving faster than minSpeed.
	 */
	public CopyOnWriteArrayList<ExtendedLocation> trail = null;

	/**
	 * Speed threshold in knots; below it bearings read 0, speed samples are dropped or zeroed, and
	 * the trail stops growing.
	 */
	public static double minSpeed = 0.3;
	public double lastSample;

	/**
	 * Five-sample circular window that smooths incoming bearings in updateBearing when filters are
	 * on.
	 */
	public final CircularWindow bearingAverager = new CircularWindow(5);
	public final RollingAverage speedSmoother = new RollingAverage(5);
	/**
	 * Holds the last 15 raw speeds above minSpeed and feeds getSmoothedSpeed, independent of
	 * filtersEnabled.
	 */
	public final RollingAverage speedWindow = new RollingAverage(15);
	public final RollingAverage altitudeSmoother = new RollingAverage(5);
	/**
	 * Smooths the values passed to updateBiasedSpeed, whatever its name says.
	 */
	public final RollingAverage trueAltitudeFilter = new RollingAverage(5);
	/**
	 * speedFilter and courseFilter hold the target vector fed by updateHeadingAndSpeed; the Alt
	 * pair below holds the sensor-path input.
	 */
	public final RollingAverage speedFilter = new RollingAverage(5);
	public final CircularWindow courseFilter = new CircularWindow(5);
	public final RollingAverage speedFilterAlt = new RollingAverage(5);
	public final CircularWindow courseFilterAlt = new CircularWindow(5);
	/**
	 * One course sample per minute of fix time, added by applyTargetFix; getSpeedAverage returns
	 * its mean.
	 */
	public final CircularWindow speedHistory = new CircularWindow(60);
	/**
	 * Turn deltas collected in updateLongitude while wind routing; reset after a mean turn over 30
	 * degrees.
	 */
	public final CircularWindow turnHistory = new CircularWindow(240);
	public long lastTurnCheck;
	/**
	 * Recent bearings; reset in updateBearing when their circular mean exceeds maxBearingJump.
	 */
	public final CircularWindow bearingHistory = new CircularWindow(240);
	public double maxBearingJump = 20;
	
    /**
     * Static flags shared by all instances; only when both are true do updateHeadingAndSpeed and
     * updateBearing skip combining vectors, and clearTrack clears both.
     */
    public static boolean forceLocation = false;
    public static boolean forceVelocity = false;

	public boolean simulated = false;
    public boolean wasSimulated;
	
    /**
     * Built with kalmanInit in the constructor; resetKalman gives both the same starting estimate.
     */
    public KalmanFilter latitudeKalman,longitudeKalman;
    /**
     * Smooths vertical speed values through a circular window, while hFilter smooths the height
     * values from setVerticalState.
     */
    public final CircularWindow kFilter = new CircularWindow(5);
    public final RollingAverage hFilter = new RollingAverage(5);

    /**
     * The north component is averaged as an angle and the east component as a plain number.
     */
    public final CircularWindow northFilter = new CircularWindow(5);        
    public final RollingAverage eastFilter = new RollingAverage(5); 

    public double minDistanceGate = 0.2;
    
    public double kalmanInit = 1;
    
    /**
     * Samples recorded only while wind routing is on, capped at historyLimit by dropping the
     * oldest.
     */
    public ArrayList<TrackSample> trackPoints;

    /**
     * Keyed by fixTime, so two values with the same fix time overwrite each other. Created lazily
     * in updateLongitude and set back to null by reset.
     */
    public ConcurrentSkipListMap<Long,Double> speedByTime;
    public ConcurrentSkipListMap<Long,Double> turnByTime;
    public int historyLimit;

    /**
     * Tracks altitude rate, acceleration and spike time between fix times; its -100000 fields mark
     * "no value yet".
     */
    public IntervalTimer verticalRateCalc;
    /** Steps counted by the step detector. */
    public int stepCount;
    /** Shaft or engine revolutions per minute and propeller pitch (%) of the last RPM sentence. */
    public double rpm, propellerPitch;
    /** The true wind is set by hand (setting "use_wind"). */
    public boolean useWind;
    
	@SuppressLint("NewApi")
	public GpsState() {
		// The fix must exist before any setter runs, since almost every setter writes into it.
		fix = new ExtendedLocation("gps");
		
		// setElapsedRealtimeNanos exists only from API 17 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            fix.setElapsedRealtimeNanos(1);		
		}
		lastFix = new ExtendedLocation("tst");

		gpsAltitude = 0;
		previousAltitude = 0;
		altitudeOffset = 0;
		sensorAltitude = 0;
		speed = 0;
		bearing = 0;
		height = 0;
		verticalSpeed = 0;
		hasVerticalSample = false;
		eastComponent = 0;
		northComponent = 0;
		magneticHeading = 0;
		trueHeading = 0;
		magneticDeclination = 0;
		usedSatellites = 0;
		visibleSatellites = 0;
		fixType = 0;
		fixTime = 0;
		lastGpsTime = 0;
		lastUpdate = 0;
		accuracy = 0;
		filtersEnabled = false;
		applyAltitudeOffset = false;
		freshFix = false;
		paused = false;
		fixState = 0;
		minDistance = 0;
		minInterval = 0;
		fix.speedMs = -1;
		speedMs = -1;
		bearingDeg = -1;
		fix.apparentWindSpeed = -1;
		sensorSpeedMs = -1;
		sensorBearingDeg = 0;
		fallbackSpeed = 5;
		verticalRate = 0;
		trackCounter = 0;
		lastLogTime = 0;
		lastTurnCheck = 0;		
		pendingSpeed = 0;
		// sensorStale is static, so building a new instance clears it for every instance.
		sensorStale = false;

	    satellitesById = new ConcurrentHashMap<>();
	    satelliteList = new ArrayList<>();
	    satelliteIds = new HashSet<>();

	    latitudeKalman = new KalmanFilter(kalmanInit);
	    longitudeKalman = new KalmanFilter(kalmanInit);

	    // The trail is never null after construction, so updateLongitude can append to it without
	    // a check.
	    trail = new CopyOnWriteArrayList<>();

	    altitudeGateEnabled = false;
	    // The tone generator exists from the start even while the gate is disabled, because
	    // setAltitudeGateHigh and setAltitudeGateLow write to it directly.
	    altitudeGate = new ToneGenerator(null, 1);
	    
	    turnHistory.reset();
	    speedFilter.clear();
	    courseFilter.reset();
	    speedFilterAlt.clear();
	    courseFilterAlt.reset();
	    speedHistory.reset();
	    if (trackPoints!=null) trackPoints.clear();
	    // Left null on purpose; updateLongitude creates both maps on the first position.
	    speedByTime = null;
	    turnByTime = null;
	    // Cap for the two time maps and trackPoints; the oldest entry is dropped once the size
	    // exceeds it.
	    historyLimit = 1024;
	    verticalRateCalc = new IntervalTimer(12.0F, 4);
	    warmupCount = 0;
	    simulated = false;
	}

    /**
     * Latitude and longitude filters restart from the same value val, so callers pass a single
     * number for both.
     */
    public void resetKalman(double val) {
    	latitudeKalman.estimate = val;
    	latitudeKalman.velocity = 0;
    	latitudeKalman.variance = 10000000000.0;
    	latitudeKalman.gain = 0;
    	latitudeKalman.errorVariance = latitudeKalman.processNoise;
    	longitudeKalman.estimate = val;
    	longitudeKalman.velocity = 0;
    	longitudeKalman.variance = 10000000000.0;
    	longitudeKalman.gain = 0;
    	longitudeKalman.errorVariance = longitudeKalman.processNoise;
    }

	/**
	 * Order matters here: speed is set before bearing, because updateBearing zeros the bearing
	 * below minSpeed. Time is set before altitude, because updateAltitude reads fix.getTime().
	 */
	public void setLocation(Location location) {
		// A position of exactly 0,0 is dropped entirely, and lastFix is not updated either.
		if (location.getLatitude() == 0 && location.getLongitude() == 0) return;

		// Raw input is logged when filters are off, and the filtered fix at the end of the method
		// when they are on, so each location is logged once.
		if (GPSService.logNmea && !filtersEnabled)
			SynoVia.writeLogLine(SentenceParser.formatSentence(location, 0));

		// Location speed is in m/s; dividing by 0.51444 gives knots, so 5.1444 m/s becomes 10 kn.
		// A location with time 0 leaves speed unchanged.
		if (location.getTime() != 0)
			updateSpeed(location.getSpeed() / 0.51444);
		updateBearing(location.getBearing());
		updateTime(location.getTime());
		// The inverse of setHdop, which multiplies by 6; an accuracy of 9 m gives an hdop of 1.5.
		hdop = location.getAccuracy() / 6.0;
		fix.setAccuracy(location.getAccuracy());

		Bundle extras = location.getExtras();
		// The satellite count from the extras is ignored while recording.
		if (!MainTabActivity.recording && extras != null)
			setUsedSatellites(extras.getInt("satellites"));

		updateAltitude(location.getAltitude(), false);
		provider = location.getProvider();
		// Latitude and longitude are written under the instance lock, so readers that also lock on
		// this object see a matching pair; updateLongitude runs its trail, cell and history work
		// inside the same lock.
		synchronized (this) {
			setLatitude(location.getLatitude());
			updateLongitude(location.getLongitude());
		}
		updateAccuracy(location.getAccuracy());
		if (location.hasAccuracy()) {
			location.getAccuracy();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			fix.setVerticalAccuracyMeters(location.getVerticalAccuracyMeters());
			location.getVerticalAccuracyMeters();
		}

		if (location.hasAccuracy()) {
			// derive course and speed from the previous position when the receiver does not supply them
			if (!bearingFromTrack && (location.getLatitude() != lastFix.getLatitude() || location.getLongitude() != lastFix.getLongitude())) {
				// bearingTo returns -180 to 180 degrees; adding 360 and taking the remainder maps
				// this to 0 to 360, so -90 becomes 270.
				updateBearing((lastFix.bearingTo(location) + 360.0F) % 360.0F);
				double distance = lastFix.distanceTo(location);
				// Distance in metres times 1000 divided by age in milliseconds gives m/s, and then
				// knots: 10 m over 2000 ms is 5 m/s, about 9.72 kn. An age of 0 is treated as 1
				// ms.
				long age = location.getTime() - lastFix.getTime();
				if (distance != 0)
					updateSpeed(distance * 1000.0 / (double) (age == 0 ? 1 : age) / 0.51444);
			}
		} else {
			// Without accuracy the fix is marked invalid, the declination is cleared, and a new
			// geoid offset lookup starts.
			fixState = 0;
			magneticDeclination = 0;
			setAltitudeOffset(0);
		}

		if (GPSService.logNmea && filtersEnabled)
			SynoVia.writeLogLine(SentenceParser.formatSentence(fix, 0));

		// Copied last, so the next location derives its course from this one.
		lastFix.set(location);
	}
    	
	public void updateAltitude(double altitude, boolean isManualOffset) {
		// Paused state and a zero altitude both leave everything unchanged.
		if (paused) return;
		if (altitude == 0) return;

		// track altitude rate and acceleration between fix times
		IntervalTimer rateCalc = verticalRateCalc;
		long time = fix.getTime();
		// The previous time, value and rate shift only when the fix time has advanced, so repeated
		// altitudes within one fix replace the current value instead of becoming history.
		if (time > rateCalc.lastTime) {
			rateCalc.previousTime = rateCalc.lastTime;
			rateCalc.lastTime = time;
			rateCalc.previousValue = rateCalc.value;
			rateCalc.previousRate = rateCalc.rate;
		}
		long seconds = -100000L;
		if (rateCalc.previousTime != -100000L)
			seconds = (rateCalc.lastTime - rateCalc.previousTime) / 1000L;
		rateCalc.value = altitude;
		if (seconds > 0 && rateCalc.previousValue != -100000.0) {
			float delta = (float) (altitude - rateCalc.previousValue);
			float interval = seconds;
			rateCalc.rate = delta / interval;
			if (rateCalc.previousRate != -100000.0F) {
				if (seconds > 1000L)
					rateCalc.acceleration = -100000.0F;
				else
					rateCalc.acceleration = (-rateCalc.previousRate * interval + delta) * 2.0F / (seconds * seconds);
			}
		}
		if (Math.abs(rateCalc.acceleration) >= 12.0F)
			rateCalc.spikeTime = rateCalc.lastTime;

        // The smoothing and vertical-rate steps below run only when verticalRateCalc.isExpired()
        // returns true.
        if (!verticalRateCalc.isExpired()) return;

		// A manual offset call passes an altitude that already has its offset applied, so the
		// offset is not subtracted twice.
		if (applyAltitudeOffset && !isManualOffset)
            altitude -= altitudeOffset;
        filteredAltitude = altitude;
        if (filtersEnabled) {
        	altitudeSmoother.add(altitude);
        	filteredAltitude = altitudeSmoother.getAverage();
        }

        // Change in altitude per second of fix time: a 2 m rise over 4000 ms gives 0.5; a zero
        // interval is treated as 1 ms.
        long time10 = fixTime - prevTime;
		if (previousAltitude != 0) {
			verticalRate = ((filteredAltitude - previousAltitude) * 1000)/(double)(time10 == 0 ? 1 :time10);
		}

		previousAltitude = filteredAltitude;
		prevTime = fixTime;
		
		// GPS altitude is published unless sensor altitude is enabled, fresh and nonzero.
		if (!SynoVia.useSensorAltitude || !freshFix || sensorAltitude == 0) applyAltitude(filteredAltitude);
		
	}
	public long prevTime;

	/**
	 * Stores the altitude in the field and the fix, then sets the climb and sink flags of the
	 * altitude tone gate.
	 */
	public void applyAltitude(double d) {
		gpsAltitude = d;

		fix.setAltitude(gpsAltitude);

		if (altitudeGateEnabled) {
			ToneGenerator gate = altitudeGate;
			double rate = getVerticalSpeed();
			if (gate.player != null) {
				// The rate is compared with phase as the low bound and frequency as the high
				// bound, both set through setAltitudeGateLow and setAltitudeGateHigh. Below the
				// low bound the gate sinks, above the high bound it climbs, and in between it goes
				// silent and returns early.
				if (rate < gate.phase) {
					gate.climbing = false;
					gate.sinking = true;
				} else {
					if (!(rate > gate.frequency)) {
						gate.climbing = false;
						gate.sinking = false;
						gate.silent = true;
						return;
					}
					gate.climbing = true;
					gate.sinking = false;
				}
				gate.silent = false;
			}
		}

	}

	@SuppressLint("NewApi")
	public void onSatelliteStatus(GnssStatus satStatus) {
		satellites = null;
        satellitesById.clear();
		int satelliteCount = satStatus.getSatelliteCount();
		visibleSatellites = satelliteCount;
		int usedCount = 0;

		for (int i = 0; i < satelliteCount; i++) {
			SatelliteInfo satellite;
			if (i < satelliteList.size()) {
				satellite = satelliteList.get(i);
			} else {
				satellite = new SatelliteInfo();
				satelliteList.add(satellite);
			}

			// Worked example: a GLONASS satellite with svid 5 gets id 69, and a GPS one with svid
			// 5 stays 5.
			int constellationType = satStatus.getConstellationType(i);

			// offset the SV id per constellation so ids stay unique
			satellite.satelliteId =
					(constellationType == GnssStatus.CONSTELLATION_SBAS ? 32 :
					(constellationType == GnssStatus.CONSTELLATION_GLONASS ? 64 :
					(constellationType == GnssStatus.CONSTELLATION_QZSS ? 193 :
					(constellationType == GnssStatus.CONSTELLATION_BEIDOU ? 200 :
					(constellationType == GnssStatus.CONSTELLATION_GALILEO ? 300 :
					0))))) + satStatus.getSvid(i);
			satellite.elevation = (int) satStatus.getElevationDegrees(i);
			satellite.azimuth = (int) satStatus.getAzimuthDegrees(i);
			satellite.snr = (int) satStatus.getCn0DbHz(i);
			satellite.usedInFix = satStatus.usedInFix(i);

			satellitesById.put(satellite.satelliteId, satellite);

			if (satellite.usedInFix) {
				usedCount++;
			}
		}
		setUsedSatellites(usedCount);
	}

	/**
	 * Besides storing the longitude, this extends the trail, handles grid-cell changes, records
	 * wind-mode history and, while routing, turn data. It assumes the latitude has already been
	 * set for this fix.
	 */
	public void updateLongitude(double longitude) {
		this.longitude = longitude;
		fix.setLongitude(longitude);

		if (speed > minSpeed) {
            // A copy is stored, because the fix object is overwritten by every later update.
            ExtendedLocation newFix = new ExtendedLocation(fix);
            trail.add(newFix);
            // Only the oldest entry is dropped, so the trail stays at 30 fixes.
            if (trail.size() > 30) trail.remove(0);
            
            if (SynoVia.trackRecording) {
                int size = trail.size();
                if (size > 2) {
                    trail.get(size-3).getBearing();
                    trail.get(size-2).getBearing();
                    trail.get(size-1).getBearing();
                }
            }
        }
		
		nextCell.setLatLon(fix.getLatitude(),fix.getLongitude());
		cellChanged = !(nextCell.latitudeE6 / 10000 == currentCell.latitudeE6 / 10000
				&& nextCell.longitudeE6 / 10000 == currentCell.longitudeE6 / 10000);
	    // Entering a new cell clears the declination and starts a fresh geoid offset lookup, since
	    // both depend on position.
	    if (cellChanged) {
	    	cellChanged = false;
	    	magneticDeclination = 0;
	        setAltitudeOffset(0);
	    }
	    
		currentCell.latitudeE6 = nextCell.latitudeE6;
		currentCell.longitudeE6 = nextCell.longitudeE6;
		
    	// Both maps are created together, because reset sets both back to null.
    	if (speedByTime == null) {
    		speedByTime = new ConcurrentSkipListMap<>();
    		turnByTime = new ConcurrentSkipListMap<>();
    	}
		double vWind = Double.NaN;
    	// The wind mode selects the value to record: 3 is own bearing, 4 is fix speed in m/s, 5
    	// and 7 are target direction, 6 is target speed. Any other mode, or an unknown target,
    	// gives NaN, and nothing is stored.
    	switch (LaylineCalculator.windMode) {
    	case 3:
    		vWind = bearing;
    		break;
    	case 4:
    		vWind = fix.getSpeed();
			break;
    	case 5:
    	case 7:
    		if (speedMs != -1) {
    			vWind = bearingDeg;
			}
    		else vWind = Double.NaN;
			break;
    	case 6:
    		if (speedMs != -1) {
    			vWind = speedMs;
			}
			else vWind = Double.NaN;
			break;
    	}
    	if (fixTime != 0 && !Double.isNaN(vWind)) {
	    	speedByTime.put(fixTime,vWind);

    		if (speedByTime.size() > historyLimit)
    			speedByTime.remove(speedByTime.entrySet().iterator().next().getKey());
	    }
    	double t = Double.NaN;
    	if (fixTime != 0 && !Double.isNaN(t)) {
	    	turnByTime.put(fixTime,t);

    		if (turnByTime.size() > historyLimit)
    			turnByTime.remove(turnByTime.entrySet().iterator().next().getKey());
	    }
		
		if (RouteManager.windRouting) {
			if (trackPoints == null) trackPoints = new ArrayList<>();
			if (fixTime != 0) {
				trackPoints.add(new TrackSample(
					fixTime,
					bearing,
					bearingHistory.getMeanDegrees(), 
					speed,
					bearingDeg,
					getSpeedAverage(),
					turnHistory.getMeanDegrees(),
					turnHistory.getCircularMean(), 
					false));
				// remove(0) shifts the whole list, a cost proportional to historyLimit on each
				// insert once the list is full.
				if (trackPoints.size() > 0 && trackPoints.size() > historyLimit)
					trackPoints.remove(0);
			}

			// Turn tracking needs a known target vector with positive speed.
			if (speedMs <= 0 || bearingDeg == - 1) return;
		
			// Angle between own bearing (0 below minSpeed) and the target direction, wrapped to
			// the 0 to 360 range.
			double delta = GeoFormat.wrapDegrees360(LaylineCalculator.angleDifference(getBearing(), bearingDeg));

			turnHistory.addAngle(delta);

			if (Math.abs(turnHistory.getCircularMean()) > 30)
				{
				   delta = turnHistory.getMeanDegrees(); 
				   turnHistory.reset();
				}
			else if ((lastTurnCheck != 0 && (this.fixTime - lastTurnCheck) >= 5000L) || lastTurnCheck != 0) {
				return;
			}

			lastTurnCheck = this.fixTime;
		}
	}

    public double getSmoothedSpeed() {
	    // Average of the last 15 samples above minSpeed.
	    return speedWindow.getAverage();
	}

	public double getFilteredAltitude() {
		return filteredAltitude;
	}

	public double getBearing() {
		// Below minSpeed the receiver's course is unreliable, so 0 is returned instead.
		if (speed < minSpeed) return 0;
		
		return bearing;
	}

	/** Speed over ground in knots. */
	public double getSpeed() {
		return speed;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getFixType() {
		return fixType;
	}

	public long getFixTime() {
		return fixTime;
	}

	/** The heading as HDG, HDT, HDM and VHW set it (setVerticalSpeed, setVerticalState). */
	public double getHeading() {
		return verticalSpeed;
	}

	public double getHeadingError() {
		// Not wrapped: 350 minus 10 gives 340, but the cosine in getForwardSpeed is the same as
		// for -20.
		return bearingDeg-bearing;
	}

	public double getForwardSpeed() {
		// Gives zero without a target or when both height and speed are at or below minSpeed;
		// otherwise it projects height, or else speed, onto the target direction, so 6 kn at 60
		// degrees gives 3.
		if (speedMs==-1 || speed<= minSpeed && height <= minSpeed) return 0;
		double v = (height > minSpeed) ? height : speed;
		return v*Math.cos(Math.toRadians(getHeadingError()));
	}

	public int getVisibleSatellites() {
		return visibleSatellites;
	}

	public double getSpeedAverage() {
		// Mean of the per-minute course samples that applyTargetFix puts into speedHistory.
		return speedHistory.getMeanDegrees();
	}
	
	public boolean isMoving() {
		return sensorStale || pendingSpeed > 0;
	}
	
	@Override
	public String toString() {
		return new Date(fixTime) + " " + (float)latitude + " " + (float)longitude + " " + (float)gpsAltitude + " " + (int)bearing + "\u00b0 " + (float)speed + " " + provider + " " + fixStatus;
	}
	
	/**
	 * With sensor set, the inputs are a relative sensor vector: it is stored through
	 * applySensorCourse and a target vector is derived from it. Without it, the inputs are the
	 * target vector, and the relative vector is derived by combining them with own motion.
	 */
	public void updateHeadingAndSpeed(double knots,double bearing,boolean sensor) {
		
		bearingKnown = true;

		if (sensor) {
			// Negative angles are moved into 0 to 360 before averaging, so the circular window
			// sees one range; -30 becomes 330.
			if (bearing < 0) bearing += 360;

			if (filtersEnabled && !simulated) {
				courseFilterAlt.addAngle((float) bearing);
				speedFilterAlt.add((float) knots);
				knots = speedFilterAlt.getAverage();
				bearing = courseFilterAlt.getMeanDegrees();
			}
			// Back to the -180 to 180 range for the relative angle: 270 becomes -90.
			if (bearing > 180) bearing -= 360;

			applySensorCourse(knots,bearing);

			if (!forceLocation || !forceVelocity) {
				if (this.speed > minSpeed) {
					// ground course minus the sensor vector (relative to the heading)
					double[] sum = new double[2];

					double vp = this.speed;
					double dp = this.bearing;
					double vm = knots;
					// The sensor angle is relative to own bearing, so adding the bearing turns it
					// into an absolute direction.
					double dm = bearing + this.bearing;

					double ae = vp*Math.sin(Math.toRadians(dp)) - vm*Math.sin(Math.toRadians(dm));
					double an = vp*Math.cos(Math.toRadians(dp)) - vm*Math.cos(Math.toRadians(dm));
					sum[0] = VectorMath.magnitude(an, an, ae*ae);
					// atan gives -90 to 90, and 180 is added when the north difference is
					// positive: a pure northward difference (an = 1, ae = 0) gives 180.
					sum[1] = Math.toDegrees(Math.atan(ae/an));
					if (an>0)
						sum[1] += 180;

					double course = GeoFormat.wrapDegrees360(sum[1]);
					double groundSpeed = sum[0];
					courseFilter.addAngle((float) course);
					speedFilter.add((float) groundSpeed);
					applyTargetFix(groundSpeed, course);
				}
				else {
					// When nearly stationary, the relative sensor vector is used directly as the
					// target.
					double course = GeoFormat.wrapDegrees360(sensorBearingDeg);
					courseFilter.addAngle((float) course);
					speedFilter.add((float) knots);
					applyTargetFix(knots, GeoFormat.wrapDegrees360(sensorBearingDeg));
				}
			}
			return;
		}
		if (bearing < 0) bearing += 360;
		if (filtersEnabled && !simulated) {
			courseFilter.addAngle((float) bearing);
			speedFilter.add((float) knots);
			knots = speedFilter.getAverage();
			bearing = courseFilter.getMeanDegrees();			
		} else {
			courseFilter.addAngle((float) bearing);
			speedFilter.add((float) knots);
		}

		applyTargetFix(knots,bearing);

		// Skipped only when both force flags are set.
		if (!forceLocation || !forceVelocity) {
			double[] sum = new double[2];
			NavMath.combineVectors(knots, bearing, this.speed, this.bearing, sum);
			applySensorCourse(sum[0],sum[1]);
		}
		
	}

    public final void applySensorCourse(double speed, double direction) {
	        // Knots to m/s: 10 kn becomes 5.1444 m/s, stored both in the field and as the fix's
	        // apparent wind values.
	        sensorSpeedMs = speed*0.51444d;
	    	sensorBearingDeg = direction;
	    	fix.apparentWindSpeed = sensorSpeedMs;
	    	fix.apparentWindAngle = sensorBearingDeg;
    }

    public final void applyTargetFix(double speed, double direction) {
    	speedMs = speed*0.51444d;
    	bearingDeg = direction;
		fix.speedMs = (float)speedMs;
    	fix.bearingDeg = (float)bearingDeg;

		// A save request is built only when the wind data source is ready with a known time
		// offset, and it is queued only once the hash is loaded; a newer request replaces one
		// still pending.
		if (WindDataManager.ready && WindDataManager.timeOffset != -1) {

			String request = String.format(Locale.US, "SaveData/%d/%.5f/%.5f/%d/%d/%d/%d/%.1f/%d/%.1f/", WindDataManager.timeOffset,
					fix.getLatitude(), fix.getLongitude(),
					10,(int)fix.getSpeed(), (int)fix.getBearing(), 0,0.0f, (int)fix.bearingDeg,fix.speedMs/0.51444d);

			if (SailTimerService.hashLoaded) {
				SailTimerService.pendingRequest = request;
			}
		}

		long now = this.fixTime;
		// At most one course sample per 60000 ms of fix time, so a fix time that does not advance
		// adds no samples.
		if (now - lastLogTime > 60000) {
			lastLogTime = now;
			speedHistory.addAngle((float)courseFilter.getMeanDegrees());
		}
		// Wall-clock time, which the watchdog's 20 s check compares against.
		lastUpdate = java.lang.System.currentTimeMillis();
	}

	
	public double getAltitude() {
		// Sensor altitude is used only when enabled, fresh and not paused.
		if (SynoVia.useSensorAltitude && freshFix && !paused)
			return sensorAltitude;
		else
			return gpsAltitude;
	}
	
	public void setVerticalSpeed(double verticalSpeed) {
		hasVerticalSample = true;
		
        if (filtersEnabled) {
        	// Smoothed as an angle, matching the kFilter window that setVerticalState also fills.
        	kFilter.addAngle(verticalSpeed);
        	verticalSpeed = kFilter.getMeanDegrees();
        }
	    this.verticalSpeed = verticalSpeed;
	    // Recalculates the current from the updated state, so the new value must be stored first.
	    LaylineCalculator.updateCurrent(this);
	}

	public void setVerticalState(double v, double h) {
		hasVerticalSample = true;
		
        if (filtersEnabled) {
        	kFilter.addAngle(v);
        	verticalSpeed = kFilter.getMeanDegrees();
        	hFilter.add(h);
        	height = hFilter.getAverage();
        }
        else {
    	    verticalSpeed = v;
    	    height = h;    	
        }
        // Both values are stored before the current is recalculated from this state.
        LaylineCalculator.updateCurrent(this);
	}
	
	public double correctForDeclination(double heading) {
		return GeoFormat.normalizeDegrees(heading+magneticDeclination);
	}

	/**
	 * North goes through a circular window and east through a plain average when filters are on.
	 */
	public void setVelocityComponents(double north, double east) {
        if (filtersEnabled) {
	        northFilter.addAngle(north);        
	        northComponent = northFilter.getMeanDegrees();
	        eastFilter.add(east);     
	        eastComponent = eastFilter.getAverage();
        }
        else {
        	northComponent = north;
        	eastComponent = east;
        }
        double bearing = Math.atan(eastComponent / speed);
    }

    public void setHdop(double hdop) {
    	this.hdop = hdop;
    	
		// Accuracy is hdop times 6: an hdop of 1.5 gives 9.
		updateAccuracy(hdop*6.0);
	}

	public void updateBearing(double b) {
		// Below minSpeed only the fix's bearing is zeroed; the bearing field keeps its last value.
		if (speed < minSpeed) {
			fix.setBearing(0);
			return;
		}
		
		if (filtersEnabled) {						
			bearingAverager.addAngle((float)b);
			b = bearingAverager.getMeanDegrees();	
		}		
		
		bearing = b;
		bearingHistory.addAngle(bearing);
		// A large mean change in bearingHistory starts the history over, so old bearings do not
		// drag the mean after a turn.
		if (Math.abs(bearingHistory.getCircularMean()) > maxBearingJump) {
			bearingHistory.reset();
		}

		fix.setBearing((float)bearing);
		
		// Combines the averaged target vector with own motion into a new sensor vector, but only
		// after updateHeadingAndSpeed has supplied a target.
		if (bearingKnown) {
			if (!forceVelocity && !forceLocation) {
				double[] sum = new double[2];
				NavMath.combineVectors(speedFilter.getAverage(), courseFilter.getMeanDegrees(), speed, bearing, sum);
				applySensorCourse(sum[0],sum[1]);
			}
		}
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
		fix.setLatitude(latitude);
	}
	
	public void setRoute(CopyOnWriteArrayList<ExtendedLocation> newRoute) {
		route = newRoute;
	}

	public void setFixType(int fixType) {
		this.fixType = fixType;
		// Any nonzero fix type counts as a valid fix.
		fixState = (fixType == 0)?0:1;
	}
	
	public void setPendingSpeed(double v,double b) {
		pendingSpeed = v;
	}
	
	public void setUsedSatellites(int usedCount) {
		usedSatellites = usedCount;
		// Reuses any existing extras so other keys survive; setLocation reads the same
		// "satellites" key back from incoming locations.
		Bundle extras = fix.getExtras();
		if (extras==null)
			extras = new Bundle();
		extras.putInt("satellites",usedSatellites);
		fix.setExtras(extras);
	}

	public void setVisibleSatellites(int visibleCount) {
		visibleSatellites = visibleCount;
	}

	public void updateSpeed(double s) {

	    if (filtersEnabled) {
	        // With filters on, speeds below minSpeed become 0 before smoothing, so stopping pulls
	        // the average down, but only real movement enters speedWindow.
	        if (s<minSpeed) {
				speed = 0;
			} else {
				speed = s;
				speedWindow.add(s);
			}
			speedSmoother.add(speed);        
			speed = speedSmoother.getAverage();
		} else {
			speed=s;
			if (s>minSpeed) {
				speedWindow.add(s);
			}
		}
		// The fix stores m/s, so 10 kn becomes 5.1444.
		fix.setSpeed((float)(speed*0.51444));
	}

	public void updateTime(long time) {
		if (fixTime < time)
			fixTime = time;
		else
			fixTime = fixTime+1;
		fixTime = time;

		// Wall-clock arrival time, which FixWatchdog uses to detect lost fixes.
		lastGpsTime = java.lang.System.currentTimeMillis();

		// compensate a GPS week-number rollover (1024 weeks)
		if ((lastGpsTime - fixTime) / 1000000L == 619315L) fixTime += 619315200000L;
		fix.setTime(fixTime);
		// The fix's elapsed-realtime clock is stamped with the arrival moment where the API allows
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
	}
	/**
	 * Number of accuracy updates ignored at the start while no fix is valid.
	 */
	final static int warmUpCount = 5;
	public int warmupCount=0;
	
	public void setPaused(boolean paused) {
		this.paused = paused;
		// Clearing freshFix makes getAltitude and getVerticalSpeed fall back to the GPS values.
		freshFix = false;
	}
	
	public void setAltitudeGateEnabled(boolean enabled) {
		altitudeGateEnabled = enabled;
		altitudeGate.setEnabled(enabled);
	}
	public boolean altitudeGateEnabled = false;
	public ToneGenerator altitudeGate;

	public void setUpdateLimits(float distance, int interval) {
		minDistance = distance;
		minInterval = interval;		
	}

	/**
	 * Clears motion, satellites and filters but keeps the last latitude and longitude in the fix,
	 * so position remains available after a reset.
	 */
	public void reset() {
		lastGpsTime = 0;
		lastUpdate = 0;
		satellitesById.clear();
		satelliteIds.clear();
		speed = 0;
		height = 0;
		eastComponent = 0;
		bearing = 0;
		verticalSpeed = 0;
		hasVerticalSample = false;
		northComponent = 0;
		gpsAltitude = 0;
		previousAltitude = 0;
		filteredAltitude = 0;
	    biasedSpeed = 0;
	    lastSpeedTime = 0;
		usedSatellites = 0;
		visibleSatellites = 0;
		fixType = 0;
		fixState = 0;
		warmupCount = 0;
		accuracy = 0;
		SentenceParser.horizontalError = 50.0;
		// Blanks the fix by copying an empty location into it, then restores the position.
		fix.copyFrom(new ExtendedLocation("gps"));       
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		magneticDeclination = 0;
		trackCounter = 0;
        // Clears the geoid offset by starting a fresh lookup for the current position.
        setAltitudeOffset(0);
        paused = false;
        GpsState.sensorStale = false;

        speedByTime = null;
        turnByTime = null;
        
        clearTrack();
        
	}
	
	/**
	 * Returns the target and sensor vectors to their -1 "unknown" markers and empties every track
	 * filter. The force flags are static, so clearing them here affects all instances.
	 */
	public final void clearTrack() {
       lastUpdate = 0;
       lastLogTime = 0;
       fix.speedMs = -1;
       speedMs = -1;
       fix.bearingDeg = 0;
	   bearingDeg = 0;
	   fix.apparentWindSpeed = -1;
	   sensorSpeedMs = -1;
       fix.apparentWindAngle = 0;
	   sensorBearingDeg = 0;
	   forceLocation = false;
	   forceVelocity = false;
	   fixPending = false;
	   // Remembers the simulated flag that was active when the track was cleared.
	   wasSimulated = simulated;
	   lastTurnCheck = 0;
	   turnHistory.reset();
	   speedFilter.clear();
	   courseFilter.reset();
	   speedFilterAlt.clear();
	   courseFilterAlt.reset();
	   speedHistory.reset();
	   if (trackPoints != null)
		   trackPoints.clear();
	}

	
	/**
	 * Zero means "look it up": each such call starts a new loader thread for the current position,
	 * and any other value is stored directly.
	 */
	public void setAltitudeOffset(double offset) {
		if (offset == 0) {
			double lat = latitude;
			double lon = longitude;
			new GeoidOffsetLoader(this, "GeoId-Thread", lat, lon).start();
		} else
			altitudeOffset = offset;
	}
	
    /**
     * Runs on watchdogTimer. After 15 s without a fix it resets the state and, in simulated mode,
     * feeds the stored true wind back in as a target. Separately, outside simulation, it clears
     * the track after 20 s without a target update.
     */
    public class FixWatchdog extends TimerTask {

        @Override
        public void run() {
           long now = java.lang.System.currentTimeMillis();
           long lastGpsAge = now - lastGpsTime;
           if (lastGpsTime != 0 && lastGpsAge > 15000) {
				reset();
				try {
					if (SynoVia.getAppContext()!=null) {
						if (simulated) {
							updateHeadingAndSpeed(
									GPSPrefs.getTrueWindSpeed(SynoVia.getAppContext())/0.51444,
									GPSPrefs.getTrueWindDir(SynoVia.getAppContext()),
									false);
						}				
					}
				} catch (OutOfMemoryError e ) {
					if (watchdogTimer != null) 
						watchdogTimer.cancel();
				} catch (Exception e) {
					if (watchdogTimer != null) 
						watchdogTimer.cancel();
				}
           }

			try {
				if (SynoVia.getAppContext()!=null && !simulated) {
					long checkTime = java.lang.System.currentTimeMillis();
				    if (lastUpdate != 0 && (checkTime - lastUpdate > 20000)) {
				    	clearTrack();
				    }
			    }
			} catch (Exception e) {
			}
		} 
    }

	public void setMagneticHeading(double direction) {
		magneticHeading = direction;
		// A declination of zero counts as unknown, so each call starts a new lookup thread while
		// it stays zero; trueHeading uses the current value at once.
		if (magneticDeclination==0) {
			Thread magThread = new DeclinationThread(this,"Mag-Thread");
			magThread.start();
		}
		trueHeading = correctForDeclination(magneticHeading);
		
	}

	public void setAltitudeGateHigh(float x) {
		altitudeGate.frequency = x;
	}

	public void setAltitudeGateLow(float x) {
		altitudeGate.phase = x;		
	}

	/**
	 * Order of preference: a routing playback speed higher than own speed, then fallbackSpeed
	 * while routing, then the route's calculated speed, then the smoothed speed, then the raw
	 * speed. For example, 7 kn from playback beats 5 kn over ground.
	 */
	public double getBestSpeed() {
		if (RouteManager.windRouting && RouteManager.windVisible) {
				double S = speedMs/0.51444d;

				double apparentAngle = GeoFormat.wrapDegrees360(LaylineCalculator.getUpwindAngle((float)S));

				double playback = RouteManager.getSampleValue(apparentAngle,S );
		    	if (playback > minSpeed) {
		    		if (playback > speed) {
		    			return playback;
		    		}
		    	}
			}
			if (RouteManager.windRouting) return fallbackSpeed;

			if (RouteManager.calculateSpeed > minSpeed)
				return RouteManager.calculateSpeed;
			else {
				if (getSmoothedSpeed() > minSpeed) {
					return getSmoothedSpeed();
				}
				else if (speed > minSpeed) {
					return speed;
				}
				return RouteManager.calculateSpeed;
			}
	}

	public double getMagneticDeclination() {
		if (magneticDeclination==0) {
			Thread magThread = new DeclinationThread(this,"Mag-Thread");
			magThread.start();
		}
		return magneticDeclination;
	}

	public void setMagneticDeclination(double declination) {
		magneticDeclination = declination;
	}
	
	public double getVerticalSpeed() {
		// Evaluated as (sensor altitude enabled and fresh) or paused, so a paused state always
		// returns the sensor rate.
		if (SynoVia.useSensorAltitude && freshFix || paused)
			return sensorVerticalSpeed;
		else
			return verticalRate;
	}

	public void updateAccuracy(double accuracy) {
		// The first warmUpCount accuracy values are ignored while no fix is valid.
		if (fixState == 0 && warmupCount < warmUpCount) {
			warmupCount++;
			return;
		}
		fix.setAccuracy((float)(accuracy));
		this.accuracy = accuracy;
		// Valid only when nonzero and within the parser's default error. The status text switches
		// only between "fix" and "no fix", so the initial "none" remains until the first valid
		// fix.
		if (fix.getAccuracy()!=0 && fix.getAccuracy()<=SentenceParser.defaultError
			) {
			fixState = 1;
			if (!fixStatus.equals("fix")) {
				fixStatus = "fix";
			}
		}
		else {
			fixState = 0;
			if (fixStatus.equals("fix")) {
				fixStatus = "no fix";
			}
		}
	}
	
	/**
	 * Cleared by clearTrack.
	 */
	public boolean fixPending;
	/** Set by the NMEA parser when a sentence brought wind data. */
	public boolean windUpdated;

	/**
	 * Last value from updateBiasedSpeed, after smoothing and after adding speedBias.
	 */
	public double biasedSpeed = 0;
	public void updateRpm(double revolutions, double pitch) {
		rpm = revolutions;
		propellerPitch = pitch;
	}

	/** Sets the true wind by hand: knots and the direction it comes from, relative to the course when relative. */
	public void setTrueWind(double knots, float angle, boolean relative) {
		applyTargetFix(knots, relative ? GeoFormat.wrapDegrees360(angle + bearing) : angle);
	}

	/** Has the activity redraw its views from this state, as after a new position. */
	public void refresh() {
		if (GPSService.uiHandler != null)
			GPSService.uiHandler.sendEmptyMessage(1000);
	}

	public void updateBiasedSpeed(double x) {

	    if (filtersEnabled) {
	    	trueAltitudeFilter.add(x);
	    	x = trueAltitudeFilter.getAverage();
	    }
		biasedSpeed = x + speedBias;
		// Stamped with fix time, not wall time.
		lastSpeedTime = fixTime;
		float value = (float)biasedSpeed;
		// Any value other than 99999.9 is copied into the fix as its depth.
		if (value != 99999.9F) {
			fix.depth = value;
			fix.hasDepth = true;
		}
	}
}
