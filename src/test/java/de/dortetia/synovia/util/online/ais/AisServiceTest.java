/*
 * Exercises AisService against a loopback TCP server, a UDP port and empty settings. In the TCP
 * test the server acts as gpsd: it sends a VERSION line and expects the WATCH request for NMEA. It
 * then feeds AIVDM and MSG lines while the test polls AisManager.targets, TrackingHub and
 * TargetRegistry for the decoded ship, the two-part static report and the aircraft. The UDP test
 * starts and stops the service twice and resends a mixed datagram until the target arrives each
 * time. The last test expects the setting switched off and message 1008 on the static handler.
 */
package de.dortetia.synovia.util.online.ais;

import static de.dortetia.synovia.gps.GPSServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.gps.TargetRegistry;
import app.track.AircraftInfo;
import app.track.AisManager;
import app.track.TrackingHub;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import track.AisTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The AIS server of the settings (here on 127.0.0.1) feeds AIS targets and an ADS-B "MSG," feed to the map. */
@RunWith(RobolectricTestRunner.class)
public class AisServiceTest {

    /**
     * With "use_aisserver" on, the start of the app starts AisService, which connects to the AIS
     * server, asks a gpsd for NMEA, and puts the position reports and the aircraft on the map's targets.
     */
    @Test
    public void aisAndAircraftFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client; the socket
        // is bound to loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up with SocketTimeoutException after 5 s instead of hanging when the
            // service never connects.
            server.setSoTimeout(5000);
            // Both preference stores are written before launch because the service reads them when
            // the app starts.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_aisserver", true).commit();
            app.getSharedPreferences("gpsgate_prefs", 0).edit().putString("aishost", "127.0.0.1")
                    .putInt("aisport", server.getLocalPort()).commit();
            LaunchApp.launch();
            // Blocks until the service started by the launch connects.
            Socket client = server.accept();
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            out.println("{\"class\":\"VERSION\",\"release\":\"3.25\",\"proto_major\":3}");
            // readLine drops the line end, and the request must match this text exactly.
            assertEquals("?WATCH={\"enable\":true,\"nmea\":true,\"json\":false}", in.readLine());
            out.println("!AIVDM,1,1,,A,13u?etPv2;0n:dDPwUM1U1Cb069D,0*24");
            // AisManager drops targets that come while it opens its cache on the first one.
            AisTarget ship = waitFor(() -> AisManager.targets.get("265547250"));
            assertEquals(57.6604, ship.latitude, 1e-4);
            assertEquals(11.8330, ship.longitude, 1e-4);
            assertEquals(13.9, ship.speed, 1e-9);
            // Static data in two fragments, joined before decoding.
            out.println("!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C");
            // The 2 before the checksum is the count of fill bits in the last fragment.
            out.println("!AIVDM,2,2,1,A,88888888880,2*25");
            // MSG,1 carries the flight RYR123 and MSG,3 carries altitude 37000 and the position,
            // both for the hex id 4CA2D6.
            out.println("MSG,1,1,1,4CA2D6,1,2024/05/01,10:00:00.000,2024/05/01,10:00:00.000,RYR123,,,,,,,,,,,0");
            out.println("MSG,3,1,1,4CA2D6,1,2024/05/01,10:00:01.000,2024/05/01,10:00:01.000,,37000,,,51.4700,-0.4543,,,0,0,0,0");
            AisTarget container = waitFor(() -> AisManager.targets.get("351759000"));
            assertEquals("EVER DIADEM", container.prefixText);
            assertEquals("3FOF8", container.callsign);
            assertEquals("NEW YORK", container.destination);
            AircraftInfo aircraft = waitFor(() -> TrackingHub.findTarget("4CA2D6"));
            // The aircraft can exist after MSG,1 alone, so this waits until MSG,3 has filled in
            // its position.
            waitFor(() -> aircraft.latitude != 0 ? true : null);
            assertEquals("RYR123", aircraft.flight);
            assertEquals(37000, aircraft.altitude);
            assertEquals(-0.4543, aircraft.longitude, 1e-4);
            // Ship and aircraft both reach the map's registry under their ids.
            assertNotNull(waitFor(() -> TargetRegistry.targetsByName.get("4CA2D6")));
            assertNotNull(waitFor(() -> TargetRegistry.targetsByName.get("265547250")));
            client.close();
        }
    }

    /**
     * AIS over UDP: a datagram that also holds the own position still gives its AIS targets, and so
     * again after a stop and a start at once.
     */
    @Test
    public void aisOverUdpAfterAQuickRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port;
        // A throwaway socket finds a free UDP port and is closed again so the service can bind it.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        app.getSharedPreferences("gpsgate_prefs", 0).edit().putBoolean("useudp", true).putInt("aisport", port).commit();
        // An AisManager is created before the service runs; the service is then driven through
        // handleIntent directly.
        new AisManager(Robolectric.buildActivity(SynoVia.class).get(), app.getFilesDir() + "/aiscache.db", null);
        AisService service = Robolectric.buildService(AisService.class).create().get();
        // The $GPRMC line comes first, so the AIS line has to be found after it within the same
        // datagram.
        byte[] datagram = ("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n"
                + "!AIVDM,1,1,,A,13u?etPv2;0n:dDPwUM1U1Cb069D,0*24\r\n").getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket sender = new DatagramSocket()) {
            for (int start = 0; start < 2; start++) {
                service.handleIntent(new Intent("de.dortetia.synovia.START"));
                // The datagram is resent every 20 ms until the target appears, because the service
                // may not be listening yet. remove both returns the target and clears it for the
                // second round.
                waitFor(() -> {
                    sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
                    Thread.sleep(20);
                    return AisManager.targets.remove("265547250");
                });
                // The next round's START follows at once, which checks a restart right after a
                // stop.
                service.handleIntent(new Intent("de.dortetia.synovia.STOP"));
            }
        }
    }

    /** Without a server in the settings, AIS over TCP can't start: the setting goes off and the activity hears of it (1008). */
    @Test
    public void noServerTurnsTheSettingOff() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_aisserver", true).commit();
        List<Integer> messages = new ArrayList<>();
        // A static handler on the main looper records the what of each message the service sends.
        AisService.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        // startCommand(0, 1) delivers the START intent to onStartCommand.
        Robolectric.buildService(AisService.class, new Intent(app, AisService.class).setAction("de.dortetia.synovia.START"))
                .create().startCommand(0, 1);
        // Runs the posted messages so the handler has seen them before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("use_aisserver", true));
        assertEquals(List.of(1008), messages);
        // Clears the static handler so it does not carry over into other tests.
        AisService.handler = null;
    }
}
