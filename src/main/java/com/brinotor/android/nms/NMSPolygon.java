/*
 * Represents a polygon overlay whose fill, stroke, path and holes are held by a delegate from
 * NMSMap.impl. Every getter reads from the delegate, and every setter forwards to it. Only
 * setPath, setTitle and setZIndex also store their value locally. polygonWithPath is the only way
 * to create one, and it sends the path through the same setter later changes use.
 */
package com.brinotor.android.nms;

import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.protocol.NMSPolygonInterface;

import java.util.List;

@SuppressWarnings("JavadocReference")
public final class NMSPolygon extends NMSOverlay {

    private int fillColor;

    private List<NMSPath> holes;

    private NMSPath path;

    private int strokeColor;

    private float strokeWidth;

    private final NMSPolygonInterface delegate;

    /**
     * Binds the delegate first, because polygonWithPath calls setPath right after construction and
     * that call forwards to the delegate.
     */
    private NMSPolygon() {
        delegate = (NMSPolygonInterface) NMSMap.impl(this);
    }

    public static NMSPolygon polygonWithPath(NMSPath path) {
        NMSPolygon polygon = new NMSPolygon();
        polygon.setPath(path);
        return polygon;
    }

    public int getFillColor() {
        return delegate.getFillColor();
    }

    public List<NMSPath> getHoles() {
        return delegate.getHoles();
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

    public void setFillColor(int fillColor) {
        delegate.setFillColor(fillColor);
    }

    /**
     * The list is handed to the delegate as is, with no local copy kept.
     */
    public void setHoles(List<NMSPath> holes) {
        delegate.setHoles(holes);
    }

    /**
     * The local field and the delegate receive the same reference. Any later change to that path's
     * coordinate list is made on a list both of them point to.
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

    /**
     * Stored in the inherited field for getTitle and also forwarded to the delegate.
     */
    @Override
    public void setTitle(String title) {
        this.title = title;
        delegate.setTitle(title);
    }

    @Override
    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
        delegate.setZIndex(zIndex);
    }

}
