/*
 * Represents a map marker whose properties are held by a delegate obtained from NMSMap.impl when
 * the marker is built. Most setters forward the value to the delegate and keep whatever the
 * delegate returns in the public field. The getters for anchor, image and opacity ask the
 * delegate, while position and snippet are read from the local fields. Instances are created only
 * through markerWithPosition, which sets the first position through the delegate.
 */
package com.brinotor.android.nms;

import android.graphics.Bitmap;

import com.brinotor.android.nms.core.NMSConversionUtility;
import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.protocol.NMSMarkerInterface;
import com.brinotor.android.nms.model.CGPoint;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

@SuppressWarnings("JavadocReference")
public final class NMSMarker extends NMSOverlay {

    public CGPoint anchor;

    public Bitmap image;

    public float opacity;

    public NMSLocationCoordinate2D position;

    public String snippet;

    private final NMSMarkerInterface delegate;

    private NMSMarker() {
        // The delegate is bound before any setter can run, so every method can rely on it being
        // assigned.
        delegate = (NMSMarkerInterface)NMSMap.impl(this);
    }

    public static NMSMarker markerWithPosition(NMSLocationCoordinate2D position) {
        final NMSMarker marker = new NMSMarker();
        // The stored position is the delegate's return value, which may differ from the argument
        // passed in.
        marker.position = marker.delegate.setPosition(position);
        return marker;
    }

    public CGPoint getAnchor() {
        return delegate.getAnchor();
    }

    public Bitmap getImage() {
        return delegate.getImage();
    }

    public float getOpacity() {
        return delegate.getOpacity();
    }

    public NMSLocationCoordinate2D getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setAnchor(CGPoint anchor) {
        this.anchor = delegate.setAnchor(anchor);
    }

    /**
     * Converts the drawable resource to a bitmap and divides its pixel size by the screen density.
     * For example, a 96×96 bitmap at density 2.0 is sent as 48×48.
     */
    public void setImage(int drawableId) {
        Bitmap bitmap = NMSConversionUtility.drawableToBitmap(drawableId);
        float density = NMSConversionUtility.getDensity();
        setImageWithSize(bitmap, bitmap.getWidth() / density, bitmap.getHeight() / density);
    }

    /**
     * Same size computation as the resource overload; a null image throws NullPointerException
     * before the delegate is reached.
     */
    public void setImage(Bitmap image) {
        float density = NMSConversionUtility.getDensity();
        float width = image.getWidth() / density;
        float height = image.getHeight() / density;
        delegate.setImagewithSize(image, width, height);
    }

    /**
     * The width and height are passed through unchanged, with no density scaling.
     */
    public void setImageWithSize(Bitmap image, float width, float height) {
        delegate.setImagewithSize(image, width, height);
    }

    public void setOpacity(float opacity) {
        this.opacity = delegate.setOpacity(opacity);
    }

    public void setPosition(NMSLocationCoordinate2D position) {
        this.position = delegate.setPosition(position);
    }

    public void setSnippet(String snippet) {
        this.snippet = delegate.setSnippet(snippet);
    }

    /**
     * Also keeps the title in the inherited field so getTitle answers without asking the delegate.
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
