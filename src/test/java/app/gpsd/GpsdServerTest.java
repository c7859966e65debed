/*
 * Starts GPSService with the gpsd setting on, feeds it one fix and connects as a client on
 * loopback port 2947. The client reads the VERSION greeting and turns on NMEA watching. It checks
 * one RMC sentence by its checksum and by parsing it back. It then polls and reads on until a TPV
 * report gives the fix's position.
 */
package app.gpsd;

import static de.dortetia.synovia.gps.GPSServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONObject;

import app.gps.SentenceParser;
import app.track.GpsState;
import de.dortetia.synovia.gps.GPSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With "useasgpsd" on, GPSService serves its position to other apps as gpsd on port 2947. */
@RunWith(RobolectricTestRunner.class)
public class GpsdServerTest {

    /** A client that watches NMEA gets RMC sentences of the position; ?POLL answers with a gpsd TPV report. */
    @Test
    public void otherAppsReadThePositionAsNmeaAndGpsdJson() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh GpsState replaces the static one before the service starts, so the served
        // position comes only from the fix below.
        GPSService.sensorData = new GpsState();
        // Both settings are committed before create(), so they are in place when the service
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpsmode", "0").putBoolean("useasgpsd", true).commit();
        GPSService service = Robolectric.buildService(GPSService.class).create().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.8568);
        fix.setLongitude(151.2153);
        fix.setSpeed(5.0f);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        service.onLocationUpdate(fix);

        // A refused connection returns null, the same not-ready value the other waitFor calls use,
        // while the server is not yet listening.
        Socket socket = waitFor(() -> {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), 2947);
            } catch (java.net.ConnectException e) {
                return null;
            }
        });
        // The five-second timeout makes a silent server fail the test instead of blocking
        // readLine.
        socket.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        assertTrue(in.readLine().startsWith("{\"class\":\"VERSION\""));
        out.println("?WATCH={\"enable\":true,\"nmea\":true}");
        assertEquals("{\"class\":\"WATCH\",\"enable\":true,\"json\":false,\"nmea\":true}", in.readLine());
        String rmc = in.readLine();
        assertTrue(rmc, rmc.startsWith("$GPRMC,"));
        // The text before '*' is checksummed and compared with the characters after it.
        assertEquals(SentenceParser.nmeaChecksum(rmc.substring(0, rmc.indexOf('*'))), rmc.substring(rmc.indexOf('*') + 1));
        GpsState reader = new GpsState();
        SentenceParser.parseNmea(rmc, reader, false);
        assertEquals(-33.8568, reader.latitude, 1e-4);
        assertEquals(151.2153, reader.longitude, 1e-4);
        // The fix speed is 5.0 m/s and the RMC sentence carries knots, so the expected value is
        // 5.0 / 0.51444, about 9.72.
        assertEquals(5.0 / 0.51444, reader.speed, 0.01);

        // Both commands are sent on one line. The loop below skips any lines that come before the
        // TPV report, such as a WATCH reply or RMC sentences still queued.
        out.println("?WATCH={\"enable\":false};?POLL;");
        String line;
        while (!(line = in.readLine()).startsWith("{\"class\":\"TPV\""))
            ;
        JSONObject tpv = new JSONObject(line);
        assertEquals(-33.8568, tpv.getDouble("lat"), 1e-9);
        assertEquals(151.2153, tpv.getDouble("lon"), 1e-9);
        socket.close();
        service.onDestroy();
    }
}
