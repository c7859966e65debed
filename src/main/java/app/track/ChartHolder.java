package app.track;

public class ChartHolder {
    public double zoomX = 0.0d;
    public double zoomY = 0.0d;
    public double zoom = 0.0d;
    public TrackPoint layer;
    public int count;

    public TrackPoint getLayer() {
        if (this.layer == null) {
            this.layer = new TrackPoint();
        }
        return this.layer;
    }

    public void addLayer(TrackPoint trackPoint) {
        if (this.layer == null) {
            this.layer = new TrackPoint();
        }
        this.layer.copyFrom(trackPoint);
    }
}
