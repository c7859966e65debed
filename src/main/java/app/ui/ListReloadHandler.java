package app.ui;

import android.os.Handler;
import android.os.Message;

import app.track.MapManager;
import app.track.RouteArea;

import java.util.Iterator;

/**
 * Like ListUpdateHandler but with no progress dialog. It runs on the creating thread's Looper.
 */
public class ListReloadHandler extends Handler {
	
	public final DownloadListFragment listFragment;
	
	public ListReloadHandler(DownloadListFragment listFragment) {
		this.listFragment = listFragment;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any message ends the loading state.
		MapManager.loadingMaps = false;
		listFragment.mapList.clear();
		listFragment.mapList = MapManager.getSortedMaps(listFragment.sortOrder);
		listFragment.adapter.clear();
		Iterator<RouteArea> iterator = listFragment.mapList.iterator();
		while (iterator.hasNext()) {
			RouteArea ra = iterator.next();
			listFragment.adapter.add(ra);
		}


		// The selection always resets to the first row after a reload.
		listFragment.selectedIndex = 0;
		listFragment.getListView().setSelection(listFragment.selectedIndex);
		listFragment.getListView().setItemChecked(listFragment.selectedIndex, true);
		listFragment.adapter.notifyDataSetChanged();
		listFragment.getListView().invalidate();

	}
}
