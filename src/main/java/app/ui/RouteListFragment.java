package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import app.settings.AppSettings;
import de.dortetia.synovia.sailtimer.R;

/**
 * The maps tab of the lists screen: online maps (MapSelectFragment) at tab 0 and the offline map
 * list (RouteFilterFragment) at tab 1. The shown tab is kept as the map tab selection.
 */
public class RouteListFragment extends Fragment implements TabHost.OnTabChangeListener {

	public FragmentTabHost tabHost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wpt_tabs, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		tabHost.addTab(tabHost.newTabSpec("online").setIndicator(getString(R.string.maps_online)),
				MapSelectFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("offline").setIndicator(getString(R.string.maps_offline)),
				RouteFilterFragment.class, null);
		tabHost.setCurrentTab(AppSettings.getMapTabSelection(getActivity()));
		// Attached after the first selection, so only the user's choice is stored.
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	public void onTabChanged(String tag) {
		AppSettings.setMapTabSelection(getActivity(), tabHost.getCurrentTab());
		getActivity().invalidateOptionsMenu();
	}

	/** A picked map file (request 104) goes to the offline list when it is the tab shown. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment child = getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		if (requestCode == 104 && resultCode == Activity.RESULT_OK && child instanceof RouteFilterFragment)
			child.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment child = getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		if (child != null && child.onOptionsItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}
}
