/*
 * Pairs one plugin TileMap with its identifiers and the RouteArea it was built from;
 * PluginPoolMapProvider keeps these in the pool's plugin list.
 */
package app.maptiles;

import android.graphics.Rect;

import app.track.RouteArea;

public class PoolEntry {
    public TileMap provider;
    public String pluginId;
	public String pluginName;
    public RouteArea info;

    public PoolEntry() {
    }

    /**
     * True only if the zoom has tile bounds that are non-empty and hold the whole rectangle;
     * shared edges count as covered.
     */
    public boolean coversRect(Rect rect, int zoom) {

        if (info.tileBounds.containsKey(zoom)) {
            if (info.tileBounds.get(zoom).left >= info.tileBounds.get(zoom).right) return false;
            if (info.tileBounds.get(zoom).top >= info.tileBounds.get(zoom).bottom) return false;
            if (info.tileBounds.get(zoom).left <= rect.left) {
                if (info.tileBounds.get(zoom).top <= rect.top) {
                    if (info.tileBounds.get(zoom).right >= rect.right) {
                        if (info.tileBounds.get(zoom).bottom >= rect.bottom) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
