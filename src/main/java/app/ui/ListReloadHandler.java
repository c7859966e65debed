/*
 * Refreshes the route-area list once maps have loaded. On any message it clears
 * MapManager.loadingMaps and replaces the fragment's maps with MapManager's list sorted by
 * sortMode. It then refills the adapter from that list and selects and checks row 0. The handler
 * is built without a Looper argument, so it handles messages on the looper of the thread that
 * constructed it.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;

import app.track.MapManager;
import app.track.RouteArea;

import java.util.Iterator;

public class ListReloadHandler extends Handler {
	
	public final RouteFilterFragment listFragment;
	
	public ListReloadHandler(RouteFilterFragment listFragment) {
		this.listFragment = listFragment;
	}

	@Override
	public void handleMessage(Message msg) {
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
