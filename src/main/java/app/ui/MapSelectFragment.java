/*
 * Lists the map file paths from MapManager as a single-choice list and returns the chosen row to
 * the calling activity. The row checked at start comes from MapManager.mapZoom, and a tap stores
 * its position in selectedId. Both the back key and the Home item put map "new", maptype "online"
 * and that position as id into a RESULT_OK intent and finish the activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.track.MapManager;

import java.util.ArrayList;

public class MapSelectFragment extends ListFragment {
	/**
	 * A copy of MapManager.mapFilePaths made in onActivityCreated; onDestroyView clears and drops
	 * it, which leaves the manager's list untouched.
	 */
	public ArrayList<String> items = new ArrayList<String>();
	/**
	 * Row index reported as the result id; it is held as a long but cast to int for selecting and
	 * checking the row.
	 */
	public long selectedId = 0L;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.selectedId = MapManager.mapZoom;

		this.items = new ArrayList<String>(MapManager.mapFilePaths);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, this.items);

		setListAdapter(adapter);

		getListView().setTextFilterEnabled(true);
		getListView().setItemsCanFocus(false);
		// Mode 1 is single choice, so only one row shows as checked.
		getListView().setChoiceMode(1);
		getListView().setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Only the position is kept; nothing is returned until back or Home.
				MapSelectFragment.this.selectedId = position;
			}
		});
		getListView().setSelection((int) this.selectedId);
		getListView().setItemChecked((int) this.selectedId, true);
		
		// The root view has to be focusable and hold focus to receive the back key through the key
		// listener below.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(
				new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Only the key-up of back is consumed; the key-down goes on unhandled.
						if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_BACK) {
							onBackPressed(keyCode);
							return true;
						}
						return false;
					}

					private void onBackPressed(int keyCode) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							long mapId = MapSelectFragment.this.selectedId;
							String map = "new";
							String maptype = "online";
							Intent intent = new Intent();
							intent.putExtra("map", map);
							intent.putExtra("maptype", maptype);
							intent.putExtra("id", mapId);
							// The result goes to the parent activity when this one is embedded in
							// another, otherwise to the fragment's own activity, while the own
							// activity is the one finished.
							Activity activity;
							if (MapSelectFragment.this.getActivity() == null
									|| MapSelectFragment.this.getActivity().getParent() == null)
								activity = MapSelectFragment.this.getActivity();
							else
								activity = MapSelectFragment.this.getActivity()
										.getParent();
							activity.setResult(Activity.RESULT_OK, intent);
							MapSelectFragment.this.getActivity().finish();
						}
					}
				});
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// items must not be used again until onActivityCreated builds a new copy.
		this.items.clear();
		this.items = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Same result as the back key: the selected row as id with the fixed map and maptype
			// extras.
			long mapId = this.selectedId;
			String map = "new";
			String maptype = "online";
			Intent intent = new Intent();
			intent.putExtra("map", map);
			intent.putExtra("maptype", maptype);
			intent.putExtra("id", mapId);
			Activity activity;
			if (getActivity() == null || getActivity().getParent() == null)
				activity = getActivity();
			else
				activity = getActivity().getParent();
			activity.setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
