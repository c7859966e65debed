package com.brinotor.android.nms.core.protocol;

/**
 * A point of the native map (NavGeoPoint).
 */
public interface NMSGeoPointInterface {
    float distanceMultiFactor();
    float getX();
    float getY();
    void initNavGeoPoint(float x, float y);
    boolean setCoords(float x, float y);
}
