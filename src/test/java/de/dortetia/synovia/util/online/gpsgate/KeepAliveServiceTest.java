/*
 * Runs KeepAliveService against a single-connection loopback server. START makes it connect and
 * send a greeting, and a line from the server comes back unchanged. A repeating KEEP_ALIVE alarm
 * and one notification show that it is running. Delivering the alarm's intent by hand sends a line
 * ending in four digits, a null intent sends nothing, and STOP closes the socket, clears
 * connection and stops the service.
 */
package de.dortetia.synovia.util.online.gpsgate;

import static de.dortetia.synovia.gps.GPSServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The keep-alive connection, started by its intent, to a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    /** START greets the server and echoes what it sends; KEEP_ALIVE, due every 28 minutes, sends the time; STOP ends it all. */
    @Test
    public void connectsEchoesKeepsAliveAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(3000);
            // Host and port go into the service's own preference file before it is started.
            app.getSharedPreferences("KeepAliveService", 0).edit()
                    .putString("host", "127.0.0.1").putInt("port", server.getLocalPort()).commit();
            KeepAliveService service = Robolectric.buildService(KeepAliveService.class,
                    new Intent("de.dortetia.synovia.keepalive.START")).create().startCommand(0, 1).get();
            Socket client = server.accept();
            client.setSoTimeout(3000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            assertEquals("Hello, world.", in.readLine());
            out.println("ping");
            assertEquals("ping", in.readLine());

            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            // Waits until an alarm is scheduled, then takes the intent its PendingIntent would
            // fire.
            Intent keepAlive = waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() == null ? null
                    : shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
            assertEquals("de.dortetia.synovia.keepalive.KEEP_ALIVE", keepAlive.getAction());
            // 1680000 ms is 28 × 60 × 1000, i.e. 28 minutes.
            assertEquals(1680000L, shadowOf(alarms).peekNextScheduledAlarm().interval);
            assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
            // The alarm's own intent is delivered as the alarm would deliver it.
            service.onStartCommand(keepAlive, 0, 2);
            // Only the end of the line is fixed: a space followed by four digits.
            assertTrue(in.readLine().matches(".* \\d{4}"));

            service.onStartCommand(null, 0, 3); // as when the system starts the sticky service again
            service.onStartCommand(new Intent("de.dortetia.synovia.keepalive.STOP"), 0, 4);
            // A null from readLine means the service closed its end of the connection.
            assertNull(in.readLine());
            assertNull(service.connection);
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }
}
