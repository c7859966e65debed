/*
 * Runs on the main looper when a route selection finishes: it closes the progress dialog and makes
 * RouteManager.currentRouteIndex the selected, checked and scrolled-to row in RouteListFragment2's
 * shared list, then refreshes the adapter.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.track.RouteManager;

public class SelectionHandler extends Handler {

	public final OrientationLockProgressDialog dialog;

	public SelectionHandler(RouteListFragment2 routeListFragment2, Looper mainLooper, OrientationLockProgressDialog dialog) {
		super(mainLooper);
		this.dialog = dialog;
	}
	@Override
	public void handleMessage(Message msg) {
		this.dialog.dismiss();
		long prevId = RouteListFragment2.selectedId;
		RouteListFragment2.selectedId = RouteManager.currentRouteIndex;
		// Cleared first so only the new index stays checked.
		RouteListFragment2.checkedPositions.clear();
		RouteListFragment2.checkedPositions.add((int) RouteListFragment2.selectedId);
		RouteListFragment2.mlistView.setSelection((int) RouteListFragment2.selectedId);
		RouteListFragment2.mlistView.setItemChecked((int) RouteListFragment2.selectedId, true);
		RouteListFragment2.routeAdapter.notifyDataSetChanged();
	}
}
