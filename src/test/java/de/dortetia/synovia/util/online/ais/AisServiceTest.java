package de.dortetia.synovia.util.online.ais;

import static de.dortetia.synovia.gps.GPSServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.gps.TargetRegistry;
import app.track.AircraftInfo;
import app.track.AisManager;
import app.track.TrackingHub;
import de.dortetia.synovia.LaunchApp;
import track.AisTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 31 and 32: the AIS server of the settings (here on 127.0.0.1) feeds AIS targets and an ADS-B "MSG," feed to the map. */
@RunWith(RobolectricTestRunner.class)
public class AisServiceTest {

    /**
     * With "use_aisserver" on, the start of the app starts AisService, which connects to the AIS
     * server, asks a gpsd for NMEA, and puts the position reports and the aircraft on the map's targets.
     */
    @Test
    public void aisAndAircraftFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_aisserver", true).commit();
            app.getSharedPreferences("gpsgate_prefs", 0).edit().putString("aishost", "127.0.0.1")
                    .putInt("aisport", server.getLocalPort()).commit();
            LaunchApp.launch();
            Socket client = server.accept();
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            out.println("{\"class\":\"VERSION\",\"release\":\"3.25\",\"proto_major\":3}");
            assertEquals("?WATCH={\"enable\":true,\"nmea\":true,\"json\":false}", in.readLine());
            out.println("!AIVDM,1,1,,A,13u?etPv2;0n:dDPwUM1U1Cb069D,0*24");
            out.println("MSG,1,1,1,4CA2D6,1,2024/05/01,10:00:00.000,2024/05/01,10:00:00.000,RYR123,,,,,,,,,,,0");
            out.println("MSG,3,1,1,4CA2D6,1,2024/05/01,10:00:01.000,2024/05/01,10:00:01.000,,37000,,,51.4700,-0.4543,,,0,0,0,0");
            AisTarget ship = waitFor(() -> AisManager.targets.get("265547250"));
            assertEquals(57.6604, ship.latitude, 1e-4);
            assertEquals(11.8330, ship.longitude, 1e-4);
            assertEquals(13.9, ship.speed, 1e-9);
            AircraftInfo aircraft = waitFor(() -> TrackingHub.findTarget("4CA2D6"));
            waitFor(() -> aircraft.latitude != 0 ? true : null);
            assertEquals("RYR123", aircraft.flight);
            assertEquals(37000, aircraft.altitude);
            assertEquals(-0.4543, aircraft.longitude, 1e-4);
            assertNotNull(waitFor(() -> TargetRegistry.targetsByName.get("4CA2D6")));
            assertNotNull(waitFor(() -> TargetRegistry.targetsByName.get("265547250")));
            client.close();
        }
    }
}
