/*
 * Puts the given target back into TargetRegistry.targets under a key made from its label, then
 * refreshes the display.
 */
package app.gps;

import de.dortetia.synovia.SynoVia;

import app.track.NamedDistance;
import app.track.OverlayItem;

public class ReplaceTargetTask implements Runnable {
	public final OverlayItem target;

	public ReplaceTargetTask(OverlayItem target) {
		this.target = target;
	}

	@Override
	public void run()  {
		TargetRegistry.targets.replace(new NamedDistance(target.label, 0, 1), target);
        SynoVia.refreshDisplay();
	}
	
}
