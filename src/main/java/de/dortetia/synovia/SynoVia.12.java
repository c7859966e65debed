package de.dortetia.synovia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.sailtimer.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import charts.ChartImporter;
import app.export.DownloadOverlay;
import app.files.Logger2;
import mapview.MapTouchTarget;
import ocharts.ipc.OchartsServiceConnection;
import app.settings.AppSettings;
import app.track.ChartListSyncThread;
import app.track.MapManager;
import app.track.MessageLogger;
import app.track.RouteArea;
import app.track.RouteManager;
import app.track.RouteMerger;
import app.track.TrackManager2;
import app.track.TrackingHub;
import app.track.WaypointManager;
import app.ui.OrientationLockProgressDialog;
import ui.TrackDisplay;
import app.map.NullSafeStrings;
import weather.OverlayBridge;

public class SynoVia extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, MapTouchTarget {
	public static int currentTab;
	public static OchartsServiceConnection mapPlugin;
	public static MapFragmentBase mapFragment;
	public static int currentLayer;
	public static boolean activityReady;
	public static Handler uiHandler;
	public static ArrayList<HashMap<String, String>> pluginList;
	public static ArrayList<HashMap<String, String>> installedPlugins;
	public static ArrayList<HashMap<String, String>> extraEntries;
	public static ArrayList<String> excludedPackages;
	public static String lastAction;
	public static Display defaultDisplay = null;
	public static boolean canSwitch = true;
	public ImageView anchorImage;
	public TrackingHub config;
	public IntentFilter screenFilter;
	public IntentFilter packageFilter;
	public BroadcastReceiver screenReceiver;
	public BroadcastReceiver packageChangeReceiver;
	public ArrayList<String> historyNames;
	public ScrollView scrollView;
	public ImageView gpsStateIcon;
	public boolean autoZoom;
	public ImageView compassImage;
	public ImageView bigImage;
	public ImageView bigImage2;
	public ImageView iconTop;
	public ImageView depthIcon;
	public ImageView bottomIcon;
	public int dockCount = 3;
	public boolean mapLocked = false;

	@Override
	public void setContentView(final int layoutResID) {
		// Inflating with a null parent drops the root element's layout params before the view is
		// set.
		super.setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void showContextMenu(View v) {
		try {
			// Registering only for this call and unregistering afterwards means the view does not
			// keep opening the menu on long press.
			registerForContextMenu(v);
			v.showContextMenu();
			unregisterForContextMenu(v);
		} catch (Exception e) {
			Logger2.logErrorWithException("SynoVia","Exception.",e);
		}
	}

	public final void loadOverlayPlugins() {

		installedPlugins = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("label", (String) getResources().getString(
				R.string.menu_plugin));
		map.put("pkg", "SynoVia plugins");
		installedPlugins.add(map);

		PackageManager pm = getPackageManager();
		Intent filterIntent = new Intent("synovia.intent.action.PICK_PLUGIN");
		// GET_RESOLVED_FILTER makes each ResolveInfo carry the matching filter. Actions and
		// categories are read from that filter.
		filterIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);

		List<ResolveInfo> pickList = pm.queryIntentActivities(filterIntent,
				PackageManager.GET_RESOLVED_FILTER);

		for (int pnr = 0; pnr < pickList.size(); pnr++) {
			ResolveInfo entry = pickList.get(pnr);
			ActivityInfo info = entry.activityInfo;
			IntentFilter filter = entry.filter;
			if (info != null) {
				if (info.packageName
						.equals("de.dortetia.synovia.plugin.sailtimer")) {
					continue;
				}
				HashMap<String, String> map1 = new HashMap<String, String>();
				map1.put("label", info.loadLabel(pm).toString());
				map1.put("pkg", info.packageName);
				// The service name is the package name plus ".PluginOverlayService", for example
				// "p.q" gives "p.q.PluginOverlayService".
				String serviceName = info.packageName + ".PluginOverlayService";
				map1.put("servicename", serviceName);
				map1.put("activityname", info.name);
				String cat = null;
				if (filter != null) {
					StringBuilder s = new StringBuilder();
					Iterator<String> it = filter.actionsIterator();
					while (it.hasNext()) {
						String action = it.next();
						if (s.length() > 0) {
							s.append(",");
						}
						s.append(action);
					}
					StringBuilder c1 = new StringBuilder("");
					Iterator<String> it1 = filter.categoriesIterator();
					while (it1.hasNext()) {
						String category = it1.next();
						if (cat == null) {
							cat = category;
						}
						if (c1.length() > 0) {
							c1.append(",");
						}
						c1.append(category);
					}
					// the check below runs on all categories, not only the first one
					cat = c1.toString();
					map1.put("actions", new String(s));
					map1.put("categories", new String(c1));
				} else {
					map1.put("actions", "<null>");
					map1.put("categories", "<null>");
				}
				if (cat.contains("synovia.intent.category.OVERLAY2_PLUGIN")) {
					// historyNames is created only in loadPlugins, so loadPlugins must run before
					// this method. Each overlay plugin's category is added here even when its
					// package is then excluded.
					historyNames.add("synovia.intent.category.OVERLAY2_PLUGIN");
					// A null excludedPackages means no package is excluded.
					if (excludedPackages==null||!excludedPackages.contains(info.packageName)) {
						installedPlugins.add(map1);
					}
				}
			}
		}
	}

	public final void loadPlugins() {
		// Index 0 of pluginList is a header entry, not a plugin.
		pluginList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("label", (String) getResources().getString(
				R.string.menu_plugin));
		map.put("pkg", "SynoVia plugins");
		pluginList.add(map);
		extraEntries = new ArrayList<HashMap<String, String>>();
		historyNames = new ArrayList<String>();

		PackageManager pm = getPackageManager();
		Intent filterIntent = new Intent("synovia.intent.action.PICK_PLUGIN");
		filterIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);

		List<ResolveInfo> pickList = pm.queryIntentActivities(filterIntent,
				PackageManager.GET_RESOLVED_FILTER);

		for (int pnr = 0; pnr < pickList.size(); pnr++) {
			ResolveInfo entry = pickList.get(pnr);
			ActivityInfo info = entry.activityInfo;
			IntentFilter filter = entry.filter;
			if (info != null) {
				if (info.packageName
						.equals("de.dortetia.synovia.plugin.sailtimer")) {
					continue;
				}
				HashMap<String, String> map1 = new HashMap<String, String>();
				map1.put("label", info.loadLabel(pm).toString());
				map1.put("pkg", info.packageName);
				// For example, package "p.q" gives "p.q.PluginService".
				String serviceName = info.packageName + ".PluginService";
				map1.put("servicename", serviceName);
				map1.put("activityname", info.name);
				String c;
				String cat = null;
				if (filter != null) {
					StringBuilder s = new StringBuilder();
					Iterator<String> it = filter.actionsIterator();
					while (it.hasNext()) {
						String action = it.next();
						if (s.length() > 0) {
							s.append(",");
						}
						s.append(action);
					}
					StringBuilder c1 = new StringBuilder();
					Iterator<String> it1 = filter.categoriesIterator();
					while (it1.hasNext()) {
						String category = it1.next();
						// cat keeps only the first category. The full list is stored comma-joined
						// under "categories", or "<null>" when there is no filter.
						if (cat == null) {
							cat = category;
						}
						if (c1.length() > 0) {
							c1.append(",");
						}
						c1.append(category);
					}
					map1.put("actions", s.toString());
					c = c1.toString();
				} else {
					c = "<null>";
					map1.put("actions", "<null>");
				}
				map1.put("categories", c);
				if (cat == null) {
					cat = "";
				}
				// Plugins whose first category is an overlay or map category are kept out of this
				// list. With no filter or no categories, cat is "", so the entry is listed.
				if (!cat.startsWith("synovia.intent.category.OVERLAY2_PLUGIN")
						&& !cat.startsWith("synovia.intent.category.MAP_PLUGIN")) {
					// historyNames has no header entry, so after loadPlugins each historyNames
					// entry pairs with the pluginList entry one position further on.
					// loadOverlayPlugins later appends more names after these.
					historyNames.add(cat);
					pluginList.add(map1);
				}
			}
		}
	}

	// Imports the file in a background thread; the importer is chosen by type and the count is shown in a toast.
	public final void importFile(final String path, int type) {
		Thread thread;
		if (type == 1) {
			final OrientationLockProgressDialog progressDialog = new OrientationLockProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// new Handler(Callback) binds to the calling thread's Looper, so importFile must be
			// called on the UI thread. The callback then dismisses the dialog and shows the toast
			// there.
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					long[] routeIds = RouteManager.importedRouteIds;
					// When more than one route was imported, the user is asked whether to merge.
					// The layer refresh and refreshRoutes in the other branch are not run on this
					// path.
					if (routeIds != null && routeIds.length > 1) {
						// message.what is copied into a final local so the click listener can use
						// it after the message is recycled.
						final int what = message.what;
						// Showing a dialog on a finishing activity fails with a window token
						// error, so the dialog is skipped then.
						if (!SynoVia.this.isFinishing()) {
							new AlertDialog.Builder(SynoVia.this).setIcon(android.R.drawable.ic_menu_info_details)
									.setTitle(R.string.merge_dialog)
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new RouteMerger(SynoVia.this, null).execute(new Void[0]);
										}
									}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String linesImported = SynoVia.this.getString(R.string.lines_imported);
											Toast.makeText(getAppContext(),
													android.support.v4.media.c_2.a("").append(what).append(" ").append(linesImported)
															.toString(), Toast.LENGTH_LONG).show();
										}
									}).create().show();
						}
					} else {
						if (message.what > 0) {
							MapFragmentBase.refreshLayer(7);
						}
						String linesImported = SynoVia.this.getString(R.string.lines_imported);
						Toast.makeText(getAppContext(), Integer.toString(message.what) + " " + linesImported, Toast.LENGTH_LONG).show();
						refreshRoutes();
					}
					return true;
				}
			});
			thread = new Thread() {
				public int count = 0;

				@Override
				public void run() {
					try {
						if (path.toLowerCase().endsWith(".gpx")) {
							count = RouteManager.importGpx(path);
						} else if (path.toLowerCase().endsWith(".kml")) {
							count = RouteManager.importKml(path);
						} else if (path.toLowerCase().endsWith(".kml.txt")) {
							count = RouteManager.importKml(path);
						} else if (path.toLowerCase().endsWith(".tcx")) {
							count = RouteManager.importTcx(path);
						} else if (path.toLowerCase().endsWith(".igc")) {
							count = RouteManager.importIgc(path);
						} else if (path.toLowerCase().endsWith(".geojson")) {
							count = RouteManager.importGeoJson(path);
						} else if (path.toLowerCase().endsWith(".json")) {
							count = RouteManager.importGeoJson(path);
						}
					} catch (Exception e) {
					}
					// The import count travels to the handler as message.what.
					handler.sendEmptyMessage(count);
				}
			};
		} else if (type == 2) {
			final OrientationLockProgressDialog progressDialog = new OrientationLockProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (message.what > 0) {
						AppSettings.storeRoutes(getAppContext(), WaypointManager.waypoints);
						MapFragmentBase.refreshLayer(3);
					}
					String linesImported = SynoVia.this.getString(R.string.lines_imported);
					Toast.makeText(getAppContext(), Integer.toString(message.what) + " " + linesImported, Toast.LENGTH_LONG).show();
					return true;
				}
			});
			thread = new Thread() {
				public int count = 0;

				@Override
				public void run() {
					try {
						String file = path;
						// The extension is the text after the last dot, for example "a.gpx" gives
						// "gpx". With no dot, lastIndexOf gives -1 and the whole path is passed.
						count = WaypointManager.importFile(file, file.substring(file.lastIndexOf('.') + 1, path.length()));
					} catch (Exception e) {
					}
					handler.sendEmptyMessage(count);
				}
			};
		} else if (type == 3) {
			final OrientationLockProgressDialog progressDialog = new OrientationLockProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (message.what > 0) {
						MapFragmentBase.refreshLayer(8);
					}
					String linesImported = SynoVia.this.getString(R.string.lines_imported);
					Toast.makeText(getAppContext(), Integer.toString(message.what) + " " + linesImported, Toast.LENGTH_LONG).show();
					return true;
				}
			});
			thread = new Thread() {
				public int count = 0;

				@Override
				public void run() {
					try {
						if (path.toLowerCase().endsWith(".gpx")) {
							count = TrackManager2.importGpx(path, TrackDisplay.defaultStyle);
						} else if (path.toLowerCase().endsWith(".kml")) {
							count = TrackManager2.importKml(path, TrackDisplay.defaultStyle);
						}
					} catch (Exception e) {
					}
					handler.sendEmptyMessage(count);
				}
			};
		} else if (type == 4) {
			final OrientationLockProgressDialog progressDialog = new OrientationLockProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (message.what > 0) {
						MapFragmentBase.refreshLayer(11);
					}
					String mapImported = SynoVia.this.getString(R.string.map_imported);
					Toast.makeText(getAppContext(), Integer.toString(message.what) + " " + mapImported, Toast.LENGTH_LONG).show();
					return true;
				}
			});
			thread = new Thread() {
				public int count = 0;

				@Override
				public void run() {
					try {
						// The count becomes 1 only when loadMap returns true. Only then is the
						// loaded path stored.
						if (MapManager.loadMap(path)) {
							AppSettings.storeMap(getAppContext(), MapManager.loadedMapPath);
							count = 1;
						}
					} catch (Exception e) {
					}
					handler.sendEmptyMessage(count);
				}
			};
		} else {
			// Types other than 1 to 5 return before any dialog is shown or thread started.
			if (type != 5) {
				return;
			}
			final OrientationLockProgressDialog progressDialog = new OrientationLockProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (message.what > 0) {
						MapFragmentBase.refreshLayer(11);
					}
					String mapImported = SynoVia.this.getString(R.string.map_imported);
					Toast.makeText(getAppContext(), Integer.toString(message.what) + " " + mapImported, Toast.LENGTH_LONG).show();
					return true;
				}
			});
			thread = new Thread() {
				public int count = 0;

				@Override
				public void run() {
					try {
						ChartImporter.importFile(MapPrefs.getChartDirectory(getAppContext()), path);
						// The count becomes 1 whenever the chart import does not throw.
						count = 1;
					} catch (Exception e) {
					}
					handler.sendEmptyMessage(count);
				}
			};
		}
		thread.start();
	}

	public class RoutingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			handleRoutingIntent(intent);
		}
	}

	public class PackageChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				intent.toString();
			}
			// The lists are cleared and then rebuilt in this order, because loadOverlayPlugins
			// appends to the historyNames list that loadPlugins creates. The lists must already
			// exist, so both loaders have to run before this receiver is registered.
			pluginList.clear();
			installedPlugins.clear();
			extraEntries.clear();
			loadPlugins();
			loadOverlayPlugins();
			connectPlugins();
			// Maps are dropped only when a package is fully removed, not on other package changes.
			if(intent.getAction().contains("PACKAGE_FULLY_REMOVED")){
				MapManager.removeMissingMaps(SynoVia.this);
			}
		}
	}

	public static class ScreenStateReceiver extends BroadcastReceiver {

		/**
		 * Starts true. Intents other than screen on and screen off leave it unchanged.
		 */
		public static boolean screenOn = true;

		@Override
		public void onReceive(final Context context, final Intent intent) {
			NullSafeStrings.toStringIfPresent(intent);
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
			}
		}

	}

	public static class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 20:
				// The plugin data list reaches the map container only when that container is a
				// DownloadOverlay.
				if (msg.obj != null) {
					if (MapFragmentBase.mapContainer != null) {
						if(MapFragmentBase.mapContainer instanceof DownloadOverlay){
							((DownloadOverlay)MapFragmentBase.mapContainer).setPluginDataList((String) msg.obj);
						}
					}

				}
				break;

			case 12:
				if (msg.obj != null) {
					if (MapFragmentBase.routeOverlay == null) {
						break;
					}
					MapFragmentBase.routeOverlay.setPluginDataList((String) msg.obj);

				}
				break;

			case 10:
				if (msg.arg1 == 0) {
					break;
				}
				// Only arg2 values of -1 and 0 get past this point. Any other value ignores the
				// message.
				if (msg.arg2!=-1) {
					if (msg.arg2!=0) {
						break;
					}
				}
				// An arg2 of 0 shows the overlay and -1 hides it.
				if (msg.arg1 == 2) {
					if (msg.arg2 == 0) {
						MapPrefs.setFirstOverlayVisible(getAppContext(), true);
					} else {
						MapPrefs.setFirstOverlayVisible(getAppContext(), false);
					}
				} else if (msg.arg1 == 3) {
					if (msg.arg2 == 0) {
						MapPrefs.setSecondOverlayVisible(getAppContext(), true);
					} else {
						MapPrefs.setSecondOverlayVisible(getAppContext(), false);
					}
				} else if (msg.arg1 == 4) {
					if (msg.arg2 != 0) {
						OverlayBridge.overlay=null;
						OverlayBridge.applyWaypointJson("{\"wpt\":[]}");
						break;
					}
				}

				break;
			case 13:
				if (msg.obj == null) {
					break;
				}
				// Here any nonzero arg2 hides the overlay, not only -1.
				if (msg.arg1 == 2) {
					if (msg.arg2 == 0) {
						MapPrefs.setFirstOverlayVisible(getAppContext(), true);
					} else {
						MapPrefs.setFirstOverlayVisible(getAppContext(), false);
					}
				} else if (msg.arg1 == 3) {
					if (msg.arg2 == 0) {
						MapPrefs.setSecondOverlayVisible(getAppContext(), true);
					} else {
						MapPrefs.setSecondOverlayVisible(getAppContext(), false);
					}
				} else if (msg.arg1 == 4) {
					OverlayBridge.applyWaypointJson((String) msg.obj);
				}

				// The route overlay gets msg.obj for every arg1, including 2 and 3.
				if (MapFragmentBase.routeOverlay == null) {
					break;
				}
				MapFragmentBase.routeOverlay.setPluginDataList((String) msg.obj);
				break;

			case 100:
				// A chart list sync starts only when arg2 is 1 and a map plugin connection exists.
				if (msg.arg2 != 1||mapPlugin==null) {
					break;
				}
				String myVersion = mapPlugin.getVersion();
				RouteArea myMap = MapManager.currentMap;
				MessageLogger myLogger = new MessageLogger();
				ChartListSyncThread syncThread = new ChartListSyncThread(
						"OchartsParser-Thread",myVersion,myLogger);
				syncThread.start();
				break;
			default:
				break;
			}
		}

	}
}
