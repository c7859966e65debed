/*
 * Checks the OSM GPX upload against a JDK HttpServer on a free local port, whose address goes into
 * the osmapiserver preference before any upload starts. The first test clicks OK through
 * OsmUploadListener and waits for the upload thread. It then inspects the recorded method,
 * Authorization header and multipart body, and the user name kept in the upload preferences. The
 * second test runs GpxUploader on the calling thread against a server that answers 401, and checks
 * the toast that reaches the main looper.
 */
package synovia.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.track.PositionUploader;

/** The OSM upload dialog's OK button sends the exported track, with the API served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class GpxUploaderTest {

    /**
     * Holds the GPX file written for the upload; it is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void postsTheGpxAsMultipartWithBasicAuthentication() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File gpx = folder.newFile("walk.gpx");
        Files.write(gpx.toPath(), "<gpx><trk><name>walk</name></trk></gpx>".getBytes(StandardCharsets.UTF_8));
        // Filled in on the server's thread (method, Authorization header, body) and read only
        // after the upload thread has ended and the server has stopped.
        String[] seen = new String[3];
        // Port 0 lets the system pick a free port, which getAddress().getPort() then reports;
        // backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/0.6/gpx/create", exchange -> {
            seen[0] = exchange.getRequestMethod();
            seen[1] = exchange.getRequestHeaders().getFirst("Authorization");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            seen[2] = body.toString("UTF-8");
            // A length of -1 sends no body, so the 200 response is complete with its headers
            // alone.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The store the listener saves the user name to, read back in the last assertion.
        SharedPreferences uploadPrefs = app.getSharedPreferences("wikiloc_upload", 0);
        try {
            // commit writes synchronously, so the server address is in place before the click
            // starts the upload.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("osmapiserver", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            EditText name = new EditText(app);
            name.setText("anna");
            EditText password = new EditText(app);
            password.setText("secret");
            // As TrackListFragment's upload dialog hands over the exported file.
            new OsmUploadListener(name, password, gpx.getPath(), uploadPrefs)
                    .onClick(new AlertDialog.Builder(app).create(), DialogInterface.BUTTON_POSITIVE);
            // The upload runs on a thread named OSM-Upload; joining every such thread makes the
            // request finish before the assertions. If no thread has that name, the loop ends at
            // once.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().equals("OSM-Upload"))
                    thread.join();
        } finally {
            // Stopped in finally so the port is freed even when the click or the join throws.
            server.stop(0);
        }
        assertEquals("POST", seen[0]);
        // Basic authentication: "anna:secret" from the two EditTexts, Base64-encoded.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("anna:secret".getBytes(StandardCharsets.UTF_8)), seen[1]);
        assertTrue(seen[2], seen[2].contains("<gpx><trk><name>walk</name></trk></gpx>"));
        // Each multipart field is matched together with the CRLF blank line after its header, so
        // the value itself is checked: track for tags, private for visibility.
        assertTrue(seen[2], seen[2].contains("name=\"tags\"\r\n\r\ntrack"));
        assertTrue(seen[2], seen[2].contains("name=\"visibility\"\r\n\r\nprivate"));
        // The dialog keeps the user for the next upload.
        assertEquals("anna", PositionUploader.shiftCharsBack(uploadPrefs.getString("user_name", "")));
    }

    @Test
    public void tellsTheUserWhenTheServerRefuses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 401 with no body.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("osmapiserver", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            // run() is called directly, so the request completes on this thread before the server
            // is stopped.
            new GpxUploader(folder.newFile("walk.gpx").getPath(), "track", true, "SynoVia upload", "anna", "wrong", "walk.gpx").run();
        } finally {
            server.stop(0);
        }
        // Idling the main looper runs whatever the uploader posted there, which is how the toast
        // appears.
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text has to contain the status code 401.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("401"));
    }
}
