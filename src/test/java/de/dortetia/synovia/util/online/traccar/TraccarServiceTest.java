package de.dortetia.synovia.util.online.traccar;

import static de.dortetia.synovia.gps.GPSServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.track.Waypoint;
import app.track.WaypointManager;
import app.track.TrackDatabase;
import app.track.WaypointLoader;
import de.dortetia.synovia.prefs.GPSPrefs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Traccar live tracking, started by its intent, with the server's socket API on this machine. */
@RunWith(RobolectricTestRunner.class)
public class TraccarServiceTest {

    /** A Traccar server: /api/socket pushes the devices, then their positions, to a logged-in client. */
    static class Server extends WebSocketServer {
        /**
         * Both queues are filled on the server's threads and polled with a timeout by the test.
         */
        final BlockingQueue<String> logins = new ArrayBlockingQueue<>(4);
        final BlockingQueue<String> closed = new ArrayBlockingQueue<>(4);

        Server() {
            // Port 0 means the bound port is known only after start.
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            // The resource descriptor is the request path, so an entry reads "/api/socket Basic
            // ...".
            logins.add(handshake.getResourceDescriptor() + " " + handshake.getFieldValue("Authorization"));
            // The device list comes first, so the position with deviceId 7 can be matched to the
            // name Seeadler.
            socket.send("{\"devices\":[{\"id\":7,\"name\":\"Seeadler\",\"uniqueId\":\"4711\"}]}");
            socket.send("{\"positions\":[{\"deviceId\":7,\"latitude\":54.3215,\"longitude\":10.1402,"
                    + "\"speed\":5.0,\"course\":90.0,\"fixTime\":\"2026-12-15T10:00:00.000+00:00\"}]}");
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            // Records a close from either side; the test waits for it after STOP.
            closed.add("closed");
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
        }

        @Override
        public void onError(WebSocket socket, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }

    @Test
    public void devicePositionsBecomeBuddyWaypointsUntilStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's waypoints, loaded as at its start, take the buddies in the current group.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Creating the WaypointManager starts WaypointLoader threads. Joining each of them
        // finishes the load before any position arrives.
        new WaypointManager(app, new Handler(Looper.getMainLooper()));
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof WaypointLoader)
                thread.join();
        Server server = new Server();
        // Reusing the address lets the port be bound again soon after an earlier run.
        server.setReuseAddr(true);
        server.start();
        try {
            // getPort is 0 until the server has bound, so this waits for a non-zero port.
            int port = waitFor(() -> server.getPort() > 0 ? server.getPort() : null);
            app.getSharedPreferences("traccar_prefs", 0).edit().putString("host", "127.0.0.1").putInt("port", port)
                    .putString("user_name", "skipper").putString("user_pwd", "ahoi").commit();
            TraccarService service = Robolectric.buildService(TraccarService.class,
                    new Intent("de.dortetia.synovia.START")).create().startCommand(0, 1).get();
            // Basic credentials are user:password in UTF-8, Base64-encoded, and are sent to the
            // /api/socket path.
            assertEquals("/api/socket Basic " + Base64.getEncoder().encodeToString("skipper:ahoi".getBytes(StandardCharsets.UTF_8)),
                    server.logins.poll(3, TimeUnit.SECONDS));
            // One notification is shown while the service is connected; after STOP there are none.
            assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());

            Waypoint buddy = waitFor(() -> new TrackDatabase(app).findWaypointByName("Seeadler"));
            assertEquals(54.3215, buddy.latitude, 1e-4);
            assertEquals(10.1402, buddy.longitude, 1e-4);

            service.onStartCommand(new Intent("de.dortetia.synovia.STOP"), 0, 2);
            assertEquals("closed", server.closed.poll(3, TimeUnit.SECONDS));
            assertFalse(service.connected);
            assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            // Stops the server even when an assertion has failed.
            server.stop();
        }
    }

    /** Without a user the service does not connect and switches the live tracking setting off. */
    @Test
    public void incompleteSettingsTurnTrackingOff() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_gpsgate", true).commit();
        // Only the host is set, so the user name is missing.
        app.getSharedPreferences("traccar_prefs", 0).edit().putString("host", "127.0.0.1").commit();
        TraccarService service = Robolectric.buildService(TraccarService.class,
                new Intent("de.dortetia.synovia.START")).create().startCommand(0, 1).get();
        assertFalse(service.connected);
        assertNull(service.connection);
        // The use_gpsgate setting switched on above is turned off by the service.
        assertFalse(GPSPrefs.isGpsGateUse(app));
    }
}
