/*
 * Declares getter and setter pairs for a ground overlay's anchor, bearing, bounds, image, opacity,
 * title and z-index. Every setter except setTitle and setZIndex returns a value of the type it
 * takes.
 */
package com.brinotor.android.nms.core.protocol;

import android.graphics.Bitmap;

import com.brinotor.android.nms.NMSCoordinateBounds;
import com.brinotor.android.nms.model.CGPoint;

/**
 * What NMSGroundOverlay forwards to the native side; the setters answer the value taken.
 */
public interface NMSGroundOverlayInterface {
    CGPoint getAnchor();
    double getBearing();
    NMSCoordinateBounds getBounds();
    Bitmap getImage();
    float getOpacity();
    String getTitle();
    int getZIndex();
    CGPoint setAnchor(CGPoint anchor);
    double setBearing(double bearing);
    NMSCoordinateBounds setBounds(NMSCoordinateBounds bounds);
    Bitmap setImage(Bitmap image);
    float setOpacity(float opacity);
    void setTitle(String title);
    void setZIndex(int zIndex);
}
