/*
 * Decides which track fixes to keep. filter recomputes each fix's speed and bearing from the last
 * kept fix and derives a keep interval from the speed in knots. It keeps the fix once enough
 * seconds have passed, or when the course has turned more than a speed-dependent limit. lastFix,
 * timeCounter, courseDiff and lastCourse carry state between calls, so fixes must arrive in time
 * order.
 */
package app.gps;

import android.content.Context;

import app.track.TrackManager;
import app.track.TrackPoint;

public class SpeedCourseFilter {
    /**
     * Tuning values default to 0 and must be set before filter is called. The slow and limit
     * speeds are compared in knots, minSpeed and maxSpeed against elapsed seconds, and speedOffset
     * and speedFactor yield degrees.
     */
    public double slowSpeed;
    public double minSpeed;
    public double threshold;
    public double maxSpeed;
    public double speedLimit;
    public double speedOffset;
    public double speedFactor;

    /**
     * Set on the previous dropped call to the seconds elapsed since the last kept fix; courseDiff
     * holds the course change measured at that time.
     */
    public double timeCounter = 0.0D;
    public double lastCourse = 0.0D;
    public double courseDiff = 0.0D;
    public double adjustedSpeed;
    public boolean resetFlag;
    public TrackPoint lastFix;
    public Context context;

    // Returns true when the fix is kept and becomes the new reference fix.
    public boolean filter(TrackPoint fix) {
        double rounded;

        // The first fix is always kept and becomes the reference.
        if(lastFix == null) {
            lastFix = new TrackPoint(fix);
            return true;
        }
        // A fix with a zero timestamp passes through but is not stored as the reference, and no
        // state changes.
        if(fix.timestamp == 0) {
            return true;
        }
        // Unless speed is -1, speed and bearing are recomputed from the last kept fix, overwriting
        // what the fix carried; a distance of 100 over 20 seconds gives 5.0. Equal timestamps
        // divide by zero and give an infinite or NaN speed.
        if(fix.speed != -1) {
            double distance = TrackManager.distanceBetween(lastFix, fix);
            rounded = (fix.timestamp - lastFix.timestamp)/1000f;
            fix.speed = (float) (distance / rounded);
        }
        if(fix.speed != -1) {
            fix.bearing = (float) TrackManager.bearingBetween(lastFix, fix);
        }
        double curSpeed = fix.speed / 0.51444;
        // Below slowSpeed the keep interval is minSpeed, and above speedLimit it is maxSpeed. In
        // between it is maxSpeed*speedLimit/curSpeed, which equals maxSpeed at speedLimit and
        // grows as speed drops: maxSpeed 5 and speedLimit 20 at 10 knots give 10.
        if(curSpeed < slowSpeed) {
            adjustedSpeed = minSpeed;
        } else {
            if(curSpeed > speedLimit) {
                adjustedSpeed = maxSpeed;
            } else {
                adjustedSpeed = (maxSpeed * speedLimit) / curSpeed;
            }
            // The allowed turn shrinks as speed rises: offset 10 and factor 100 give 30 degrees at
            // 5 knots and 20 at 10 knots. A larger turn forces a keep only once timeCounter
            // exceeds threshold, and fixes below slowSpeed skip this test.
            double maxCourseChange = speedOffset + speedFactor / curSpeed;
            if(courseDiff > maxCourseChange &&
                    timeCounter > threshold) {
                timeCounter = adjustedSpeed;
                resetFlag = true;
            }
        }
        if(timeCounter > adjustedSpeed || resetFlag) {
            timeCounter = 0;
            courseDiff = 0;
            lastCourse = fix.bearing;
            resetFlag = false;
            lastFix = new TrackPoint(fix);
            return true;
        }
        // The counters change only for dropped fixes and only after the decision, so they steer
        // the next call; the increment is immediately overwritten by the elapsed seconds.
        timeCounter ++;
        timeCounter = (fix.timestamp - lastFix.timestamp)/1000;
        rounded = lastCourse - (double)fix.bearing;
        courseDiff = Math.abs(rounded);
        // The difference is folded into 0 to 180, so a course of 350 against 10 gives 340 and then
        // 20.
        if(courseDiff > 180) {
            courseDiff = 360 - courseDiff;
        }
        return false;
    }

    public SpeedCourseFilter(Context ctx) {
        context = ctx;
    }

}
