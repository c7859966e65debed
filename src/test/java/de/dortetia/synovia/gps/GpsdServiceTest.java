/*
 * Checks that GpsdService, started by GPSService when the gps mode is 5, turns a gpsd TCP feed,
 * NMEA datagrams on UDP and a Signal K WebSocket stream into readings in the static
 * GPSService.sensorData. Each test writes the preferences and builds GPSService, then builds
 * GpsdService from the START intent that GPSService left. It polls sensorData with waitFor until a
 * value appears. The tests set gpsd_use_connection to 0 for TCP, 1 for UDP and 2 for WebSocket,
 * and a lost or missing server must lead to a scheduled RECONNECT alarm.
 */
package de.dortetia.synovia.gps;

import static de.dortetia.synovia.gps.GPSServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.track.AisManager;
import app.track.GpsState;
import de.dortetia.synovia.SynoVia;
import track.AisTarget;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gpsd, NMEA and Signal K servers read over TCP, UDP and WebSocket, with GPSService's mode 5. */
@RunWith(RobolectricTestRunner.class)
public class GpsdServiceTest {
    /**
     * In this sentence 4807.038 N is 48 degrees plus 7.038 minutes, which is 48.1173, and the
     * seventh field, 08, is the number of satellites in use.
     */
    private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    private final Application app = RuntimeEnvironment.getApplication();
    private GpsdService gpsd;

    @Before
    public void fresh() {
        // Clears the state the services share in static fields, so a value from an earlier run
        // can't satisfy a later wait.
        GPSService.sensorData = new GpsState();
        GpsdService.running = false;
        GpsdService.stopRequested = false;
    }

    @After
    public void stop() {
        // gpsd stays null when a test fails before startGpsd has run.
        if (gpsd != null)
            gpsd.handleIntent(new Intent("com.example.synovia.gpsd.STOP"));
    }

    /** Mode 5 with the host and connection of the gpsd settings screen: GPSService starts GpsdService. */
    private GpsdService startGpsd(int connection, int port) {
        // commit writes the values before GPSService is created, and GPSService reads mode 5 from
        // them then.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "5")
                .putString("gpsd_host", "127.0.0.1").putString("gpsd_port", Integer.toString(port))
                .putInt("gpsd_use_connection", connection).commit();
        SynoVia.gpsService = Robolectric.buildService(GPSService.class).create().get(); // bound by the activity
        // Each call takes the next START intent Robolectric recorded, so the second test's two
        // calls each get their own.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.example.synovia.gpsd.START", start.getAction());
        // startCommand hands the START intent to the service the way the system would.
        gpsd = Robolectric.buildService(GpsdService.class, start).create().startCommand(0, 1).get();
        return gpsd;
    }

    /**
     * A gpsd that is not up yet is tried again by the RECONNECT alarm; once connected, gpsd greets
     * with VERSION, is asked to WATCH in NMEA, and its sentences reach GpsState.
     */
    @Test
    public void gpsdOverTcpWithReconnect() throws Exception {
        int port;
        // Finds a free port and releases it at once, so nothing listens there and the first
        // connection attempt fails.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        GpsdService service = startGpsd(0, port);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Returns null until an alarm is scheduled, then takes that alarm and returns the intent
        // of its PendingIntent.
        Intent reconnect = waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() == null ? null
                : shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        assertEquals("com.example.synovia.gpsd.RECONNECT", reconnect.getAction());

        // Binds the same port this time, so the retry started by RECONNECT finds a server.
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            // With a timeout, accept fails after three seconds instead of hanging if the service
            // never connects.
            server.setSoTimeout(3000);
            service.handleIntent(reconnect);
            Socket client = server.accept();
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            out.println("{\"class\":\"VERSION\",\"release\":\"3.25\",\"proto_major\":3}");
            // readLine blocks until the service answers the VERSION greeting.
            assertEquals("?WATCH={\"enable\":true,\"nmea\":true,\"json\":false}", in.readLine());
            out.println(GGA);
            waitFor(() -> GPSService.sensorData.usedSatellites == 8 ? true : null);
            assertEquals(48.1173, GPSService.sensorData.latitude, 1e-4);
            client.close();
        }
    }

    /**
     * NMEA datagrams on the UDP port, and a Signal K server's WebSocket stream with the own
     * vessel's deltas and another vessel's, which becomes an AIS target.
     */
    @Test
    public void nmeaOverUdpAndSignalKOverWebSocket() throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        startGpsd(1, port);
        // The VTG sentence gives 005.5 knots, which is the speed the loop below waits for.
        byte[] lines = (GGA + "\r\n$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48\r\n").getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket sender = new DatagramSocket()) {
            // The datagram is sent again every 20 ms, because datagrams that arrive before the
            // service has bound the port are lost.
            waitFor(() -> {
                sender.send(new DatagramPacket(lines, lines.length, InetAddress.getLoopbackAddress(), port));
                Thread.sleep(20);
                return GPSService.sensorData.speed == 5.5 ? true : null;
            });
        }
        assertEquals(8, GPSService.sensorData.usedSatellites);
        // The service and state are reset between the UDP part and the WebSocket part.
        stop();
        fresh();

        String self = "vessels.urn:mrn:imo:mmsi:211000001";
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket socket, ClientHandshake handshake) {
                socket.send("{\"name\":\"signalk-server\",\"version\":\"2.0\",\"self\":\"" + self + "\"}");
                // 2.5722 m/s over ground is 5.0 knots (2.5722 / 0.51444), the speed asserted
                // below.
                socket.send("{\"context\":\"" + self + "\",\"updates\":[{\"timestamp\":\"2024-05-01T10:00:00.000Z\",\"values\":["
                        + "{\"path\":\"navigation.speedOverGround\",\"value\":2.5722},"
                        + "{\"path\":\"navigation.position\",\"value\":{\"latitude\":54.3,\"longitude\":10.1}}]}]}");
                // A different context makes this an AIS target: 5.1444 m/s is 10 knots, 1.5708 rad
                // is 90 degrees, and the trailing @ characters of the name are dropped.
                socket.send("{\"context\":\"vessels.urn:mrn:imo:mmsi:244660000\",\"updates\":[{\"values\":["
                        + "{\"path\":\"navigation.position\",\"value\":{\"latitude\":54.35,\"longitude\":10.15}},"
                        + "{\"path\":\"navigation.speedOverGround\",\"value\":5.1444},"
                        + "{\"path\":\"navigation.courseOverGroundTrue\",\"value\":1.5708},{\"path\":\"name\",\"value\":\"NORDIC@@\"}]}]}");
            }

            @Override
            public void onClose(WebSocket socket, int code, String reason, boolean remote) {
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
        };
        server.start();
        // The AisManager is built before the stream starts, because the other vessel is read back
        // from AisManager.targets.
        new AisManager(Robolectric.buildActivity(SynoVia.class).get(), app.getFilesDir() + "/aiscache.db", null);
        try {
            // The server was bound to port 0, so the test waits until the chosen port is known.
            waitFor(() -> server.getPort() != 0 ? true : null);
            startGpsd(2, server.getPort());
            waitFor(() -> GPSService.sensorData.longitude == 10.1 ? true : null);
            assertEquals(54.3, GPSService.sensorData.latitude, 1e-9);
            assertEquals(5.0, GPSService.sensorData.speed, 1e-9);
            assertEquals(1, GPSService.sensorData.fixState);
            AisTarget other = waitFor(() -> AisManager.targets.get("244660000"));
            assertEquals(54.35, other.latitude, 1e-9);
            assertEquals(10.0, other.speed, 1e-9);
            assertEquals(90.0, other.course, 1e-9);
            assertEquals("NORDIC", other.prefixText);
            server.stop(100); // the server goes away: the RECONNECT alarm will try it again
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            // peek leaves the alarm scheduled, unlike the take in the first test.
            Intent reconnect = waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() == null ? null
                    : shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
            assertEquals("com.example.synovia.gpsd.RECONNECT", reconnect.getAction());
        } finally {
            // Stops the server even when an assertion above fails.
            server.stop(100);
        }
    }
}
