package com.brinotor.android.nms.model;

/**
 * A position in degrees, with the zoom it is shown at.
 */
public class NMSLocationCoordinate2D {

    private double latitude;
    private double longitude;
    private float zoom;

    public NMSLocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public NMSLocationCoordinate2D(double latitude, double longitude, float zoom) {
        this(latitude, longitude);
        this.zoom = zoom;
    }

    /**
     * A coordinate is valid when it exists and lies within ±90° latitude and ±180° longitude.
     */
    public static boolean isValid(NMSLocationCoordinate2D coordinate) {
        return coordinate != null && Math.abs(coordinate.latitude) <= 90 && Math.abs(coordinate.longitude) <= 180;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getZoom() {
        return zoom;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
