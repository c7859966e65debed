package app.render3;

/**
 * Stand-in for the vector map renderer's map position: the zoom level it shows.
 */
public interface ZoomControl {

    void setZoomLevel(int zoom, boolean animated);
}
