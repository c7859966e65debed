/*
 * Checks that a chart set stored by the oCharts plugin service appears in MapManager.maps once the
 * launched app has bound that service, and that choosing it draws the plugin's tile on the main
 * screen. The first test fakes the installed plugin package, writes a zip holding one red PNG tile
 * at zoom 12, and routes the bind intent to the service's in-process binder before launching. The
 * second test drives an OszMapProvider directly, with no plugin and no app launch.
 */
package app.maptiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.geo.GeoPoint;
import app.geo2.TileMath;
import app.track.MapList;
import app.track.MapManager;
import app.track.RouteArea;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import ocharts.ipc.OchartsPluginService;
import ocharts.ipc.OchartsServiceConnection;

/** The oCharts plugin's chart list synced into the map list once the plugin is bound, and a chart chosen there drawn on the main screen from the plugin's tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OszMapProviderTest {

    @Test
    public void syncsAndDrawsPluginCharts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = OchartsServiceConnection.PACKAGE;
        // Registers a package with the plugin's name, so the package manager reports the plugin as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(plugin);
        // The plugin app holds one chart set of the lake with one tile at zoom 12.
        OchartsPluginService service = Robolectric.buildService(OchartsPluginService.class).create().get();
        File set = new File(new File(service.getFilesDir(), "ocharts"), "Lake.tiles.1.ochart");
        set.getParentFile().mkdirs();
        // Tile indices at zoom 12 of the point 47.6 N, 8.6 E, the same point the later assertions
        // use in microdegrees (47600000, 8600000).
        int x = TileMath.lonToTileX(12, 8.6f), y = TileMath.latToTileY(12, 47.6f);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(set))) {
            zip.putNextEntry(new ZipEntry("12/" + x + "/" + y + ".png"));
            zip.write(MapList.redTile());
        }
        // Any bindService call with this action and package now receives service.binder, so the
        // app talks to the service object created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(OchartsServiceConnection.ACTION).setPackage(OchartsServiceConnection.PACKAGE),
                new ComponentName(OchartsServiceConnection.PACKAGE, OchartsPluginService.class.getName()), service.binder);

        SynoVia main = (SynoVia) LaunchApp.launch();
        RouteArea chart = null;
        // The chart list syncs asynchronously, so this polls up to 300 times, about 3 seconds,
        // idling the main looper each time so posted callbacks run; if no match turns up, chart
        // stays null and the next line fails with a NullPointerException.
        for (int i = 0; i < 300 && chart == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            for (RouteArea map : MapManager.maps) if (map.source.equals(set.getName())) chart = map;
        }
        assertEquals("Lake", chart.name);
        assertEquals(12, chart.maxZoom);
        // Bounds are in microdegrees and must straddle the tile's point on both axes.
        assertTrue(chart.maxLat > 47600000 && chart.minLat < 47600000 && chart.minLon < 8600000 && chart.maxLon > 8600000);
        // The drawn pixel must be red, the colour of the only tile in the set.
        assertEquals(Color.RED, MapList.showOnMainScreen(main, chart, 47600000, 8600000, 12, Color.RED));
    }

    @Test
    public void followsViewportAcrossTiles() {
        OszMapProvider provider = new OszMapProvider("Lake.tiles.1.ochart", null);
        provider.maxZoom = 12;
        // Each centre lies on a new tile at the default view size of 256 x 256.
        provider.setViewport(new GeoPoint(47600000, 8600000));
        provider.setViewport(new GeoPoint(47700000, 8700000));
        // The current position follows the latest viewport centre, not the first one.
        assertEquals(47700000, provider.getCurrentPosition().latitudeE6);
        assertEquals(12, provider.getSampleSize(14));
    }
}
