/*
 * Builds the dock as a DockView and keeps it, with the host activity and the dock mode, in static
 * fields so static helpers elsewhere can show, redraw or re-mode it. onCreateView creates the
 * view, registers for shared-preference changes and loads the dock's preferences.
 * onConfigurationChanged, onHiddenChanged and onResume all use one rule to decide whether the dock
 * is visible. Two context menus, one for map layers and overlays and one for settings, are built
 * here, and their selections are written to AppSettings and MapManager. Preference changes reload
 * the dock unless the key is on an ignore list.
 */
package de.dortetia.synovia.display;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.dock.DockView;
import app.settings.AppSettings;
import app.track.MapManager;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;

// Implementation of the Dock as an own fragment
// For tablets, it always stays visible

public class DockFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Null until onCreateView runs, which is why the static helpers check it before use.
	 */
	public static DockView dockView = null;
	/**
	 * Reassigned in onCreate, onCreateView and onResume; setDockMode posts to its UI thread, and
	 * menu id 109 casts it to SynoVia.
	 */
	public static Activity activity;
	/**
	 * Refreshed from AppSettings in onCreateView and reloadPrefs, even while no DockView exists.
	 */
	public static int dockMode;
	
	/**
	 * Holds the DockView that onCreateView returns as this fragment's root view.
	 */
	public ViewGroup container;
	
	/**
	 * Does nothing when no dock has been built; otherwise makes it visible and lets it refresh its
	 * displayed values.
	 */
	public static void showDock() {
		if (dockView != null) {
			dockView.setVisibility(View.VISIBLE);
			dockView.refreshValues();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
    	// The dock is hidden only when rotation is 1, the current tab is not 0 and the layout is
    	// not a tablet one; for example rotation 1 on tab 2 hides it on a phone but keeps it on a
    	// tablet. dockView must already exist here.
    	super.onConfigurationChanged(newConfig);
    	if ((SynoVia.getDisplayRotation() == 1) && (SynoVia.currentTab != 0) && (!SynoVia.isTabletLayout(getActivity()))) {
		    dockView.setVisibility(View.GONE);
    	} else {
        	dockView.setVisibility(View.VISIBLE);
        	showDock();
    	}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		SynoVia.getDisplayRotation();	
		// Keeps this fragment instance across configuration changes, so onCreate does not run
		// again on rotation.
		setRetainInstance(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo  menuInfo) {
		if (v.getId() == R.id.imageOverlay) {
			// List WPT, TRK, RTE and Area
			menu.setHeaderTitle("");
        	
        	// Each checkmark shows the current setting, so selecting the item flips it: a checked
        	// item arrives checked and is turned off.
        	MenuItem wptItem = menu.add(0, 101, 0, R.string.wptvisible_title);
            wptItem.setCheckable(true);
            wptItem.setChecked(AppSettings.isWptVisible(SynoVia.getAppContext()));
            wptItem.setEnabled(true);
        	
        	MenuItem trkItem = menu.add(0, 102, 0, R.string.trkvisible_title);
        	trkItem.setCheckable(true);
        	trkItem.setChecked(AppSettings.isTrackVisible(SynoVia.getAppContext()));
    
        	MenuItem rteItem = menu.add(0, 103, 0, R.string.rtevisible_title);
        	rteItem.setCheckable(true);
	        rteItem.setChecked(AppSettings.isRouteVisible(SynoVia.getAppContext()));
	        
        	MenuItem areaItem = menu.add(0, 104, 0, R.string.areavisible_title);
        	areaItem.setCheckable(true);
	        areaItem.setChecked(AppSettings.isAreaVisible(SynoVia.getAppContext()));
        
	        MenuItem mapItem = menu.add(0, 106, 0, R.string.mapvisible_title);
	        mapItem.setCheckable(true);
	        mapItem.setChecked(AppSettings.isMapVisible(SynoVia.getAppContext()));
        
        	SubMenu overlaySub = menu.addSubMenu(0, 107, 0, R.string.menu_overlay);
        	
        	// The list is filled by loadOverlayList, then by collectOverlayNames, and menu
        	// positions follow that order.
        	ArrayList<String> overlayList = new ArrayList<String>();
            MapManager.loadOverlayList(overlayList);
            MapManager.collectOverlayNames(overlayList);
            
            for (int i=0; i < overlayList.size(); i++) {
            	// Overlay items use group 107 and ids from 1001, so the third entry gets id 1003
            	// and stands for index 2; only the entry equal to MapManager.overlayIndex is
            	// checked.
            	MenuItem overlayItem = overlaySub.add(107, 1001 + i, 0, overlayList.get(i));
            	overlayItem.setCheckable(true);
            	overlayItem.setChecked(MapManager.overlayIndex == i);
            }
            
            // The second submenu is added only when map settings exist; its items use group 108
            // and ids from 2001.
            if (MapManager.mapSettings != null) {
            	SubMenu onlineSub = null;
            	
            	onlineSub = menu.addSubMenu(0, 108, 0, R.string.menu_overlay);
	            
	            for (int i=0; i < overlayList.size(); i++) {
        			MenuItem onlineItem = onlineSub.add(108, 2001 + i, 0, overlayList.get(i));
        			onlineItem.setCheckable(true);
        			onlineItem.setChecked(MapManager.overlayIndex == i);
            	}
            }

            // Ends here so the overlay menu never also gets the settings entries.
            return;
		} else if (v.getId() == R.id.imageSettings) {
			// List full settings set
            menu.add(0, 20, 0, R.string.menu_simple_settings);

            // Settings ids 20 and 8 to 13 have no case in onContextItemSelected, so they reach the
            // default branch with group 0 and it returns false.
            menu.add(0, 8, 0, R.string.menu_gps_settings);
            menu.add(0, 9, 0, R.string.menu_display_settings);
            menu.add(0, 12, 0, R.string.menu_map_settings );
            menu.add(0, 11, 0, R.string.menu_http_settings );
            menu.add(0, 10, 0, R.string.menu_sms_settings );
            menu.add(0, 13, 0, R.string.menu_igc_settings );
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	this.container = null;
    	
   		// Sets the requested orientation to its current value.
   		getActivity().setRequestedOrientation(getActivity().getRequestedOrientation());
   		getActivity().getRequestedOrientation();
   		// Read before the DockView is built, because its constructor takes the mode.
   		dockMode = AppSettings.getDockMode(SynoVia.getAppContext());
   		
   		activity = getActivity();
   		dockView = new DockView(activity, dockMode);
   		this.container = dockView;
   		
    	// Registers this fragment for changes to the default shared preferences, so
    	// onSharedPreferenceChanged is called.
    	PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).registerOnSharedPreferenceChangeListener(this);
    	
    	AppSettings.loadIcons(SynoVia.getAppContext());    	
    	
    	// Called after dockView is assigned so the new view loads its preferences.
    	reloadPrefs();
    	
        return this.container;
    }
    
    public static void reloadPrefs() {
		// The mode is updated even when no dock exists, so a later dock is built with the latest
		// value.
		dockMode = AppSettings.getDockMode(SynoVia.getAppContext());
    	
		if (dockView != null)
			dockView.getPrefs();
    }
    
    /**
     * Redraws the dock only in modes 3, 4 and 5; in other modes the call does nothing.
     */
    public static void invalidateDock() {
		if (dockView == null) return;
    	
    	// Refresh only for dock modes 4, 3 and 5
    	if ((dockView.getDockMode() == 4) 
    			|| (dockView.getDockMode() == 3) 
    			|| (dockView.getDockMode() == 5)) {
    		dockView.invalidate();
    	}
    }
    
	/**
	 * The change runs on the activity's UI thread, so it may be called from any thread. mode is
	 * final so the Runnable can capture it.
	 */
	public static void setDockMode(final int mode) {   
		if (dockView == null) return;
		
	    activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	// set new layout
	        	dockView.setMode(mode);
	        	// requestLayout comes before invalidate so the dock is measured again for the new
	        	// mode and then drawn.
	        	dockView.requestLayout();
	        	dockView.invalidate();
	        }
	    });	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
    	
    	if ((SynoVia.getDisplayRotation() == 1) && (SynoVia.currentTab != 0) && (!SynoVia.isTabletLayout(getActivity()))) {
		    dockView.setVisibility(View.GONE);
    	} else {
        	dockView.setVisibility(View.VISIBLE);
        	showDock();
    	}
	}
	
	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}
	
	@Override
	public void onLowMemory() {
		Runtime.getRuntime().freeMemory();
		super.onLowMemory();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		
    	// Takes the activity again before the visibility check, then applies the same rule as
    	// onConfigurationChanged.
    	activity = getActivity();
    	if ((SynoVia.getDisplayRotation() == 1) && (SynoVia.currentTab != 0) && (!SynoVia.isTabletLayout(getActivity()))) {
		    dockView.setVisibility(View.GONE);
    	} else {
        	dockView.setVisibility(View.VISIBLE);
        	showDock();
    	}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		item.getMenuInfo();
		
		int id = item.getItemId();
	
		switch (id) {
		case 101:
			if (item.isChecked()) 
				AppSettings.setWptVisible(SynoVia.getAppContext(), false);
			else 
				AppSettings.setWptVisible(SynoVia.getAppContext(), true);
			
			return true;
		 
		case 102: 
			if (item.isChecked()) 
				AppSettings.setTrackVisible(SynoVia.getAppContext(), false);
			else 
				AppSettings.setTrackVisible(SynoVia.getAppContext(), true);
			
			return true;
			
		case 103:
			if (item.isChecked()) 
				AppSettings.setRouteVisible(SynoVia.getAppContext(), false);
			else 
				AppSettings.setRouteVisible(SynoVia.getAppContext(), true);
			
			return true;
			
		case 104:
			if (item.isChecked()) 
				AppSettings.setAreaVisible(SynoVia.getAppContext(), false);
			else 
				AppSettings.setAreaVisible(SynoVia.getAppContext(), true);
			
			return true;
			
		case 105:
			item.isChecked();
			throw null;
			
		case 106:  // map
			if (item.isChecked()) 
				AppSettings.setMapVisible(SynoVia.getAppContext(), false);
			else 
				AppSettings.setMapVisible(SynoVia.getAppContext(), true);

			return true;
			
		// Submenu headers take no action and fall through to return true.
		case 107:
		case 108:
			break;

		case 109: 
			// The cast requires the host activity to be SynoVia. A checked item clears the anchor,
			// and an unchecked one sets it from the current nav data.
			if (item.isChecked()) {
				((SynoVia)(DockFragment.activity)).setAnchor(false, false, null);
			} else {
				((SynoVia)(DockFragment.activity)).setAnchor(true, false, ((SynoVia)(DockFragment.activity)).getNavData());
			}
			
			// Shown again so the dock reflects the anchor change.
			showDock();
			break;
			
		case 110: // Show dock
			showDock();
			return true;
			
		default:
			// Handle sub menu items
			if (item.getGroupId() == 107) {
				// Turns the id back into a list position, for example 1002 minus 1001 gives 1.
				int index = item.getItemId()- 1001;
				// A checked overlay item clears the selection to -1 in both MapManager and the
				// settings. An unchecked one stores its index in both.
				if (item.isChecked()) {
	        		MapManager.setOverlayIndex(-1);
	        		AppSettings.setOverlayMapSelection(SynoVia.getAppContext(), -1);
	        		showDock();
	        	} else {
	        		// The index goes to MapManager before showDock, so the refreshed dock already
	        		// uses the new overlay.
	        		MapManager.setOverlayIndex(index);
	        		showDock();
	        		AppSettings.setOverlayMapSelection(SynoVia.getAppContext(), index);
	        	}
				
				return true;
			}
			
			// Online submenu items are consumed with true; every other unhandled id returns false.
			return item.getGroupId() == 108;
		}
		
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    	// A null key carries nothing to match, so it is ignored.
    	if (key == null) return;
    	
    	// Ignore these keys
    	if (key.equalsIgnoreCase("overlaymapselection")
        	|| key.equalsIgnoreCase("versionkey")
        	|| key.equalsIgnoreCase("wptmode")
        	|| key.equalsIgnoreCase("lastwpt")
        	|| key.equalsIgnoreCase("lastwptid")
        	|| key.equalsIgnoreCase("lastrouteid")
        	|| key.equalsIgnoreCase("lastareaid")
        	|| key.equalsIgnoreCase("lastwptgrpid")
        	|| key.equalsIgnoreCase("importdir")
        	|| key.equalsIgnoreCase("tabselected")
        	|| key.equalsIgnoreCase("maptabselection")
        	|| key.equalsIgnoreCase("offlinemapselection")
        	|| key.equalsIgnoreCase("offlinemapid")
            || key.equalsIgnoreCase("onlinemapselection")
            || key.equalsIgnoreCase("gps_isavailable")
            || key.equalsIgnoreCase("lasttrackid")
            || key.equalsIgnoreCase("runtrack")
            || key.equalsIgnoreCase("runroute")
        	|| key.equalsIgnoreCase("wpttabselection")
            || key.equalsIgnoreCase("ignoredate")
            || key.equalsIgnoreCase("zoomlevel")
            || key.equalsIgnoreCase("nvc_name1")
            || key.equalsIgnoreCase("nvc_name2")
            || key.equalsIgnoreCase("nvc_mail")
            || key.equalsIgnoreCase("nvc_cd")
            || key.equalsIgnoreCase("ovltrans")
            || key.equalsIgnoreCase("areatrans")
            || key.equalsIgnoreCase("runtrackonstart")
            || key.equalsIgnoreCase("savetrackonstop")
            || key.equalsIgnoreCase("usemockprovider")
            || key.equalsIgnoreCase("last_intent")
            || key.equalsIgnoreCase("workassmsprovider")
        	) {
    		
    		// Keys are matched without regard to case; any of these changes leaves the dock
    		// untouched.
    		return;
    	}
    	
    	if (key.equalsIgnoreCase("lasttrackselection")
    			|| key.equalsIgnoreCase("lastrouteselection")) {
    		// redraw only, without reloading the preferences
    		dockView.invalidate();
    	} else {
    		// Any key not listed above, including unknown ones, reloads the mode and the dock's
    		// preferences.
    		reloadPrefs();
    	}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Only passes the hint to the base class; getActivity is called without using its result.
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			getActivity();
		}
	}
}
