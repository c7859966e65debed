/*
 * Declares what a map view implementation serves: camera and zoom moves, coordinate lookup,
 * overlays, GPS mode, settings, the raw MotionEvent, per-gesture touch and pinch callbacks, and
 * the SurfaceHolder callbacks. init takes the NMSMapView, context and NMSMapFragment that the
 * implementation works for.
 */
package com.brinotor.android.nms.core.protocol;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.brinotor.android.nms.NMSCameraPosition;
import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapSettingsEdit;
import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.NMSOverlay;
import com.brinotor.android.nms.model.CGRect;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;
import com.brinotor.android.nms.ui.NMSMapFragment;

/**
 * What NMSMapView forwards its calls, touches and surface events to.
 */
public interface NMSMapViewInterface {
    boolean activate();
    void addOverlay(NMSOverlay overlay);
    void clearOverlays();
    NMSLocationCoordinate2D coordinateForPoint(Point point);
    NMSCameraPosition getCamera();
    NMSEnum.NMSGPSMode getGpsMode();
    /**
     * The answer is a CGRect given by its lower left and upper right corners, the form that
     * NMSDownloadMapView.getSelectedRect builds for the download area.
     */
    CGRect getSelectedRect();
    NMSMapSettings getSettings();
    void init(NMSMapView view, Context context, NMSMapFragment fragment);
    boolean moveToCameraPosition(NMSCameraPosition camera, boolean animated);
    /**
     * The zoom argument is separate from the zoom field that an NMSLocationCoordinate2D can carry
     * in its own constructor.
     */
    boolean moveToLocation(NMSLocationCoordinate2D location, float zoom, boolean animated);
    boolean moveToZoom(float zoom, boolean animated);
    boolean onTouchEvent(MotionEvent ev);
    /**
     * The gesture callbacks take a position x, y and the event time. The touch callbacks also take
     * a pointer index, and the pinch callbacks take a pinch time and a scale value instead.
     */
    void onlongtouchdown(float x, float y, long eventTime, int actionIndex);
    void onlongtouchmove(float x, float y, long eventTime, int actionIndex);
    void onlongtouchup(float x, float y, long eventTime, int actionIndex);
    void onpinchchanged(float x, float y, long eventTime, int pinchTime, float scaleValue);
    void onpinchend(float x, float y, long eventTime, int pinchTime, float scaleValue);
    void onpinchstart(float x, float y, long eventTime, int pinchTime, float scaleValue);
    void ontouchdown(float x, float y, long eventTime, int actionIndex);
    void ontouchmove(float x, float y, long eventTime, int actionIndex);
    void ontouchup(float x, float y, long eventTime, int actionIndex);
    void removeOverlay(NMSOverlay overlay);
    void setGpsMode(NMSEnum.NMSGPSMode mode);
    void setOnCameraMove(NMSMapView.OnCameraMoveListener listener);
    /**
     * Settings are read as an NMSMapSettings but written as an NMSMapSettingsEdit, a separate
     * type.
     */
    void setSettings(NMSMapSettingsEdit settings);
    boolean zoomInAnimated(boolean animated);
    boolean zoomOutAnimated(boolean animated);
    /**
     * These four match the SurfaceHolder.Callback and Callback2 signatures, so the map view can
     * pass its surface events straight through.
     */
    void surfaceChanged(SurfaceHolder holder, int format, int width, int height);
    void surfaceCreated(SurfaceHolder holder);
    void surfaceDestroyed(SurfaceHolder holder);
    void surfaceRedrawNeeded(SurfaceHolder holder);
}
