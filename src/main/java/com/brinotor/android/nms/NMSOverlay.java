package com.brinotor.android.nms;

/**
 * The abstract parent class for all the overlay renderers,
 * currently {@link NMSPolyline}, {@link NMSPolygon} and {@link NMSMarker}.
 * Overlays are added to {@link NMSMapView} using {@link NMSMapView#addOverlay(NMSOverlay)},
 * or added to and removed from a map by calling {@link #setMap(NMSMapView)}.
 */
public abstract class NMSOverlay {

    public NMSMapView map;

    public String title;

    public int zIndex;

    public NMSMapView getMap() {
        return map;
    }

    public String getTitle() {
        return title;
    }

    public int getZIndex() {
        return zIndex;
    }

    /**
     * Detaches from the old map before attaching to the new one. Passing null only detaches, and
     * passing the current map removes and re-adds the overlay. NMSMapView.addOverlay does not set
     * this field, so only this method keeps it in step.
     */
    public void setMap(NMSMapView map) {
        if (this.map != null) {
            this.map.removeOverlay(this);
        }
        this.map = map;
        if (map != null) {
            map.addOverlay(this);
        }
    }

    public abstract void setTitle(String title);

    public abstract void setZIndex(int zIndex);
}
