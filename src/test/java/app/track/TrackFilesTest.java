package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.dortetia.synovia.SynoVia;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import synovia.services.ImportDownloadThread;

/** Jobs 35 and 54: a recorded track exported as the export dialog does, and each file imported again as a route. */
@RunWith(RobolectricTestRunner.class)
public class TrackFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final long T0 = 1_700_000_000_000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void openDatabase() throws InterruptedException {
        TrackRecorderTest.startManagers(app);
    }

    private Track record() {
        long id = TrackManager.createTrack(true);
        TrackManager.addPoint(app, id, TrackRecorderTest.fix(50.000, 8.000, 100, T0), null);
        TrackManager.addPoint(app, id, TrackRecorderTest.fix(50.001, 8.001, 120, T0 + 10_000), null);
        // After a gap of more than 15 minutes the export starts a new segment.
        TrackManager.addPoint(app, id, TrackRecorderTest.fix(50.002, 8.002, 110, T0 + 1_000_000), null);
        TrackManager.startTrack(app, id, null);
        return TrackManager.findTrack(id);
    }

    @Test
    public void exportedFilesReadBackAsRoutes() throws Exception {
        Track track = record();
        // Export dialog index: 0 GPX, 1 KML, 4 IGC, 5 TCX, 6 GeoJSON, each with its importer.
        String[] extensions = { ".gpx", ".kml", null, null, ".igc", ".tcx", ".json" };
        for (int format : new int[] { 0, 1, 4, 5, 6 }) {
            String path = folder.getRoot() + "/export/" + track.name + extensions[format];
            TrackManager.exportTrack(track, format, 0, path);
            int before = RouteManager.routes.size();
            int count = format == 0 ? RouteManager.importGpx(path) : format == 1 ? RouteManager.importKml(path)
                    : format == 4 ? RouteManager.importIgc(path) : format == 5 ? RouteManager.importTcx(path)
                    : RouteManager.importGeoJson(path);
            assertEquals(extensions[format], 3, count);
            Track route = RouteManager.routes.get(before);
            // IGC keeps thousandths of a minute.
            assertEquals(extensions[format], 50.002, route.points.get(2).latitude, 3e-5);
            assertEquals(extensions[format], 8.001, route.points.get(1).longitude, 3e-5);
        }
        String gpx = new String(Files.readAllBytes(new File(folder.getRoot() + "/export/" + track.name + ".gpx").toPath()), StandardCharsets.UTF_8);
        assertEquals(2, gpx.split("<trkseg>").length - 1);
    }

    /** A GPX link opened in the app: downloaded as ImportDownloadThread does, then imported as the route import runs it. */
    @Test
    public void importsRouteFromHttpLink() throws Exception {
        byte[] gpx = ("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><rte><name>Ferry</name>"
                + "<rtept lat=\"53.5\" lon=\"9.9\"/><rtept lat=\"53.6\" lon=\"10.0\"/></rte></gpx>").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ferry", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/gpx+xml");
            exchange.sendResponseHeaders(200, gpx.length);
            exchange.getResponseBody().write(gpx);
            exchange.close();
        });
        server.start();
        String[] path = new String[1];
        try {
            Handler handler = new Handler(Looper.getMainLooper(), message -> {
                path[0] = (String) message.obj;
                return true;
            });
            SynoVia view = Robolectric.buildActivity(SynoVia.class).get();
            new ImportDownloadThread(view, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/ferry"), handler).run();
        } finally {
            server.stop(0);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(path[0], path[0].endsWith(".gpx"));
        assertEquals(2, RouteManager.importGpx(path[0]));
        Track route = TrackManager.database.findTrack(RouteManager.currentRouteId);
        assertEquals("Ferry", route.name);
        assertEquals(1, route.state);
        assertEquals(2, route.pointCount);
    }
}
