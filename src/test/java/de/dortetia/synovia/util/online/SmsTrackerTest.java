/*
 * Drives SMS tracking through broadcasts shaped like those of the SMS plugin app. receive posts
 * the RECEIVE intent, idles the main looper so the receiver runs, and looks the given name up in
 * TrackDatabase. The test turns an incoming tracker message into a waypoint, shares the own fix
 * through the send-position menu and feeds that text back in. It then sends a position request
 * from the configured SMS number and checks the $GPRMC reply broadcast as SEND.
 */
package de.dortetia.synovia.util.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.track.ExtendedLocation;
import app.track.TrackDatabase;
import app.track.Waypoint;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** SMS trackers: positions that the SMS plugin app hands in become waypoints, and the own position goes out in the message of conf/sms.txt. */
@RunWith(RobolectricTestRunner.class)
public class SmsTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** As the SMS plugin app hands on a received SMS. */
    private Waypoint receive(String name, String message) {
        // The ordered broadcast carries the number, name and message extras and asks for no
        // receiver permission.
        app.sendOrderedBroadcast(new Intent("org.example.synovia.plugin.sms.RECEIVE").putExtra("number", "+4917012345678")
                .putExtra("name", name).putExtra("message", message), null);
        // Idling the main looper delivers the broadcast before the lookup; without it the waypoint
        // would not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        return new TrackDatabase(app).findWaypointByName(name);
    }

    @Test
    public void trackerSmsBecomesAWaypointAndTheOwnPositionIsShared() throws Exception {
        Activity main = LaunchApp.launch();
        // Latitude and longitude arrive as decimal degrees with N and E suffixes.
        Waypoint tracker = receive("Anna", "lat:53.5461N long:9.9661E speed:0 15/12/26 10:00");
        assertEquals(53.5461, tracker.latitude, 1e-4);
        assertEquals(9.9661, tracker.longitude, 1e-4);

        ExtendedLocation fix = new ExtendedLocation("gps");
        fix.setLatitude(54.3215);
        fix.setLongitude(10.1402);
        fix.setTime(1765792800000L);
        SynoVia.getActiveGpsSource().fix = fix;
        main.onContextItemSelected(new RoboMenuItem(R.id.todo_sendposition));
        // Item 2 is the third entry, the SMS one. It starts a chooser whose wrapped intent carries
        // the message text.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The coordinates have five decimals, and the unset altitude, speed and bearing are
        // written as 0.0. The time of 1765792800000 ms is written as 20251215 100000.
        assertEquals("lat:54.32150 long:10.14020 alt:0.0 speed:0.0 dir:0.0 20251215 100000", text);
        // Another SynoVia reads the message back.
        Waypoint own = receive("Boat", text);
        // The app's own outgoing format is read back by the same receiver.
        assertEquals(54.3215, own.latitude, 1e-4);

        // The SMS number of the settings asks for the position: the answer goes back to it through the SMS plugin app.
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "org.example.synovia.plugin.sms";
        // Installing a package with the plugin's name makes the plugin appear present, so a reply
        // can be sent through it.
        shadowOf(app.getPackageManager()).installPackage(plugin);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("smssendto", "+4917012345678").commit();
        // A request message makes no waypoint, so no waypoint named Home is found and receive
        // returns null.
        assertNull(receive("Home", "synovia.getposition()"));
        // The SEND intent is picked out of all broadcasts sent so far; get throws if none was
        // sent.
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "org.example.synovia.plugin.sms.SEND".equals(intent.getAction())).findFirst().get();
        assertEquals("+4917012345678", sent.getStringExtra("number"));
        // The reply holds the fix as $GPRMC with the same 5419.2900 and 01008.4120 as the shared
        // position.
        assertTrue(sent.getStringExtra("message"), sent.getStringExtra("message").startsWith("$GPRMC,100000.000,A,5419.2900,N,01008.4120,E"));
    }
}
