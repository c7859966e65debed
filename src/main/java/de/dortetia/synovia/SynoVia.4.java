package de.dortetia.synovia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.documentfile.provider.DocumentFile;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.prefs.GPSPrefs;

import plugins.PluginHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import synovia.services.MapServiceConnection;
import app.track.ExtendedLocation;
import app.track.AisManager;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.track.RouteManager;
import app.track.WindDataManager;
import app.track.MapManager;
import app.gps.LoggerHost;
import app.settings.AppSettings;
import app.files.Logger2;
import app.map.NullSafeStrings;
import weather.OverlayBridge;

/**
 * Main activity that acts on the results of the screens it starts and keeps app-wide state in
 * static fields. Other code reads those fields without holding a reference to the activity.
 */
public class SynoVia extends MainTabActivity
		implements
			SharedPreferences.OnSharedPreferenceChangeListener,LoggerHost {

	/**
	 * Keeps the last screen on/off broadcast in a static flag.
	 */
	public static class ScreenStateReceiver extends BroadcastReceiver {

		/**
		 * Starts true, so code that reads it before any broadcast treats the screen as on.
		 */
		public static boolean screenOn = true;

		@Override
		public void onReceive(Context context, Intent intent) {

			NullSafeStrings.toStringIfPresent(intent);

			// Only SCREEN_OFF and SCREEN_ON change the flag. Any other action leaves it as it was.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				screenOn = false;
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				screenOn = true;
		}

	}

	public static WindDataManager appHelper;
	public static boolean recording2;
	public IntentFilter screenFilter;

	public BroadcastReceiver screenReceiver;

	public static int dockMode;
	public static Waypoint anchorData;

	public static int alarmMode;

	public static TrackPoint displayPrefs;

	public static GPSService gpsService;

	public static boolean exiting;

	public BroadcastReceiver alarmReceiver;

	public static Context appContext;
	public static int currentTab;
	/**
	 * Tab to return to. Branches that jump to the map tab (0) store currentTab here first.
	 */
	public static int defaultTab = 1;
	public static float displayScale;
	public static boolean serviceBound;
	
	public static MapServiceConnection mapPluginConnection2;
	public static MapFragmentBase mapFragment;
	public static int currentLayer;
	public static ImageView compassImage2;
	
	public static Handler uiHandler;
	public static MapManager anchorManager;
	public static AisManager aisManager;
	public static PointF anchorPosition;
	public static String currentPackage;
	public static boolean restarting = false;
	public static boolean autoDock = true;
	public static boolean showDock = true;
	public static boolean useOverlayResults;
	public static boolean onlyFreeMaps;

	public ImageView layerButton;
	public ScrollView scrollView;
	public ActionBarDrawerToggle drawerToggle;
	public ImageView zoomInButton;
	public ImageView zoomOutButton;
	public float[] gravityValues;
	public float[] magneticValues;
	public ArrayList<MapServiceConnection> mapPackages;
	public ImageView recordButton;
	public ImageView routeButton;
	public ImageView waypointButton;
	public ImageView mapButton;
	public int layoutColumns = 3;
	public boolean receiversRegistered = false;
	public boolean drawerOpen = false;
	public float[] orientationValues = new float[3];
	
	/**
	 * Acts only on RESULT_OK. Codes 104, 19, 109, 114 and 113 have their own branches. Results
	 * with any other code are handled by the keys in their extras.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 104) {
				if (gpsService != null) {
					// A picker without RESULT_PATH returns a content Uri in getData(). A file
					// chooser returns a plain path in RESULT_PATH.
					if (!data.hasExtra("RESULT_PATH")) {
						Uri u = data.getData();
						DocumentFile.fromSingleUri(SynoVia.getAppContext(), u);
						
						// Below KitKat the chosen Uri is not stored and the service is not
						// restarted.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							gpsService.logFile = u.toString();
			    			if (gpsService.logFile != null) {
			    				gpsService.restartForGpsMode();
			    			}
						}
					} else {
						File f = new File(data.getExtras().getString("RESULT_PATH"));
						String path = f.getParentFile().getPath();

						// Remembers the chosen file's folder as the import directory. For example,
						// "/sdcard/logs/a.nmea" stores "/sdcard/logs".
						AppSettings.setImportDir(SynoVia.getAppContext(), path);
		
						gpsService.logFile = data.getExtras().getString("RESULT_PATH");
		
						gpsService.restartForGpsMode();
					}
				}
			}
			else if (requestCode == 19) {
				// no actions right here
			}
			else if (requestCode == 109) {
				if (gpsService != null) {
					// Reload the Bluetooth device before restarting, so the restart uses the new
					// choice.
					gpsService.gpsBtDevice = GPSPrefs.getBtDevice(this);
					gpsService.restartForGpsMode();
				}
			}
			else if (requestCode == 114) {
				// Any of the three flags refreshes the overlay. Only "mapreload" also reopens the
				// packaged map source.
				if (data != null && data.hasExtra("layoutchange") && data.getBooleanExtra("layoutchange", false) == true) {
					if (MapFragmentBase.mapView != null) {
						MapFragmentBase.mapView.refreshOverlay();
					}
				}
				if (data != null && data.hasExtra("stylechange") && data.getBooleanExtra("stylechange", false) == true) {
					if (MapFragmentBase.mapView != null) {
						MapFragmentBase.mapView.refreshOverlay();
					}
				}
				if (data != null && data.hasExtra("mapreload") && data.getBooleanExtra("mapreload", false) == true) {
					if (MapFragmentBase.mapView != null) {
						MapFragmentBase.mapView.refreshOverlay();
						// Only sources ending in .map or .multimap, in any case, are closed and
						// reopened.
						if (MapManager.currentMap != null && (MapManager.currentMap.source.toLowerCase().endsWith(".map") || MapManager.currentMap.source.toLowerCase().endsWith(".multimap")) ) {
							// Read the id before closing, so the same map is reopened.
							long curId = MapManager.currentMap.routeId;
							// Close the source and release anchorManager before nulling the field.
							// switchMapSource then starts from an empty source.
							MapFragmentBase.mapView.packagedMapSource.close();
							anchorManager.release();
							MapFragmentBase.mapView.packagedMapSource = null;
							MapFragmentBase.mapView.switchMapSource(MapManager.mapZoom, curId, 1);
						}
					}
				}
			}
			else if (requestCode == 113) {
				if (data == null)
					return;

				Bundle extras = data.getExtras();

				if (extras == null)
					return;

				// Imports from the data URI's path, posts message 111 when a UI handler exists,
				// then redraws.
				if (extras.containsKey("route") && extras.getBoolean("route") == true) {
					Uri routeuri = Uri.parse(data.getDataString());

					startImport(routeuri.getPath(), 1);
					if (uiHandler!=null) Message.obtain(uiHandler, 111).sendToTarget();
					refreshDisplay();
				}
				if (extras.containsKey("useOverlay")) {
					extras.getBoolean("useOverlay");
					int type = extras.getInt("overlayType");
					releaseBindingsFor(type);
				}
				// Clears the cached wind data and time labels.
				if (extras.containsKey("useGribOverlay") && extras.getBoolean("useGribOverlay")) {
					WindDataManager.dataByType.clear();
					WindDataManager.timeLabels.clear();
				}
				// showgrib, gribrouting, useSensor, fcmshow and uvshow are exclusive. Only the
				// first one present, in this order, is handled. useOverlay, useGribOverlay,
				// useOnlyFree and show are checked on their own.
				if (extras.containsKey("showgrib")) {
					if (extras.getBoolean("showgrib")) {
						defaultTab = currentTab;
						currentTab = 0;
						dockMode = 0;
						adjustButtonLayout();
						mapFragment.setZoomLevel(9);
						WindDataManager.stepMode = true;
	
						forwardToMap(17);
					}
				}
				else if (extras.containsKey("gribrouting")) {
					extras.getBoolean("gribrouting");
				}
				else if (extras.containsKey("useSensor")) {
					boolean iswriterservice = extras.getBoolean("useSensor");
					restartSensors(extras.getInt("sensorType"), iswriterservice);
				}
				else if (extras.containsKey("fcmshow")) {
					extras.getBoolean("fcmshow");
				}
				else if (extras.containsKey("uvshow")) {
					if (extras.getBoolean("uvshow")) {
						useOverlayResults = true;
						onlyFreeMaps = true;
					}
					else {
						useOverlayResults = false;
						// Applying an empty waypoint list removes results that were already drawn.
						OverlayBridge.overlay = null;
						OverlayBridge.applyOverlayResults("{\"wpt\":[]}");
					}
				}
				// Checked after uvshow, so an explicit useOnlyFree overrides the value uvshow set.
				if (extras.containsKey("useOnlyFree")) {
					if (extras.getBoolean("useOnlyFree")) {
						onlyFreeMaps = true;
					}
					else {
						onlyFreeMaps = false;
					}
				}
				if (extras.containsKey("show")) {
					if (extras.getBoolean("show")) {
						// Missing coordinates default to 0, 0.
						double lat = extras.getDouble("lat", 0);
						double lon = extras.getDouble("lon", 0);

						// x holds latitude and y holds longitude. Both are narrowed to float,
						// about 7 significant digits.
						anchorPosition = new PointF((float)lat, (float)lon);
						
						AppSettings.setMapVisible(SynoVia.getAppContext(), true);
						AppSettings.setWptVisible(SynoVia.getAppContext(), true);
						mapFragment.applyMapMode(0);
						MapFragmentBase.setViewMode(13);
						refreshDisplay();
					} else {
						MapFragmentBase.setViewMode(0);
					}
				}
			}
			else if (data != null) {
				Bundle extras = data.getExtras();
				
				if (extras == null)
					return;
				
				if (extras.containsKey("route")) {
					forwardToMap(0);

					String state = extras.getString("route");

					if (state != null && state.equalsIgnoreCase("run")) {
						toggleRoute();
					}
					else if (state != null && state.equalsIgnoreCase("show")) {
						// defaultTab changes only when leaving another tab. A repeated request on
						// the map tab keeps the earlier return tab.
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}

						AppSettings.setRouteVisible(SynoVia.getAppContext(), true);
						forwardToMap(10);

						dockMode = 0;

						adjustButtonLayout();
						MapFragmentBase.setViewMode(7);
					}
					else if (state != null && state.equalsIgnoreCase("profile")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}

						// The profile list gets "1" for routes and "0" for tracks.
						AppSettings.setString(this, "profileview_list", String.valueOf(1));

						dockMode = 2;

						adjustButtonLayout();
						mapFragment.applyMapMode(dockMode);
						if (DockFragment.dockView != null) DockFragment.dockView.setDockViewMode(10);
						MapFragmentBase.setViewMode(10);
					}
					else if (state.equalsIgnoreCase("new")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}

						// A failure to open the route is ignored, and the display is still
						// refreshed.
						try {
							long route_id = extras.getLong("id");
							RouteManager.openRoute(route_id);
							AppSettings.setLastRouteSelection(SynoVia.getAppContext(), (int)route_id);
							AppSettings.setRouteVisible(SynoVia.getAppContext(), true);
						}
						catch (Exception ex)
						{
						}
					}

			    	refreshDisplay();
					
				}
				if (extras.containsKey("track")) {
					String state = extras.getString("track");

					if (state.equalsIgnoreCase("run")) {
						toggleRecording();
					}
					else if (state.equalsIgnoreCase("show")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab =0;
						}

						AppSettings.setTrackVisible(SynoVia.getAppContext(), true);
						// With autoDock off, only visibility and view mode change.
						if (autoDock) {
							dockMode = 1;

							adjustButtonLayout();
							mapFragment.applyMapMode(dockMode);
						}

						MapFragmentBase.setViewMode(6);
					}
					else if (state.equalsIgnoreCase("profile")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}

						AppSettings.setString(this, "profileview_list", String.valueOf(0));

						dockMode = 2;

						adjustButtonLayout();
						mapFragment.applyMapMode(dockMode);
						if (DockFragment.dockView != null) DockFragment.dockView.setDockViewMode(9);
						MapFragmentBase.setViewMode(9);
					}
					else if (state.equalsIgnoreCase("new")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab =0;
						}

						try {
							long track_id = extras.getLong("id");
							TrackManager.selectTrack(track_id);
							AppSettings.setLastTrackSelection(SynoVia.getAppContext(), (int)track_id);
							AppSettings.setTrackVisible(SynoVia.getAppContext(), true);
						}
						catch (Exception ex)
						{
						}
					}
					refreshDisplay();
				}
				if (extras.containsKey("waypoint")) {
					String state = extras.getString("waypoint");

					// Waypoint states are matched case-sensitively. Route, track and area states
					// ignore case.
					if (state.contentEquals("show")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}

						AppSettings.setWptVisible(SynoVia.getAppContext(), true);
						if (autoDock) {
							dockMode =4;
							adjustButtonLayout();
						}
						MapFragmentBase.setViewMode(3);
					} else if (state.contentEquals("getfromwptbearing")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}
						AppSettings.setWptVisible(SynoVia.getAppContext(), true);
						dockMode = 0;
						adjustButtonLayout();
						MapFragmentBase.setViewMode(4);
					}
					else if (state.contentEquals("goto")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}

						// Stores the current dock mode in alarmMode before switching to tracking
						// mode 2.
						alarmMode = dockMode;
						setTrackingMode(2);
						MapFragmentBase.setViewMode(3);
					} else {
						if (state.contentEquals("anchoralarm")) {
							if (currentTab != 0) {
								defaultTab = currentTab;
								currentTab = 0;
							}

							AppSettings.setWptVisible(SynoVia.getAppContext(), true);
							// The current waypoint becomes the anchor waypoint. It is then
							// converted to a location for setAnchor.
							setAnchorWaypoint(WaypointManager.currentWpt);
							
							TrackPoint tp = WaypointManager.currentWpt.toTrackPoint();
							ExtendedLocation loc = new ExtendedLocation("n");
							loc.setFromPoint(tp);
							setAnchor(true, true, loc);
						}
					}
					
					refreshDisplay();
				}
				if (extras.containsKey("area")) {
					String state = extras.getString("area");
					if (state.equalsIgnoreCase("show")) {
						if (currentTab != 0) {
							defaultTab = currentTab;
							currentTab = 0;
						}
						AppSettings.setAreaVisible(SynoVia.getAppContext(), true);
						forwardToMap(12);
						MapFragmentBase.setViewMode(8);
					}
				}
				if (extras.containsKey("map")) {
					String maptype = extras.getString("maptype");

			    	if (maptype != null && maptype.equalsIgnoreCase("offline")) {
						String state = extras.getString("map");

						if (state != null && state.equalsIgnoreCase("show")) {
							// switch to new map
							defaultTab = currentTab;	
							currentTab = 0;

							try {
								long mapid = extras.getLong("id");

								// The map manager is marked busy before the selection is applied.
								MapManager.busy = true;
								mapFragment.applyMapSelection(mapid);
								MapFragmentBase.setViewMode(11);
							}
							catch (Exception e) {
							}
						}
						else if (state != null && state.equalsIgnoreCase("new")) {
							// switch to new map
							defaultTab = currentTab;
							currentTab = 0;

							try {
								long mapid = extras.getLong("id");

								MapManager.busy = true;
								mapFragment.applyMapSelection(mapid);
							}
							catch (Exception e) {
							}
						}
						else if (state != null && state.equalsIgnoreCase("brinotor")) {
							defaultTab = currentTab;
							currentTab = 0;
							dockMode = 0;
							adjustButtonLayout();
							
							initBrinotor();
						}
						// Reached for every offline state, including unrecognised ones, so the map
						// is made visible regardless.
						AppSettings.setMapVisible(SynoVia.getAppContext(), true);
			        	refreshDisplay();
			    	}
			    	else if (maptype != null && maptype.equalsIgnoreCase("online")) {
			    		String state = extras.getString("map");

						if (state != null && state.equalsIgnoreCase("download")) {
							defaultTab = currentTab;
							currentTab = 0;
							dockMode = 0;
	
							adjustButtonLayout();

							mapFragment.applyOfflineSelection(-1);
							mapFragment.setZoomLevel(12);

							forwardToMap(15);
						}
						else if (state != null && state.equalsIgnoreCase("new")) {
							// switch to new map
							defaultTab = currentTab;
							currentTab = 0;
							
							try {
								long mapid = extras.getLong("id");

								MapManager.busy = true;
								mapFragment.applyOfflineSelection((int)mapid);
							}
							catch (Exception e) {
							}
			    		}
			    	}
			    	else {
			    		String state = extras.getString("map");

						if (state != null && state.equalsIgnoreCase("new")) {
							// switch to new map
							defaultTab = currentTab;
							currentTab = 0;
							
							try {
								long mapid = extras.getLong("id");

								mapFragment.applyOfflineSelection((int)mapid);
							}
							catch (Exception e) {
							}
			    		}
			    		else if (state != null && state.equalsIgnoreCase("calibrate")) {
				    		// The id defaults to -1 when absent.
				    		long mapid = extras.getLong("id", -1);
				    		String url = extras.getString("filename");
				    		
				    		// Returning here skips all later keys, including askRightsSms.
				    		if (url == null)
				    			return;
				    		
				    		// The map id and filename are placed in static fields before
				    		// forwarding to the map.
				    		MapFragmentBase.savedMapMode = (int)mapid;
				    		
				    		MapFragmentBase.pendingText = url;
				    		
							defaultTab = currentTab;
							currentTab = 0;

							forwardToMap(13);
			    		}
			    		else if (state != null && state.equalsIgnoreCase("download")) {
							defaultTab = currentTab;
							currentTab = 0;
							dockMode = 0;
	
							adjustButtonLayout();

							
							// Bind to the map plugin service and ask the handler to connect to it
				    		currentPackage = extras.getString("map_pkg");
				    		String url = extras.getString("map_id");
				    		double lat = extras.getDouble("map_lat", 0);
				    		double lon = extras.getDouble("map_lon", 0);
				    		// Zoom defaults to 7.
				    		int z = extras.getInt("map_zoom", 7);

							anchorPosition = new PointF((float)lat, (float)lon);

							SharedPreferences mapPrefs = PreferenceManager.getDefaultSharedPreferences(this);
							// Plugin package from "st_mappkg". When unset, the first MAP_PLUGIN
							// plugin found is taken and saved, so later downloads reuse it.
							String sid = mapPrefs.getString("st_mappkg", null);

							if (sid == null) {
				    			List<ResolveInfo> faPlugins = PluginHelper.findPlugins(this, "synovia.intent.category.MAP_PLUGIN");

				    			ResolveInfo ri = faPlugins.get(0);
				    			sid = ri.activityInfo.packageName;
				    			AppSettings.setStMapPkg(this, sid);
							}

				    		if (sid != null) {
				    			// The connection is kept in a static field. The bind intent is
				    			// limited to package sid with the PICK_PLUGIN action and the
				    			// MAP_PLUGIN category.
				    			mapPluginConnection2 = new MapServiceConnection(this, sid, url, new MessageHandler());
				    			
				    			new Intent().setClassName(sid, "synovia.intent.category.MAP_PLUGIN");
					    		Intent cint = new Intent("synovia.intent.action.PICK_PLUGIN");
					    		cint.addCategory("synovia.intent.category.MAP_PLUGIN");
					    		cint.setPackage(sid);
					    		bindService(cint, mapPluginConnection2 , Context.BIND_AUTO_CREATE);
				    		}

				    		String category = "synovia.intent.category.MAP_PLUGIN";
				    		String finalcat = "synovia.intent.category.MAP_PLUGIN";
				    		String pkgstring = currentPackage;

							// Message 110 carries currentPackage from the extras, which may differ
							// from sid. It also carries the category as both servicename and
							// categories.
							Message msgobj = Message.obtain(uiHandler, 110);
							Bundle b = new Bundle();
							b.putString("pkg", pkgstring);
							b.putString("servicename", category);
							b.putString("categories", finalcat);
				    		msgobj.setData(b);
							msgobj.sendToTarget();

				    		mapFragment.applyOfflineSelection(-1);
							mapFragment.setZoomLevel(z);

							MapFragmentBase.setViewMode(13);
							forwardToMap(14);
			    		}
			    		else if (state != null && state.equalsIgnoreCase("delete")) {
							defaultTab = currentTab;
							currentTab = 0;
							dockMode = 0;
	
							adjustButtonLayout();

							
				    		currentPackage = extras.getString("map_pkg");
				    		final String url = extras.getString("map_id");

							// Returns before the dialog when the plugin list, package or map id is
							// missing. This also skips askRightsSms.
							if (mapPackages == null || currentPackage == null || url == null) return;

							
							AlertDialog.Builder builder = new AlertDialog.Builder(this)
									.setIcon(android.R.drawable.ic_menu_delete)
									.setTitle(de.dortetia.synovia.sailtimer.R.string.delete_dialog)
									.setMessage(url)
									.setPositiveButton(de.dortetia.synovia.sailtimer.R.string.yes, new DialogInterface.OnClickListener() {
										
										public void onClick(DialogInterface dialog, int which) {
											try {
												// Only the first connection whose settingKey equals
												// currentPackage is used, and only a connected one
												// is sent to. currentPackage is read on click, so a
												// later result that changes it changes the target.
												for (MapServiceConnection msc : mapPackages) {
													if (!msc.settingKey.equals(currentPackage)) continue;
													msc.getName();

													if (msc.connected) {
														msc.sendMessage(null);
													}
													break;
												}
											}
											catch (Exception e) {
												Logger2.logErrorWithException("SynoVia", "Exception.", e);
											}
											// Runs even after an exception in the loop, since the
											// catch only logs.
											MapManager.removeMissingMaps(appContext);
										}
									})
									.setNegativeButton(de.dortetia.synovia.sailtimer.R.string.no, null);
							
							AlertDialog alert = builder.create();
							alert.show();
			        	
							// show() does not wait for an answer. The view mode reset and forward
							// happen at once, before the user picks yes or no.
							MapFragmentBase.setViewMode(0);
							forwardToMap(0);
			    		}
			    	}
		    	}
				if (extras.containsKey("askRightsSms")) {
					extras.getBoolean("askRightsSms");
				}
			}
		}
	}
	
}
