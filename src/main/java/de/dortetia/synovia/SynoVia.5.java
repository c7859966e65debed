package de.dortetia.synovia;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;
import java.util.HashMap;
import synovia.services.AppLaunchClickListener;
import synovia.services.CloseDialogListener;
import synovia.services.DisplayModeClickListener;
import synovia.services.ListItemClickListener;
import synovia.services.OverlayEventListener;
import synovia.services.OverlaySelectionListener;
import synovia.services.SendPositionClickListener;
import synovia.services.WindCloudLaunchListener;
import app.track.AisManager;
import track.AlarmMonitor;
import app.track.ExtendedLocation;
import app.track.MapManager;
import app.track.NvDataManager;
import app.track.StatusPingThread;
import app.track.TrackManager;
import app.track.WaypointManager;
import app.ui.DepthAreaSeekBarListener;
import app.ui.DepthUnitPickerListener;
import app.ui.DismissDialogListener;
import app.ui.EasyViewToggleListener;
import app.ui.MapLayoutDialog;
import app.ui.MapModeListener;
import brinotor.MapStyleDialog;
import app.ui.BrinotorMapFragment;
import app.gps.LoggerHost;
import app.settings.AppSettings;
import app.settings.EditorCompat;
import app.geo.GeoPoint;
import app.map.NullSafeStrings;

public class SynoVia extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		LoggerHost
{
	public static boolean routeActive;
	public static int dockMode;
	public static int gotoState;
	public static int alarmMode;
	public static PointF lastPoint;
	public static Context appContext;

	// Tab tracking
	public static int currentTab;
	public static int defaultTab = 1;
	public static boolean exiting;
	public static boolean autoStart;
	public static StatusPingThread statusWorker;
	public static MapFragmentBase mapFragment;
	public static Fragment dockFragment;
	public static Fragment currentFragment;
	public static int currentLayer;
	public static ImageView alarmDisplay;
	public static Handler uiHandler;
	public static ArrayList<HashMap<String, String>> pluginList;
	public static TrackManager navigationState;
	public static ArrayList<HashMap<String, String>> installedPlugins;
	public static MapManager mapManager;
	public static NvDataManager dataManager;

	// Handle anchor mode:
	public static Location anchorLocation = new Location("Anchor");

	/**
	 * -1 means no rotation has been recorded by onConfigurationChanged yet.
	 */
	public static int lastRotation = -1;
	public static Display defaultDisplay = null;
	public static boolean anchorFromWaypoint = false;
	public static boolean wasMobileConnected = false;
	public static boolean autoDock = true;
	public static boolean resumed = false;

	public AlarmMonitor alarmMonitor;
	public AisManager aisManager;
	public BroadcastReceiver screenReceiver;
	public BroadcastReceiver alarmReceiver;
	public BroadcastReceiver gpsReceiver;

	// Inherited screen elements
	public RelativeLayout mapContainer;
	public ScrollView scrollView;
	public ActionBarDrawerToggle drawerToggle;
	public ImageView bottomImage;
	public ImageView bottomIcon;
	public float[] accelerometerValues;
	public float[] magneticValues;
	public boolean layoutPending;
	public ImageView arrowView;
	public ImageView centreIcon;
	public ImageView bigImage;
	public ImageView iconTop;

	public int dockCount = 3;
	public int dockMenuId = R.menu.dock_menu;
	public float[] orientationValues = new float[3];
	public int displayMode = 0;

	/**
	 * This is an inner, non-static class, so each instance forwards broadcasts to the SynoVia
	 * instance that created it.
	 */
	public class IntentForwardReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			SynoVia track = SynoVia.this;
			track.handleBroadcast(intent);
		}
	}

	/**
	 * Tracks screen on and off in a static flag that starts as true. Any other action leaves the
	 * flag unchanged.
	 */
	static public class ScreenStateReceiver extends BroadcastReceiver
	{
		public static boolean screenOn = true;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			NullSafeStrings.toStringIfPresent(intent);
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				screenOn = false;
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				screenOn = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// In this rotation state only a multi-window change leads to a relayout
		if (lastRotation == 5) {
			boolean isMultiWindow = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Context ctx = this;
				// Walks the ContextWrapper chain down to the first Activity and stops there. If
				// there is no Activity, isMultiWindow stays false.
				while (ctx instanceof ContextWrapper) {
					if (ctx instanceof Activity) {
						Activity myactivity = (Activity) ctx;
						if (myactivity.isInMultiWindowMode()) {
							isMultiWindow = true;
						}

						break;
					}
					ctx = ((ContextWrapper) ctx).getBaseContext();
				}
			}

			if (!isMultiWindow) {
				return;
			}
		}
		invalidateOptionsMenu();
		
		WindowManager window = getWindowManager();
		
		Display displayHandle = window.getDefaultDisplay();
		int width = displayHandle.getWidth();
		int height = displayHandle.getHeight();
		
		// Records the orientation as 0 for landscape and 1 otherwise, so a square display counts
		// as 1. Once this line runs, lastRotation can no longer be 5.
		if (width > height)
			lastRotation = 0;
		else
			lastRotation = 1;

		FragmentManager fragmentMgr = getSupportFragmentManager();
		FragmentTransaction fragmentTx = null;
		
		if (resumed)
		{
			// Fragments are detached before setContentView and reattached after it, so they
			// rebuild their views inside the new layout. commitAllowingStateLoss does not throw if
			// the state was already saved.
			fragmentTx = fragmentMgr.beginTransaction();
			
			fragmentTx.detach(dockFragment);
			fragmentTx.detach(mapFragment);
			
			if (currentFragment != null)
				fragmentTx.detach(currentFragment);

			fragmentTx.commitAllowingStateLoss();
		}
		
		// Re-apply layout
		
		setContentView(R.layout.main);
		
		if(resumed)
		{
			fragmentTx = fragmentMgr.beginTransaction();

			fragmentTx.attach(dockFragment);
			fragmentTx.attach(mapFragment);
			if (currentFragment != null)
				fragmentTx.attach(currentFragment);

			fragmentTx.commitAllowingStateLoss();
		}
			
		// Restore layout dependencies
		
		fragmentMgr.executePendingTransactions();
		
		setupViews();
		
		switchInfoFragment(currentTab);
		
		// Restore drawer interaction
		drawerToggle.onConfigurationChanged(newConfig);
		refreshDisplay();
		setToolbarMode(currentTab);
		
		// The fullscreen toggle only runs while resumed. Otherwise layoutPending marks the layout
		// as still to be finished.
		if(resumed)
		{
			toggleFullscreen();
		}
		else
		{
			layoutPending = true;
		}

		final Display display = window.getDefaultDisplay();
		
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.map_fragment);

		final int oldW = layout.getWidth();
		final int oldContW = mapContainer.getWidth();
		final int oldDefOrient = getDefaultOrientation(display);

		// Measure the map layout again once it has been laid out
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Removes itself on its first call, so it runs once per configuration change.
				layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				layout.getWidth();
				mapContainer.getWidth();
				getDefaultOrientation(display);
			}

		});
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{

			case 103:
			
				// For these toggles the checked state is the current setting, so a checked item
				// turns the layer off.
				if (item.isChecked())
					AppSettings.setTrackVisible(getAppContext(), false);
				else
				{
					AppSettings.setTrackVisible(getAppContext(), true);

				}
				
				return true;

			case 104:
				
				if (item.isChecked())
					AppSettings.setRouteVisible(getAppContext(), false);
				else
				{
					AppSettings.setRouteVisible(getAppContext(), true);

				}
				
				return true;

			case 102:
			
				if (item.isChecked())
					AppSettings.setWptGrpVisible(getAppContext(), false);
				else
				{
					// Waypoint groups and single waypoints are exclusive. Turning one on turns the
					// other off, but turning one off leaves the other alone.
					AppSettings.setWptGrpVisible(getAppContext(), true);
					AppSettings.setWptVisible(getAppContext(), false);

				}
				
				return true;

			case 115:
			
				if (item.isChecked())
					AppSettings.setWptVisible(getAppContext(), false);
				else
				{
					AppSettings.setWptVisible(getAppContext(), true);
					AppSettings.setWptGrpVisible(getAppContext(), false);

				}
				
				return true;

			case 105:

				if (item.isChecked())
					AppSettings.setAreaVisible(getAppContext(), false);
				else
				{
					AppSettings.setAreaVisible(getAppContext(), true);

				}
				
				return true;

			case 106:

				// The overlay layer is switched directly on MapFragmentBase rather than stored in
				// AppSettings, so the display is refreshed right away.
				if (item.isChecked())
					MapFragmentBase.overlayLayer.setVisibility(false);
				else
				{
					MapFragmentBase.overlayLayer.setVisibility(true);

				}

				refreshDisplay();
				return true;

			case 107:

				if (item.isChecked())
					AppSettings.setAisVisible(getAppContext(), false);
				else
				{
					AppSettings.setAisVisible(getAppContext(), true);

				}

				return true;

			case 109:
				SharedPreferences.Editor editor;

				if (item.isChecked())
				{
					editor = PreferenceManager.getDefaultSharedPreferences(
							getAppContext()).edit();
					// Stored in the default shared preferences under "nightmode".
					editor.putBoolean("nightmode", false);
				}
				else
				{
					editor = PreferenceManager.getDefaultSharedPreferences(
							getAppContext()).edit();
					editor.putBoolean("nightmode", true);

				}
				
				EditorCompat.applyEditor(editor);
				return true;

			case 110:

				if (item.isChecked())
				{
					setAnchor(false, false, null);
					MapFragmentBase.positionOverlay.setLocation(null);
				}
				else
				{
					// anchorLocation is read after setAnchor, so the overlay marker is placed at
					// the anchor that was just set.
					setAnchor(true, false, getNavData());
					MapFragmentBase.positionOverlay.setLocation(new GeoPoint(anchorLocation));

				}
				
				refreshDisplay();
				return true;

			case 111:
				refreshDisplay();
				return true;

			case 112:
				forwardToMap(7);
				return true;

			case 108:

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_overlay);
				// The list is a copy of overlayFilePaths with the names from collectOverlayNames
				// added. Only the entry at overlayIndex starts checked, and if the index is
				// outside the list none is checked.
				ArrayList<String> overlays = new ArrayList<String>(MapManager.overlayFilePaths);
				MapManager.collectOverlayNames(overlays);
				CharSequence items[] = new CharSequence[overlays.size()];
				boolean[] selections = new boolean[overlays.size()];

				for (int i = 0; i < overlays.size(); i++)
				{
					items[i] = overlays.get(i);
					selections[i] = MapManager.overlayIndex == i;

				}

				builder.setMultiChoiceItems(items, selections, new OverlaySelectionListener(this));
				builder.create().show();
				return true;

			case 114:

				LayoutInflater inflater = (LayoutInflater) this.getSystemService("layout_inflater");

				android.app.AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

				Switch easyviewSwitch;
                SeekBar depthBar;
				TextView title;
				TextView depthDisplay;
				int selectedValue;
				int maxValue;

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences mapPrefs = this.getSharedPreferences("map_layout", MODE_PRIVATE);

				View settingsLayout = inflater.inflate(R.layout.dialog_brinotor_map_styles, null);
				Activity dialogMem = MapStyleDialog.hostActivity;

				// The title line below gets its resources through hostActivity, so hostActivity
				// has to be set first.
				MapStyleDialog.hostActivity = this;

				dialogBuilder.setTitle(R.string.menu_layout);

				NMSMapSettings mapSettings = ((BrinotorMapFragment) mapFragment).getMapView().getSettings();
				mapSettings.getType();

				Switch mapToggle = (Switch) settingsLayout.findViewById(R.id.switchType);
				mapToggle.setChecked(mapSettings.getMapMode() != NMSEnum.NMSMapMode.NMSMapModeDefault); 
				mapToggle.setOnCheckedChangeListener(new MapModeListener());

				NMSEnum.NMSDepthUnit mapUnit = mapSettings.getDepthUnit();

				depthDisplay = (TextView) settingsLayout.findViewById(R.id.tv_depth);
				depthDisplay.setText(getResources().getText(R.string.dock_gps_depth_label));

				depthDisplay.setOnClickListener(new DepthUnitPickerListener(this, mapUnit));

				easyviewSwitch = (Switch) settingsLayout.findViewById(R.id.switchEasy);
				easyviewSwitch.setChecked(((BrinotorMapFragment) mapFragment).getMapView().getSettings()
						.isEasyViewEnabled());

				easyviewSwitch.setOnCheckedChangeListener(new EasyViewToggleListener());

				title = (TextView) settingsLayout.findViewById(R.id.textsafety);
				depthBar = (SeekBar) settingsLayout.findViewById(R.id.seekBarSafety);

				maxValue = mapSettings.getDepthAreasMax();
				mapSettings.getDepthAreasMin();

				selectedValue = mapSettings.getDepthAreas();

				depthBar.setProgress(selectedValue);

				depthBar.setMax(maxValue);
				// The unit suffix is chosen by mapUnit.ordinal(), so entryvalues_list_depthmeasure
				// must list units in NMSDepthUnit order.
				title.setText(selectedValue
						 + MapStyleDialog.hostActivity.getResources().getStringArray(R.array.entryvalues_list_depthmeasure)[mapUnit.ordinal()]);

				depthBar.setOnSeekBarChangeListener(
						new DepthAreaSeekBarListener(title));
				dialogBuilder.setView(settingsLayout);

				DismissDialogListener sl5 = new DismissDialogListener();

				dialogBuilder.setPositiveButton(R.string.ok, sl5);
				dialogBuilder.create().show();
				return true;

			case 113:

				OverlayEventListener listener = new OverlayEventListener(this);
				MapLayoutDialog.createLayoutDialog(this, listener).show();
				return true;

			case 116:
				// Clearing first stops a repeated menu call from listing the same plugins twice.
				installedPlugins.clear();
				loadOverlayPlugins();
				
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_overlay_plugin);

				// One extra entry for the cloud service from KitKat on
				CharSequence items2[] = new CharSequence[Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
						? installedPlugins.size() + 1 : installedPlugins.size()];

				for (int i = 0; i < installedPlugins.size(); i++)
					items2[i] = installedPlugins.get(i).get("label");
				
				final int offset = installedPlugins.size();

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					items2[offset] = "SailTimer\u2122 Cloud";
				}
				
				builder.setItems(items2, new WindCloudLaunchListener(this));
				builder.create().show();
				return true;

			case R.id.dock_track:

                // Each dock case sets the mode on both DockFragment and the map. It then breaks,
                // so the code after the switch runs.
                dockMode = 1;
				adjustButtonLayout();
				DockFragment.setDockMode(dockMode);
				mapFragment.applyMapMode(dockMode);
                break;

            case R.id.dock_route:

                dockMode = 3;
                adjustButtonLayout();
                DockFragment.setDockMode(dockMode);
                mapFragment.applyMapMode(dockMode);
                break;

			case R.id.dock_profile:
				dockMode = 2;
				adjustButtonLayout();
				DockFragment.setDockMode(dockMode);
				mapFragment.applyMapMode(dockMode);
				break;
            case R.id.dock_sat:

                dockMode = 6;
                adjustButtonLayout();
				DockFragment.setDockMode(dockMode);
				mapFragment.applyMapMode(dockMode);
                break;

			case R.id.dock_wpt:

                dockMode = 4;
                adjustButtonLayout();
                DockFragment.setDockMode(dockMode);
                mapFragment.applyMapMode(dockMode);
				break;

			case R.id.dock_none:

                dockMode = 0;
                adjustButtonLayout();
                DockFragment.setDockMode(dockMode);
                mapFragment.applyMapMode(dockMode);
				break;

			case R.id.dock_big :

				dockMode = 5;
                adjustButtonLayout();
                DockFragment.setDockMode(dockMode);
                mapFragment.applyMapMode(dockMode);
        		break;

			case R.id.todo_routestart:

				toggleRoute();
				refreshDisplay();
				return true;

			case R.id.route_cancel:

				toggleRoute();
				refreshDisplay();
				break;

			case R.id.todo_trackstart:

				toggleRecording();
				refreshDisplay();
				return true;

			case R.id.todo_newtrackstart:

				TrackManager.createTrack(true);

                // The track selection is saved before the check, so it is stored even when
                // createTrack leaves no current track and false is returned.
                AppSettings.setLastTrackSelection(getAppContext(), TrackManager.selectedIndex);

                if (TrackManager.getCurrentTrack() == null)
                    return false;

                AppSettings.setLastTrackId(getAppContext(), TrackManager.getCurrentTrack().id);
                toggleRecording();
                refreshDisplay();
                return true;

			case R.id.todo_selectdock:

				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_selectdock);
				builder.setItems(getResources().getTextArray(R.array.list_menu_dock), new DisplayModeClickListener(this));
				builder.create().show();

				return true;

			case R.id.getwptfrommap:

				// Remembers the tab that was open before the map tab, unless the map tab itself
				// was open.
				if (currentTab != 0)
					defaultTab = currentTab;
				
				currentTab = 0;
				
				switchInfoFragment(0);
				
				// In map modes 1 and 2 the current position is first added as a waypoint. That
				// waypoint is then moved to the map centre.
				if (MapFragmentBase.getMapMode() == 1
						|| MapFragmentBase.getMapMode() == 2)
					WaypointManager.addCurrentPosition();
				
				MapFragmentBase ref = mapFragment;
				
				if (ref != null)
					ref.setMapContainerMode(0);
				
				WaypointManager.currentWpt.timestamp = getNavData().getTime();
				WaypointManager.currentWpt.setLatitude(MapFragmentBase.getMapCenterLocation().getLatitude());
				WaypointManager.currentWpt.setLongitude(MapFragmentBase.getMapCenterLocation().getLongitude());
				
				// Unboxes currentIndex as a long, then narrows it to int for selectWaypoint.
				WaypointManager.selectWaypoint((int) (long) WaypointManager.currentIndex);
				AppSettings.setLastWpt(getAppContext(), WaypointManager.currentIndex);
				
				refreshDisplay();
				break;

			case R.id.getwpt_cancel:
			
				MapFragmentBase ref2 = mapFragment;
				
				if (ref2 != null)
					ref2.setMapContainerMode(0);
				
				// Clears the alarm mode and stops the corridor alarm service before the display is
				// refreshed.
				alarmMode = 0;
				
				Context sContext = getApplicationContext();
				
				stopService(new Intent(sContext, CorridorRoutingAlarmService.class));

				refreshDisplay();
				break;

			case R.id.goto_cancel:
				dockMode = gotoState;
				adjustButtonLayout();
				DockFragment.setDockMode(dockMode);
                mapFragment.applyMapMode(dockMode);
				setTrackingMode(0);
				refreshDisplay();
				break;

			case R.id.route_restart:
			case R.id.todo_routerestart:
				// Clearing routeActive first means toggleRoute always sees an inactive route, so
				// the route starts again instead of just stopping.
				routeActive = false;
				toggleRoute();
				refreshDisplay();
				break;
			case R.id.todo_sendposition:
				Context ctx = getAppContext();
				ExtendedLocation loc = getNavData();
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_sendposition);
				builder.setItems(getResources().getTextArray(R.array.list_menu_send), new SendPositionClickListener(this, ctx, loc));
				builder.setNegativeButton(R.string.cancel, new CloseDialogListener(this));
				builder.create().show();
				return true;
			case R.id.todo_sendsmscommand:
				return true;
			case R.id.todo_setOsmColor:
				// The colour dialog is only shown when there is at least one colour entry.
				if (navigationState.colorEntries.size() > 0)
				{
					builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.menu_osmcolor);
					final int count = navigationState.colorEntries.size();
					items2 = new CharSequence[count];
					for (int i = 0; i < count; i++)
						items2[i] = navigationState.colorEntries.get(i).label;
					builder.setItems(items2, new ListItemClickListener(this));
					builder.create().show();
				}
				break;
			case R.id.todo_startPlugin:
				pluginList.clear();
				loadPlugins();
				// More than one plugin opens a chooser, exactly one opens that plugin's dialog,
				// and none does nothing but still reports the item as handled.
				if (pluginList.size() > 1)
				{
					// Initialize Dialog
					builder = new AlertDialog.Builder(this);
					// Set common properties
					builder.setTitle(R.string.menu_selectplugin);
					
					// Create item list
					items2 = new CharSequence[pluginList.size()];
					for (int i = 0; i < pluginList.size(); i++)
						items2[i] = pluginList.get(i).get("label");
					
					builder.setItems(items2, new AppLaunchClickListener(this));
					builder.create().show();
				}
				else if (pluginList.size() == 1)
				{
					showPluginDialog(this);
				}
				return true;
			case R.id.todo_gotowpt:
				// Without a current waypoint the item is not handled and tracking mode is left
				// unchanged.
				if(WaypointManager.currentWpt ==null)
					return false;
				setTrackingMode(2);
				// The dock mode is saved before autoDock switches it to 4, so goto_cancel can
				// return to it.
				gotoState = dockMode;
				if(autoDock)
				{
					dockMode = 4;
					adjustButtonLayout();
					DockFragment.setDockMode(dockMode);
                    mapFragment.applyMapMode(dockMode);
				}
				return true;
			default:
				// Any id not handled here is passed on to the options menu handler.
				return onOptionsItemSelected(item);
		}
		
		// Cases that break instead of returning land here. On the map tab they apply the dock mode
		// to DockFragment and the map fragment.
		if (currentTab == 0)
		{
            DockFragment.setDockMode(dockMode);
            mapFragment.applyMapMode(dockMode);
		}
		
		return true;
		
	}
}
