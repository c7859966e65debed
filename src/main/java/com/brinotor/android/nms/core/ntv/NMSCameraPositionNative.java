/*
 * Binds an NMSCameraPosition to a native counterpart through JNI. The NMSDelegateObject
 * constructor calls create, which hands the wrapped object to native code, and finalization calls
 * destroy. zoomAtCoordinate forwards its query to a static native function together with that same
 * object.
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.NMSCameraPosition;
import com.brinotor.android.nms.core.protocol.NMSCameraPositionInterface;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public class NMSCameraPositionNative extends NMSDelegateObject<NMSCameraPosition> implements NMSCameraPositionInterface {
    public NMSCameraPositionNative(NMSCameraPosition ref) {
        super(ref);
    }

    @Override
    public <T> long create(T ref) {
        return create(this.ref);
    }

    private native long create(NMSCameraPosition self);

    private native void destroy(NMSCameraPosition self);

    @Override
    public <T> void destroy(T ref) {
        destroy(this.ref);
    }

    private static native float zoomAtCoordinate(NMSCameraPosition self,
                                       NMSLocationCoordinate2D coordinate,
                                       double metersPerPixel,
                                       float zoom
    );

    @Override
    public float zoomAtCoordinate(NMSLocationCoordinate2D coordinate, double metersPerPixel, float defaultZoom) {
        return zoomAtCoordinate(ref, coordinate, metersPerPixel, defaultZoom);
    }
}
