/*
 * Holds a bearing, distance, turn distance and outside count with a lazily created TrackPoint;
 * setPoint copies the given point into that held instance rather than storing it.
 */
package app.track;

public class ChartHolder {
    public double bearing = 0.0d;
    public double distance = 0.0d;
    public double turnDistance = 0.0d;
    public TrackPoint point;
    public int outsideCount;

    public TrackPoint getPoint() {
        if (this.point == null) {
            this.point = new TrackPoint();
        }
        return this.point;
    }

    public void setPoint(TrackPoint trackPoint) {
        if (this.point == null) {
            this.point = new TrackPoint();
        }
        this.point.copyFrom(trackPoint);
    }
}
