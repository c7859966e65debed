/*
 * Declares getter and setter pairs for a circle's fill and stroke colors, stroke width, position,
 * radius, title and z-index. Unlike the marker and ground overlay interfaces, none of its setters
 * returns a value.
 */
package com.brinotor.android.nms.core.protocol;

import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

/**
 * What NMSCircle forwards to the native side.
 */
public interface NMSCircleInterface {
    int getFillColor();
    NMSLocationCoordinate2D getPosition();
    float getRadius();
    int getStrokeColor();
    float getStrokeWidth();
    String getTitle();
    int getZIndex();
    void setFillColor(int color);
    void setPosition(NMSLocationCoordinate2D position);
    void setRadius(float radius);
    void setStrokeColor(int color);
    void setStrokeWidth(float width);
    void setTitle(String title);
    void setZIndex(int zIndex);
}
