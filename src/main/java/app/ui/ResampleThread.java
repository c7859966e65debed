package app.ui;

import android.os.Handler;

import app.track.RouteManager;

/**
 * Routes the points of the route at a list position again with the router profile (mode), into
 * the same route or a new one, off the UI thread; then tells the handler.
 */
public class ResampleThread extends Thread {
	public final RouteListFragment2 fragment;
	public final long position;
	public final int mode;
	public final boolean makeNewRoute;
	public final Handler handler;

	public ResampleThread(RouteListFragment2 fragment, long position, int mode, boolean makeNewRoute, Handler handler) {
		super("Resample-Thread");
		this.fragment = fragment;
		this.position = position;
		this.mode = mode;
		this.makeNewRoute = makeNewRoute;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			RouteManager.recalculate(position, mode, makeNewRoute);
		} finally {
			handler.sendEmptyMessage(0);
		}
	}
}
