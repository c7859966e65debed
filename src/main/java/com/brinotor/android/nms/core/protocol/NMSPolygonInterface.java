/*
 * Declares a polygon's getters and setters for its outer NMSPath, a list of hole paths, fill and
 * stroke colors, stroke width, title and z-index. None of the setters returns a value.
 */
package com.brinotor.android.nms.core.protocol;

import com.brinotor.android.nms.NMSPath;

import java.util.List;

/**
 * What NMSPolygon forwards to the native side.
 */
public interface NMSPolygonInterface {
    int getFillColor();
    List<NMSPath> getHoles();
    NMSPath getPath();
    int getStrokeColor();
    float getStrokeWidth();
    String getTitle();
    int getZIndex();
    void setFillColor(int fillColor);
    void setHoles(List<NMSPath> holes);
    void setPath(NMSPath path);
    void setStrokeColor(int strokeColor);
    void setStrokeWidth(float width);
    void setTitle(String title);
    void setZIndex(int zIndex);
}
