package de.dortetia.synovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.files.StoragePaths;
import app.settings.AppSettings;
import app.track.MapManager;
import app.track.RouteManager;
import app.track.Waypoint;
import app.track.WaypointManager;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

/** The intents that the manifest's filters deliver to the running SynoVia, each kind of link (a map theme link too), file and extra. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SynoViaIntentsTest {
    final Application app = RuntimeEnvironment.getApplication();
    SynoVia activity;

    @Before
    public void launch() throws Exception {
        activity = (SynoVia) LaunchApp.launch();
        ShadowToast.reset();
    }

    /** Delivers the intent as the system does: to the activity that the manifest's filters pick. */
    void deliver(Intent intent) {
        assertEquals(SynoVia.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        activity.onNewIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The toast of work done on another thread. */
    String awaitToast() throws Exception {
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void geoAndMapLinksMarkTheirPosition() throws Exception {
        deliver(view("geo:47.5,8.25"));
        Waypoint pending = WaypointManager.getPendingWaypoint();
        assertEquals(47.5, pending.latitude, 1e-9);
        assertEquals(8.25, pending.longitude, 1e-9);
        assertEquals(5, MapFragmentBase.viewMode);

        deliver(view("geo:0,0?q=47.6,8.3(Harbour)"));
        assertEquals("Harbour", WaypointManager.getPendingWaypoint().name);
        assertEquals(47.6, WaypointManager.getPendingWaypoint().latitude, 1e-9);

        // UTM zone 32T: easting 500000 lies on its central meridian, 9 degrees east.
        deliver(view("geo:/32T!500000! 5300000"));
        assertEquals(9.0, WaypointManager.getPendingWaypoint().longitude, 1e-6);
        assertEquals(47.85, WaypointManager.getPendingWaypoint().latitude, 0.01);

        // A place that the geocoder doesn't know has no position.
        deliver(view("geo:0,0?q=Nowhere"));
        assertEquals(activity.getString(R.string.no_position), ShadowToast.getTextOfLatestToast());

        // A map link with q= adds the waypoint and makes it the current one.
        deliver(view("https://maps.google.com/maps?q=47.7,8.4(Pier)"));
        assertEquals("Pier", WaypointManager.currentWpt.name);
        assertEquals(47.7, WaypointManager.currentWpt.latitude, 1e-9);
        assertEquals(3, AppSettings.getViewMode(app));
    }

    @Test
    public void filesAreImportedAsRoutesAndMaps() throws Exception {
        String kml = "<?xml version=\"1.0\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Ridge</name>"
                + "<LineString><coordinates>8.25,47.5,0 8.26,47.51,0</coordinates></LineString></Placemark></Document></kml>";
        String gpx = "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\"><rte><name>Bay</name>"
                + "<rtept lat=\"47.5\" lon=\"8.25\"/><rtept lat=\"47.6\" lon=\"8.3\"/></rte></gpx>";
        // The toast counts the points imported.
        int routes = RouteManager.routes.size();

        // A GPX file opened in a file manager's Download folder: the import dialog, "as route".
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File file = new File(downloads, "bay.gpx");
        Files.write(file.toPath(), gpx.getBytes(StandardCharsets.UTF_8));
        deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/gpx+xml"));
        ShadowDialog.getLatestDialog().findViewById(R.id.import_rte).performClick();
        assertEquals("2 " + activity.getString(R.string.lines_imported), awaitToast());
        assertEquals(routes + 1, RouteManager.routes.size());

        // A document of another app's provider, named GPX: copied to a file, found to be KML by its content, imported alike.
        ShadowToast.reset();
        Uri content = Uri.parse("content://files.example/doc/ridge.gpx");
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)));
        deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/gpx+xml"));
        ShadowDialog.getLatestDialog().findViewById(R.id.import_rte).performClick();
        assertEquals("2 " + activity.getString(R.string.lines_imported), awaitToast());
        assertEquals(routes + 2, RouteManager.routes.size());

        // An MBTiles file is added to the maps.
        ShadowToast.reset();
        File mbtiles = new File(downloads, "harbour.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mbtiles, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('name','Harbour'),('bounds','8.2,47.4,8.3,47.6'),('minzoom','10'),('maxzoom','14'),('format','png')");
        db.close();
        int maps = MapManager.maps.size();
        deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(mbtiles), "application/octet-stream"));
        assertEquals("1 " + activity.getString(R.string.map_imported), awaitToast());
        assertEquals(maps + 1, MapManager.maps.size());
    }

    @Test
    public void themeLinksAndAlarmExtras() throws Exception {
        // A map theme link of a theme site (here on this machine) downloads the theme into the layout folder.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("sea.xml"));
            out.write("<rendertheme/>".getBytes(StandardCharsets.UTF_8));
            // A file in a subfolder, with no entry of its own for the folder.
            out.putNextEntry(new ZipEntry("sea/sea.svg"));
            out.write("<svg/>".getBytes(StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                zip.writeTo(body);
            }
        });
        server.start();
        deliver(view("mf-theme://127.0.0.1:" + server.getAddress().getPort() + "/themes/sea.zip"));
        assertEquals("Download Layout", awaitToast());
        server.stop(0);
        assertTrue(new File(StoragePaths.mapsLayoutDir, "sea.xml").isFile());
        assertTrue(new File(StoragePaths.mapsLayoutDir, "sea/sea.svg").isFile());

        // The anchor alarm's notification opens SynoVia, which asks whether to end the alarm.
        Location anchor = new Location("gps");
        anchor.setLatitude(47.5);
        anchor.setLongitude(8.25);
        SynoVia.setAnchor(true, false, anchor);
        Robolectric.buildService(AnchorAlarmService.class, SynoVia.gpsService.alarmIntent(AnchorAlarmService.class)).create().startCommand(0, 1);
        Notification alarm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        activity.onNewIntent(shadowOf(alarm.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SynoVia.anchorActive);
    }
}
