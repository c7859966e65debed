/*
 * Defines the abstract contract for one map layer, covering what it reads from a file or URL, how
 * it is placed and sized in the view, and how it draws its tiles onto a canvas. Subclasses must
 * supply the file checks, the viewport, size and center setters, the identity getters, loading,
 * the projection and the drawing. Everything else has a neutral default: zoom limits of 0 and no
 * allowed zoom, a 256-pixel tile, one tile and a step of 1, density 1, and zero offsets, flags and
 * index. The lifecycle hooks recycle, reset, flush and setRotation do nothing unless overridden.
 */
package app.dock;

import android.graphics.Canvas;

import app.geo.GeoPoint;
import app.tiles.TileSource;
import geo.projection.Projection;

public abstract class MapLayer {
    /**
     * New layers start visible; callers may clear this to hide a layer.
     */
    public boolean visible = true;
    /**
     * alpha starts at 0 until setAlpha is called.
     */
    public float alpha;

    public abstract boolean containsFile(String filePath);

    public abstract void setViewport(GeoPoint viewportPosition);

    public abstract void setSource(String filePath);

    public abstract void setListener(TileSource listener);

    public abstract void setViewSize(int width, int height);

    public abstract void setCenter(int x, int y);

    public abstract void setBounds(int width, int height);

    /** The width of the map image in pixels; tile layers have none and answer 0. */
    public int getMinZoom() {
        return 0;
    }

    public int getMaxZoom() {
        return 0;
    }

    /**
     * Unless overridden, every zoom level is rejected.
     */
    public boolean isZoomAllowed(int zoom) {
        return false;
    }

    public abstract String getName2();

    public String getDescription() {
        return "";
    }

    public abstract long getSize();

    public String getFileType() {
        return "filetype";
    }

    public abstract double getExtent();

    public abstract GeoPoint getCurrentPosition();

    public abstract String getUrl();

    public int getStartX() {
        return 0;
    }

    public int getStartY() {
        return 0;
    }

    /**
     * ScaleBarView compares getStep with getTileCount; with both defaults equal to 1, a layer that
     * overrides neither gets the percentage zoom label.
     */
    public int getTileCount() {
        return 1;
    }

    public int getStep() {
        return 1;
    }

    public float getDensity() {
        return 1.0F;
    }

    public int getTileSize() {
        return 256;
    }

    public int getPadding() {
        return 0;
    }

    public int getMode() {
        return 0;
    }

    public int getOffsetX() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    public int getFlags() {
        return 0;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public abstract String getTitle();

    public abstract int getZoomLevel();

    public void setRotation(int rotation) {
    }

    public int getZoomOffset() {
        return 0;
    }

    public abstract void load();

    public abstract boolean supportsFile(String filePath);

    public abstract int getSampleSize(int padding);

    public abstract Projection getCanvasLayer();
    public boolean isEnabled() {
        return true;
    }
    public abstract void drawTiles(Canvas canvas);

    public void recycle() {
    }

    public void reset() {
    }

    public void flush() {
    }

    public int getLayerIndex() {
        return 0;
    }
}
