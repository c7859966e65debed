package map.layer;

import app.render3.RenderSettings;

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
}
