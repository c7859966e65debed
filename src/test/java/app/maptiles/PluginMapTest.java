package app.maptiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import app.geo2.TileMath;
import app.track.MapList;
import app.track.MapManager;
import app.track.RouteArea;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import plugin.map.MapPluginService;

/** A map plugin app's maps, listed at the start, chosen and drawn on the main screen from the tiles that the app hands over its interface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginMapTest {

    @Test
    public void drawsChosenPluginMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = "de.example.charts";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter("synovia.intent.action.PICK_PLUGIN");
        filter.addCategory("synovia.intent.category.MAP_PLUGIN");
        pm.addIntentFilterForActivity(main, filter);
        app.getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
        // The plugin app holds one downloaded map of the lake at zooms 10 to 12, with one tile.
        MapPluginService plugin = Robolectric.buildService(MapPluginService.class).create().get();
        plugin.binder.setViewport("Lake", "http://127.0.0.1/", 12, 10, 47.7, 8.5, 47.5, 8.7, 0);
        int x = TileMath.lonToTileX(12, 8.6f), y = TileMath.latToTileY(12, 47.6f);
        plugin.binder.saveTile("Lake", "", "Lake/12/" + x + "/" + ((1 << 12) - y - 1) + ".png", MapList.redTile());
        Intent bind = new Intent("synovia.intent.action.PICK_PLUGIN").addCategory("synovia.intent.category.MAP_PLUGIN").setPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(pkg, pkg + ".MapService"), plugin.binder);

        SynoVia screen = (SynoVia) LaunchApp.launch();
        // The plugin bound at the start, its map is in the map list; chosen there, the main screen shows it.
        RouteArea map = MapManager.maps.get(MapManager.maps.size() - 1);
        assertEquals(pkg + "/Map plugin.pkg", map.source);
        assertEquals(Color.RED, MapList.showOnMainScreen(screen, map, 47600000, 8600000, 12, Color.RED));
    }
}
