/*
 * Declares a sample built from time, position, altitude, motion values and a flag.
 */
package app.track;

public class TrackSample {
    public TrackSample(long time, double latitude, double longitude, double altitude, double speed, double bearing, double accuracy, double course, boolean n) {
    }
}
