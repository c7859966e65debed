/*
 * Bundles a fresh RenderSettings, an OverdrawSettings and a ZoomAnimator bound to that same
 * RenderSettings. Construction starts a thread, so destroy must be called once the renderer is no
 * longer used.
 */
package app.render3;

import java.util.concurrent.CopyOnWriteArrayList;

public class MapRenderer {
	public final RenderSettings settings;
	public final OverdrawSettings overdrawSettings;
	public final ZoomControl zoomAnimator;

	public MapRenderer() {
		this.settings = new RenderSettings();
		this.overdrawSettings = new OverdrawSettings();
		new CopyOnWriteArrayList<>();
		this.zoomAnimator = new ZoomAnimator(this.settings);
	}

	/** Ends the animator's worker thread, which each renderer starts. */
	public void destroy() {
		((ZoomAnimator) this.zoomAnimator).task.interrupt();
	}

}
