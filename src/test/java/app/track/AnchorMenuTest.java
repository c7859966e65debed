/*
 * Launches the main screen, feeds it fixes at 54 N 10 E through the GPS service, and sets the
 * anchor alarm with menu item 110 at that position. Moves further north then check two things: the
 * anchor alarm service starts once the boat is beyond the area, and it starts only once. Selecting
 * item 110 again while it shows as checked clears the active anchor.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import app.settings.AppSettings;
import de.dortetia.synovia.AnchorAlarmService;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;

/** The anchor alarm set from the main screen's menu at the position, raised when the boat drifts off. */
@RunWith(RobolectricTestRunner.class)
public class AnchorMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each fix has the current time and 5 m accuracy, and it is passed to the GPS service the way
     * a live report would be.
     */
    private static void move(double lat) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(10);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        SynoVia.gpsService.onLocationUpdate(location);
    }

    @Test
    public void anchorAlarmFromTheMenu() throws Exception {
        SynoVia main = (SynoVia) LaunchApp.launch();
        // Six reports warm the receiver up, so the menu has a fix to take the anchor position
        // from.
        for (int i = 0; i < 6; i++)
            move(54);
        main.onContextItemSelected(new RoboMenuItem(110));
        assertTrue(AppSettings.isAnchorAlarm(app));
        assertEquals(54, AppSettings.getLastAnchorLat(app), 1e-6);
        // Empties the queue, so the next started service found must be one that the drift raised.
        shadowOf(app).clearStartedServices();

        move(54.0002); // 22 m, inside the default area of 50 m
        move(54.0006); // 67 m
        Intent alarm = shadowOf(app).getNextStartedService();
        assertEquals(AnchorAlarmService.class.getName(), alarm.getComponent().getClassName());
        move(54.0008); // raised once
        assertNull(shadowOf(app).getNextStartedService());

        // The same menu id acts as a toggle: when the item shows as checked, selecting it turns
        // the alarm off.
        RoboMenuItem checked = new RoboMenuItem(110);
        checked.setChecked(true);
        main.onContextItemSelected(checked);
        assertFalse(SynoVia.anchorActive);
    }
}
