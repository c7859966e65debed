/*
 * Finishes a map load that showed a progress dialog. On any message it clears
 * MapManager.loadingMaps and replaces the fragment's maps with MapManager's list sorted by
 * sortMode. It then copies the maps into the adapter and selects and checks row 0.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;

import app.track.MapManager;
import app.track.RouteArea;

import java.util.Iterator;

public class ListUpdateHandler extends Handler {
	public final RouteFilterFragment listFragment;
	public final OrientationLockProgressDialog progressDialog;
	
	public ListUpdateHandler(RouteFilterFragment listFragment, OrientationLockProgressDialog progressDialog) {
		this.listFragment = listFragment;
		this.progressDialog = progressDialog;
	}

	@Override
	public void handleMessage(Message msg) {
		// The dialog is dismissed first, so it closes even if rebuilding the list below throws.
		progressDialog.dismiss();
		MapManager.loadingMaps = false;
		
		listFragment.maps.clear();
		listFragment.maps = MapManager.getSortedMaps(listFragment.sortMode);
		listFragment.adapter.clear();
		Iterator<RouteArea> iterator = listFragment.maps.iterator();
		while (iterator.hasNext()) {
			RouteArea ra = iterator.next();
			listFragment.adapter.add(ra);
		}
		listFragment.selectedPosition = 0;
		listFragment.getListView().setSelection(listFragment.selectedPosition);
		listFragment.getListView().setItemChecked(listFragment.selectedPosition, true);
		listFragment.adapter.notifyDataSetChanged();
		listFragment.getListView().invalidate();
		
	}
}
