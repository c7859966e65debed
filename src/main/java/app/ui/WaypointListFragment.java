/*
 * Shows the waypoints held by WaypointManager in a searchable list and turns list actions into
 * changes to that shared manager state, or into a result intent for the host activity.
 * reloadWaypoints copies the manager's sorted waypoints into the adapter, skipping those outside
 * the current group when nearbyOnly is set, and records which row holds the current waypoint. The
 * adapter keeps every added waypoint in allItems and the rows on screen in shownItems; its filter
 * rebuilds shownItems from allItems. In single-select mode one row, selectedIndex, is highlighted
 * and carries inline action icons; multi-select mode gathers row positions in selectedPositions
 * for bulk deletion. onCreateView binds the views, and onActivityCreated must then create the
 * adapter and listView, since reloadWaypoints does nothing while listView is null.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.ListFragment;

import app.files.Logger2;
import app.files.StoragePaths;
import app.geo.FileUriUtil;
import app.geo.GeoFormat;
import app.settings.AppSettings;
import app.settings.EditorCompat;
import app.settings.MapPrefsFragment;
import app.track.ExtendedLocation;
import app.track.GpxWriter;
import app.track.SmsTracker;
import app.track.TrackContract;
import app.track.TrackDatabase;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.TrackSegment;
import app.track.TrackStore;
import app.track.Waypoint;
import app.track.WaypointManager;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Most actions end by setting WaypointManager's current waypoint, putting a "waypoint" extra that
 * names the action into a result intent, and finishing the activity.
 */
public class WaypointListFragment extends ListFragment {

	// Context menu item ids
	private static final int MENU_DELETE = 1;
	/**
	 * These ids are matched in the same switch in onContextItemSelected as the items inflated from
	 * getwptfrom_menu.
	 */
	private static final int MENU_EDIT = 2;
	private static final int MENU_SHOW = 3;
	private static final int MENU_GOTO = 4;
	private static final int MENU_SHOWDESC = 5;
	private static final int MENU_WPTFROMBEARING = 8;
	private static final int MENU_WPTFROMMAPBEARING = 9;
	private static final int MENU_ANCHORALARM = 10;
	private static final int MENU_SETPOS = 11;
	private static final int MENU_ADDTRACK = 12;
	private static final int MENU_SEND_OR_SHARE = 13;

	/**
	 * Backing list handed to the adapter constructor; reloadWaypoints later replaces it with the
	 * manager's sorted list, and deleteWaypoint removes entries from it.
	 */
	public ArrayList<Waypoint> waypoints;
	public WaypointAdapter adapter;
	/**
	 * Row position in the adapter's shown list of the single selected waypoint, or -1 for none;
	 * getView uses it to highlight the row and show its edit bar.
	 */
	public int selectedIndex = -1;
	public ListView listView;
	public View emptyView;
	/**
	 * When true and trackId is not -1, only waypoints whose sourceId equals trackId are listed,
	 * both in reloadWaypoints and in WaypointFilter.
	 */
	public boolean nearbyOnly;
	/**
	 * Group id taken from WaypointManager.getCurrentGroupId; it is refreshed in onCreateView, in
	 * reloadWaypoints and when group-only mode is switched on.
	 */
	public long trackId = -1;
	/**
	 * The three sort menu items set 0, 1 and 2. The field is static, so every instance shares it,
	 * and onCreateView overwrites the initial 1 with the stored preference.
	 */
	public static int sortOrder = 1;

	/**
	 * Distance format from GPSPrefs, passed to GeoFormat.formatDistanceWithUnit for both row
	 * labels and the detail dialog.
	 */
	public int unitSystem;

	public String filterText = "";
	public SearchView searchView;

	public EditText searchEdit;

	public boolean multiSelect = false;

	/**
	 * Adapter positions checked in multi-select mode; in single mode onResume and the ready button
	 * leave only selectedIndex in it.
	 */
	public List<Integer> selectedPositions = new ArrayList<Integer>();

	public LinearLayout buttonBar, listPanel;
	/**
	 * Stored in onCreate and later cast to SynoVia or used for getString, so it must stay the
	 * hosting activity.
	 */
	public Activity activity;

	public ImageView multiselectButton;

	/**
	 * Label showing "selected/total". It is only looked up once multi-select is first switched on,
	 * so it can be null before then.
	 */
	public TextView countText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		nearbyOnly = AppSettings.isWptGrpVisible(SynoVia.getAppContext());
		trackId = WaypointManager.getCurrentGroupId();

		View myView = inflater.inflate(R.layout.list_waypoints, container,
				false);

		buttonBar = (LinearLayout) myView.findViewById(R.id.wpt_but);
		listPanel = (LinearLayout) myView.findViewById(R.id.listPanel);

		// This is an index into the manager's own list, not an adapter row; reloadWaypoints,
		// called from onResume, resets it to the matching row.
		long id = WaypointManager.currentWpt == null ? -1
				: WaypointManager.currentWpt.wayPointId;
		this.selectedIndex = WaypointManager.indexOfId(id);

		// If no value is stored the order becomes 0, not the static default of 1.
		sortOrder = PreferenceManager.getDefaultSharedPreferences(
				SynoVia.getAppContext()).getInt("wptsortid", 0);

		emptyView = myView.findViewById(R.id.empty);

		ImageView clear = (ImageView) myView.findViewById(R.id.clear);
		// The dialog returns at once without waiting for an answer, so notifyDataSetChanged runs
		// before the user confirms; the real deletion happens in DeleteAllListener.
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WaypointManager.setMode(0);
				showDeleteAllDialog(sortOrder);

				adapter.notifyDataSetChanged();
			}
		});
		ImageView add = (ImageView) myView.findViewById(R.id.add);
		// Opens the context menu built from getwptfrom_menu; the chosen item reaches
		// onContextItemSelected as one of the R.id.getwptfrom cases, none of which read the menu
		// info.
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WaypointManager.setMode(0);
				getActivity().openContextMenu(v);

			}
		});
		add.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				getActivity().getMenuInflater().inflate(R.menu.getwptfrom_menu, menu);

				menu.setHeaderTitle(R.string.menu_title_getwpt);

			}
		});

		// The search row starts hidden, but its text field still drives filtering through the
		// watcher below.
		RelativeLayout rl = (RelativeLayout) myView.findViewById(R.id.search_wpt);
		rl.setVisibility(View.GONE);
		searchEdit = (EditText) myView.findViewById(R.id.search_wpttext);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Each edit refilters the adapter with the whole current text; no SearchView is
			// involved, so null is passed.
			@Override
			public void afterTextChanged(Editable s) {

				String searchTxt = s.toString();

				filter(null, searchTxt);

			}
		});
		unitSystem = GPSPrefs.getDistFormat(getActivity());

		// Its click listener is set in onActivityCreated, because the adapter and listView it
		// works on exist only from then on.
		multiselectButton = (ImageView) myView.findViewById(R.id.multi);
		return myView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onOptionsItemSelected receives menu items; onCreateOptionsMenu adds no
		// items of its own.
		setHasOptionsMenu(true);
		activity = getActivity();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	/**
	 * The three sort items persist the new order through AppSettings and reload. Item 111 switches
	 * group-only listing and item 112 writes a GPX export. Every path that breaks out of the
	 * switch ends in the superclass call.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_sortbyid_id:
			sortOrder = 0;
			AppSettings
					.setWptSortId(SynoVia.getAppContext(), sortOrder);
			reloadWaypoints();
			return true;
		case R.id.menu_sortbyname_id:
			sortOrder = 1;
			AppSettings
					.setWptSortId(SynoVia.getAppContext(), sortOrder);
			reloadWaypoints();
			return true;
		case R.id.menu_sortbydist_id:
			sortOrder = 2;
			AppSettings
					.setWptSortId(SynoVia.getAppContext(), sortOrder);
			reloadWaypoints();
			return true;
		// The checked state is the old mode. Unchecking turns group visibility off and general
		// waypoint visibility on; checking does the reverse and refreshes trackId. setChecked then
		// mirrors nearbyOnly, so the item shows the new mode.
		case 111:
			if (item.isChecked()) {
				AppSettings.setWptGrpVisible(
						SynoVia.getAppContext(), false);
				AppSettings.setWptVisible(SynoVia.getAppContext(),
						true);
				nearbyOnly = false;
			} else {
				AppSettings.setWptGrpVisible(
						SynoVia.getAppContext(), true);
				AppSettings.setWptVisible(SynoVia.getAppContext(),
						false);
				nearbyOnly = true;
				trackId = WaypointManager.getCurrentGroupId();
			}
			item.setChecked(nearbyOnly);
			reloadWaypoints();
			return true;
		case 112:
			Waypoint wp = WaypointManager.currentWpt;
			String exportDirString = "";
			// On KitKat and later with internal storage, the export directory is first tried as a
			// plain file path. If that is not writable it is treated as a document tree, and the
			// target becomes a content URI.
			if (StoragePaths.useInternalStorage
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Uri uri = MapPrefsFragment.loadExportDir(SynoVia.getAppContext());
				File file = new File(uri.toString());
				if (file.canWrite()) {
					exportDirString = file.getAbsolutePath() + "/favourites.gpx";
				} else {
					DocumentFile documentTree = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						documentTree = FileUriUtil.getTreeDocumentFile(
								SynoVia.getAppContext(), uri);
					}
					Uri treeUri = documentTree.getUri();

					treeUri.toString();
					documentTree.canRead();
					documentTree.canWrite();
					// Without write access the dialog offers a way to settings through
					// SettingsClickListener, and break skips the export entirely.
					if (!documentTree.canWrite()) {
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
								.setIcon(R.drawable.icon)
								.setTitle(R.string.app_name)
								.setMessage(
										getString(R.string.no_export_directory));
						alert.setPositiveButton(R.string.ok,
								new SettingsClickListener(WaypointListFragment.this));
						alert.setNegativeButton(R.string.cancel, null);
						alert.create().show();
						break;
					}

					DocumentFile f = null;
					// Any existing favourites.gpx is deleted first so that createFile makes a
					// fresh document under that name.
					f = documentTree.findFile("favourites.gpx");
					if (f != null) {
						Uri uri2 = f.getUri();
						uri2.toString();
						f.canRead();
						f.canWrite();
						f.delete();

					}
					DocumentFile documentTree2 = DocumentFile
							.fromTreeUri(SynoVia.getAppContext(), uri);
					f = documentTree2.createFile("", "favourites.gpx");
					Uri uri2 = f.getUri();
					uri2.toString();
					f.canRead();
					f.canWrite();
					exportDirString = f.getUri().toString();
				}
			} else {
				// The file name is appended without a separator, so StoragePaths.exportDir is
				// expected to end with one.
				exportDirString = StoragePaths.exportDir + "favourites.gpx";
			}
			OutputStream os = null;
			try {
				TrackStore exporter = new GpxWriter(); 
				// A content URI is written through the ContentResolver. A plain path gets its
				// parent directories created first, and if mkdirs fails the export is skipped by
				// break.
				if (exportDirString.startsWith("content:")) {
					os = SynoVia.getAppContext().getContentResolver()
							.openOutputStream(Uri.parse(exportDirString));
				} else {
					File dir = new File(new File(exportDirString).getParent());
					// have the object build the directory structure, if needed.
					boolean success = true;
					if (!dir.exists()) {
						success = dir.mkdirs();
					}
					if (!success) {
						break;
					}
					os = new FileOutputStream(new File(exportDirString));
				}
				// The call order matters: the writer is opened on the stream,
				// WaypointManager.exportGroup writes the group with id -2 through it between stop
				// and start, and close finishes the output.
				exporter.exportTrack(null, os);
				exporter.stop();
				WaypointManager.exportGroup(-2, exporter);
				exporter.start();
				exporter.close();			

			} catch (FileNotFoundException e) {
				Logger2.logErrorWithException("SynoVia SE",
						"Exception gpx export", e);

			}

			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For items from the add button's menu, the getwptfrom cases below never use this info.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case MENU_DELETE:
			confirmDelete(info.position);
			return true;
		case MENU_EDIT:
			editWaypoint(info.position);
			return true;
		case MENU_SHOW:
			showWaypoint(info.position);
			return true;
		case MENU_GOTO:
			gotoWaypoint(info.position);
			return true;
		// The waypoint is looked up again by id, so the dialog shows the manager's record; if none
		// is found, showWaypointDialog returns without showing anything.
		case MENU_SHOWDESC: {
			int position = info.position;
			showWaypointDialog(position, WaypointManager
					.findWaypointById(adapter.getItem(position).wayPointId));
			return true;
		}
		// The chosen row's waypoint becomes the origin that CoordinateInputListener offsets by the
		// entered bearing and distance; both fields start at "0".
		case MENU_WPTFROMBEARING: {
			int position = info.position;
			Waypoint origin = WaypointManager.getWaypointAt(WaypointManager
					.indexOfId(adapter.getItem(position).wayPointId));
			View bearingView = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_wpt_bearing, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Edit");
			builder.setView(bearingView);
			builder.create();
			EditText bearingEdit = (EditText) bearingView
					.findViewById(R.id.bearing_edit);
			EditText distEdit = (EditText) bearingView
					.findViewById(R.id.dist_edit);
			bearingEdit.setText("0");
			distEdit.setText("0");
			builder.setPositiveButton(R.string.ok, new CoordinateInputListener(
					this, bearingEdit, distEdit, origin));
			builder.setNegativeButton(R.string.cancel,
					new CancelClickListener(this));
			builder.show();
			return true;
		}
		// Makes the row current, switches the map to mode 3, and returns its id with
		// "getfromwptbearing". When the activity has a parent, the result is set on the parent
		// instead.
		case MENU_WPTFROMMAPBEARING: {
			WaypointManager.setCurrentById(adapter.getItem(info.position).wayPointId);
			SynoVia.forwardToMap(3);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("waypoint", "getfromwptbearing");
			returnIntent.putExtra("id",
					adapter.getItem(info.position).wayPointId);
			Activity a = getActivity() == null
					|| getActivity().getParent() == null ? getActivity()
					: getActivity().getParent();
			a.setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
			return true;
		}
		// With the anchor alarm active, the row's waypoint becomes the anchor position and the
		// activity returns "anchoralarm". Otherwise the SMS help is shown.
		case MENU_ANCHORALARM: {
			int position = info.position;
			if (SynoVia.anchorActive) {
				int index = WaypointManager.indexOfId(adapter.getItem(position).wayPointId);
				WaypointManager.setCurrentByIndex(index);
				TrackSegment segment = new TrackSegment("");
				// An empty manager list, or an id not found there, gives a default TrackPoint as
				// the anchor position.
				segment.addPoint(WaypointManager.waypoints.size() > 0
						&& index != -1 ? WaypointManager.waypoints.get(index)
						.toTrackPoint() : new TrackPoint());
				SynoVia mainActivity = (SynoVia) activity;
				ExtendedLocation anchor = new ExtendedLocation("n");
				anchor.setFromPoint(segment.points.get(0));
				SynoVia.setAnchor(true, true, anchor);
				SynoVia.setAnchorWaypoint(WaypointManager.getWaypointAt(index));
				Intent returnIntent = new Intent();
				returnIntent.putExtra("waypoint", "anchoralarm");
				Activity a = getActivity() == null
						|| getActivity().getParent() == null ? getActivity()
						: getActivity().getParent();
				a.setResult(Activity.RESULT_OK, returnIntent);
				getActivity().finish();
			} else {
				// On KitKat and later, a device without a default SMS app only gets a toast.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
						&& Telephony.Sms.getDefaultSmsPackage(getActivity()) == null) {
					Toast.makeText(getActivity(), R.string.sms_not_available,
							Toast.LENGTH_LONG).show();
					return true;
				}
				SmsTracker.showSmsHelp(getActivity(), null);
			}
			return true;
		}
		// Moves the active GPS source to the waypoint, saves latitude and longitude as strings
		// under "lastlatd" and "lastlond", and returns "newcenter".
		case MENU_SETPOS: {
			int position = info.position;
			WaypointManager.setCurrentById(adapter.getItem(position).wayPointId);
			selectedIndex = position;
			SynoVia.getActiveGpsSource().setLatitude(WaypointManager.currentWpt.latitude);
			SynoVia.getActiveGpsSource().updateLongitude(WaypointManager.currentWpt.longitude);
			Context context = SynoVia.getAppContext();
			// The value passes through float before it is stored, so only about seven significant
			// digits survive; for example, 52.1234567 is saved as about 52.123455.
			double lat = (float) SynoVia.getActiveGpsSource().latitude;
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
			editor.putString("lastlatd", "" + lat);
			EditorCompat.applyEditor(editor);
			Context context2 = SynoVia.getAppContext();
			double lon = (float) SynoVia.getActiveGpsSource().longitude;
			SharedPreferences.Editor editor2 = PreferenceManager
					.getDefaultSharedPreferences(context2).edit();
			editor2.putString("lastlond", "" + lon);
			EditorCompat.applyEditor(editor2);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("waypoint", "newcenter");
			Activity a = getActivity() == null
					|| getActivity().getParent() == null ? getActivity()
					: getActivity().getParent();
			a.setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
			// break leads to the final return false, unlike the cases that return true.
			break;
		}
		case MENU_ADDTRACK: {
			long id = adapter.getItem(info.position).wayPointId;
			long newTrackId = TrackManager.createTrack(true);
			TrackDatabase database = TrackManager.database;
			ContentValues values = new ContentValues();
			values.put("track_id", Long.valueOf(newTrackId));
			values.put("type_id", Integer.valueOf(0));
			// Point rows whose track_id equals this entry's id and that have type_id 6 are moved
			// to the new track and set to type_id 0. trackGroups then maps the old id to the new
			// track id.
			database.database.update(TrackContract.trackPointsUri, values, "track_id=" + id
					+ " AND type_id=6", null);
			TrackManager.database.updateTrack(TrackManager.getCurrentTrack());
			TrackManager.trackGroups.put(id, newTrackId);
			// Type 0 drops the " *" suffix from the row label and removes the MENU_ADDTRACK entry,
			// which is only offered for types above 1.
			adapter.getItem(info.position).type = 0;
			adapter.notifyDataSetChanged();
			return true;
		}
		case MENU_SEND_OR_SHARE: {
			int position = info.position;
			WaypointManager.setCurrentById(adapter.getItem(position).wayPointId);
			Waypoint current = WaypointManager.currentWpt;
			// With latitude 52.5, longitude 13.4, name "Home" and description "Dock", this gives
			// "geo:52.5,13.4?q=loc:52.5,13.4 (Home, Dock)".
			String geoUri = "geo:" + WaypointManager.currentWpt.latitude + ","
					+ WaypointManager.currentWpt.longitude + "?q=loc:"
					+ WaypointManager.currentWpt.latitude + ","
					+ WaypointManager.currentWpt.longitude + " ("
					+ WaypointManager.currentWpt.name + ", "
					+ WaypointManager.currentWpt.description + ")";
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
			ArrayList<Intent> initialIntents = new ArrayList<Intent>();
			ArrayList<ComponentName> components = new ArrayList<ComponentName>();
			// Every activity that can view the geo URI gets an explicit intent aimed at it; only
			// those that still resolve become extra initial entries in the chooser.
			for (ResolveInfo resolveInfo : getActivity().getPackageManager()
					.queryIntentActivities(viewIntent, 0)) {
				ActivityInfo activityInfo = resolveInfo.activityInfo;
				components.add(new ComponentName(activityInfo.packageName,
						activityInfo.name));
				Intent target = new Intent();
				target.setAction(Intent.ACTION_VIEW);
				target.setData(Uri.parse(geoUri));
				target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				target.setClassName(resolveInfo.activityInfo.packageName,
						resolveInfo.activityInfo.name);
				target.setPackage(resolveInfo.activityInfo.packageName);
				if (target.resolveActivity(getActivity().getPackageManager()) != null) {
					initialIntents.add(target);
				}
			}
			String text = SmsTracker.buildWaypointMessage(current);
			// The chooser's base intent shares the text from SmsTracker.buildWaypointMessage, with
			// the waypoint name as subject.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, current.name);
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ArrayList<Intent> chooserTargets = new ArrayList<Intent>();
			for (ResolveInfo resolveInfo : getActivity().getPackageManager()
					.queryIntentActivities(sendIntent,
							PackageManager.MATCH_DEFAULT_ONLY)) {
				ActivityInfo activityInfo = resolveInfo.activityInfo;
				components.add(new ComponentName(activityInfo.packageName,
						activityInfo.name));
				Intent target = new Intent();
				target.setAction(Intent.ACTION_SEND);
				target.setType("text/plain");
				target.putExtra(Intent.EXTRA_SUBJECT, current.name);
				target.putExtra(Intent.EXTRA_TEXT, text);
				target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				target.setClassName(resolveInfo.activityInfo.packageName,
						resolveInfo.activityInfo.name);
				target.setPackage(resolveInfo.activityInfo.packageName);
				chooserTargets.add(target);
			}
			Intent chooser = Intent.createChooser(sendIntent,
					activity.getString(R.string.menu_sendposition));
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					initialIntents.toArray(new Parcelable[0]));
			// The per-app send targets are attached only on Android N and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				chooser.putExtra(Intent.EXTRA_CHOOSER_TARGETS,
						chooserTargets.toArray(new Parcelable[0]));
			}
			startActivity(chooser);
			break;
		}
		// Same bearing and distance dialog as MENU_WPTFROMBEARING, but WaypointDialogClickListener
		// receives no origin waypoint.
		case R.id.getwptfrom_bearing: {
			View bearingView = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_wpt_bearing, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Edit");
			builder.setView(bearingView);
			builder.create();
			EditText bearingEdit = (EditText) bearingView
					.findViewById(R.id.bearing_edit);
			EditText distEdit = (EditText) bearingView
					.findViewById(R.id.dist_edit);
			bearingEdit.setText("0");
			distEdit.setText("0");
			builder.setPositiveButton(R.string.ok, new WaypointDialogClickListener(
					this, bearingEdit, distEdit));
			builder.setNegativeButton(R.string.cancel,
					new CancelClickListener2(this));
			builder.show();
			adapter.notifyDataSetChanged();
			return true;
		}
		// The result is set on this fragment's own activity, not its parent, before the map is
		// used to pick a point in mode 1.
		case R.id.getwptfrom_map: {
			WaypointManager.prepareWaypointFromMap();
			SynoVia.forwardToMap(1);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("waypoint", "getfrommap");
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
			return true;
		}
		// reloadWaypoints already notifies the adapter, so the extra notify only repeats it.
		case R.id.getwptfrom_pos:
			WaypointManager.addCurrentPosition();
			reloadWaypoints();
			adapter.notifyDataSetChanged();
			return true;
		// Unknown ids return false so that other handlers can process them.
		default:
			return false;
		}
		return false;
	}

	/**
	 * Only the yes button acts, through DeleteAllListener; no just dismisses the dialog.
	 */
	void showDeleteAllDialog(final int sortOrder) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_menu_delete)
				.setTitle(R.string.delete_all_dialog);
		alert.setPositiveButton(R.string.yes, new DeleteAllListener(this));
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
	}

	/**
	 * After a confirmed delete, selection always moves to the first row and that waypoint becomes
	 * current. For example, deleting row 3 of 5 selects row 0; an emptied list gets -1.
	 */
	public final void confirmDelete(final int position) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_menu_delete)
				.setTitle(R.string.delete_dialog);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WaypointManager.setMode(0);
				deleteWaypoint(position);

				if (adapter.getCount() > 0) {
					selectedIndex = 0;
					long id = adapter.getItem(0).wayPointId;
					WaypointManager.setCurrentById(id);
					getListView().setSelection(selectedIndex);
					getListView().setItemChecked(selectedIndex, true);
				} else {
					selectedIndex = -1;
				}

				adapter.notifyDataSetChanged();

			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}

	/**
	 * Rebuilds the adapter from the manager's list in sortOrder. For example, with nearbyOnly and
	 * trackId 7, the list A(source 7), B(source 3), C(source 7, current) yields rows A and C with
	 * selectedIndex 1, because i counts only added rows.
	 */
	public void reloadWaypoints() {
		if (listView == null)
			return;

		selectedIndex = -1;
		long id = WaypointManager.currentWpt == null ? -1
				: WaypointManager.currentWpt.wayPointId;
		waypoints = WaypointManager.getSortedWaypoints(sortOrder);
		this.trackId = WaypointManager.getCurrentGroupId();
		// clear also drops the adapter's filter, so the next filter call builds a new one.
		// filterText is not reapplied, so shownItems holds every added waypoint until the next
		// filter call.
		synchronized (adapter) {
			adapter.clear();
			int i = 0;
			for (Waypoint w : waypoints) {
				boolean nearby = nearbyOnly && trackId != -1
						&& w.sourceId != trackId;
				if (!nearby) {
					adapter.add(w);

					if (id == w.wayPointId)
						selectedIndex = i;
					i++;
				}

			}
		}

		if (selectedIndex != -1) {
			// getListView throws while the fragment has no content view, and any such exception is
			// ignored here.
			try {
				getListView().setSelection(selectedIndex);

				getListView().setItemChecked(selectedIndex, true);

			} catch (Exception ex) {

			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * position indexes shownItems and must be below its size, or getItem returns null. The
	 * waypoint is removed from the manager, from shownItems and from waypoints; allItems keeps it
	 * until the next reload.
	 */
	public void deleteWaypoint(int position) {
		Waypoint w = adapter.getItem(position);

		WaypointManager.deleteWaypoint(w.wayPointId);
		w = adapter.getItem(position);
		adapter.shownItems.remove(position);
		waypoints.remove(w);
	}

	public void editWaypoint(int position) {
		Waypoint w = adapter.getItem(position);
		// The manager's record is edited rather than the adapter's copy; an unknown id shows
		// nothing.
		w = WaypointManager.findWaypointById(w.wayPointId);
		// Show a dialog with the waypoint to edit.
		if (w != null) {
			Dialog dialog = WaypointEntryDialog.createDialog(getActivity(),
					position, w);
			dialog.show();
		}
	}

	/**
	 * Filter.filter works on a background thread and publishResults updates the list later on the
	 * UI thread, so this notify runs before the new results arrive.
	 */
	@SuppressLint("NewApi")
	public void filter(SearchView searchView, String text) {
		filterText = text;
		this.searchView = searchView;
		adapter.getFilter().filter(text);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Displays a waypoint in a dialog.
	 * 
	 * @param position
	 *            The position (zero-based) of the waypoint in the list of
	 *            waypoints. If <code>position == -1</code>, no editing is
	 *            possible.
	 * @param w
	 *            The waypoint to show. If <code>w == null</code>, the
	 *            method exits without any action.
	 */
	public final void showWaypointDialog(final int position, final Waypoint w) {
		if (w == null) {
			return;
		}

		// Bearing and distance are measured from SynoVia's navigation data to the waypoint at the
		// moment the dialog opens and do not update afterwards.
		final double bearing = TrackManager.bearingFromLocation(SynoVia.getNavData(),w.toTrackPoint());
		// The value from distanceFromLocation is divided by 1000 before formatting. For example, 2500
		// is passed on as 2.5.
		final double distance = TrackManager.distanceFromLocation(SynoVia.getNavData(),w.toTrackPoint()) / 1000.0;

		String title = w.description;

		// Configure the dialog window.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(
				R.layout.dialog_show_waypoint, null);

		linearLayout.setMinimumWidth(300);

		TextView caption = (TextView) linearLayout.findViewById(R.id.nvname);
		caption.setText(w.name);

		// The two formatted coordinate strings become separate lines of the text.
		String[] s = GeoFormat.formatTrackPosition(w.toTrackPoint(), GPSPrefs.getLocFormat(getActivity().getApplicationContext()));

		// Set the text of the dialog window.
		String whtml = getResources().getText(R.string.dialog_track_edit_desc)
				+ ":<br/>\n" + title + "<br/>" + "<br/>\n" + s[0] + "<br/>\n"
				+ s[1] + "<br/>\n"
				+ getResources().getText(R.string.wpt_dialog_alt) + ": "
				+ GeoFormat.formatHeightWithUnit(w.altitude, GPSPrefs.getAltMeasure(SynoVia.getAppContext()))
				+ "<br/>\n"
				+ getResources().getText(R.string.wpt_dialog_dist) + ": "

				+ GeoFormat.formatDistanceWithUnit(distance, unitSystem)
				+ "<br/>\n"
				+ getResources().getText(R.string.wpt_dialog_bearing) + ": "

				+ GeoFormat.formatBearingWithDegree(bearing) 
				+ "<br/>\n"
				+ GeoFormat.formatDate(w.timestamp)
				+ " " + GeoFormat.formatTime(w.timestamp);

		ScrollView scroll = (ScrollView) linearLayout
				.findViewById(R.id.scrollView1);
		TextView text = new TextView(getActivity());
		text.setText(Html.fromHtml(whtml));
		// Lets links in the rendered HTML be followed by tapping.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		scroll.setPadding(14, 2, 10, 12);
		scroll.addView(text);

		dialog.setContentView(linearLayout);

		// Position -1 marks a waypoint that has no list row, such as WaypointManager.tempWpt used
		// by the goto button.
		if (position == -1) {
			// Remove the button 'Edit'.
			linearLayout.findViewById(R.id.edit).setVisibility(View.GONE);
		} else {
			// Compose the dialog window.
			linearLayout.findViewById(R.id.edit).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							editWaypoint(position, w);
						}
					});
		}

		linearLayout.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}
				});

		final ImageView favoriteIcon = (ImageView) linearLayout
				.findViewById(R.id.favorite);
		// Toggles the waypoint's selected state in WaypointManager and swaps between the empty and
		// full icons to match.
		favoriteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (WaypointManager.isSelected(w)) {
					WaypointManager.deselectWaypoint(w);
					favoriteIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_favourite, null));

				} else {
					WaypointManager.selectWaypointRecord(w);
					favoriteIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_favourite_full, null));

				}
			}
		});

		// A waypoint with id -1 gets no favourite icon.
		favoriteIcon
				.setVisibility(w.wayPointId == -1 ? View.GONE : View.VISIBLE);
		favoriteIcon.setImageDrawable(getResources().getDrawable(WaypointManager.isSelected(w) ? R.drawable.ic_favourite_full
				: R.drawable.ic_favourite, null));

		// reloadWaypoints runs right after confirmDelete shows its dialog, before the user
		// answers.
		linearLayout.findViewById(R.id.delete).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						confirmDelete(position);
						reloadWaypoints();

					}
				});

		// For position -1 the temporary waypoint becomes current. gotoState flips between 2 and 0;
		// any value other than 2 becomes 2.
		linearLayout.findViewById(R.id.wptgoto).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (position == -1) {
							WaypointManager.currentWpt = WaypointManager.tempWpt;
						} else
							WaypointManager.setCurrentByIndex(position);

						if (SynoVia.gotoState == 2) {
							SynoVia.gotoState = 0;

						} else {
							SynoVia.gotoState = 2;

						}
						
						gotoWaypoint(position);

					}
				});

		// Same flow as the MENU_WPTFROMMAPBEARING context item; it does nothing for position -1.
		linearLayout.findViewById(R.id.wptbearing).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (position != -1) {
							WaypointManager.setCurrentById(adapter.getItem(position).wayPointId);

							SynoVia.forwardToMap(3);
							Intent returnIntent = new Intent();
							returnIntent.putExtra("waypoint",
									"getfromwptbearing");

							returnIntent.putExtra("id",
									adapter.getItem(position).wayPointId);

							Activity a = getActivity() == null
									|| getActivity().getParent() == null ? getActivity()
									: getActivity().getParent();
							a.setResult(Activity.RESULT_OK, returnIntent);
							getActivity().finish();
						}

					}
				});

		// Switches the map to mode 4 for the current waypoint and finishes without setting a
		// result.
		linearLayout.findViewById(R.id.wptmove).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (position != -1) {
							WaypointManager.setCurrentById(adapter.getItem(position).wayPointId);

							SynoVia.forwardToMap(4);

							getActivity().finish();
						}

					}
				});

		dialog.show();
	}

	/**
	 * Sets view mode 3 both in WaypointManager and in the stored settings, then returns "show".
	 */
	public final void showWaypoint(int position) {
		long w = adapter.getItem(position).wayPointId;
		WaypointManager.setCurrentById(w);

		selectedIndex = position;

		WaypointManager.setMode(3);
		AppSettings.setViewMode(
				SynoVia.getAppContext(), 3);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("waypoint", "show");

		Activity a = getActivity() == null || getActivity().getParent() == null ? getActivity()
				: getActivity().getParent();
		a.setResult(Activity.RESULT_OK, returnIntent);
		getActivity().finish();

	}

	/**
	 * Uses the waypoint it is given as is, with no new lookup by id.
	 */
	private void editWaypoint(int position, Waypoint w) {
		if (w != null) {
			WaypointEntryDialog.createDialog(getActivity(), position, w).show();
		}
	}

	/**
	 * Unlike the show and bearing actions, the result goes to this fragment's own activity, even
	 * when it has a parent.
	 */
	public final void gotoWaypoint(int position) {

		selectedIndex = position;
		WaypointManager.setCurrentById(adapter.getItem(position).wayPointId);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("waypoint", "goto");

		getActivity().setResult(Activity.RESULT_OK, returnIntent);
		getActivity().finish();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter starts empty; rows arrive from reloadWaypoints, which onResume calls.
		waypoints = new ArrayList<Waypoint>();
		adapter = new WaypointAdapter(getActivity(), R.layout.list_row_2_wpt,
				waypoints);
		setListAdapter(adapter);
		listView = getListView();
		// emptyView comes from onCreateView, so the list shows it whenever the adapter has no
		// rows.
		if (emptyView != null) {
			listView.setEmptyView(emptyView);
		}

		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(false);
		if (multiSelect) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listPanel.setVisibility(View.VISIBLE);
			buttonBar.setVisibility(View.GONE);
		} else {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listPanel.setVisibility(View.GONE);
			buttonBar.setVisibility(View.VISIBLE);
		}
		// Row menus are offered only in single-select mode. MENU_ADDTRACK is added only for
		// waypoints whose type is above 1.
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {

				// We need to get the selected item name and change the headers
				// accordingly
				if (multiSelect) {
					return;
				}

				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

				int listPosition = info.position;

				menu.setHeaderTitle(adapter.getItem(listPosition).name);
				menu.add(ContextMenu.NONE, MENU_EDIT, 0, R.string.menu_edit);
				menu.add(ContextMenu.NONE, MENU_GOTO, 0, R.string.menu_goto);
				menu.add(ContextMenu.NONE, MENU_SHOW, 0, R.string.menu_show);
				menu.add(ContextMenu.NONE, MENU_SHOWDESC, 0,
						R.string.menu_showdesc);
				menu.add(ContextMenu.NONE, MENU_WPTFROMBEARING, 0,
						R.string.menu_getwptbearing);
				menu.add(ContextMenu.NONE, MENU_WPTFROMMAPBEARING, 0,
						R.string.menu_getwptmapbearing);
				menu.add(ContextMenu.NONE, MENU_SETPOS, 0, R.string.menu_setpos);
				 
				menu.add(ContextMenu.NONE, MENU_SEND_OR_SHARE, 0,
						R.string.menu_sendshare); 
				if (adapter.getItem(listPosition).type > 1)
					menu.add(ContextMenu.NONE, MENU_ADDTRACK, 0,
							R.string.menu_history_to_track);
				menu.add(ContextMenu.NONE, MENU_DELETE, 0, R.string.menu_delete);

			}
		});

	
		if (multiSelect) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listPanel.setVisibility(View.VISIBLE);
			buttonBar.setVisibility(View.GONE);
		} else {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listPanel.setVisibility(View.GONE);
			buttonBar.setVisibility(View.VISIBLE);
		}
		
		
		// Each switch into multi-select clears all choices, resets the count to "0/N" and rebinds
		// the ready, delete and check-all buttons. Switching out only restores single-choice mode
		// and the button bar.
		multiselectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				multiSelect = !multiSelect;
				if (multiSelect) {
					listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					buttonBar.setVisibility(View.GONE);
					listPanel.setVisibility(View.VISIBLE);

					final ImageView ready = (ImageView) listPanel
							.findViewById(R.id.ready);

					// Leaves multi-select mode and restores the single selection, so
					// selectedPositions holds only selectedIndex.
					ready.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
							buttonBar.setVisibility(View.VISIBLE);
							listPanel.setVisibility(View.GONE);
							multiSelect = false;
							if (selectedIndex != -1) {
								getListView().setSelection(selectedIndex);
								selectedPositions.clear();
								selectedPositions.add(selectedIndex);
								listView.setItemChecked(selectedIndex, true);
							}

						}
					});

					listView.clearChoices();
					adapter.notifyDataSetChanged();
					selectedPositions.clear();
					countText = (TextView) listPanel
							.findViewById(R.id.textoben);

					countText.setText("" + selectedPositions.size() + "/"
							+ getListView().getCount());
					final ImageView delete = (ImageView) listPanel
							.findViewById(R.id.delete);
					delete.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// With nothing checked, the button does nothing.
							if (selectedPositions.size() == 0) {
								return;
							}

							AlertDialog.Builder alert = new AlertDialog.Builder(
									getActivity())
									.setIcon(
											android.R.drawable.ic_menu_delete)
									.setTitle(R.string.delete_dialog);
							alert.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Positions are deleted from highest to lowest so that
											// earlier removals do not shift later ones. For [1,
											// 3], row 3 goes first, then row 1; in ascending order
											// the second delete would hit the item that had moved
											// from row 4 to row 3.
											Collections
													.sort(selectedPositions,
															Collections
																	.reverseOrder());
											for (Integer i : selectedPositions) {
												deleteWaypoint(i);
											}
											listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
											buttonBar.setVisibility(View.VISIBLE);
											listPanel.setVisibility(View.GONE);
											multiSelect = false;
											// The emptiness check uses the manager's list rather
											// than the adapter; when waypoints remain, row 0
											// becomes the selection.
											int size = WaypointManager
													.getSortedWaypoints(
															sortOrder).size();
											if (size > 0) {
												selectedIndex = 0;
												getListView().setSelection(
														selectedIndex);
												selectedPositions.clear();
												selectedPositions
														.add(selectedIndex);
												listView.setItemChecked(
														selectedIndex, true);

											} else {
												selectedIndex = -1;
											}
											adapter.notifyDataSetChanged();
										}
									});
							alert.setNegativeButton(R.string.no, null);
							alert.show();

						}
					});

					ImageView checkAll = (ImageView) listPanel
							.findViewById(R.id.checkall);

					checkAll.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// When every row is already checked, everything is unchecked;
							// otherwise every row is checked. For example, 4 of 4 checked gives
							// "0/4", and 2 of 4 checked gives "4/4".
							if (selectedPositions.size() == adapter.getCount()) {
								selectedPositions.clear();

								ListView lv = getListView();
								for (int i = 0; i < getListAdapter().getCount(); i++) {
									lv.setItemChecked(i, false);
								}

							} else {
								selectedPositions.clear();
								for (int i = 0; i < adapter.getCount(); i++) {
									selectedPositions.add(i);
								}
								ListView lv = getListView();

								for (int i = 0; i < getListAdapter().getCount(); i++) {
									lv.setItemChecked(i, true);
								}
							}

							if (countText != null) {
								countText
										.setText(""
												+ selectedPositions.size()
												+ "/"
												+ getListView().getCount());
							}
							listView.deferNotifyDataSetChanged();           
						}
					});

				} else {
					listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					buttonBar.setVisibility(View.VISIBLE);
					listPanel.setVisibility(View.GONE);
				}

			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * In multi-select, a click toggles the row in selectedPositions. In single mode it makes that
	 * row selected and its waypoint current, and clears gotoState.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		if (multiSelect) {
			// ArrayAdapter reports each row's position as its id, so id equals the row position
			// here.
			if (!selectedPositions.contains((int) id)) {
				selectedPositions.add((int) id);
			} else {
				// The boxed Integer selects List.remove(Object): with [5, 2] and id 2 the value 2
				// is removed, whereas remove(int 2) would mean index 2.
				selectedPositions.remove(new Integer((int) id));
			}
			if (countText != null) {
				countText.setText("" + selectedPositions.size() + "/"
						+ getListView().getCount());
			}
		} else {
			SynoVia.gotoState = 0;
			selectedIndex = position;
			listView.setItemChecked(position, true);

			WaypointManager
					.setCurrentById(adapter.getItem(selectedIndex).wayPointId);
		}
		// Redraws the rows so that the highlight, checked marks and edit bar follow the new
		// selection.
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// Restores the choice mode and the selection, then reloads, which recomputes selectedIndex
		// from the manager's current waypoint.
		super.onResume();
		if (multiSelect) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}

		else {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			if (selectedIndex != -1) {
				getListView().setSelection(selectedIndex);
				selectedPositions.clear();
				selectedPositions.add(selectedIndex);
				getListView().setItemChecked(selectedIndex, true);
			}
		}

		reloadWaypoints();

	}

	/**
	 * Keeps its own lists and overrides getItem, add, clear and getCount, so the list passed to
	 * the constructor is not used for these. allItems holds everything added since the last clear;
	 * shownItems holds what the filter last published and what the rows show.
	 */
	public class WaypointAdapter extends ArrayAdapter {

		public WaypointFilter filter;
		public ArrayList<Waypoint> allItems;
		public ArrayList<Waypoint> shownItems;
		
		/**
		 * Holder of the row most recently bound; getView reassigns it on every call.
		 */
		public ViewHolder holder;

		public WaypointAdapter(Context context, int textViewResourceId,
				ArrayList<Waypoint> objects) {
			super(context, textViewResourceId, objects);
			allItems = new ArrayList<Waypoint>();
			allItems.addAll(objects);
			shownItems = new ArrayList<Waypoint>();
			shownItems.addAll(objects);
		}

		@Override
		public Waypoint getItem(int position) {
			// Positions at or past the end give null.
			if (position < shownItems.size()) {
				return shownItems.get(position);
			}
			return null;
		}

		@Override
		public void add(Object object) {
			// Does not notify observers, so callers must call notifyDataSetChanged themselves, as
			// reloadWaypoints does.
			Waypoint w = (Waypoint) object;
			allItems.add(w);
			shownItems.add(w);
		}
		
		@Override
		public void clear() {
			allItems.clear();
			shownItems.clear();
			// Dropping the filter makes getFilter create a new WaypointFilter on its next call.
			filter = null;
		}

		@Override
		public int getCount() {
			return shownItems.size();
		}

		@Override
		public android.widget.Filter getFilter() {
			if (filter == null) {
				filter = new WaypointFilter();
			}

			return filter;
		}

		/**
		 * Reuses recycled rows through the ViewHolder in their tag. Per-row listeners are bound
		 * only on the single selected row, capturing its position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_row_2_wpt, parent, false);
				holder = new ViewHolder();
				holder.labelView = (CheckedTextView) v
						.findViewById(R.id.textoben);				
				
				holder.typeIcon = (ImageView) v.findViewById(R.id.type);
				holder.entryLayout = (LinearLayout) v
						.findViewById(R.id.entry);
				holder.editLayout = (LinearLayout) v
						.findViewById(R.id.editfield);

				holder.gotoIcon = (ImageView) v
						.findViewById(R.id.showgoto);

				holder.mapIcon = (ImageView) v.findViewById(R.id.showmap);
				holder.editIcon = (ImageView) v.findViewById(R.id.showedit);
				holder.descIcon = (ImageView) v.findViewById(R.id.showdesc);

				holder.moreIcon = (ImageView) v.findViewById(R.id.showmore);

				holder.deleteIcon = (ImageView) v
						.findViewById(R.id.showdelete);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			Waypoint w = shownItems.get(position);

			if (w != null && holder != null && holder.labelView != null) {

				// For example, name "Buoy", type 2 and bearing 1500 give "Buoy * - " followed by
				// the distance formatted from 1.5, then a second line with the elapsed time since
				// the timestamp and the description.
				holder.labelView
						.setText(w.name + "" + (w.type > 1 ? " *" : "")
								+ " - " + 
								GeoFormat.formatDistanceWithUnit(w.bearing
										/ 1000.0, unitSystem) + "\n"
								+ GeoFormat.formatElapsed(w.timestamp,1) + " - "
								+ w.description);

				// In multi-select a row is checked when its position is in selectedPositions;
				// otherwise only the selectedIndex row is checked.
				if (multiSelect ? selectedPositions.contains(position)
						: position == selectedIndex) {
					holder.labelView.setChecked(true);
				} else {
					holder.labelView.setChecked(false);
				}

			}
			if (w != null && holder != null) {
				if (holder.typeIcon != null) {

					// The icon is taken from WaypointManager's image cache, keyed by trackName,
					// and only when that name is non-empty.
					if (position < shownItems.size()
							&& shownItems.get(position).trackName.length() > 0) {
						holder.typeIcon.setImageBitmap(WaypointManager.imageCache.getBitmap(shownItems.get(position).trackName));

					}

				}

				if (holder.entryLayout != null) {
					// Only the selected row in single mode gets the lighter background, and only
					// it shows the edit bar.
					holder.entryLayout.setBackgroundResource(!multiSelect
							&& position == selectedIndex ? R.color.darkgray
							: R.color.darkergray);
				}

				if (holder.editLayout != null) {
					holder.editLayout.setVisibility(multiSelect
							|| position != selectedIndex ? View.GONE
							: View.VISIBLE);

				}

			}

			if (holder != null && !multiSelect && position == selectedIndex) {
				if (holder.mapIcon != null) {

					holder.mapIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showWaypoint(position);
						}

					});
				}

				if (holder.editIcon != null) {

					holder.editIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							editWaypoint(position);
						}

					});
				}

				if (holder.descIcon != null) {

					holder.descIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							showWaypointDialog(
									position,
									WaypointManager.findWaypointById(adapter
											.getItem(position).wayPointId));

						}
					});
				}

				if (holder.gotoIcon != null) {

					holder.gotoIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							gotoWaypoint(position);
						}
					});

				}
				if (holder.moreIcon != null) {

					holder.moreIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The request travels up to the list view, which shows the row's menu
							// from the listener set in onActivityCreated.
							v.showContextMenu();
						}
					});

				}

				if (holder.deleteIcon != null) {

					holder.deleteIcon
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									confirmDelete(position);

								}

							});
				}

			}

			return v;
		}

		/**
		 * Runs performFiltering on a worker thread and publishResults on the UI thread.
		 */
		public class WaypointFilter extends Filter {

			@Override
			public FilterResults performFiltering(CharSequence constraint) {
				FilterResults fr = new FilterResults();
				ArrayList<Waypoint> filtered = new ArrayList<Waypoint>();
				// With no text and group-only listing off, allItems is returned unchanged.
				if (constraint == null || constraint.toString().length() <= 0) {
					if (!getFragment().nearbyOnly) {
						synchronized (allItems) {
							fr.values = allItems;
							fr.count = allItems.size();
							return fr;
						}
					}
				}

				// Keeps waypoints that pass the group rule and whose name or description contains
				// the text, ignoring case; for example, "Har" matches "harbour". Empty text with
				// group-only listing on keeps every waypoint of the group.
				for (int i = 0; i < allItems.size(); i++) {
					Waypoint wp = allItems.get(i);
					boolean nearby = nearbyOnly && trackId != -1
							&& wp.sourceId != trackId;
					if (!nearby) {
						if (wp.name.toLowerCase().contains(
								constraint.toString().toLowerCase())
								|| wp.description.toLowerCase().contains(
										constraint.toString().toLowerCase())) {
							filtered.add(wp);
						}
					}
				}
				fr.values = filtered;
				fr.count = filtered.size();
				return fr;
			}

			@SuppressWarnings({ "unused", "unchecked" })
			@Override
			public void publishResults(CharSequence contraint,
					FilterResults results) {
				// Replaces the rows' content in place, so the adapter and list keep their
				// references to shownItems.
				shownItems.clear();
				shownItems.addAll((ArrayList<Waypoint>) results.values);
				notifyDataSetChanged();
			}

		}

		/**
		 * Gives the nested filter access to the enclosing fragment's nearbyOnly setting.
		 */
		final WaypointListFragment getFragment() {
			return WaypointListFragment.this;
		}

	}

	/**
	 * Views of one row, looked up once when the row is inflated and stored as the row view's tag.
	 */
	public static class ViewHolder {
		public CheckedTextView labelView;
		public ImageView typeIcon;
		public LinearLayout entryLayout;
		public LinearLayout editLayout;
		public ImageView mapIcon;
		public ImageView editIcon;
		public ImageView descIcon;
		public ImageView gotoIcon;
		public ImageView moreIcon;
		public ImageView deleteIcon;

	}

}
