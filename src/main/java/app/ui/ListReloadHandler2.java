package app.ui;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;

import app.track.MapManager;
import app.track.RouteArea;

/**
 * Runs once a map reload ends: closes the progress dialog, clears MapManager.loadingMaps, refills
 * the list from the sorted maps and lifts the orientation lock.
 */
public class ListReloadHandler2 extends Handler {

	public final RouteFilterFragment fragment;
	public final OrientationLockProgressDialog dialog;

	public ListReloadHandler2(RouteFilterFragment fragment, OrientationLockProgressDialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message message) {
		dialog.dismiss();
		MapManager.loadingMaps = false;

		fragment.maps.clear();
		fragment.maps = MapManager.getSortedMaps(fragment.sortMode);
		fragment.adapter.clear();
		for (RouteArea route : fragment.maps) {
			fragment.adapter.add(route);
		}
		// After every reload the first row is selected and checked.
		fragment.selectedPosition = 0;
		fragment.getListView().setSelection(fragment.selectedPosition);
		fragment.getListView().setItemChecked(fragment.selectedPosition, true);
		fragment.adapter.notifyDataSetChanged();
		fragment.getListView().invalidate();
		// Lets the activity rotate freely again.
		fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
