/*
 * Ground overlay: an image stretched over coordinate bounds, created by groundOverlayWithBounds
 * from either a resource id or a Bitmap. Property changes are sent to the delegate that
 * NMSMap.impl provides. Bearing, bounds and opacity store whatever the delegate returns, while
 * anchor, title and z-index store the argument itself. The image is kept only in the delegate, so
 * getImage asks it and this class never assigns the public image field.
 */
package com.brinotor.android.nms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brinotor.android.nms.core.JNIHelper;
import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.protocol.NMSGroundOverlayInterface;
import com.brinotor.android.nms.model.CGPoint;

/**
 * Map layer between surface and ground.
 *
 */
public final class NMSGroundOverlay extends NMSOverlay {

    private final NMSGroundOverlayInterface delegate = (NMSGroundOverlayInterface)NMSMap.impl(this);

    public Bitmap image;
    public NMSCoordinateBounds bounds;
    public double bearing;
    public Float opacity;
    public CGPoint anchor;

    /* Constructors */

    private NMSGroundOverlay() { }

    /* Public Static Methods */

    public static NMSGroundOverlay groundOverlayWithBounds(final NMSCoordinateBounds bounds, final int resId) {
        // The resource is decoded with the context held by JNIHelper. Bearing is not set here, so
        // like the Bitmap overload it starts at 0.
        final Bitmap bitmap = BitmapFactory.decodeResource(JNIHelper.getContext().getResources(), resId);
        NMSGroundOverlay result = new NMSGroundOverlay();
        result.setBounds(bounds);
        result.setImage(bitmap);
        return result;
    }

    public static NMSGroundOverlay groundOverlayWithBounds(final NMSCoordinateBounds bounds, final Bitmap image) {
        final NMSGroundOverlay result = new NMSGroundOverlay();
        result.setBounds(bounds);
        result.setImage(image);
        result.bearing = 0.0;
        return result;
    }

    /* Public Methods */

    public CGPoint getAnchor() {
        return anchor;
    }

    public double getBearing() {
        return bearing;
    }

    public NMSCoordinateBounds getBounds() {
        return bounds;
    }

    public Bitmap getImage() {
        return delegate.getImage();
    }

    public float getOpacity() {
        // Call only after setOpacity: opacity is a boxed Float that starts null and is unboxed
        // here.
        return opacity;
    }

    public void setAnchor(final CGPoint anchor) {
        this.anchor = anchor;
        delegate.setAnchor(anchor);
    }

    public void setBearing(final double bearing) {
        // The field keeps the delegate's returned value, which may differ from the requested
        // bearing.
        this.bearing = delegate.setBearing(bearing);
    }

    public void setBounds(final NMSCoordinateBounds bounds) {
        this.bounds = delegate.setBounds(bounds);
    }

    public void setImage(final int resId) {
        // BitmapFactory.decodeResource returns null when the resource cannot be decoded, and that
        // null is passed on to the delegate as is.
        final Bitmap bitmap = BitmapFactory.decodeResource(JNIHelper.getContext().getResources(), resId);
        delegate.setImage(bitmap);
    }

    public void setImage(final Bitmap image) {
        delegate.setImage(image);
    }

    public void setOpacity(final float opacity) {
        this.opacity = delegate.setOpacity(opacity);
    }

    @Override
    public void setTitle(final String title) {
        this.title = title;
        delegate.setTitle(title);
    }

    @Override
    public void setZIndex(final int zIndex) {
        this.zIndex = zIndex;
        delegate.setZIndex(zIndex);
    }

}
