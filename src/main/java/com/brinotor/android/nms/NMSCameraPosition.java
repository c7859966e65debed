/*
 * Holds a camera target, zoom and bearing built through static factories, and answers zoom
 * questions through a shared delegate. A class initializer creates one hidden instance and asks
 * NMSMap.impl for its NMSCameraPositionInterface implementation. zoomAtCoordinate routes every
 * call through that instance, so the lookup must succeed when the class is first loaded. Factories
 * that take no bearing pass 0.
 */
package com.brinotor.android.nms;

import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.protocol.NMSCameraPositionInterface;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public final class NMSCameraPosition {

    private static NMSCameraPosition instance;
    static { instance = new NMSCameraPosition(); instance.delegate = (NMSCameraPositionInterface) NMSMap.impl(instance); }

    private NMSCameraPositionInterface delegate;

    private NMSMapView    view;
    private NMSLocationCoordinate2D target;
    private float         zoom;
    private double         bearing;

    private NMSCameraPosition() { }

    /**
     * The view constructor leaves target, zoom and bearing at their defaults: null, 0 and 0.
     */
    public NMSCameraPosition(NMSMapView view) {
        this.view = view;
    }

    private NMSCameraPosition(NMSLocationCoordinate2D target, float zoom, double bearing) {
        this.target     = target;
        this.zoom       = zoom;
        this.bearing    = bearing;
    }

    public static NMSCameraPosition cameraWithLatitude(double lat, double lon, float zoom) {
        return cameraWithTarget(new NMSLocationCoordinate2D(lat, lon), zoom);
    }

    public static NMSCameraPosition cameraWithLatitude(double lat, double lon, float zoom, double bearing) {
        return cameraWithTarget(new NMSLocationCoordinate2D(lat, lon), zoom, bearing);
    }

    public static NMSCameraPosition cameraWithTarget(NMSLocationCoordinate2D coord, float zoom) {
        return cameraWithTarget(coord, zoom, 0);
    }

    public static NMSCameraPosition cameraWithTarget(NMSLocationCoordinate2D coord, float zoom, double bearing) {
        return new NMSCameraPosition(coord, zoom, bearing);
    }

    public static float zoomAtCoordinate(NMSLocationCoordinate2D coordinate, double metersPerPixel, float zoom)  {
        // An invalid coordinate skips the delegate and returns 1 whatever zoom was passed.
        return (NMSLocationCoordinate2D.isValid(coordinate) ? instance.delegate.zoomAtCoordinate(coordinate, metersPerPixel, zoom) : 1);
    }

    public NMSLocationCoordinate2D getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

}
