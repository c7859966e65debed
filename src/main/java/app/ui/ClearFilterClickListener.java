/*
 * Dialog button listener that clears the route filter list of a RouteFilterFragment. If filter
 * text is present, it removes only the maps the adapter currently shows. Otherwise it wipes every
 * map from MapManager, the database and the data providers. In both cases it then empties the
 * host's list and search fields, reruns the filter with empty text and reloads the sorted maps.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.SearchView;

import java.util.ArrayList;

import app.track.MapManager;
import app.track.MapPoint;
import app.track.NvDataManager;
import app.track.RouteArea;
import app.track.TrackDatabase;

	/**
	 * clear filter click listener
	 *
	 */
public class ClearFilterClickListener implements DialogInterface.OnClickListener {

		public ClearFilterClickListener(RouteFilterFragment host) {
		this.host = host;
	}


			@Override
			@SuppressLint("NewApi")
	public void onClick(DialogInterface dialog, int which) {

		// reset index
		this.host.selectedPosition = -1;
		this.host.selectedId = -1;

		// A non-empty filter limits removal to the visible subset, while an empty filter drops the
		// whole collection.
		if (this.host.filterText.length() > 0) {
			// remove the filtered maps

			RouteFilterFragment.MapListAdapter adapter = (RouteFilterFragment.MapListAdapter) this.host.adapter;
			ArrayList<RouteArea> areas = adapter.visibleMaps;

			for (final RouteArea area: areas) {
				MapManager.removeMap(area.routeId);
			}
		}else {
			// remove all maps and references
			this.host.adapter.clear();

			RouteArea currentMap = MapManager.currentMap;
			MapManager.maps = new ArrayList<RouteArea>();
			MapManager.selectedMapId = -1;
			MapManager.currentMap = null;
			MapManager.scanned = false;

			TrackDatabase db = MapManager.mapDatabase;
			// A null selection deletes every row of both the maps content and the map points
			// content.
			db.database.delete(RouteArea.MAPS_URI, null, null);
			db.database.delete(MapPoint.CONTENT_URI, null, null);

			Handler handler = MapManager.handler;
			if (handler != null) {
				// Message code 105 is posted only when a handler is registered.
				Message msg = Message.obtain(handler, 105);
				msg.sendToTarget();
			}
			// clear providers
			NvDataManager.clearAll();
		}

		this.host.maps.clear();


		SearchView searchView = this.host.searchView;
		if (searchView != null) {
			searchView.setQuery("", true);
		}

		EditText searchEdit = this.host.searchEdit;
		if (searchEdit != null) {
			searchEdit.setText("");
		}


		// filter routes again
		this.host.filter(null, "");

		// The list is reloaded after filtering so that host.maps holds what remains, ordered by
		// the host's sortMode.
		this.host.maps = MapManager.getSortedMaps(this.host.sortMode);
	}


		public final RouteFilterFragment host;
}
