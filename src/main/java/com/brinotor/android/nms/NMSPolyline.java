/*
 * Represents a line overlay drawn along an NMSPath, with stroke settings and path held by a
 * delegate from NMSMap.impl. Getters read from the delegate and setters forward to it. setPath,
 * setTitle and setZIndex also keep a local copy, and polylineWithPath is the only way to create
 * one.
 */
package com.brinotor.android.nms;

import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.protocol.NMSPolylineInterface;

@SuppressWarnings("JavadocReference")
public final class NMSPolyline extends NMSOverlay {

    private NMSPath path;

    private int strokeColor;

    private float strokeWidth;

    private final NMSPolylineInterface delegate;

    /**
     * Binds the delegate before polylineWithPath calls setPath, which needs it.
     */
    private NMSPolyline() {
        delegate = (NMSPolylineInterface)NMSMap.impl(this);
    }

    public static NMSPolyline polylineWithPath(NMSPath path) {
        NMSPolyline polyline = new NMSPolyline();
        polyline.setPath(path);
        return polyline;
    }

    public NMSPath getPath() {
        return delegate.getPath();
    }

    public int getStrokeColor() {
        return delegate.getStrokeColor();
    }

    public float getStrokeWidth() {
        return delegate.getStrokeWidth();
    }

    /**
     * Keeps the same reference the delegate receives, so both see later edits to the path's list.
     */
    public void setPath(NMSPath path) {
        this.path = path;
        delegate.setPath(path);
    }

    public void setStrokeColor(int strokeColor) {
        delegate.setStrokeColor(strokeColor);
    }

    public void setStrokeWidth(float strokeWidth) {
        delegate.setStrokeWidth(strokeWidth);
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        delegate.setTitle(title);
    }

    /**
     * Kept in the inherited field for getZIndex, then forwarded to the delegate.
     */
    @Override
    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
        delegate.setZIndex(zIndex);
    }

}
