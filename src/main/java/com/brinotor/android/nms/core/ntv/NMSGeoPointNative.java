/*
 * Backs a NavGeoPoint with a native point through JNI, forwarding coordinate setup, reads and
 * distanceMultiFactor to native methods that receive the wrapped point. The native overloads are
 * public, so they can also be called directly with any NavGeoPoint.
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.core.protocol.NMSGeoPointInterface;
import com.brinotor.android.nms.model.NavGeoPoint;

public class NMSGeoPointNative extends NMSDelegateObject<NavGeoPoint> implements NMSGeoPointInterface {
    public NMSGeoPointNative(NavGeoPoint ref) {
        super(ref);
    }

    @Override
    public <T> long create(T ref) {
        return create(this.ref);
    }

    private native long create(NavGeoPoint ref);

    private native void destroy(NavGeoPoint ref);

    @Override
    public <T> void destroy(T ref) {
        destroy(this.ref);
    }

    @Override
    public float distanceMultiFactor() {
        return distanceMultiFactor(ref);
    }

    public native float distanceMultiFactor(NavGeoPoint ref);

    @Override
    public float getX() {
        return getX(ref);
    }

    public native float getX(NavGeoPoint ref);

    @Override
    public float getY() {
        return getY(ref);
    }

    public native float getY(NavGeoPoint ref);

    @Override
    public void initNavGeoPoint(float x, float y) {
        initNavGeoPoint(ref, x, y);
    }

    public native void initNavGeoPoint(NavGeoPoint ref, float x, float y);

    @Override
    public boolean setCoords(float x, float y) {
        // Returns the native result unchanged. This class keeps no copy of x or y, so getX and
        // getY always read back from native code.
        return setCoords(ref, x, y);
    }

    public native boolean setCoords(NavGeoPoint ref, float x, float y);
}
