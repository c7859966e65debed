/*
 * Handler that runs when a route load finishes. It closes the progress dialog and takes the
 * current route index as the selected id. It then scrolls to that row in the route list, checks it
 * and redraws the list.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;

import app.track.RouteManager;

public class SelectItemHandler extends Handler {
	private final OrientationLockProgressDialog dialog;

	public SelectItemHandler(RouteListFragment2 fragment, OrientationLockProgressDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		dialog.dismiss();
		RouteListFragment2.selectedId = RouteManager.currentRouteIndex;
		RouteListFragment2.mlistView.setSelection((int)RouteListFragment2.selectedId);
		RouteListFragment2.mlistView.setItemChecked((int)RouteListFragment2.selectedId, true);
		RouteListFragment2.routeAdapter.notifyDataSetChanged();
	}
}
