package com.brinotor.android.nms;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.listen.NMSWatcher;
import com.brinotor.android.nms.core.protocol.NMSMapViewInterface;
import com.brinotor.android.nms.model.CGRect;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;
import com.brinotor.android.nms.ui.NMSMapFragment;

/** The managing view for the map content.
 *<p>
 * The NMSMapView instance is a {@link android.view.SurfaceView} that forwards its calls and surface events
 * to the map implementation obtained from {@link NMSMap}.
 * </p>
 */
public final class NMSMapView extends SurfaceView implements SurfaceHolder.Callback2 {

    /**
     * Called by the map implementation when the camera position changes.
     */
    public interface OnCameraMoveListener extends NMSWatcher.NMSAbstractListener {
        void onCameraChange(NMSCameraPosition position);
    }

    private final NMSMapViewInterface delegate;

    private NMSCameraPosition camera;

    private NMSEnum.NMSGPSMode gpsMode;

    private NMSMapSettings settings;

    /**
     * The implementor is looked up for this view first, then initialised with it. Every other
     * method forwards to it, so it must exist before any call.
     */
    public NMSMapView(Context context, NMSMapFragment fragment) {
        super(context);
        delegate = NMSMap.getImplementor(this);
        delegate.init(this, context, fragment);
    }

    /**
     * Activates the map implementation.
     *
     * @return True for a successful map activation
     */
    public boolean activate() {
        return delegate.activate();
    }

    /**
     * Adds an overlay instance to the map.
     * Supported overlays are Marker, Polyline and Polygon and subclasses of Overlay class.
     *
     * @param overlay The overlay instance to be added.
     */
    public void addOverlay(NMSOverlay overlay) {
        delegate.addOverlay(overlay);
    }

    /**
     * Removes all the overlays from the map.
     */
    public void clearOverlays() {
        delegate.clearOverlays();
    }

    /**
     * Converts a screen point to a map coordinate using the implementation's current view state.
     */
    public NMSLocationCoordinate2D coordinateForPoint(Point point) {
        return delegate.coordinateForPoint(point);
    }

    /**
     * Retrieves the NMSCameraPosition instance that
     * represents the camera position in the center of the
     * map on the screen.
     *
     * @return An NMSCameraPosition instance
     */
    public NMSCameraPosition getCamera() {
        // Queried from the implementation on each call, so the result reflects the live map rather
        // than a cached value.
        return delegate.getCamera();
    }

    public NMSEnum.NMSGPSMode getGpsMode() {
        return delegate.getGpsMode();
    }

    public CGRect getSelectedRect() {
        return delegate.getSelectedRect();
    }

    /**
     * Get the current settings for the map.
     *
     * @return Standard or advanced map settings
     * @see NMSMapSettingsEdit
     */
    public NMSMapSettings getSettings() {
        // To change settings, wrap the returned instance in NMSMapSettingsEdit, edit it, and pass
        // it to setSettings.
        return delegate.getSettings();
    }

    /**
     * Moves the map so that the camera is centered at newCamera.
     *
     * @param newCamera Center position
     * @param animated  Animate or not
     * @return True for successful repositioning
     */
    public boolean moveToCameraPosition(NMSCameraPosition newCamera, boolean animated) {
        return delegate.moveToCameraPosition(newCamera, animated);
    }

    /**
     * Moves the map so that the coordinate is centered with new zoom.
     *
     * @param coordinate New center position
     * @param zoom       New zoom
     * @param animated   Animate or not
     * @return True for successful repositioning
     */
    public boolean moveToLocation(NMSLocationCoordinate2D coordinate, float zoom, boolean animated) {
        return delegate.moveToLocation(coordinate, zoom, animated);
    }

    /**
     * Zoom to the given value.
     *
     * @param zoom     The value to set the zoom to.
     * @param animated Animate or not
     * @return True for successful zoom
     */
    public boolean moveToZoom(float zoom, boolean animated) {
        return delegate.moveToZoom(zoom, animated);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuits: when the implementation consumes the event, the default SurfaceView
        // handling is skipped.
        return delegate.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Removes an overlay instance from the map.
     * Supported overlays are Marker, Polyline and Polygon and subclasses of Overlay class.
     *
     * @param overlay The overlay instance to be removed.
     */
    public void removeOverlay(NMSOverlay overlay) {
        delegate.removeOverlay(overlay);
    }

    public void setGpsMode(NMSEnum.NMSGPSMode gpsMode) {
        delegate.setGpsMode(gpsMode);
    }

    /**
     * Sets the {@link OnCameraMoveListener} for this map.
     *
     * @param listener a listener instance of OnCameraMove
     */
    public void setOnCameraMove(OnCameraMoveListener listener) {
        delegate.setOnCameraMove(listener);
    }

    /**
     * Set new values to the given map settings.
     *
     * @param settings Standard or advanced map settings
     * @see NMSMapSettingsEdit
     */
    public void setSettings(NMSMapSettingsEdit settings) {
        delegate.setSettings(settings);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The surface lifecycle callbacks are forwarded unchanged; the implementation owns all
        // drawing on the surface.
        delegate.surfaceChanged(surfaceHolder, format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        delegate.surfaceCreated(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        delegate.surfaceDestroyed(surfaceHolder);
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
        // Part of SurfaceHolder.Callback2, which adds this hook to the basic Callback.
        delegate.surfaceRedrawNeeded(surfaceHolder);
    }

    /**
     * Returns the implementation's result; the animated flag is passed through unchanged.
     */
    public boolean zoomInAnimated(boolean animated) {
        return delegate.zoomInAnimated(animated);
    }

    public boolean zoomOutAnimated(boolean animated) {
        return delegate.zoomOutAnimated(animated);
    }
}
