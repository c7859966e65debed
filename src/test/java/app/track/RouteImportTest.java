/*
 * Serves a GPX document with two routes from a local HttpServer and hands its URL to the main
 * activity as an ACTION_VIEW intent. It then drives the dialogs that follow: the import choice,
 * the progress dialog and the merge question. The download and import run off the main thread, so
 * waitFor polls between main-looper idles. Through RouteManager's static route list and route
 * database, the test then checks that the merge removed the second route and left the first with
 * all four points and a recomputed centre.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A GPX link opened in the app is downloaded, imported as routes from the import
 * dialog, and its two routes merged as the merge question offers.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteImportTest {

    /**
     * Tries the check up to 100 times, idling the main looper first so posted dialog work runs,
     * and sleeps 50 ms after each AssertionError or RuntimeException. The last call stands outside
     * the catch, so a check that never passes fails the test after about 5 s with its real error.
     */
    private static void waitFor(Runnable check) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                check.run();
                return;
            } catch (AssertionError | RuntimeException notYet) {
                Thread.sleep(50);
            }
        }
        check.run();
    }

    @Test
    public void importsAndMergesRoutesFromALink() throws Exception {
        // West runs along latitude 50 from longitude 8.00 to 8.01, and East along 50.02 from 8.02
        // to 8.04, with two points each.
        byte[] gpx = ("<gpx version=\"1.1\"><rte><name>West</name><rtept lat=\"50\" lon=\"8.00\"/><rtept lat=\"50\" lon=\"8.01\"/></rte>"
                + "<rte><name>East</name><rtept lat=\"50.02\" lon=\"8.02\"/><rtept lat=\"50.02\" lon=\"8.04\"/></rte></gpx>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which getAddress() reports when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/legs", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/gpx+xml");
            // The declared length equals the bytes written, so the body goes out with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, gpx.length);
            exchange.getResponseBody().write(gpx);
            exchange.close();
        });
        server.start();
        SynoVia main = (SynoVia) LaunchApp.launch();
        // Counted first so the checks hold whatever routes the launch already loaded.
        int before = RouteManager.routes.size();
        try {
            main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/legs")));
            // Until the download ends, the latest dialog may be null or another dialog without
            // import_rte, and the retry absorbs the resulting NullPointerException.
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.import_rte).performClick());
        } finally {
            // Stopped in finally so the port is freed even when the click never succeeds.
            server.stop(0);
        }
        // The progress dialog stands until the import is done; then the merge question shows.
        waitFor(() -> assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both routes are stored before the merge runs, so the count is two higher at this point.
        assertEquals(before + 2, RouteManager.routes.size());
        // The ids follow the file's route order, so index 0 is West and index 1 is East.
        long west = RouteManager.importedIds[0], east = RouteManager.importedIds[1];
        waitFor(() -> assertNull(RouteManager.routeDatabase.findTrack(east)));
        waitFor(() -> assertEquals(before + 1, RouteManager.routes.size()));

        // the merger deletes the other route before it saves the merged one
        waitFor(() -> assertEquals(4, RouteManager.routeDatabase.findTrack(west).pointCount));
        Track merged = RouteManager.routeDatabase.findTrack(west);
        assertEquals("West", merged.name);
        // The centre lies midway between the outermost points.
        assertEquals(8_020_000, merged.centerLon, 1);
        assertEquals(50_010_000, merged.centerLat, 1);
    }
}
