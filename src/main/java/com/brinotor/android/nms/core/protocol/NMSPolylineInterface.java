/*
 * Declares a polyline's getters and setters for its NMSPath, stroke color and width, title and
 * z-index. It is like the polygon's interface but has no fill or holes.
 */
package com.brinotor.android.nms.core.protocol;

import com.brinotor.android.nms.NMSPath;

/**
 * What NMSPolyline forwards to the native side.
 */
public interface NMSPolylineInterface {
    NMSPath getPath();
    int getStrokeColor();
    float getStrokeWidth();
    String getTitle();
    int getZIndex();
    void setPath(NMSPath path);
    void setStrokeColor(int color);
    void setStrokeWidth(float width);
    void setTitle(String title);
    void setZIndex(int zIndex);
}
