/*
 * Declares a marker's getters and setters for anchor, image, opacity, snippet, title and z-index,
 * plus a position setter. Every setter except setTitle and setZIndex returns a value of the type
 * it takes.
 */
package com.brinotor.android.nms.core.protocol;

import android.graphics.Bitmap;

import com.brinotor.android.nms.model.CGPoint;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

/**
 * What NMSMarker forwards to the native side; the setters answer the value taken.
 */
public interface NMSMarkerInterface {
    CGPoint getAnchor();
    Bitmap getImage();
    float getOpacity();
    String getSnippet();
    String getTitle();
    int getZIndex();
    CGPoint setAnchor(CGPoint anchor);
    Bitmap setImage(Bitmap image);
    /**
     * Like setImage, but a width and a height are passed along with the bitmap.
     */
    Bitmap setImagewithSize(Bitmap image, float width, float height);
    float setOpacity(float opacity);
    /**
     * Position can be set here but has no getter in this interface.
     */
    NMSLocationCoordinate2D setPosition(NMSLocationCoordinate2D position);
    String setSnippet(String snippet);
    void setTitle(String title);
    void setZIndex(int zIndex);
}
