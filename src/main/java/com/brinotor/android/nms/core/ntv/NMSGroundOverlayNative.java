/*
 * Mirrors an NMSGroundOverlay onto a native overlay through JNI, caching no state here. Every
 * accessor forwards to a private native method that takes the wrapped overlay as its first
 * argument. The native pair is created from the NMSDelegateObject constructor and destroyed on
 * finalization. The setters for anchor, bearing, bounds, image and opacity return their argument,
 * while setTitle and setZIndex return nothing.
 */
package com.brinotor.android.nms.core.ntv;

import android.graphics.Bitmap;

import com.brinotor.android.nms.NMSCoordinateBounds;
import com.brinotor.android.nms.NMSGroundOverlay;
import com.brinotor.android.nms.core.protocol.NMSGroundOverlayInterface;
import com.brinotor.android.nms.model.CGPoint;

public class NMSGroundOverlayNative extends NMSDelegateObject<NMSGroundOverlay> implements NMSGroundOverlayInterface {
    public NMSGroundOverlayNative(NMSGroundOverlay ref) {
        super(ref);
    }

    private native long create(NMSGroundOverlay self);

    private native void destroy(NMSGroundOverlay self);

    private native CGPoint getAnchor(NMSGroundOverlay self);

    private native double getBearing(NMSGroundOverlay self);

    private native NMSCoordinateBounds getBounds(NMSGroundOverlay self);

    private native Bitmap getImage(NMSGroundOverlay self);

    private native float getOpacity(NMSGroundOverlay self);

    private native String getTitle(NMSGroundOverlay self);

    private native int getZIndex(NMSGroundOverlay self);

    private native void setAnchor(NMSGroundOverlay self, CGPoint anchor);

    private native void setBearing(NMSGroundOverlay self, double bearing);

    /**
     * Takes the bounds as four primitive doubles plus a flag, and this parameter order is the
     * contract with native code.
     */
    private native void setBounds(NMSGroundOverlay self, double northEastLatitude, double northEastLongitude, double southWestLatitude, double southWestLongitude, boolean valid);

    private native void setImage(NMSGroundOverlay self, Bitmap image);

    private native void setOpacity(NMSGroundOverlay self, float opacity);

    private native void setTitle(NMSGroundOverlay self, String title);

    private native void setZIndex(NMSGroundOverlay self, int zIndex);

    @Override
    public <T> long create(T ref) {
        return create(this.ref);
    }

    @Override
    public <T> void destroy(T ref) {
        destroy(this.ref);
    }

    @Override
    public CGPoint getAnchor() {
        return getAnchor(ref);
    }

    @Override
    public double getBearing() {
        return getBearing(ref);
    }

    @Override
    public NMSCoordinateBounds getBounds() {
        return getBounds(ref);
    }

    @Override
    public Bitmap getImage() {
        return getImage(ref);
    }

    @Override
    public float getOpacity() {
        return getOpacity(ref);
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
    public CGPoint setAnchor(CGPoint anchor) {
        // Returns the caller's anchor, not a value read back from native code; getAnchor shows
        // what the native overlay actually holds. The other value-returning setters behave the
        // same way.
        setAnchor(ref, anchor);
        return anchor;
    }

    @Override
    public double setBearing(double bearing) {
        setBearing(ref, bearing);
        return bearing;
    }

    @Override
    public NMSCoordinateBounds setBounds(NMSCoordinateBounds bounds) {
        // North-east goes first and south-west second, followed by the validity flag.
        // Swapping them changes the meaning on the native side. Null bounds or corners throw here.
        setBounds(ref, bounds.getNorthEast().getLatitude(), bounds.getNorthEast().getLongitude(), bounds.getSouthWest().getLatitude(), bounds.getSouthWest().getLongitude(), bounds.isValid());
        return bounds;
    }

    @Override
    public Bitmap setImage(Bitmap image) {
        // The Bitmap is handed to native code as is, and a null image is passed through without a
        // check here.
        setImage(ref, image);
        return image;
    }

    @Override
    public float setOpacity(float opacity) {
        setOpacity(ref, opacity);
        return opacity;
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
