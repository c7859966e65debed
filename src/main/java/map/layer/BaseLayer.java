package map.layer;

import app.graphics.TileRenderTarget;
import app.render3.RenderSettings;
import geo.BoundingBox;
import geo.TileDrawState;

/**
 * BaseLayer is the abstract base class of the layers.
 */
abstract public class BaseLayer {
	public RenderSettings viewPosition;

	/**
	 * Locks the layer instance; TileLayer's override holds the same monitor.
	 */
	public synchronized void setViewPosition(RenderSettings viewPosition) {
		this.viewPosition = viewPosition;
	}

	/**
	 * Draws the layer's part of the bounding box at the zoom level onto the target, whose top
	 * left corner is the given pixel position of the map.
	 */
	public abstract void draw(BoundingBox boundingBox, byte zoomLevel, TileRenderTarget target, TileDrawState topLeft);
}
