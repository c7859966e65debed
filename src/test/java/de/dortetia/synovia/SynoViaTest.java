package de.dortetia.synovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import app.track.GpsState;
import app.ui.BigViewFragment;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.gps.GPSServiceTest;
import de.dortetia.synovia.sailtimer.R;

/**
 * The main screen holds its dock; the toolbar switches to the info tab and back, and the drawer opens the lists.
 * The plugin apps installed are found at the start by their PICK_PLUGIN categories.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SynoViaTest {

    @Test
    public void mainScreenHasDockTabsAndDrawer() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        Fragment dock = activity.getSupportFragmentManager().findFragmentById(R.id.dock_fragment);
        assertTrue(dock instanceof DockFragment);
        assertTrue(dock.isVisible());

        // The info button shows the big numbers in place of map and dock; the map button brings them back.
        activity.findViewById(R.id.imageInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BigViewFragment);
        assertFalse(dock.isVisible() || SynoVia.mapFragment.isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageMap).getVisibility());
        activity.findViewById(R.id.imageMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SynoVia.currentTab);
        assertTrue(dock.isVisible() && SynoVia.mapFragment.isVisible());

        // The drawer slides open over the frames the display draws; its track entry opens the track list.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.imageDrawer).performClick();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LaunchApp.drawScreen(activity);
        }
        assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.left_drawer)));
        activity.findViewById(R.id.track).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListsTabActivityFragment.class.getName(), list.getComponent().getClassName());
        assertEquals(1, list.getIntExtra("set", 0));
    }

    /**
     * The GPS settings stored ("altcorrect" and "filteruse", on by default)
     * apply from the start to the service's position: a fix's altitude loses the geoid height and is averaged;
     * a change of "maxaccuracy" applies at once.
     */
    @Test
    public void storedGpsSettingsApplyFromTheStart() throws Exception {
        MainTabActivity.locationHelper = null; // as in a new process
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastlatd", "53.56").putString("lastlond", "9.97").commit();
        LaunchApp.launch();
        GpsState gps = SynoVia.getActiveGpsSource();
        double geoid = GPSServiceTest.waitFor(() -> gps.altitudeOffset != 0 ? gps.altitudeOffset : null);
        long time = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(53.56);
            fix.setLongitude(9.97);
            fix.setAccuracy(5);
            fix.setAltitude(100 + 10 * i);
            fix.setTime(time + 5000 * i);
            SynoVia.gpsService.onLocationUpdate(fix);
        }
        // A climb at 2 m/s: the altitude is taken once its rate has held for 4 s, from the fourth
        // fix; the last two are corrected and averaged.
        assertEquals(135 - geoid, gps.getAltitude(), 1e-6);

        // A fix less accurate than the "maxaccuracy" set (50 m by default) counts as none.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("maxaccuracy", "4").commit();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.56);
        fix.setLongitude(9.97);
        fix.setAccuracy(5);
        fix.setTime(time + 25000);
        SynoVia.gpsService.onLocationUpdate(fix);
        assertEquals(0, gps.fixState);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("maxaccuracy").commit();
    }

    @Test
    public void pluginAppsAreFoundByTheirCategory() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        String[][] plugins = {{"de.example.gps", "GPS_PLUGIN"}, {"de.example.overlay", "OVERLAY2_PLUGIN"}, {"de.example.charts", "MAP_PLUGIN"}};
        for (String[] plugin : plugins) {
            ComponentName main = new ComponentName(plugin[0], plugin[0] + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter("synovia.intent.action.PICK_PLUGIN");
            filter.addCategory("synovia.intent.category." + plugin[1]);
            pm.addIntentFilterForActivity(main, filter);
        }
        // Map plugins count only when installed from a store.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("de.example.charts", "com.android.vending");
        SynoVia activity = (SynoVia) LaunchApp.launch();

        // The GPS plugin in the plugin list (after its header), the overlay plugin in the overlay list.
        assertEquals(2, SynoVia.pluginList.size());
        assertEquals("de.example.gps.PluginService", SynoVia.pluginList.get(1).get("servicename"));
        assertEquals(2, SynoVia.installedPlugins.size());
        assertEquals("de.example.overlay", SynoVia.installedPlugins.get(1).get("pkg"));
        // The overlay and map plugins are bound.
        assertEquals(1, SynoVia.pluginConnections.size());
        assertEquals(1, activity.mapPackages.size());
        assertEquals("de.example.charts", activity.mapPackages.get(0).settingKey);
    }
}
