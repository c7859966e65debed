/*
 * Connects an NMSMapView to its native map engine through JNI. The NMSDelegateObject constructor
 * calls create and finalization calls destroy. init must then run to store the fragment, start
 * NMSMap and build the gesture detectors, after which SurfaceHolder callbacks drive create_view,
 * resize_view and destroy_view. Touch input flows from onTouchEvent through a scale detector, a
 * double-tap detector and CustomGesture, each of which ends in a native touch, pinch or zoom call.
 * Camera, overlay, GPS-mode and settings calls are forwarded with the wrapped view as the first
 * argument, and camera-move listeners are registered with the shared NMSCameraWatcher.
 */
package com.brinotor.android.nms.core.ntv;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.brinotor.android.nms.NMSCameraPosition;
import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapSettingsEdit;
import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.NMSOverlay;
import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.listen.NMSCameraWatcher;
import com.brinotor.android.nms.core.protocol.NMSMapViewInterface;
import com.brinotor.android.nms.model.CGRect;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;
import com.brinotor.android.nms.ui.NMSMapFragment;

public class NMSMapViewNative extends NMSDelegateObject<NMSMapView> implements NMSMapViewInterface {
    /**
     * At most one listener per wrapper stays registered with the static NMSCameraWatcher;
     * setOnCameraMove swaps it and finalize removes it.
     */
    private NMSMapView.OnCameraMoveListener cameraListener;
    /**
     * Lets the anonymous listeners and CustomGesture reach the outer wrapper. It is assigned only
     * after the NMSDelegateObject constructor returns, so it is still null while create runs from
     * there.
     */
    private final NMSMapViewNative self = this;
    /**
     * The detectors and CustomGesture are null until init runs initPrivate, so onTouchEvent before
     * init throws a NullPointerException.
     */
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetectorCompat mGestureDetector;
    private CustomGesture mCustomeGesture;
    /**
     * Set by init. getSelectedRect, onChangeView, showDownload and hideDownload all dereference
     * it, so they fail if called before init.
     */
    private NMSMapFragment fragment;

    public NMSMapViewNative(NMSMapView ref) {
        super(ref);
    }

    @Override
    public <T> long create(T ref) {
        // Called from the NMSDelegateObject constructor after ref is assigned. The argument is
        // ignored and this.ref, the same object, goes to native code.
        return create(this.ref);
    }

    public native long create(NMSMapView self);

    @Override
    public <T> void destroy(T ref) {
        destroy(this.ref);
    }

    public native void destroy(NMSMapView self);

    /**
     * The surface lifecycle entry points are called from surfaceCreated, surfaceChanged and
     * surfaceDestroyed with the holder's current Surface.
     */
    public native void create_view(NMSMapView self, Surface surface);

    public native void resize_view(NMSMapView self, Surface surface, int w, int h);

    public native void destroy_view(NMSMapView self, Surface surface);

    @Override
    public boolean activate() {
        return activate(ref);
    }

    public native void addOverlay(NMSMapView self, NMSOverlay ref);

    @Override
    public void addOverlay(NMSOverlay overlay) {
        addOverlay(ref, overlay);
    }

    private native boolean activate(NMSMapView self);

    @Override
    public void clearOverlays() {
        clearOverlays(ref);
    }

    private native void clearOverlays(NMSMapView self);

    @Override
    public NMSLocationCoordinate2D coordinateForPoint(Point point) {
        return coordinateForPoint(ref, point);
    }

    private native NMSLocationCoordinate2D coordinateForPoint(NMSMapView self, Point point);

    @Override
    public void finalize() {
        super.finalize();
        if (cameraListener != null) {
            NMSCameraWatcher.removeListener(cameraListener);
        }
    }

    @Override
    public NMSCameraPosition getCamera() {
        return getCamera(ref);
    }

    private native NMSCameraPosition getCamera(NMSMapView self);

    @Override
    public NMSEnum.NMSGPSMode getGpsMode() {
        // Native mode codes 0 to 4 map to the enum constants below, and any other code falls back
        // to NMSGPSModeUnlinked. setGpsMode sends mode.ordinal(), so a value read back matches
        // what was set only while the enum's declaration order equals these codes; for example,
        // NMSGPSModeCompass must stay at ordinal 2.
        int gpsMode = getGpsMode(ref);
        switch (gpsMode) {
            case 0:
                return NMSEnum.NMSGPSMode.NMSGPSModeUnlinked;
            case 1:
                return NMSEnum.NMSGPSMode.NMSGPSModeNorthUp;
            case 2:
                return NMSEnum.NMSGPSMode.NMSGPSModeCompass;
            case 3:
                return NMSEnum.NMSGPSMode.NMSGPSModeCourseUp;
            case 4:
                return NMSEnum.NMSGPSMode.NMSGPSModeCourseUpUnlinked;
            default:
                return NMSEnum.NMSGPSMode.NMSGPSModeUnlinked;
        }
    }

    @Override
    public CGRect getSelectedRect() {
        // Reads the selection from the fragment's download map view, not from native code, so init
        // must already have stored the fragment.
        return fragment.getDownloadMapView().getSelectedRect();
    }

    private native int getGpsMode(NMSMapView self);

    @Override
    public NMSMapSettings getSettings() {
        return getSettings(ref);
    }

    private native NMSMapSettings getSettings(NMSMapView self);

    @Override
    public void init(NMSMapView view, Context context, NMSMapFragment fragment) {
        // The fragment is stored and NMSMap is started before initPrivate sets up the gesture
        // detectors and the surface callback.
        this.fragment = fragment;
        NMSMap.start(context);
        initPrivate(view, context);
    }

    @Override
    public boolean moveToCameraPosition(NMSCameraPosition camera, boolean animated) {
        // Sends the target's latitude and longitude and the camera zoom as primitives. A camera
        // with a null target throws before any native call.
        return moveToCameraPosition(ref, camera.getTarget().getLatitude(), camera.getTarget().getLongitude(),
                                    camera.getZoom(), animated);
    }

    private native boolean moveToCameraPosition(NMSMapView self, double latitude, double longitude, float zoom, boolean animated);

    @Override
    public boolean moveToLocation(NMSLocationCoordinate2D location, float zoom, boolean animated) {
        return moveToLocation(ref, location.getLatitude(), location.getLongitude(), zoom, animated);
    }

    public native boolean moveToLocation(NMSMapView self, double latitude, double longitude, float zoom, boolean animated);

    @Override
    public boolean moveToZoom(float zoom, boolean animated) {
        return moveToZoom(ref, zoom, animated);
    }

    private native boolean moveToZoom(NMSMapView self, float zoom, boolean animated);


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event goes to the scale detector first so that pinches are tracked. If the gesture
        // detector handles the event, which with the listener below happens on the down event that
        // completes a double tap, true is returned and CustomGesture never sees that event.
        // Otherwise CustomGesture processes it and the scale detector's result is returned.
        boolean result = mScaleGestureDetector.onTouchEvent(ev);

        if (mGestureDetector.onTouchEvent(ev)) {
            return true;
        }

        mCustomeGesture.onTouchEvent(ev);

        return result;
    }

    @Override
    public void onlongtouchdown(float x, float y, long eventTime, int actionIndex) {
        onlongtouchdown(ref, x, y, eventTime, actionIndex);
    }

    public native void onlongtouchdown(NMSMapView self, float x, float y, long eventTime, int actionIndex);

    @Override
    public void onlongtouchmove(float x, float y, long eventTime, int actionIndex) {
        onlongtouchmove(ref, x, y, eventTime, actionIndex);
    }

    public native void onlongtouchmove(NMSMapView self, float x, float y, long eventTime, int actionIndex);

    @Override
    public void onlongtouchup(float x, float y, long eventTime, int actionIndex) {
        onlongtouchup(ref, x, y, eventTime, actionIndex);
    }

    public native void onlongtouchup(NMSMapView self, float x, float y, long eventTime, int actionIndex);

    @Override
    public void onpinchchanged(float x, float y, long eventTime, int pinchTime, float scaleValue) {
        onpinchchanged(ref, x, y, eventTime, pinchTime, scaleValue);
    }

    public native void onpinchchanged(NMSMapView self, float x, float y, long eventTime, int pinchTime, float scaleValue);

    @Override
    public void onpinchend(float x, float y, long eventTime, int pinchTime, float scaleValue) {
        onpinchend(ref, x, y, eventTime, pinchTime, scaleValue);
    }

    public native void onpinchend(NMSMapView self, float x, float y, long eventTime, int pinchTime, float scaleValue);

    @Override
    public void onpinchstart(float x, float y, long eventTime, int pinchTime, float scaleValue) {
        onpinchstart(ref, x, y, eventTime, pinchTime, scaleValue);
    }

    public native void onpinchstart(NMSMapView self, float x, float y, long eventTime, int pinchTime, float scaleValue);

    @Override
    public void ontouchdown(float x, float y, long eventTime, int actionIndex) {
        ontouchdown(ref, x, y, eventTime, actionIndex);
    }

    public native void ontouchdown(NMSMapView self, float x, float y, long eventTime, int actionIndex);

    @Override
    public void ontouchmove(float x, float y, long eventTime, int actionIndex) {
        ontouchmove(ref, x, y, eventTime, actionIndex);
    }

    public native void ontouchmove(NMSMapView self, float x, float y, long eventTime, int actionIndex);

    @Override
    public void ontouchup(float x, float y, long eventTime, int actionIndex) {
        ontouchup(ref, x, y, eventTime, actionIndex);
    }

    public native void ontouchup(NMSMapView self, float x, float y, long eventTime, int actionIndex);

    @Override
    public void removeOverlay(NMSOverlay overlay) {
        removeOverlay(ref, overlay);
    }

    public native void removeOverlay(NMSMapView self, NMSOverlay ref);

    @Override
    public void setGpsMode(NMSEnum.NMSGPSMode mode) {
        // The enum is sent as its ordinal, the reverse of the mapping in getGpsMode.
        setGpsMode(ref, mode.ordinal());
    }

    private native int setGpsMode(NMSMapView self, int gpsMode);

    @Override
    public void setOnCameraMove(NMSMapView.OnCameraMoveListener listener) {
        // Unregisters the previous listener before storing the new one so that only one stays
        // registered; passing null just clears it.
        if (cameraListener != null) {
            NMSCameraWatcher.removeListener(cameraListener);
        }
        cameraListener = listener;
        if (cameraListener != null) {
            NMSCameraWatcher.addListener(cameraListener);
        }
    }

    @Override
    public void setSettings(NMSMapSettingsEdit settings) {
        // Null enum settings are replaced by defaults (default map mode, meters, KPH, kilometers
        // and medium contour density), and each enum is sent as its ordinal, so the native side
        // depends on enum declaration order. The remaining values go through in the exact order of
        // the native signature, and reordering either list silently swaps settings.
        setSettings(ref,
                    (settings.getMapMode() == null ? NMSEnum.NMSMapMode.NMSMapModeDefault : settings.getMapMode()).ordinal(),
                    (settings.getDepthUnit() == null ? NMSEnum.NMSDepthUnit.NMSDepthUnitMeters : settings.getDepthUnit()).ordinal(),
                    (settings.getSpeedUnit() == null ? NMSEnum.NMSSpeedUnit.NMSSpeedUnitKPH : settings.getSpeedUnit()).ordinal(),
                    (settings.getDistanceUnit() == null ? NMSEnum.NMSDistanceUnit.NMSDistanceUnitKilometers : settings.getDistanceUnit()).ordinal(),
                    (settings.getDepthContoursDensity() == null ?
            NMSEnum.NMSDepthContoursDensity.NMSDepthContoursDensityMedium : settings.getDepthContoursDensity()).ordinal(),
                    settings.isEasyViewEnabled(),
                    settings.getDepthContours(),
                    settings.isDepthContoursAll(),
                    settings.getDepthAreas(),
                    settings.getPoolWaterLevel(),
                    settings.getShallowDepthLimit(),
                    settings.isSeabedAreaEnabled(),
                    settings.isFishingModeEnabled(),
                    settings.getFishingAreaRangeLower(),
                    settings.getFishingAreaRangeUpper()
        );
    }

    private native void setSettings(NMSMapView self, int mapMode, int depthUnit, int speedUnit, int distanceUnit,
                                    int depthContoursDensity, boolean easyViewEnabled, int depthContours,
                                    boolean depthContoursAll, int depthAreas, int poolWaterLevel,
                                    int shallowDepthLimit, boolean seabedAreaEnabled, boolean fishingModeEnabled,
                                    int fishingAreaRangeLower, int fishingAreaRangeUpper);


    private void onChangeView() {
        // Keeps the download map view in step with button and double-tap zooms, telling it about
        // the change only while it is visible. Pinch zooms go straight to native code and do not
        // pass through here.
        if (fragment.getDownloadMapView().getVisibility() == View.VISIBLE) {
            fragment.getDownloadMapView().onZoomChanged();
        }
    }

    @Override
    public boolean zoomInAnimated(boolean animated) {
        // The zoom change is reported to onChangeView even when native code returns false. Double
        // taps also come through here with animation on.
        boolean result = zoomInAnimated(ref, animated);
        onChangeView();
        return result;
    }

    public native boolean zoomInAnimated(NMSMapView self, boolean animated);


    @Override
    public boolean zoomOutAnimated(boolean animated) {
        boolean result = zoomOutAnimated(ref, animated);
        onChangeView();
        return result;
    }

    public native boolean zoomOutAnimated(NMSMapView self, boolean animated);

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The format argument is not forwarded; only the new width and height are.
        resize_view(ref, holder.getSurface(), width, height);
    }

    public void showDownload() {
        fragment.showDownload();
    }

    public void hideDownload() {
        fragment.hideDownload();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        create_view(ref, holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        destroy_view(ref, holder.getSurface());
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }


    private void initPrivate(NMSMapView view, Context context) {
        // Builds both gesture detectors and CustomGesture, then sets a translucent surface format
        // and registers the view itself as the SurfaceHolder callback.
        mScaleGestureDetector = new ScaleGestureDetector(context, getScaleGestureListener());
        mGestureDetector = new GestureDetectorCompat(context, getGestureListener());

        mCustomeGesture = new CustomGesture();

        view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        view.getHolder().addCallback(view);
    }

    private ScaleGestureDetector.OnScaleGestureListener getScaleGestureListener() {
        // Each pinch callback reports the focal point, the event time, 0 as pinchTime and the
        // detector's scale factor. The scale factor is the ratio since the previous scale event,
        // for example 1.05 when the fingers spread by 5%.
        return new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                self.onpinchchanged(scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY(), scaleGestureDetector.getEventTime(), 0, scaleGestureDetector.getScaleFactor());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                self.onpinchstart(scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY(), scaleGestureDetector.getEventTime(), 0, scaleGestureDetector.getScaleFactor());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
                self.onpinchend(scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY(), scaleGestureDetector.getEventTime(), 0, scaleGestureDetector.getScaleFactor());
            }
        };

    }

    private GestureDetector.SimpleOnGestureListener getGestureListener() {
        return new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap zooms in one step with animation through zoomInAnimated, which also
                // notifies onChangeView.
                self.zoomInAnimated(true);
                return true;
            }
        };
    }

    /**
     * Turns down, move and up events into native touch or long-touch calls. isLongTouch selects
     * which family of calls is used and is cleared on ACTION_UP, while mTouched lets move events
     * through only between a down and an up.
     */
    public class CustomGesture {
        /**
         * The distance in pixels, on either axis, that a pointer must move from its down point
         * before moves are forwarded.
         */
        public final float MOVE_DETECTION_THRESHOLD = 8;

        private boolean mTouched = false;
        public boolean isLongTouch = false;

        private float eventDownX = 0;
        private float eventDownY = 0;

        private void onTouchEvent(MotionEvent ev) {

            // Only ACTION_DOWN, ACTION_UP and ACTION_MOVE are handled; other actions, such as
            // ACTION_CANCEL or secondary-pointer events, change nothing.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN :
                {
                    final int pointerIndex = ev.getActionIndex();
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    mTouched = true;
                    // While a long touch is in progress, no touch-down is sent and the recorded
                    // down point is kept.
                    if(!isLongTouch) {
                        self.ontouchdown(x, y, ev.getEventTime(), ev.getActionIndex());
                        eventDownX = x;
                        eventDownY = y;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP :
                {
                    final int pointerIndex = ev.getActionIndex();
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);
                    // The long-touch flag is cleared before the native call, so the next gesture
                    // starts as a normal touch.
                    if(isLongTouch) {
                        isLongTouch = false;
                        self.onlongtouchup(x, y, ev.getEventTime(), ev.getActionIndex());
                    } else {
                        self.ontouchup(x, y, ev.getEventTime(), ev.getActionIndex());
                    }
                    mTouched = false;

                    break;
                }
                case MotionEvent.ACTION_MOVE :
                {
                    // For ACTION_MOVE, getActionIndex returns 0, so the first pointer's position
                    // is used.
                    final int pointerIndex = ev.getActionIndex();
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // The distance is measured from the down point, not from the last move. With a
                    // down at (100,100), a move to (105,109) is forwarded because 9 > 8 on Y,
                    // while a move to (107,107) is not, and moving back within 8 pixels on both
                    // axes stops forwarding again.
                    if (Math.abs(eventDownX - x) > MOVE_DETECTION_THRESHOLD || Math.abs(eventDownY - y) > MOVE_DETECTION_THRESHOLD) {
                        if (mTouched) {
                            if (isLongTouch) {
                                self.onlongtouchmove(x, y, ev.getEventTime(), ev.getActionIndex());
                            } else {
                                self.ontouchmove(x, y, ev.getEventTime(), ev.getActionIndex());
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
