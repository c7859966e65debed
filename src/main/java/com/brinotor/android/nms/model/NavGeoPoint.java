package com.brinotor.android.nms.model;

/**
 * A point of the native map; its coordinates live on the native side (NMSGeoPointNative).
 */
public class NavGeoPoint {
}
