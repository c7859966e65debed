package com.brinotor.android.nms.core.protocol;

import android.graphics.Point;

import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

/**
 * Screen pixels to coordinates of the current map and back.
 */
public interface NMSProjectionInterface {
    NMSLocationCoordinate2D fromScreenLocation(Point point);
    Point toScreenLocation(NMSLocationCoordinate2D coordinate);
}
