/*
 * Abstract contract for the map projections: conversions between screen pixels and coordinates,
 * tile indexing and bounds, and setters for viewport, centre, zoom, pan and scale. Subclasses
 * supply every conversion; the base adds only toPixels and fromPixels, which forward to
 * locationToPoint and screenToLatLon.
 */
package geo.projection;

import android.graphics.Point;

import app.geo.GeoBounds;
import app.geo.GeoPoint;

public abstract class Projection {

    public abstract GeoPoint screenToLatLon(float x, float y);

    public abstract GeoBounds tileBounds(int[] tIndex, int zoom);

    public abstract int getHeight();

    public abstract int[] tileIndices(int latE6, int lonE6, int zoom, int[] tmp);

    public abstract float getMetersPerPixel();

    public abstract float getScale();

    public abstract float getStretch();

    public abstract float getTilt();

    public abstract GeoBounds computeBounds();

    public abstract int getWidth();

    public abstract int getZoomLevel();

    /*
     * setters
     */
    public abstract void setViewport(int width, int height, int screenWidth, int screenHeight, int tileSize);

    /**
     * In MapProjection and NativeMapProjection this refreshes the cached tile index and bounds
     * that later conversions read.
     */
    public abstract void setCenterAndZoom(int latE6, int lonE6, int zoom);

    public abstract void setHeight(int value);

    public abstract void setPanOffset(int x, int y);

    public abstract void setScale(float scale);

    public abstract void scaleBy(float sc);

    public abstract void setTileSize(int tileSize);

    public abstract void setSize(int width, int height);

    public abstract void setWidth(int value);

    public abstract void setMercator(boolean mercator);

    public abstract Point locationToScreen(GeoPoint point, int zoomLevel, Point tmp);

    public abstract Point latLonToPoint(double latitude, double longitude, int zoomLevel, Point r, Point tmp);

    public abstract Point locationToPoint(GeoPoint loc, int zoomLevel, Point r, Point tmp);

    public Point toPixels(GeoPoint loc, int zoomLevel, Point r, Point tmp) {
        // Passes r and tmp through; the implementation decides whether tmp is reused.
        return locationToPoint(loc, zoomLevel, r, tmp);
    }

    public GeoPoint fromPixels(int x, int y) {
        // Integer pixels are widened to float for screenToLatLon.
        return screenToLatLon(x, y);
    }
}
