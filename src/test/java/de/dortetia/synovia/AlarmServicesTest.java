/*
 * Starts each alarm service directly under Robolectric with an intent that carries a ringtone URI
 * and a vibration pattern. It then reads the notification the service posted from the shadow
 * NotificationManager by id: 5 anchor, 2 waypoint, 7 corridor and 9 AIS. Each notification's text
 * is compared with the app's string. The corridor test instead uses the intent that
 * startRouteAlarm started. The anchor test also sends the stop broadcast and checks that both the
 * notification and the anchor flag are cleared.
 */
package de.dortetia.synovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.ImageView;

import de.dortetia.synovia.sailtimer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each alarm service, started with the extras that GPSService sends, posts its alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServicesTest {
    /**
     * Application context shared by the intents, the system services and the string lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the start intent with the extra keys the services read, spelled as they stand.
     */
    private Intent alarm(Class<?> service) {
        Intent intent = new Intent(app, service);
        intent.putExtra("Ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        // The vibration pattern: 1000 ms, then 500 ms, then 1000 ms.
        intent.putExtra("vibrationPatern", new long[] {1000, 500, 1000});
        return intent;
    }

    /**
     * Returns null when nothing is posted under the id, which the anchor test uses to see the
     * alarm taken down.
     */
    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification notification) {
        // Fails with a NullPointerException if the notification carries no text.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The anchor alarm shows with a Stop action, and Stop takes it down and ends the anchor alarm. */
    @Test
    public void anchorAlarmStopsFromItsNotification() {
        // The anchor flag starts true so the stop can be seen clearing it, and the static icon
        // gets a view beforehand.
        SynoVia.anchorActiveIcon = new ImageView(app);
        SynoVia.anchorActive = true;
        // Flags 0 and start id 1 give a single ordinary start.
        Robolectric.buildService(AnchorAlarmService.class, alarm(AnchorAlarmService.class)).create().startCommand(0, 1);
        Notification notification = posted(5);
        assertEquals(app.getString(R.string.anchoralarm), text(notification));
        assertEquals("Stop", notification.actions[0].title.toString());

        // Setting the package makes the broadcast explicit to this app; idling delivers it to the
        // service's receiver.
        app.sendBroadcast(new Intent("AnchorAlarmService.Alarm.off").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(posted(5));
        assertFalse(SynoVia.anchorActive);
    }

    /** Reaching a waypoint. */
    @Test
    public void waypointAlarm() {
        Robolectric.buildService(WaypointAlarmService.class, alarm(WaypointAlarmService.class)).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.wptalarm), text(posted(2)));
    }

    /** Leaving the route corridor, raised through startRouteAlarm, with Stop and Reset. */
    @Test
    public void corridorAlarm() {
        // startRouteAlarm only records a start request; the service is then built from that
        // recorded intent.
        CorridorRoutingAlarmService.startRouteAlarm(app);
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CorridorRoutingAlarmService.class, start).create().startCommand(0, 1);
        Notification notification = posted(7);
        assertEquals(app.getString(R.string.corridoralarm), text(notification));
        // Two actions, Stop and Reset, and the static active flag is set by the start.
        assertEquals(2, notification.actions.length);
        assertTrue(CorridorRoutingAlarmService.active);
    }

    /** An AIS target on collision course. */
    @Test
    public void aisAlarm() {
        // The AIS alarm is posted under id 9.
        Robolectric.buildService(AisAlarmService.class, alarm(AisAlarmService.class)).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.aisalarm), text(posted(9)));
    }
}
