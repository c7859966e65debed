package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.files.StoragePaths;
import app.track.WaypointManager;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The waypoint lists that the drawer opens: waypoints and groups, and their import and export. */
@RunWith(RobolectricTestRunner.class)
public class WaypointListFragmentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity main;
	private ListsTabActivityFragment lists;
	/** The waypoints this test added; the database outlives a test. */
	private final List<Long> added = new ArrayList<Long>();

	/** Starts the app with three waypoints and opens the waypoint lists on the given tab (0 groups, 1 points). */
	private void open(int tab) throws Exception {
		main = LaunchApp.launch();
		add("Lighthouse", 53.60);
		add("buoy 7", 53.50);
		add("Anchorage", 54.00);
		PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("wpttabselection", tab).commit();
		main.findViewById(R.id.waypoint).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		lists = Robolectric.buildActivity(ListsTabActivityFragment.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void add(String name, double lat) {
		WaypointManager.addWaypointAt(name, lat, 9.90, 5, null);
		added.add(WaypointManager.currentWpt.wayPointId);
	}

	private <T> T child(Class<T> type) {
		WaypointTabsFragment tabs = (WaypointTabsFragment) lists.currentFragment;
		return type.cast(tabs.getChildFragmentManager().findFragmentById(R.id.realtabcontent));
	}

	private List<String> names(WaypointListFragment fragment) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < fragment.adapter.getCount(); i++)
			if (added.contains(fragment.adapter.getItem(i).wayPointId))
				names.add(fragment.adapter.getItem(i).name);
		return names;
	}


	/** The list shows the stored waypoints; Delete from the context menu removes one from the database. */
	@Test
	public void listsAndDeletesWaypoints() throws Exception {
		open(1);
		WaypointListFragment fragment = child(WaypointListFragment.class);
		assertTrue(names(fragment).containsAll(Arrays.asList("Lighthouse", "buoy 7", "Anchorage")));

		// The edit dialog's address button looks up beside the screen: behind a slow task on the lookup's
		// executor the click returns at once, and with no address found the description stays.
		fragment.onContextItemSelected(RouteListFragment2Test.contextItem(2, 0));
		TextView description = ShadowDialog.getLatestDialog().findViewById(R.id.desc_edit);
		description.setText("quay");
		final CountDownLatch slow = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				try {
					slow.await(3, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		long start = System.nanoTime();
		ShadowDialog.getLatestDialog().findViewById(R.id.get_address).performClick();
		assertTrue(System.nanoTime() - start < 1000000000L);
		slow.countDown();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("quay", description.getText().toString());

		long id = added.get(1);
		int row = 0;
		while (fragment.adapter.getItem(row).wayPointId != id)
			row++;
		fragment.onContextItemSelected(RouteListFragment2Test.contextItem(1, row));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(WaypointManager.db.findWaypoint(id));
		assertEquals(-1, names(fragment).indexOf("buoy 7"));
	}

	/** The sort menu orders by name (ignoring case) and by distance to the position; the search matches name or description. */
	@Test
	public void sortsAndSearches() throws Exception {
		open(1);
		SynoVia.getActiveGpsSource().fix.setLatitude(53.45);
		SynoVia.getActiveGpsSource().fix.setLongitude(9.90);
		WaypointListFragment fragment = child(WaypointListFragment.class);

		lists.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sortbyname_id));
		List<String> byName = names(fragment);
		assertTrue(byName.indexOf("Anchorage") < byName.indexOf("buoy 7"));
		assertTrue(byName.indexOf("buoy 7") < byName.indexOf("Lighthouse"));
		// Bearing in a sorted row's dialog makes that row's waypoint current; the map it opens reads the device's
		// keyboard and is left again.
		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Ime");
		int row = 0;
		while (fragment.adapter.getItem(row).wayPointId != added.get(2))
			row++;
		fragment.showWaypointDialog(row, fragment.adapter.getItem(row));
		ShadowDialog.getLatestDialog().findViewById(R.id.wptbearing).performClick();
		assertEquals((long) added.get(2), WaypointManager.currentWpt.wayPointId);
		SynoVia.forwardToMap(0);

		lists.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sortbydist_id));
		List<String> byDistance = names(fragment);
		assertTrue(byDistance.indexOf("buoy 7") < byDistance.indexOf("Lighthouse"));
		assertTrue(byDistance.indexOf("Lighthouse") < byDistance.indexOf("Anchorage"));

		WaypointManager.findWaypointById(added.get(0)).description = "Red BUOY ahead";
		fragment.filter(null, "Buoy");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("buoy 7", "Lighthouse"), names(fragment));
		fragment.filter(null, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(byDistance, names(fragment));
	}

	/** The groups tab imports a GPX file picked in the file dialog and exports its group in each offered format. */
	@Test
	public void importsAndExportsGroup() throws Exception {
		open(0);
		File gpx = folder.newFile("harbour.gpx");
		Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\">"
				+ "<wpt lat=\"53.545\" lon=\"9.966\"><name>Pier 3</name></wpt>"
				+ "<wpt lat=\"53.541\" lon=\"9.984\"><name>Ferry</name></wpt></gpx>").getBytes(StandardCharsets.UTF_8));
		WaypointGroupsFragment groups = child(WaypointGroupsFragment.class);
		groups.getView().findViewById(R.id.imports).performClick();
		Intent picker = shadowOf(lists).getNextStartedActivityForResult().intent;
		shadowOf(lists).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", gpx.getPath()));
		for (int i = 0; i < 50 && WaypointManager.db.findWaypointByName("Ferry") == null; i++)
			Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(53.541, WaypointManager.db.findWaypointByName("Ferry").latitude, 1e-6);

		// Each choice of the export dialog writes its file, whole, with the group's waypoints.
		int group = (int) WaypointManager.currentGroupIndex;
		// Edit with the distance cleared keeps the group's distance and saves the new name.
		double size = WaypointManager.groups.get(group).size;
		groups.onContextItemSelected(RouteListFragment2Test.contextItem(2, group));
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) edit.findViewById(R.id.name_edit)).setText("Harbour");
		((android.widget.EditText) edit.findViewById(R.id.dist_edit)).setText("");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Harbour", WaypointManager.groups.get(group).name);
		assertEquals(size, WaypointManager.groups.get(group).size, 0);
		String[][] formats = {{".gpx", "</gpx>"}, {".kml", "</kml>"}, {".kml.txt", "</kml>"}, {".tcx", "</TrainingCenterDatabase>"}, {".json", "  ]\n}"}};
		for (int format = 0; format < formats.length; format++) {
			groups.onContextItemSelected(RouteListFragment2Test.contextItem(4, group));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((android.widget.EditText) dialog.findViewById(R.id.input)).setText("favourites");
			((android.widget.Spinner) dialog.findViewById(R.id.format_to)).setSelection(format);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			String text = AreaListFragmentTest.written(new File(StoragePaths.exportDir, "favourites" + formats[format][0]), formats[format][1]);
			assertTrue(text, text.contains(formats[format][1]) && text.contains("Pier 3") && text.contains("Ferry"));
		}
	}
}
