/*
 * Handler that, for any message, refreshes the display and starts a minimum-priority thread. That
 * thread fills point extensions for the active track's target and marks the overlay dirty when
 * fillTrackPointExtensions returns true.
 */
package app.track;

import android.os.Handler;
import android.os.Message;

import app.geo.FlagHolder;
import de.dortetia.synovia.SynoVia;

public class TrackManagerHandler extends Handler {

	public TrackManagerHandler(TrackManager c) {
	}

	@Override
	public void handleMessage(Message msg) {
		SynoVia.refreshDisplay();
		new Thread("TrackManager Ext--Thread") {
			@Override
			public void run() {
				setPriority(Thread.MIN_PRIORITY);
				if(TrackManager.activeTrack != null && TrackManager.activeTrack.target != null)
					if(TrackManager.database.fillTrackPointExtensions(TrackManager.activeTrack.target, new FlagHolder(false)))
						TrackManager.overlayDirty = true;
			}
		}.start();
	}
}
