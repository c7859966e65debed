package de.dortetia.synovia.display.views;

import static app.dock.DockViewTest.fix;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import app.track.WaypointManager;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.GoToFragment;
import de.dortetia.synovia.sailtimer.R;

/** The goto screen of the toolbar shows the waypoint gone to, its compass arrow, and the CDI on a fling. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassGotoViewTest {

    @Test
    public void theGotoScreenPointsAtTheWaypoint() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        // Without wind routing, the goto screen is the compass one.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("windrouting", false).commit();
        fix(activity, 54.0, 10.0, 2.5f, 0);
        // A waypoint 0.1 degrees north, gone to from the tools menu.
        WaypointManager.addWaypointAt("Buoy", 54.1, 10.0, 0, null);
        activity.onContextItemSelected(new RoboMenuItem(R.id.todo_gotowpt));
        // Half a nautical mile east of the course line, then the toolbar's goto button.
        fix(activity, 54.0, 10.0 + 926 / (111195 * Math.cos(Math.toRadians(54))), 2.5f, 0);
        activity.findViewById(R.id.imageGoTo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GoToFragment.updateDisplay();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Buoy", GoToFragment.nameView.getText().toString());
        assertEquals(355.2, (GoToFragment.compassView.bearing + 360) % 360, 0.1);
        assertEquals(2, GoToFragment.compassView.waypointMode);
        assertEquals(View.VISIBLE, GoToFragment.compassView.getVisibility());
        assertEquals(View.GONE, GoToFragment.cdiView.getVisibility());
        LaunchApp.drawScreen(activity);

        // A fling down the screen shows the CDI in the compass's place.
        View gestures = activity.findViewById(R.id.gestures);
        long down = SystemClock.uptimeMillis();
        gestures.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        gestures.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 100, 150, 0));
        gestures.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 100, 250, 0));
        assertEquals(View.GONE, GoToFragment.compassView.getVisibility());
        assertEquals(View.VISIBLE, GoToFragment.cdiView.getVisibility());
        assertEquals(355.2, (GoToFragment.cdiView.bearing + 360) % 360, 0.1);
        LaunchApp.drawScreen(activity);
    }
}
