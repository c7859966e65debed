/*
 * Circle overlay whose position, radius, colors and stroke width live in the delegate that
 * NMSMap.impl provides for this instance. Each getter and setter forwards to that delegate, and
 * the private fields of the same names are never read or written here. Title and z-index differ:
 * they are stored in the inherited fields and also pushed to the delegate. Instances come only
 * from circleWithPosition.
 */
package com.brinotor.android.nms;

import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.protocol.NMSCircleInterface;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public final class NMSCircle extends NMSOverlay {

    /**
     * The delegate is assigned in the field initializer, which runs before any constructor body,
     * so setPosition and setRadius in the constructor already reach it.
     */
    private final NMSCircleInterface delegate = (NMSCircleInterface) NMSMap.impl(this);

    private NMSLocationCoordinate2D position;
    private int     fillColor;
    private int     strokeColor;
    private float   radius;
    private float   strokeWidth;

    /* Constructors */

    private NMSCircle() { }

    private NMSCircle(NMSLocationCoordinate2D position, float radius) {
        // Chaining to the empty constructor adds nothing; field initializers run once either way.
        this();
        setPosition(position);
        setRadius(radius);
    }

    /* Public Methods */

    public static NMSCircle circleWithPosition(NMSLocationCoordinate2D position, float radius) {
        return new NMSCircle(position, radius);
    }

    public int getFillColor() {
        return delegate.getFillColor();
    }

    public NMSLocationCoordinate2D getPosition() {
        return delegate.getPosition();
    }

    public float getRadius() {
        return delegate.getRadius();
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

    public void setPosition(NMSLocationCoordinate2D position) {
        delegate.setPosition(position);
    }

    public void setRadius(float radius) {
        delegate.setRadius(radius);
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

    @Override
    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
        delegate.setZIndex(zIndex);
    }

}
