package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A recorded track exported in each format as the export dialog does, and each file imported again as a route. */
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
        // A note with markup characters, which the GPX export writes as text.
        TrackPoint noted = TrackRecorderTest.fix(50.001, 8.001, 120, T0 + 10_000);
        noted.note = "Fish & <Chips>";
        TrackManager.addPoint(app, id, noted, null);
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
        // A GeoJSON file that fails to read imports nothing, not the file read before it.
        FileInputStream unreadable = new FileInputStream(folder.getRoot() + "/export/" + track.name + ".json");
        unreadable.close();
        assertEquals(-1, TrackImporter.importTrack(unreadable, RouteManager.routeDatabase)[0]);
        // A stream that tells nothing of its size, as a content or network stream may, is read to its end.
        FileInputStream unsized = new FileInputStream(folder.getRoot() + "/export/" + track.name + ".json") { @Override public int available() { return 0; } };
        Track whole = RouteManager.routeDatabase.findTrack(TrackImporter.importTrack(unsized, RouteManager.routeDatabase)[0]);
        RouteManager.routeDatabase.loadTrackPoints(whole, 0, false);
        assertEquals(3, whole.points.size());
        String gpx = new String(Files.readAllBytes(new File(folder.getRoot() + "/export/" + track.name + ".gpx").toPath()), StandardCharsets.UTF_8);
        assertEquals(2, gpx.split("<trkseg>").length - 1);
        // OVL (index 3), which the app only writes: one line symbol with its points.
        String ovlPath = folder.getRoot() + "/export/" + track.name + ".ovl";
        TrackManager.exportTrack(track, 3, 0, ovlPath);
        String ovl = new String(Files.readAllBytes(new File(ovlPath).toPath()), StandardCharsets.UTF_8);
        assertTrue(ovl, ovl.contains("[Symbol 1]\nTyp=3\n"));
        assertTrue(ovl, ovl.contains("Punkte=3\nXKoord0=8.0\nYKoord0=50.0\nXKoord1=8.00"));
        assertTrue(ovl, ovl.contains("\nXKoord2=8.002\nYKoord2=50.002\n"));
    }

    /** The pilot data of the IGC settings go into the flight log, and its import reads them and the times back. */
    @Test
    public void igcFlightLogCarriesPilotData() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("igcname", "Ann Pilot")
                .putString("igcglidertype", "ASK 21").commit();
        Track track = record();
        String path = folder.getRoot() + "/flight.igc";
        TrackManager.exportTrack(track, 4, 0, path);
        String igc = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.US_ASCII);
        assertTrue(igc, igc.contains("HOPLTPILOT: Ann Pilot\r\n"));
        RouteManager.importIgc(path);
        Track flight = RouteManager.getCurrentRoute();
        assertEquals("flight", flight.name);
        assertEquals("Ann Pilot - ASK 21", flight.description);
        assertEquals(T0 + 1_000_000, flight.points.get(2).timestamp);
        assertEquals(110, flight.points.get(2).altitude, 0);
    }

    /** Files of other writers: an IGC log with the "HFDTEDATE:" header, a KML line with several tuples on one line. */
    @Test
    public void importsFilesOfOtherWriters() throws Exception {
        File igc = folder.newFile("logger.igc");
        Files.write(igc.toPath(), ("AXXX001\r\nHFDTEDATE:150325,01\r\nB1000005000000N00800000EA0010000100\r\n"
                + "B1000105000600N00800600EA0010000120\r\n").getBytes(StandardCharsets.US_ASCII));
        assertEquals(2, RouteManager.importIgc(igc.getPath()));
        assertEquals(new java.text.SimpleDateFormat("ddMMyyHHmmss").parse("150325100010").getTime(),
                RouteManager.getCurrentRoute().points.get(1).timestamp);
        File kml = folder.newFile("legs.kml");
        Files.write(kml.toPath(), ("<kml><Document><Placemark><name>Legs</name><LineString><coordinates>\n"
                + "8.00,50.00,0 8.01,50.01,0\n8.02,50.02,0\n</coordinates></LineString></Placemark></Document></kml>")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(3, RouteManager.importKml(kml.getPath()));
    }
}
