package app.dock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import app.track.WaypointManager;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.sailtimer.R;

/** The dock panels show the values of the position, the waypoint, the route and the profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DockViewTest {

    /** A fix of the internal GPS, as the location manager hands it on. */
    public static void fix(Context context, double lat, double lon, float speed, float bearing) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setSpeed(speed);
        loc.setBearing(bearing);
        loc.setAccuracy(5);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void goingToAWaypointShowsItsDistanceBearingAndCrossTrackError() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        fix(activity, 54.0, 10.0, 2.5f, 0);
        // A waypoint 0.1 degrees north; going to it from the tools menu, with the waypoint dock.
        WaypointManager.addWaypointAt("Buoy", 54.1, 10.0, 0, null);
        activity.onContextItemSelected(new RoboMenuItem(R.id.dock_wpt));
        activity.onContextItemSelected(new RoboMenuItem(R.id.todo_gotowpt));
        assertEquals(2, SynoVia.gotoState);
        // Half a nautical mile east of the course line.
        fix(activity, 54.0, 10.0 + 926 / (111195 * Math.cos(Math.toRadians(54))), 2.5f, 0);
        DockFragment.showDock();
        DockView dock = DockFragment.dockView;
        assertEquals("Buoy", dock.wptNameView.labelView.getText().toString());
        assertEquals("6.0 nm", dock.wptDistView.valueView.getText().toString());
        assertEquals("355.2", dock.wptBearingView.valueView.getText().toString());
        assertEquals("-0.500 nm", dock.wptXteView.valueView.getText().toString());
    }
}
