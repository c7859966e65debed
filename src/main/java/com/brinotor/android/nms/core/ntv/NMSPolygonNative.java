/*
 * Bridges an NMSPolygon to its native counterpart and forwards every style, geometry and title
 * accessor to a native method together with the inherited ref. The outer path and the list of hole
 * paths cross as NMSPath objects, while colors travel as ints and the stroke width as a float.
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.NMSPath;
import com.brinotor.android.nms.NMSPolygon;
import com.brinotor.android.nms.core.protocol.NMSPolygonInterface;

import java.util.ArrayList;
import java.util.List;

public class NMSPolygonNative extends NMSDelegateObject<NMSPolygon> implements NMSPolygonInterface {

    public NMSPolygonNative(NMSPolygon polygon) {
        super(polygon);
    }

    /**
     * create and destroy ignore their callee argument and always act on ref.
     */
    private native long create(NMSPolygon polygon);
    private native void destroy(NMSPolygon polygon);



    private native int getFillColor(NMSPolygon polygon);
    private native ArrayList<NMSPath> getHoles(NMSPolygon polygon);
    private native NMSPath getPath(NMSPolygon polygon);
    private native int getStrokeColor(NMSPolygon polygon);
    private native float getStrokeWidth(NMSPolygon polygon);
    private native String getTitle(NMSPolygon polygon);
    private native int getZIndex(NMSPolygon polygon);
    private native void setFillColor(NMSPolygon polygon, int color);
    private native void setHoles(NMSPolygon polygon, List<NMSPath> holes);
    private native void setPath(NMSPolygon polygon, NMSPath path);
    private native void setStrokeColor(NMSPolygon polygon, int color);
    private native void setStrokeWidth(NMSPolygon polygon, float width);
    private native void setTitle(NMSPolygon polygon, String title);
    private native void setZIndex(NMSPolygon polygon, int index);

    @Override
    public <T> long create(T callee) {
        return create(ref);
    }

    @Override
    public <T> void destroy(T callee) {
        destroy(ref);
    }

    @Override
    public int getFillColor() {
        return getFillColor(ref);
    }

    @Override
    public ArrayList<NMSPath> getHoles() {
        // Returns the ArrayList produced by the native call each time; this class holds no copy of
        // it.
        return getHoles(ref);
    }

    @Override
    public NMSPath getPath() {
        return getPath(ref);
    }

    @Override
    public int getStrokeColor() {
        return getStrokeColor(ref);
    }

    @Override
    public float getStrokeWidth() {
        return getStrokeWidth(ref);
    }

    @Override
    public String getTitle() {
        return getTitle(ref);
    }

    @Override
    public int getZIndex() {
        return getZIndex(ref);
    }

    @Override
    public void setFillColor(int fillColor) {
        // Setters return nothing, so callers must use the matching getter to see the value as
        // native code stored it.
        setFillColor(ref, fillColor);
    }

    @Override
    public void setHoles(List<NMSPath> newHoles) {
        // The List is handed straight to native code, and this class keeps no field referring to
        // it after the call.
        setHoles(ref, newHoles);
    }

    @Override
    public void setPath(NMSPath path) {
        setPath(ref, path);
    }

    @Override
    public void setStrokeColor(int strokeColor) {
        setStrokeColor(ref, strokeColor);
    }

    @Override
    public void setStrokeWidth(float width) {
        setStrokeWidth(ref, width);
    }

    @Override
    public void setTitle(String title) {
        setTitle(ref, title);
    }

    @Override
    public void setZIndex(int zIndex) {
        setZIndex(ref, zIndex);
    }

}
