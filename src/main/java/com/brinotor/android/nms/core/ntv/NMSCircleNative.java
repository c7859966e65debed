/*
 * Mirrors an NMSCircle onto a native circle through JNI. Each getter and setter forwards to a
 * private native method that takes the wrapped circle as its first argument, so values are stored
 * and read on the native side rather than in this class. The native pair is created when the
 * NMSDelegateObject constructor calls create and released when finalization calls destroy.
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.NMSCircle;
import com.brinotor.android.nms.core.protocol.NMSCircleInterface;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public class NMSCircleNative extends NMSDelegateObject<NMSCircle> implements NMSCircleInterface {
    public NMSCircleNative(NMSCircle ref) {
        super(ref);
    }

    private native long create(NMSCircle self);

    private native void destroy(NMSCircle self);

    private native int getFillColor(NMSCircle self);

    private native NMSLocationCoordinate2D getPosition(NMSCircle self);

    private native float getRadius(NMSCircle self);

    private native int getStrokeColor(NMSCircle self);

    private native float getStrokeWidth(NMSCircle self);

    private native String getTitle(NMSCircle self);

    private native int getZIndex(NMSCircle self);

    private native void setFillColor(NMSCircle self, int color);

    /**
     * Takes the coordinate as three primitives, so callers must unpack an NMSLocationCoordinate2D
     * first, as setPosition below does.
     */
    private native void setPosition(NMSCircle self, double latitude, double longitude, float zoom);

    private native void setRadius(NMSCircle self, float radius);

    private native void setStrokeColor(NMSCircle self, int color);

    private native void setStrokeWidth(NMSCircle self, float width);

    private native void setTitle(NMSCircle self, String title);

    private native void setZIndex(NMSCircle self, int zIndex);

    @Override
    public <T> long create(T ref) {
        return create(this.ref);
    }

    @Override
    public <T> void destroy(T ref) {
        destroy(this.ref);
    }

    @Override
    public int getFillColor() {
        return getFillColor(ref);
    }

    @Override
    public NMSLocationCoordinate2D getPosition() {
        // Returns whatever coordinate object native code builds for the current position; nothing
        // is cached here.
        return getPosition(ref);
    }

    @Override
    public float getRadius() {
        return getRadius(ref);
    }

    @Override
    public int getStrokeColor() {
        return getStrokeColor(ref);
    }

    @Override
    public float getStrokeWidth() {
        return getStrokeWidth(ref);
    }

    @Override
    public String getTitle() {
        return getTitle(ref);
    }

    @Override
    public int getZIndex() {
        return getZIndex(ref);
    }

    @Override
    public void setFillColor(int color) {
        setFillColor(ref, color);
    }

    @Override
    public void setPosition(NMSLocationCoordinate2D position) {
        // A null position throws here before reaching native code. The coordinate's zoom is sent
        // along with latitude and longitude.
        setPosition(ref, position.getLatitude(), position.getLongitude(), position.getZoom());
    }

    @Override
    public void setRadius(float radius) {
        setRadius(ref, radius);
    }

    @Override
    public void setStrokeColor(int color) {
        setStrokeColor(ref, color);
    }

    @Override
    public void setStrokeWidth(float width) {
        setStrokeWidth(ref, width);
    }

    @Override
    public void setTitle(String title) {
        setTitle(ref, title);
    }

    @Override
    public void setZIndex(int zIndex) {
        setZIndex(ref, zIndex);
    }
}
