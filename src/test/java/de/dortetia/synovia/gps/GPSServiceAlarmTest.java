/*
 * Feeds GPSService synthetic locations and watches which services the application starts. Each
 * test gets a fresh GpsState and a service built without create, and the static current waypoint
 * is cleared afterwards. move timestamps each location one second after the last, from a fixed
 * base.
 */
package de.dortetia.synovia.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.track.GpsState;
import app.track.Waypoint;
import app.track.WaypointManager;
import de.dortetia.synovia.WaypointAlarmService;

/** The service's positions against the radius of the waypoint gone to. */
@RunWith(RobolectricTestRunner.class)
public class GPSServiceAlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GPSService service;
    private long time = 1_700_000_000_000L;

    @Before
    public void startService() {
        // A fresh GpsState keeps fix state from an earlier test out of this one.
        GPSService.sensorData = new GpsState();
        service = Robolectric.buildService(GPSService.class).get();
    }

    @After
    public void forgetTarget() {
        // currentWpt is static, so a target left here would carry into later tests.
        WaypointManager.currentWpt = null;
    }

    /** Positions as a source hands them on; the first ones only warm the fix up. */
    private void move(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        // The pre-increment makes every location one second newer than the previous one.
        location.setTime(time += 1000);
        service.onLocationUpdate(location);
    }

    private String nextStarted() {
        android.content.Intent started = shadowOf(app).getNextStartedService();
        // Null means no service was started since the last call; otherwise the started class name.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void waypointAlarmOnceWithinItsRadius() {
        Waypoint target = new Waypoint();
        target.setLatitude(54.001);
        target.setLongitude(10);
        target.radius = 50;
        WaypointManager.currentWpt = target;
        service.setCorridorRouting(true);
        // 0.001 degrees of latitude is about 111 m, outside the 50 m radius, so none of these
        // starts a service.
        for (int i = 0; i < 6; i++)
            move(54, 10); // 111 m away
        assertNull(nextStarted());
        move(54.0007, 10); // 33 m
        assertEquals(WaypointAlarmService.class.getName(), nextStarted());
        move(54.001, 10);
        // A further position inside the radius starts nothing more: the alarm fires once on
        // entering.
        assertNull(nextStarted());
    }
}
