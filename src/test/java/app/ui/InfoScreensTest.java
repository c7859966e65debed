/*
 * Tests the info screens, using a position fix at 54 N 10 E and then a waypoint 0.1 degrees north
 * of it. Each screen is opened from its toolbar button, and the main looper is advanced so the
 * fragment switch runs. The test then reads the static views of the current fragment. The goto
 * screen is checked twice: first as the sailing variant, then as the plain variant after wind
 * routing is turned off in the routing settings.
 */
package app.ui;

import static app.dock.DockViewTest.fix;
import static app.settings.SettingsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.track.WaypointManager;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.GoToFragment;
import de.dortetia.synovia.prefs.RoutingPrefs;
import de.dortetia.synovia.sailtimer.R;

/** The info screens of the toolbar (big numbers, compass, goto and goto sailing) show the position's values and the waypoint gone to, on a phone's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class InfoScreensTest {


	@Test
	public void infoScreensShowPositionAndWaypoint() throws Exception {
		SynoVia main = (SynoVia) LaunchApp.launch();
		fix(main, 54.0, 10.0, 2.5f, 90);

		// Idling for a full second on the next line advances the clock, so delayed tasks posted by
		// the click also run, not just the queued ones.
		main.findViewById(R.id.imageBig).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(SynoVia.currentFragment instanceof BigViewFragment);
		// The value is only read after a forced redraw and an idle pass, so the label holds the
		// current fix and not its initial text.
		BigViewFragment.invalidateViews();
		shadowOf(Looper.getMainLooper()).idle();
		// 4.9 is 2.5 m/s expressed in knots (2.5 × 1.944 ≈ 4.86), rounded to one decimal.
		assertEquals("4.9", BigViewFragment.topView.labelView.valueView.getText().toString());

		main.findViewById(R.id.imageSat).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(SynoVia.currentFragment instanceof CompassFragment);
		assertEquals("90.0", CompassFragment.courseView.getText().toString());
		assertEquals("4.9 kn", CompassFragment.speedView.getText().toString());

		// Going to a waypoint 0.1 degrees north, from the tools menu.
		WaypointManager.addWaypointAt("Buoy", 54.1, 10.0, 0, null);
		// The context item sets the goto target before the goto button is tapped, so the screen
		// opens with Buoy as its waypoint.
		main.onContextItemSelected(new RoboMenuItem(R.id.todo_gotowpt));
		main.findViewById(R.id.imageGoTo).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(SynoVia.currentFragment instanceof GotoSailingFragment);
		assertEquals("Buoy", GotoSailingFragment.nameView.getText().toString());
		// 0.1 degrees of latitude is 6 arcminutes, which is 6 nautical miles, hence 6.0 nm.
		assertEquals("6.0 nm", GotoSailingFragment.distanceView.valueView.getText().toString());
		// A vertical fling shows the CDI in place of the compass: whole, at its 300 dp, above the dock and the button bar.
		View gestures = main.findViewById(R.id.gestures);
		View.OnTouchListener swipe = shadowOf(gestures).getOnTouchListener();
		// The three events describe a 100 px upward drag over 100 ms with x held at 200, so the
		// gesture reads as vertical.
		swipe.onTouch(gestures, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 500, 0));
		swipe.onTouch(gestures, MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, 450, 0));
		swipe.onTouch(gestures, MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View cdi = GotoSailingFragment.cdiView;
		assertEquals(View.VISIBLE, cdi.getVisibility());
		int[] at = new int[2], dock = new int[2];
		cdi.getLocationInWindow(at);
		main.findViewById(R.id.dock_fragment).getLocationInWindow(dock);
		// The CDI's bottom edge must not reach below the dock's top edge.
		assertTrue(at[1] + cdi.getHeight() <= dock[1]);
		// At the xhdpi qualifier the density is 2.0, so 300 dp must be at least 600 px.
		assertTrue(cdi.getHeight() >= 300 * main.getResources().getDisplayMetrics().density);

		// Without wind routing (turned off in the routing settings of the route editor) goto is the plain screen.
		SynoVia.mapFragment.showLongPressPopup(54.0, 10.0);
		// The fifth popup item leads to the route editor, whose routeset button is tapped next.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		main.findViewById(R.id.routeset).performClick();
		next(main, RoutingPrefs.class).get().findViewById(R.id.cbWindRouting).performClick();
		main.findViewById(R.id.imageGoTo).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(SynoVia.currentFragment instanceof GoToFragment);
		assertEquals("Buoy", GoToFragment.nameView.getText().toString());
		assertEquals("6.0 nm", GoToFragment.distanceView.valueView.getText().toString());
		// The bearing is 0.0 because the waypoint has the same longitude, due north.
		assertEquals("0.0", GoToFragment.bearingView.valueView.getText().toString());
	}
}
