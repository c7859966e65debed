package de.dortetia.synovia;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.GoToFragment;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.gps.GPSService;
import java.lang.ref.WeakReference;
import synovia.services.MapServiceConnection;
import synovia.services.NmeaServiceConnection;
import synovia.services.OverlayServiceConnection;

import app.gps.LoggerHost;
import app.gps.SentenceParser;
import app.track.MapManager;
import ocharts.ipc.OchartsServiceConnection;
import app.ui.GotoSailingFragment;
import app.map.NullSafeStrings;

public class SynoVia extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, LoggerHost {
	
	public static MapFragmentBase mapFragment;
	public static Fragment currentFragment;	
	
	public static GPSService gpsService;
	public boolean activityReady;

	// flags on status of app
	public static boolean followMode = false;
	public static boolean canSwitch = true;
	public static boolean resumed = false;
	public static boolean fullScreen = false;
	public static boolean routeActive;
	public static boolean recording2;

	public OverlayServiceConnection dialogFactory;
	public NmeaServiceConnection dataStore;
	public static MapServiceConnection mapPluginConnection;
	public static OchartsServiceConnection mapPlugin;
	public RelativeLayout mapContainer;
	public ImageView bottomImage;
	public ImageView iconTop;
	public ImageView depthIcon;
	public ImageView centreIcon;
	public ImageView arrowView;
	public static boolean autoSave;
	
    public int displayMode = 0;
	public ScrollView scrollView;

    public static int currentTab;
    public static int defaultTab = 1;

	public BroadcastReceiver alarmReceiver;
	public IntentFilter packageFilter;

	
	// Handler that receives messages and updates the display
	public class GpsMessageHandler extends Handler {
		/**
		 * Held weakly so that queued messages do not keep a finished activity alive.
		 */
		public final WeakReference<SynoVia> synoVia; 
		public GpsMessageHandler(SynoVia parent) {
			synoVia = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			SynoVia parent = synoVia.get(); 
			// A message that arrives after the activity has been collected is dropped.
			if (parent == null) {
				return;
			}
			switch (msg.what) {
				case 100:
					break;
				case 101:
				case 103:
					// Switching to the map tab saves the previous tab in defaultTab first, unless
					// it is already the map tab. This way defaultTab never becomes 0 here.
					if (msg.arg1 == 4) {
						if (currentTab != 0)  {
							defaultTab = currentTab;
						}
						currentTab = 0;
						switchInfoFragment(0);
					}
					refreshDisplay();
					break;

				case 102:
				case 108:
					refreshDisplay();
					break;
				case 104:
					// Follow mode forces the map tab before the anchor alarm is checked and the
					// display refreshed.
					if (followMode) {
						if (currentTab != 0)  {
							defaultTab = currentTab;
						}
						currentTab = 0;
						setToolbarMode(0);
						switchInfoFragment(currentTab);
					}
					if (gpsService != null) gpsService.checkAnchorAlarm();
					refreshDisplay();
					break;
				case 105:
					// we're on the map tab and so show the map
					if (currentTab == 0) {
						mapFragment.applyMapSelection(MapManager.firstMapId);
					}
					refreshDisplay();
					break;
				case 106:
					// The tab is saved and switched only when not already on the map, but
					// fullscreen is toggled in both cases.
					if (currentTab != 0)  {
						defaultTab = currentTab;
						currentTab = 0;
						setToolbarMode(0);
						switchInfoFragment(currentTab);
					}
					toggleFullscreen();
					break;
				case 107:
					recording2 = true;
					break;

				case 109:
				case 112:
					break;

				case 110:
					// bind the plugin service announced for this category
					Bundle bundle = msg.getData();
					String categories = bundle.getString("categories");
					if (categories.equals("synovia.intent.category.OVERLAY2_PLUGIN")) {
						final String pkg = bundle.getString("pkg");
						String servicename = bundle.getString("servicename");
						// The overlay and GPS categories skip the smsd plugin package, but the map
						// category below does not.
						if (servicename != null && pkg != null && !pkg.equals("de.dortetia.synovia.plugin.smsd")) {
							dialogFactory = new OverlayServiceConnection(SynoVia.this);
							Intent shimIntent = new Intent();
							shimIntent.setClassName(pkg, servicename);
							// The service is bound through the PICK_PLUGIN action, with the
							// service name as category and limited to pkg.
							shimIntent = new Intent("synovia.intent.action.PICK_PLUGIN");
							shimIntent.addCategory(servicename);
							shimIntent.setPackage(pkg);
							bindService(shimIntent, dialogFactory, BIND_AUTO_CREATE);
						}
					} else if (categories.equals("synovia.intent.category.GPS_PLUGIN")) {
						final String pkg = bundle.getString("pkg");
						String servicename = bundle.getString("servicename");
						if (servicename != null && pkg != null && !pkg.equals("de.dortetia.synovia.plugin.smsd")) {
							dataStore = new NmeaServiceConnection(SynoVia.this);
							Intent shimIntent = new Intent();
							shimIntent.setClassName(pkg, servicename);
							shimIntent = new Intent("synovia.intent.action.PICK_PLUGIN");
							shimIntent.addCategory(servicename);
							shimIntent.setPackage(pkg);
							bindService(shimIntent, dataStore, BIND_AUTO_CREATE);
							// The GPS plugin connection also becomes the parser for proprietary
							// sentences.
							SentenceParser.proprietaryParser = dataStore;
						}
					} else if (categories.equals("synovia.intent.category.MAP_PLUGIN")) {
						final String pkg = bundle.getString("pkg");
					    String servicename = bundle.getString("servicename"); 
						if (servicename != null && pkg != null) {
							mapPluginConnection = new MapServiceConnection(SynoVia.this, pkg, null, new MessageHandler());
							Intent shimIntent = new Intent();
							shimIntent.setClassName(pkg, servicename);
							shimIntent = new Intent("synovia.intent.action.PICK_PLUGIN");
							shimIntent.addCategory(servicename);
							shimIntent.setPackage(pkg);
							bindService(shimIntent, mapPluginConnection, BIND_AUTO_CREATE);
						}
					} else if (categories.equals("ocharts.intent.category.MAP_PLUGIN")) {
						// The ocharts category needs no pkg or servicename from the bundle.
						mapPlugin = OchartsServiceConnection.connect(SynoVia.this, new MessageHandler());
					}
					break;
				case 111:
					unbindServices();
					break;
				case 113:
					if (mapContainer != null && fullScreen && currentFragment == null) {
						// full screen and no fragment obscures the view
						if (mapFragment.mapContainer == null) {
							mapContainer.setVisibility(View.VISIBLE);
							mapFragment.setExtraPositionVisible(true);
							// The position container stays visible for 4 s. After that it is
							// hidden unless a fragment is showing, in which case it checks again
							// every 3 s.
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (currentFragment != null) {
										handler.postDelayed(this, 3000);
									} else {
										mapContainer.setVisibility(View.GONE);
										mapFragment.setExtraPositionVisible(false);
										handler.removeCallbacksAndMessages(this);
									}
								}
							}, 4000);
						}
					}
					break;

				case 1000:
					refreshDisplay();
					break;
				case 1001:
					// Only tab 2 refreshes on this message.
					if (currentTab == 2) {
						refreshDisplay();
					}
					break;
				case 1002:
					// canSwitch stops a second dialog while one is pending. It is cleared only
					// while resumed, so nothing happens in the background.
					if (canSwitch && resumed)  {
						canSwitch = false;
						toggleRecording();
						showGpsDialog(1002);
					}
					break;
				case 1003:
					if (canSwitch && resumed)  {
						canSwitch = false;
						showGpsDialog(1003);
					}
					break;
				case 1004:
					openSettingsFor(6);
					break;
				case 1005:
					if (canSwitch) {
						canSwitch = false;
						openSettingsFor(3);
					}
					break;
				case 1006:
					break;
				case 1008:
					Toast.makeText(getApplicationContext(),
							getAppContext().getResources()
							.getText(de.dortetia.synovia.sailtimer.R.string.list_cant_connect), Toast.LENGTH_LONG)
							.show();
					break;
				case 1009:
					// Unit or north-reference changes only touch the views of the visible tab, the
					// map on 0 and the goto screens on 3.
					if (currentTab == 0) {
						DockFragment.invalidateDock();
						mapFragment.refreshCompass();
					} else if (currentTab == 3) {
						GoToFragment.updateUnits();
						GotoSailingFragment.updateMagNorth();
					}
					break;
				case 1010:
					if (gpsService != null) gpsService.restartUpdates();
					break;
				case 1011:
					if (canSwitch && resumed)  {
						canSwitch = false;
						toggleRecording();
						showGpsDialog(1011);
					}
					break;
				case 1012:
					toggleRecording();
					break;
				default:
					// Unknown message codes still refresh the display.
					refreshDisplay();
					break;
			}
		}
	}

	/**
	 * Broadcast receiver that detects changes to the screen state UI / non-UI
	 */
	public static class ScreenStateReceiver extends BroadcastReceiver {
		/**
		 * Starts as true. Actions other than screen on or off leave it unchanged.
		 */
		public static boolean screenOn = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			NullSafeStrings.toStringIfPresent(intent);
		    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
		    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
		    }
		}
	}
	
}
