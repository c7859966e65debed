/*
 * Fragment hosting two tabs, waypoint groups and waypoints, in a FragmentTabHost whose child
 * fragments live in the realtabcontent container. onViewCreated builds the tabs and picks the
 * starting tab from a saved preference or a "waypoint" intent extra. It then listens for tab
 * changes and saves each new index. Activity results and menu selections are forwarded to
 * whichever child fragment is currently shown.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import app.settings.AppSettings;
import app.settings.EditorCompat;
import de.dortetia.synovia.sailtimer.R;

/**
 * Waypoint and group waypoint tabs
 */
public class WaypointTabsFragment extends Fragment 
implements TabHost.OnTabChangeListener {

	/**
	 * Assigned in onViewCreated and null before the view exists.
	 */
	public FragmentTabHost tabHost;


	/**
	 * Constructor
	 */
	public WaypointTabsFragment() {
		super();
	}


	@Override
	public void onActivityResult(int requestCode, int result,
			Intent intent) {
		super.onActivityResult(requestCode, result, intent);

		// A result is forwarded only for request code 104 with RESULT_OK, and only when the groups
		// tab is the fragment currently in the container.
		if (requestCode == 104) {
			if (result == Activity.RESULT_OK) {
				FragmentManager fm = this.getChildFragmentManager();
				int resid = R.id.realtabcontent;
				Fragment t = fm.findFragmentById(resid);
				if (t  instanceof WaypointGroupsFragment) {
					WaypointGroupsFragment groupFragment = (WaypointGroupsFragment) t;
					groupFragment.onActivityResult(requestCode, result, intent);
				}
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wpt_tabs,
				container, false);
		return view;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		FragmentManager cm = this.getChildFragmentManager();
		int resid = R.id.realtabcontent;
		Fragment t = cm.findFragmentById(resid);
		// Menu items go to the waypoint list only while it is shown; otherwise the default
		// handling applies.
		if (t instanceof WaypointListFragment) {
			WaypointListFragment listFragment = (WaypointListFragment) t;
			return listFragment.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onTabChanged(String tag) {
		FragmentManager fm = this.getChildFragmentManager();
		Object t = fm.findFragmentByTag(tag);
		if (t != null) {
			// remember the selected tab
			FragmentActivity activity = this.getActivity();
			// The tab index is saved rather than the tag, so the tab order set in onViewCreated
			// must stay stable.
			int currentTab = this.tabHost.getCurrentTab();
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(activity).edit();
			editor.putInt("wpttabselection", currentTab);
			EditorCompat.apply(editor);
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Initialize the TabHost
		this.tabHost = (FragmentTabHost)
				view.findViewById(android.R.id.tabhost);
		this.tabHost.setup(this.getActivity(), 
				this.getChildFragmentManager(), 
				R.id.realtabcontent);

		Resources res = this.getResources();
		String txt = (String) res.getText(R.string.wpt_dialog_grp);
		// The order in which tabs are added fixes the saved indices: groups is 0 and waypoints is
		// 1.
		this.tabHost.addTab(this.tabHost.newTabSpec("grp")
				.setIndicator(txt), 
				WaypointGroupsFragment.class, 
				null);

		txt = (String) res.getText(R.string.wpt_dialog_pt);

		this.tabHost.addTab(this.tabHost.newTabSpec("wpt")
				.setIndicator(txt), 
				WaypointListFragment.class, null);

		// read current tab for selection
		int selected = AppSettings.getWptTabSelection(
				this.getActivity());

		// set selection to waypoint tab specified by the
		// waypoint intent
		Activity activity = this.getActivity();
		Intent intent = activity.getIntent();

		// A "waypoint" int extra in the starting intent overrides the saved tab index.
		if (intent.hasExtra("waypoint")) {
			Bundle extras = intent.getExtras();
			selected = extras.getInt("waypoint", 0);
		}

		this.tabHost.setCurrentTab(selected);
		// The listener is registered after setCurrentTab, so the initial selection is not written
		// back to preferences.
		this.tabHost.setOnTabChangedListener(this);
	}
}
