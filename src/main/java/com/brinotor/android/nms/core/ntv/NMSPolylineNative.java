/*
 * Bridges an NMSPolyline to its native counterpart: the path, stroke color and width, title and
 * z-index are read and written through native methods that take the inherited ref, so no state is
 * kept in Java.
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.NMSPath;
import com.brinotor.android.nms.NMSPolyline;
import com.brinotor.android.nms.core.protocol.NMSPolylineInterface;

public class NMSPolylineNative extends NMSDelegateObject<NMSPolyline> implements NMSPolylineInterface {


    public NMSPolylineNative(NMSPolyline delegate) {
        super(delegate);
    }

    /**
     * create and destroy ignore their callee argument and act on ref.
     */
    private native long create(NMSPolyline polyline);
    private native void destroy(NMSPolyline polyline);

    private native NMSPath getPath(NMSPolyline polyline);
    private native int getStrokeColor(NMSPolyline polyline);
    private native float getStrokeWidth(NMSPolyline polyline);
    private native String getTitle(NMSPolyline polyline);
    private native int getZIndex(NMSPolyline polyline);
    private native void setPath(NMSPolyline polyline, NMSPath path);
    /**
     * This native overload is public, so code outside the class can call it with any NMSPolyline
     * directly rather than only through setStrokeColor(int).
     */
    public native void setStrokeColor(NMSPolyline polyline, int color);
    private native void setStrokeWidth(NMSPolyline polyline, float width);
    private native void setTitle(NMSPolyline polyline, String title);
    private native void setZIndex(NMSPolyline polyline, int index);



    @Override
    public <T> long create(T callee) {
        return create(ref);
    }

    @Override
    public <T> void destroy(T callee) {
        destroy(ref);
    }

    @Override
    public NMSPath getPath() {
        // Each call asks native code for the path; no path is stored in this class.
        return getPath(ref);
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
    public void setPath(NMSPath path) {
        setPath(ref, path);
    }

    @Override
    public void setStrokeColor(int color) {
        // Forwards to the two-argument native overload with ref.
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
