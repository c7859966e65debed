/*
 * Periodic timer job that evicts AIS targets not heard from for more than ten minutes (600,000
 * ms), unless their message type is 4 or 21. Each evicted target is removed from both the
 * in-memory map and the TargetRegistry, and message 1000 is then posted to the AIS handler.
 */
package app.track;

import track.AisTarget;

import android.os.Message;

import java.util.TimerTask;

import app.gps.TargetRegistry;

public class CacheCleanupTask extends TimerTask {
	
	@Override
	public void run() {
		if(AisManager.handler == null) {
			cancel();
		}
		for(AisTarget ais : AisManager.targets.values()) {
			if(System.currentTimeMillis() - ais.timestamp > 10*60*1000) {
				if(ais.messageType != 4 && ais.messageType != 21) {
					AisManager.targets.remove(ais.mmsi);
					TargetRegistry.removeTarget(AisManager.context, ais.mmsi);
				}
			}
		}
		if(AisManager.handler != null) {
			Message.obtain(AisManager.handler, 1000).sendToTarget();
		}
	}
}
