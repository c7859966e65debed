/*
 * Folds a stream of points into one TrackStatistics: altitude, latitude and longitude ranges,
 * ascent and descent, distance, durations, and a max speed filtered through a 15-sample rolling
 * average. addLocation does this work and rejects points while paused; resume and pause open and
 * close recording intervals. previousPoint holds the last accepted point and lastPoint the one
 * before it, and both are mirrored into the stats.
 */
package app.track;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;
import app.files.Logger2;
import app.geo.RollingAverage;

public class TrackRecorder {
    public final TrackStatistics stats; 
    public TrackPoint lastPoint = new TrackPoint();
    public TrackPoint previousPoint = new TrackPoint();
    public boolean paused = true;
    public double  speed;
    public final RollingAverage speedAverage = new RollingAverage(15);
    public long pointCount = 0;
    public double lastDistance = 0;
    public boolean hasSpeed = true;
    public TrackRecorder(long startCount) {
        new RollingAverage(15);
        stats = new TrackStatistics();
        GPSPrefs.getDistFormat(SynoVia.getAppContext());
        GPSPrefs.getSpeedFormat(SynoVia.getAppContext());
        
        lastPoint.copyFrom(stats.firstPoint);
        previousPoint.copyFrom(stats.lastPoint);
        
        resume(startCount);
    }

    public TrackStatistics getStats() {return new TrackStatistics(stats);}

    /**
     * Continues from saved statistics with pointCount preset; unlike the other constructor, it
     * stays paused until resume is called.
     */
    public TrackRecorder(int startCount, TrackStatistics old) {
        new RollingAverage(15);
        stats = new TrackStatistics(old);
        pointCount = startCount;

        lastPoint.copyFrom(stats.firstPoint);
        previousPoint.copyFrom(stats.lastPoint);

        GPSPrefs.getDistFormat(SynoVia.getAppContext());
        GPSPrefs.getSpeedFormat(SynoVia.getAppContext());
    }

    /**
     * Add a new location. The location is analyzed to update statistics state.
     * 
     * @param loc
     *            The new Location.
     * @return true if added
     */
    public boolean addLocation(TrackPoint loc, long time) {
        if (paused) {
            Logger2.logWarning("SynoVia SE", "add location while track is paused");
            return false;
        }
        ++pointCount;
                
        // A point without altitude reuses the previous altitude and so adds no ascent or descent.
        // Altitudes 100 then 130 add 30 to ascent; a following 120 adds 10 to descent.
        if (!loc.altitudeValid)
                    loc.altitude = lastDistance;

        
        stats.altitudeRange.extendRange(loc.altitude); // extend Range of Altitudes
        double alt = loc.altitude - lastDistance;
        if (pointCount!= 1) {
            if (lastDistance< loc.altitude)
                        stats.ascent += alt;
                    if (lastDistance > loc.altitude)
                        stats.descent += -alt;
                }
                lastDistance = loc.altitude;
        speed = loc.speed;

        // The first point, or any point that arrives while a stored reference has latitude 0, only
        // seeds both references and the extremes, and returns false without adding distance or
        // speed.
        if (pointCount== 1 || lastPoint.latitude == 0
                || previousPoint.latitude == 0) {
            loc.bearing = 0;
            loc.speed = 0;

            lastPoint.copyFrom(loc);
            previousPoint.copyFrom(loc);
            stats.firstPoint.copyFrom(loc);
            stats.lastPoint.copyFrom(loc);

            updateExtremes(loc);
            return false;
        }

        stats.duration = time - stats.startTime;

        updateExtremes(loc);

        double distance = TrackManager.distanceBetween(previousPoint, loc);

        stats.distance += distance;

        boolean skip = false;

        // hasSpeed starts true, so speed is computed from positions unless hasSpeed is cleared and
        // the point already carries a positive speed.
        if (!hasSpeed && this.speed > 0)
            ; // Don't calculate speed if present
        else {
            final double calc = TrackManager.distanceBetween(previousPoint,
                    loc);
            // Speed is distance over elapsed seconds: 50 units between timestamps 10000 ms apart
            // gives 5. A missing or repeated timestamp sets the point's speed to -1 and the
            // recorder's to 0.
            if (loc.timestamp != 0 && loc.timestamp != previousPoint.timestamp) {
                this.speed = calc / ((loc.timestamp - (double)previousPoint.timestamp) / 1000);

                loc.speed = (float) this.speed;
            } else {
                loc.speed = -1F;
                this.speed = 0;
            }
        }

        final long timeDiff = loc.timestamp - previousPoint.timestamp;
        final double speedDiff = 
            this.speed - previousPoint.speed;

        if (timeDiff < 0)
            Logger2.logError("SynoVia SE", "Time change negative "
                    + timeDiff);

        // Only time spent above GpsState.minSpeed counts toward movingDuration.
        if (this.speed > GpsState.minSpeed) {
            stats.movingDuration += timeDiff;
        }

        final RollingAverage ra = speedAverage;

        // A sample is kept out of the average and max speed when it is 0, within 1 of 128, or
        // differs from the previous point's speed by more than 0.02 per millisecond; over 1000 ms,
        // a change above 20 is rejected.
        if (this.speed == 0.0 || Math.abs(128 - this.speed) < 1)
            skip = true;
        // the speed change must not be too big
        else if (Math.abs(speedDiff) > (.02 * timeDiff))
            skip = true;
        else {  
            // ignore speeds far away from the rolling average
            final double speedAverage = ra.getAverage();
            final double average = Math.abs(speedAverage - this.speed);
            // Once the average holds 15 samples, a speed ten times the average, or one as far from
            // it as the change limit allows, is also rejected.
            if (ra.full
                    && (this.speed >= speedAverage * 10 ||
                    (average >= .02 * timeDiff)))
                skip = true;
        }

        if (!skip) {
            ra.add(this.speed);
            if (this.speed > stats.maxSpeed)
                stats.maxSpeed = this.speed;
            double avgspeed = stats.getAverageSpeed();

            if (ra.full)
                if (avgspeed > stats.maxSpeed)
                    stats.maxSpeed = avgspeed;
        }

        lastPoint.copyFrom(previousPoint);
        previousPoint.copyFrom(loc);
        stats.firstPoint.copyFrom(lastPoint);
        stats.lastPoint.copyFrom(previousPoint);
        
        return true;
    }

    public void pause(long time) {
        // Repeated calls return early, so only the first pause sets lastTime and duration.
        if (paused)
            return;
        
        stats.lastTime = time;
        stats.duration = time - stats.startTime;
        lastPoint = new TrackPoint();
        paused = true;
    }

    public void resume(long time) {
        if (!paused)
            return;
        
        // startTime is set only on the first resume, so duration spans pauses; firstTime moves
        // with each resume, and lastTime is -1 while recording.
        if (stats.startTime < 1)
            stats.startTime = time;
        stats.firstTime = time;
        stats.lastTime = -1;
        paused = false;
    }

    public final void updateExtremes(TrackPoint loc) {
        stats.latitudeRange.extendRange(loc.latitude);
        stats.longitudeRange.extendRange(loc.longitude);

        // The dateline flag is only ever set here, never cleared: when longitudeRange's speed and
        // course have opposite signs and course is below -90.
        if ((stats.longitudeRange.speed * stats.longitudeRange.course) < 0 && stats.longitudeRange.course < -90)
        stats.crossesDateline = true;
    }

}
