package de.dortetia.synovia.util.online;

import static de.dortetia.synovia.gps.GPSServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Environment;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.track.ExtendedLocation;
import app.track.PositionUploader;
import app.track.PrefsXmlHandler;
import app.track.TrackDatabase;
import app.track.WaypointRecord;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** HTTP live tracking, the position sent from the main screen's menu to the tracking server of the HTTP settings (here on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class HttpTrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Capacity 4: add, called on the server's thread, throws IllegalStateException when the queue
     * is full, so each request must be polled off before more arrive.
     */
    private final BlockingQueue<String> requests = new ArrayBlockingQueue<>(4);
    private HttpsServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The tracking server speaks HTTPS, as the uploader asks for; its certificate for 127.0.0.1 is made here and trusted. */
    @Before
    public void startServer() throws Exception {
        File keys = new File(folder.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        // Exit code 0 means the keystore was written; any other code stops the test before the
        // server starts.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A trust manager built from the same store trusts the server's own certificate.
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // This changes the process-wide default, so every HttpsURLConnection opened afterwards
        // with the default factory accepts the certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system pick a free port; settings reads it back through getAddress.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // The raw path and raw query keep their percent-encoding, so the assertions can look
            // for %3A in the time and %26 in the password.
            requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server at once, so the next test binds a fresh one.
        server.stop(0);
    }

    /** The HTTP settings of the current profile, as their screen stores them. */
    private void settings(String encryption) {
        // commit writes synchronously, so the values are in place before the upload reads them.
        // httpkeypwdencryption chooses how the password is put into the pass parameter, and the id
        // toggle stays off.
        app.getSharedPreferences("prefs_http_0", Context.MODE_PRIVATE).edit().putString("httpurl", "127.0.0.1")
                .putString("httpport", Integer.toString(server.getAddress().getPort())).putString("httpfile", "/track.php")
                .putBoolean("httpkeyidvalue_toggle", false).putString("httpkeyidvalue", "seeadler")
                .putString("httpkeypwdvalue", "Sail42").putString("httpkeypwdencryption", encryption).commit();
    }

    /**
     * Returns an ExtendedLocation under the type Location; the menu test casts it back to set it
     * as the GPS fix.
     */
    private static Location fix() {
        ExtendedLocation location = new ExtendedLocation("gps");
        location.setLatitude(54.3215);
        location.setLongitude(10.1402);
        location.setAltitude(12);
        location.setSpeed(3);
        location.setBearing(270);
        location.setTime(1765792800000L); // 2025-12-15 10:00:00 UTC
        return location;
    }

    /** Menu "send position", item HTTP: the fix goes out as the profile's query; once the server answers, nothing stays queued. */
    @Test
    public void sendsThePositionFromTheMenu() throws Exception {
        settings("md5");
        Activity main = LaunchApp.launch();
        // Setting the fix on the active GPS source by hand gives the menu a position to send
        // without any GPS.
        SynoVia.getActiveGpsSource().fix = (ExtendedLocation) fix();
        main.onContextItemSelected(new RoboMenuItem(R.id.todo_sendposition));
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 is the second entry of the dialog's list, the HTTP one.
        shadowOf(menu).clickOnItem(1);
        // With md5 the pass value is a 32-digit lowercase hex digest. Altitude 12, speed 3 and
        // bearing 270 appear without decimals, and the time's colons are encoded as %3A.
        assertEquals("/track.php?id=seeadler&pass=b05a2c30c06d8353bbe95af5820d8193&lat=54.3215&lon=10.1402&alt=12&speed=3&dir=270&time=2025-12-15T10%3A00%3A00",
                requests.poll(5, TimeUnit.SECONDS));
        // waitFor repeats until the lambda gives a non-null value. Here that is true once no type
        // 1 message remains, meaning the delivered report was not left queued.
        waitFor(() -> new TrackDatabase(app).findMessageByType(1) == null ? true : null);
    }

    /**
     * The other password encodings and the NMEA form of the report; a report that the server does
     * not take stays queued for later.
     */
    @Test
    public void encodingsAndTheQueue() throws Exception {
        // The app's database, where reports wait, lives in the data folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings("sha1");
        // sendPosition is called directly, without the main screen. Each call is followed by
        // exactly one poll, so the requests are matched in order.
        PositionUploader.sendPosition(app, fix(), "", null, true);
        // With sha1 the pass value is 40 uppercase hex digits, unlike the lowercase MD5 form.
        assertEquals("/track.php?id=seeadler&pass=A401DCA9537144E2AAA09D61171036C0D2DBB13A&lat=54.3215&lon=10.1402&alt=12&speed=3&dir=270&time=2025-12-15T10%3A00%3A00",
                requests.poll(5, TimeUnit.SECONDS));
        // An MD5 hash keeps its leading zero, and a plain password is sent URL-encoded.
        settings("md5");
        // settings rewrites the whole profile, so only the password is changed afterwards, and the
        // order of the two steps matters.
        app.getSharedPreferences("prefs_http_0", Context.MODE_PRIVATE).edit().putString("httpkeypwdvalue", "Sail4").commit();
        PositionUploader.sendPosition(app, fix(), "", null, true);
        // Only the pass parameter is checked; the & on each side makes sure it is a whole
        // parameter.
        assertTrue(requests.poll(5, TimeUnit.SECONDS).contains("&pass=0128fcdad46f699eb6d11c39a2dede14&"));
        settings("none");
        app.getSharedPreferences("prefs_http_0", Context.MODE_PRIVATE).edit().putString("httpkeypwdvalue", "Sail&4").commit();
        PositionUploader.sendPosition(app, fix(), "", null, true);
        // The & in the password is sent as %26, so it does not split the query into another
        // parameter.
        assertTrue(requests.poll(5, TimeUnit.SECONDS).contains("&pass=Sail%264&"));
        settings("gpsgate");
        // With httpusegprmc on, the position goes out as a single gprmc parameter, and alt is
        // still added at the end.
        app.getSharedPreferences("prefs_http_0", Context.MODE_PRIVATE).edit().putBoolean("httpusegprmc", true).commit();
        PositionUploader.sendPosition(app, fix(), "", null, true);
        String query = requests.poll(5, TimeUnit.SECONDS);
        // 54.3215 degrees becomes 5419.2900 (54 degrees plus 0.3215 × 60 = 19.29 minutes), 10.1402
        // becomes 01008.4120, and 10:00:00 UTC becomes 100000.000. The query is passed as the
        // assertion message so that a failure shows it.
        assertTrue(query, query.startsWith("/track.php?id=seeadler&pass=75ORZh&code=0xF020&gprmc=$GPRMC,100000.000,A,5419.2900,N,01008.4120,E,"));
        assertTrue(query, query.endsWith("&alt=12"));

        // Waiting until the earlier report has left the queue means the record found below can
        // only be the one that fails next.
        waitFor(() -> new TrackDatabase(app).findMessageByType(1) == null ? true : null);
        // With the server stopped, the next upload cannot connect.
        server.stop(0);
        PositionUploader.sendPosition(app, fix(), "", null, true);
        // waitFor returns the stored message text once a type 1 record appears.
        String queued = waitFor(() -> {
            WaypointRecord record = new TrackDatabase(app).findMessageByType(1);
            return record == null ? null : record.message;
        });
        // The queued report keeps the gpsgate form of the password and code that was built from
        // the settings in force.
        assertTrue(queued, queued.contains("pass=75ORZh&code=0xF020"));
    }

    /** A profile exported from the HTTP settings is read back into them. */
    @Test
    public void importsAnExportedProfile() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("prefs_http_0", Context.MODE_PRIVATE);
        // parsePrefs reads SharedPreferences-style XML: a string element holds its value as text,
        // a boolean element in its value attribute.
        PrefsXmlHandler.parsePrefs(new ByteArrayInputStream(("<map><string name=\"httpurl\">track.example</string>"
                + "<boolean name=\"httpusegprmc\" value=\"true\" /></map>").getBytes(StandardCharsets.UTF_8)), prefs);
        assertEquals("track.example", prefs.getString("httpurl", null));
        assertTrue(prefs.getBoolean("httpusegprmc", false));
    }
}
