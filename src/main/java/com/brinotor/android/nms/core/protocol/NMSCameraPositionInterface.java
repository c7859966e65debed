package com.brinotor.android.nms.core.protocol;

import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

/**
 * What NMSCameraPosition asks the native side.
 */
public interface NMSCameraPositionInterface {
    float zoomAtCoordinate(NMSLocationCoordinate2D coordinate, double metersPerPixel, float defaultZoom);
}
