/*
 * Bridges an NMSProjection to native code for converting between screen points and map
 * coordinates; it never creates or destroys a native object and only forwards conversions with the
 * inherited ref.
 */
package com.brinotor.android.nms.core.ntv;

import android.graphics.Point;

import com.brinotor.android.nms.NMSProjection;
import com.brinotor.android.nms.core.protocol.NMSProjectionInterface;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public class NMSProjectionNative extends NMSDelegateObject<NMSProjection>  implements NMSProjectionInterface {

    public NMSProjectionNative(NMSProjection delegate) {
        super(delegate);
    }

    /**
     * fromScreenLocation is a static native that still receives ref, while toScreenLocation is an
     * instance native.
     */
    private static native NMSLocationCoordinate2D fromScreenLocation(NMSProjection projection, Point point);
    private native Point toScreenLocation(NMSProjection projection, NMSLocationCoordinate2D coordinate);


    @Override
    public <T> long create(T callee) {
        // We never create from wrapper.
        return 0;
    }

    /**
     * The body is empty, matching create returning 0: this wrapper allocates no native object to
     * release.
     */
    @Override
    public <T> void destroy(T callee) {

    }

    @Override
    public NMSLocationCoordinate2D fromScreenLocation(Point point) {
        return fromScreenLocation(ref, point);
    }

    @Override
    public Point toScreenLocation(NMSLocationCoordinate2D coordinate) {
        return toScreenLocation(ref, coordinate);
    }
}
