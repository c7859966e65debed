/*
 * Worker thread that loads the route with the given id, then sends an empty message 0 to the
 * handler.
 */
package app.ui;

import android.os.Handler;

import app.track.RouteManager;

public class DelayedMessageThread extends Thread {
	private final long routeId;
	private final Handler handler;

	public DelayedMessageThread(RouteListFragment2 fragment, long routeId, Handler handler) {
		this.routeId = routeId;
		this.handler = handler;
	}

	public void run() {
		try {
			RouteManager.loadRoute(routeId);
		} catch (Exception e) {
		}
		// This runs even when loading threw.
		handler.sendEmptyMessage(0);
	}
}
