package de.dortetia.synovia.util.online.gpsgate;

import static de.dortetia.synovia.gps.GPSServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.gps.SentenceParser;
import app.track.PositionUploader;
import app.track.TrackDatabase;
import app.track.Waypoint;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.prefs.GPSPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GpsGate client that SynoVia starts when GpsGate is switched on, and the buddy positions it receives. */
@RunWith(RobolectricTestRunner.class)
public class GpsGateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The GpsGate settings as their dialog stores them: name and password shifted. */
    private void settings(int port, String buddy) {
        app.getSharedPreferences("gpsgate_prefs", 0).edit().putString("host", "127.0.0.1").putInt("port", port)
                .putString("user_name", PositionUploader.shiftCharsForward("anna"))
                .putString("user_pwd", PositionUploader.shiftCharsForward("Sail42")).putString("buddy", buddy)
                .putInt("interval", 30).commit();
    }

    private static String sentence(String body) {
        return body + "*" + SentenceParser.nmeaChecksum(body).toUpperCase();
    }

    /**
     * The client logs in with the mirrored password, answers the session with its poll for the
     * buddy, and stores each position the server sends as that buddy's waypoint.
     */
    @Test
    public void logsInPollsAndStoresBuddyPositions() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(20000);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_gpsgate", true).commit();
            settings(server.getLocalPort(), "bob");
            LaunchApp.launch();
            Socket client = server.accept();
            client.setSoTimeout(3000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            assertEquals(sentence("$FRLIN,,anna,75ORZh"), in.readLine());
            out.println(sentence("$FRSES,1"));
            assertEquals(sentence("$FRRDT,bob,30"), in.readLine());
            out.println(sentence("$GPRMC,101500,A,5419.290,N,01008.412,E,004.5,090.0,151226,,"));
            Waypoint bob = waitFor(() -> new TrackDatabase(app).findWaypointByName("bob"));
            assertEquals(54.3215, bob.latitude, 1e-4);
            assertEquals(10.1402, bob.longitude, 1e-4);
            // Positions of the other buddies carry their name in the last field.
            out.println(sentence("$FRPOS,5330.000,N,00958.000,E,12.0,3.5,180.0,151226,101500,carl"));
            Waypoint carl = waitFor(() -> new TrackDatabase(app).findWaypointByName("carl"));
            assertEquals(53.5, carl.latitude, 1e-4);
            assertEquals(9.9667, carl.longitude, 1e-4);
            client.close();
            // A lost connection is tried again by the RECONNECT alarm.
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            Intent reconnect = waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() == null ? null
                    : shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
            assertEquals("de.dortetia.synovia.RECONNECT", reconnect.getAction());
        }
    }

    /** Without a buddy to follow the client does not start, and GpsGate is switched off. */
    @Test
    public void incompleteSettingsSwitchGpsGateOff() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_gpsgate", true).commit();
        settings(30175, "");
        GpsGateService service = Robolectric.buildService(GpsGateService.class,
                new Intent("de.dortetia.synovia.START")).create().startCommand(0, 1).get();
        assertFalse(service.started);
        assertFalse(GPSPrefs.isGpsGateUse(app));
    }
}
