package com.brinotor.android.nms.model;

/**
 * A point in screen pixels, as the native side takes it.
 */
public class CGPoint {

    public float x;
    public float y;

    public static CGPoint CGPointMake(float x, float y) {
        CGPoint point = new CGPoint();
        point.x = x;
        point.y = y;
        return point;
    }
}
