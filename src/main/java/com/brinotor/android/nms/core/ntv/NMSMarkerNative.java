/*
 * Bridges an NMSMarker to its native counterpart. Every getter and setter forwards to a native
 * method with the inherited ref, so the marker's anchor, image, opacity, text, position and
 * z-order live on the native side rather than in Java fields.
 */
package com.brinotor.android.nms.core.ntv;

import android.graphics.Bitmap;

import com.brinotor.android.nms.NMSMarker;
import com.brinotor.android.nms.core.protocol.NMSMarkerInterface;
import com.brinotor.android.nms.model.CGPoint;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public class NMSMarkerNative extends NMSDelegateObject<NMSMarker> implements  NMSMarkerInterface {


    public NMSMarkerNative(NMSMarker delegate) {
        super(delegate);
    }

    /**
     * These natives are instance methods that take the wrapped marker; create and destroy ignore
     * their callee argument and use ref instead.
     */
    private native long create(NMSMarker marker);
    private native void destroy(NMSMarker marker);

    private native CGPoint getAnchor(NMSMarker marker);
    private native Bitmap getImage(NMSMarker marker);
    private native float getOpacity(NMSMarker marker);
    private native String getSnippet(NMSMarker marker);
    private native String getTitle(NMSMarker marker);
    private native int getZIndex(NMSMarker marker);

    private native void setAnchor(NMSMarker marker, CGPoint anchor);
    private native void setImage(NMSMarker marker, Bitmap image);
    private native void setImageWithSize(NMSMarker marker, Bitmap image, float width, float height);
    private native void setOpacity(NMSMarker marker, float opacity);
    private native void setPosition(NMSMarker marker, NMSLocationCoordinate2D position);
    private native void setSnippet(NMSMarker marker, String snippet);
    private native void setTitle(NMSMarker marker, String title);
    private native void setZIndex(NMSMarker marker, int zIndex);



    @Override
    public <T> long create(T callee) {
        return create(ref);
    }

    @Override
    public <T> void destroy(T callee) {
        destroy(ref);
    }

    /**
     * Each getter reads the current value back from native code on every call; nothing is cached
     * here.
     */
    @Override
    public CGPoint getAnchor() {
        return getAnchor(ref);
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
    public String getSnippet() {
        return getSnippet(ref);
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
        // The setter returns the argument it was given, not a value read back from native code, so
        // any conversion done natively is not reflected in the return value.
        setAnchor(ref, anchor);
        return anchor;
    }

    @Override
    public Bitmap setImage(Bitmap image) {
        setImage(ref, image);
        return image;
    }

    @Override
    public Bitmap setImagewithSize(Bitmap image, float width, float height) {
        // Width and height go to the native setImageWithSize together with the bitmap; as with
        // setImage, the bitmap passed in is returned unchanged.
        setImageWithSize(ref, image, width, height);
        return image;
    }

    @Override
    public float setOpacity(float opacity) {
        setOpacity(ref, opacity);
        return opacity;
    }

    @Override
    public NMSLocationCoordinate2D setPosition(NMSLocationCoordinate2D position) {
        setPosition(ref, position);
        return position;
    }

    @Override
    public String setSnippet(String snippet) {
        setSnippet(ref, snippet);
        return snippet;
    }

    @Override
    public void setTitle(String title) {
        // Unlike the other setters, setTitle and setZIndex return nothing.
        setTitle(ref, title);
    }

    @Override
    public void setZIndex(int zIndex) {
        setZIndex(ref, zIndex);
    }
}
