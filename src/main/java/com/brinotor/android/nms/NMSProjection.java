package com.brinotor.android.nms;

import android.graphics.Point;

import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.protocol.NMSProjectionInterface;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

/**
 * A projection from latitude longitude co-ordinates to screen co-ordinates, and vice versa.
 */
@SuppressWarnings("JavadocReference")
public class NMSProjection {

    private static NMSProjectionInterface delegate;

    private static NMSProjection instance;

    static {
        NMSProjection projection = new NMSProjection();
        delegate = (NMSProjectionInterface)NMSMap.impl(projection);
        instance = projection;
    }

    /**
     * Given a point on the screen in Cartesian coordinates, returns a latitude/longitude value that corresponds to the point.
     *
     * @param point The point on screen
     * @return The coordinates that correspond to the point supplied
     */
    public static NMSLocationCoordinate2D fromScreenLocation(Point point) {
        // Results depend on the current map state held by the implementation.
        return delegate.fromScreenLocation(point);
    }

    /**
     * Given a latitude/longitude value in degrees, returns the corresponding point on the screen in Cartesian coordinates.
     *
     * @param coordinate The coordinate on screen
     * @return The point that corresponds to the latitude/longitude supplied
     */
    public static Point toScreenLocation(NMSLocationCoordinate2D coordinate) {
        return delegate.toScreenLocation(coordinate);
    }

}
