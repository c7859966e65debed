/*
 * Exercises the route list's context actions on one stored route: describe, reverse, resample by
 * foot through a bound routing service, delete, and finally delete all. A fake routing package is
 * installed and its service binding is wired up before launch. Background work is awaited either
 * by polling the database or by joining the named worker thread. Every check reloads the route
 * from the database, not from memory.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.geo.GeoFormat;
import app.track.RouteManager;
import app.track.Track;
import app.track.TrackContract;
import app.track.TrackPoint;
import java.util.List;
import btools.routingapp.BRouterService;
import btools.routingapp.a_2;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.sailtimer.R;

/** The route list that the drawer opens shows the stored routes, describes, reverses, resamples and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class RouteListFragment2Test {
	private RouteListFragment2 fragment;

	/** An entry of a list row's context menu. */
	static RoboMenuItem contextItem(int itemId, final int position) {
		// The fragment reads the row from the menu info, so the item returns an adapter info whose
		// position and id both equal the row.
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/**
	 * Every live thread with the given name is joined for up to 10 s. If the thread has already
	 * ended, nothing is joined. The final idle then runs what the thread posted to the main
	 * looper.
	 */
	private static void waitFor(String threadName) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (threadName.equals(thread.getName()))
				thread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Track stored(long id) {
		Track track = RouteManager.routeDatabase.findTrack(id);
		// Points are loaded fresh from the database, so each check sees what the background work
		// wrote.
		RouteManager.routeDatabase.loadTrackPoints(track, 0, false);
		return track;
	}

	@Test
	public void describesReversesResamplesAndDeletesRoute() throws Exception {
		// The BRouter app with its routing service is installed (a version that answers GPX).
		PackageInfo brouter = new PackageInfo();
		brouter.packageName = "btools.routingapp";
		brouter.versionCode = 41;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(brouter);
		// The binding for the routing service's component is answered with the binder of a real
		// service instance, so calls reach it inside the test.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setComponent(a_2.SERVICE), a_2.SERVICE,
				Robolectric.buildService(BRouterService.class).create().get().onBind(null));
		Activity main = LaunchApp.launch();
		// The first use of the routing service binds it; it answers from then on.
		RouteManager.getRouterService();
		shadowOf(Looper.getMainLooper()).idle();
		Track route = new Track();
		route.name = "Harbour tour";
		route.description = "Round the harbour";
		route.state = 1;
		route.id = Long.parseLong(RouteManager.routeDatabase.insertTrack(route).getLastPathSegment());
		for (int i = 0; i < 3; i++) {
			TrackPoint point = new TrackPoint();
			point.latitude = 53.54;
			// The three points lie at 9.90, 9.91 and 9.92 E, one minute apart.
			point.longitude = 9.90 + 0.01 * i;
			point.sequence = i;
			point.timestamp = 1_700_000_000_000L + 60_000 * i;
			route.addPoint(point);
		}
		RouteManager.routeDatabase.saveTrackPoints(route);
		RouteManager.routeDatabase.updateTrack(route);
		// Adding the route to the in-memory list is what makes it appear as a row of the adapter.
		RouteManager.routes.add(route);

		main.findViewById(R.id.route).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		ListsTabActivityFragment lists = Robolectric.buildActivity(ListsTabActivityFragment.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		fragment = (RouteListFragment2) lists.currentFragment;
		// The adapter's rows follow the order of the in-memory route list.
		int row = RouteManager.routes.indexOf(route);
		assertEquals(route, fragment.mlistView.getAdapter().getItem(row));

		// Describe: the route's name over its description and date.
		fragment.onContextItemSelected(contextItem(12, row));
		Dialog described = ShadowDialog.getLatestDialog();
		assertTrue(described.isShowing());
		assertEquals("Harbour tour", ((TextView) described.findViewById(R.id.nvname)).getText().toString());
		ScrollView text = described.findViewById(R.id.scrollView1);
		String shown = ((TextView) text.getChildAt(0)).getText().toString();
		// The date shown is that of the first point's timestamp.
		assertTrue(shown, shown.contains("Round the harbour") && shown.contains(GeoFormat.formatDate(1_700_000_000_000L)));
		described.dismiss();

		fragment.onContextItemSelected(contextItem(10, row));
		// The thread deletes the points and writes them again reversed: a read between the two finds none.
		for (int i = 0; i < 100; i++) {
			List<TrackPoint> points = stored(route.id).points;
			// After reversal, the old last point at 9.92 comes first. Any first longitude above
			// 9.915 therefore rules out the original 9.90. An empty list means the reversed points
			// have not been written yet.
			if (!points.isEmpty() && points.get(0).longitude > 9.915)
				break;
			Thread.sleep(50);
		}
		assertEquals(9.92, stored(route.id).points.get(0).longitude, 1e-6);

		// Resample by foot into a new route: the points follow the way about 100 m apart.
		int routes = RouteManager.routes.size();
		fragment.onContextItemSelected(contextItem(11, row));
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.ivfoot).performClick();
		waitFor("Resample-Thread");
		assertEquals(routes + 1, RouteManager.routes.size());
		// The new route is appended after the existing ones, so it sits at the old list size.
		Track resampled = RouteManager.routes.get(routes);
		assertEquals("BR_Harbour tour", resampled.name);
		// At 53.54 N, 0.02 degrees of longitude is roughly 1.3 km, so points spaced about 100 m
		// apart give well over 10.
		assertTrue(stored(resampled.id).points.size() > 10);

		fragment.onContextItemSelected(contextItem(1, row));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(RouteManager.routeDatabase.findTrack(route.id));
		// A confirmed delete removes the route from both the database and the in-memory list.
		assertEquals(-1, RouteManager.routes.indexOf(route));

		// Delete all: the routes go with their points, and a recorded track keeps its points.
		Track track = new Track();
		track.id = Long.parseLong(RouteManager.routeDatabase.insertTrack(track).getLastPathSegment());
		// The track's single point is the count that must survive the delete-all.
		RouteManager.routeDatabase.insertTrackPoint(new TrackPoint(), track.id, 0);
		fragment.getView().findViewById(R.id.clear).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, stored(track.id).points.size());
		// The resampled route's points are queried by track id directly, since the route itself no
		// longer exists after the delete-all.
		try (Cursor points = RouteManager.routeDatabase.database.query(TrackContract.trackPointsUri, null, "track_id=" + resampled.id, null, null)) {
			assertEquals(0, points.getCount());
		}
	}
}
