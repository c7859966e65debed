/*
 * Any message sets TrackManager2.loaded, then forwards message 102 to TrackManager2's UI handler
 * if one is set.
 */
package app.track;

import android.os.Handler;
import android.os.Message;

public class ProgressHandler extends Handler {

	@Override
	public void handleMessage(Message message) {
		TrackManager2.loaded = true;
		Handler uiHandler = TrackManager2.uiHandler;
		if (uiHandler != null)
			Message.obtain(uiHandler, 102).sendToTarget();
	}

	public ProgressHandler(TrackManager2 trackManager2) {
	}
}
