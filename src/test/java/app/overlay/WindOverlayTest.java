package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.export.GribOverlay;
import app.track.WindDataManager;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.WindCloudActivity;
import de.dortetia.synovia.overlay.plugin.grib.PluginWindData;
import de.dortetia.synovia.sailtimer.R;
import overlay.ipc.IOverlayOp;
import overlay.ipc.IPluginOverlayCommandHandler;

/** The GRIB plugin's wind on the map, stepped through its times; the wind cloud's screen with the wind instrument's readings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WindOverlayTest {
    static final String GRIB = "de.dortetia.synovia.overlay.plugin.grib";

    /** The GRIB plugin app's overlay service (status 3: GRIB wind), as it answers over IPC. */
    static class GribPlugin extends IOverlayOp.Stub {
        String sent;
        long sentTime;

        GribPlugin() {
            attachInterface(this, "de.dortetia.synovia.plugin.overlay.IOverlayOp");
        }

        @Override public IBinder asBinder() { return this; }
        @Override public void restartSensor() {}
        @Override public int getStatus() { return 3; }
        @Override public boolean isActive() { return true; }
        @Override public String getDescription() { return "{\"class\":\"de.dortetia.synovia.overlay.grib\",\"usegribplugin\":true}"; }
        @Override public String getLabel() { return "GRIB"; }
        @Override public void showMessage(String message) {}
        @Override public void showTimedMessage(String message, long time) { sent = message; sentTime = time; }
        @Override public void registerHandler(IPluginOverlayCommandHandler h) {}
    }

    @Test
    public void gribWindIsSteppedThroughItsTimesAndTheWindCloudShowsTheInstrument() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GribPlugin plugin = new GribPlugin();
        ComponentName activity = OverlayPluginTest.installPlugin(GRIB, plugin);
        SynoVia main = (SynoVia) LaunchApp.launch();

        // The plugin's GRIB file: a 2 x 2 wind grid at three times, six hours apart.
        PluginWindData grid = new PluginWindData(2, 10);
        grid.sizeX = 2;
        grid.sizeY = 2;
        grid.startTime = 1_700_000_000_000L;
        grid.referenceTime = 6 * 3600_000L;
        grid.endTime = grid.startTime + 2 * grid.referenceTime;
        app.sendBroadcast(new Intent("example.demo.synovia.overlay.grib.data").putExtra("WindGrip", grid).putExtra("dataType", 10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, WindDataManager.getTimeLabels().length);

        // The plugin's screen, chosen in the overlay button's menu, asks to show the GRIB wind.
        shadowOf(LayerTogglesTest.overlayMenu(3)).clickOnItem(1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(activity, started.getComponent());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("showgrib", true));
        shadowOf(Looper.getMainLooper()).idle();
        GribOverlay steps = (GribOverlay) MapFragmentBase.mapContainer;
        // The time panel's buttons leave the map beside them uncovered (the map's tiles, once loaded at the new zoom): the wind shows there.
        int[] beside = new int[2];
        MapFragmentBase.mapView.getLocationInWindow(beside);
        List<Integer> tiles = List.of(Color.rgb(170, 211, 223), Color.rgb(242, 239, 233));
        int p = 0;
        for (int i = 0; i < 50 && !tiles.contains(p); i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            p = LaunchApp.drawScreen(main).getPixel(beside[0] + MapFragmentBase.mapView.getWidth() - 20, beside[1] + MapFragmentBase.mapView.getHeight() / 2);
        }
        assertTrue(Integer.toHexString(p), tiles.contains(p));
        assertEquals(WindDataManager.getTimeLabels()[0], ((TextView) steps.buttonsView.findViewById(R.id.textspinner)).getText().toString());

        // The next time step: the plugin is asked for its wind then.
        steps.buttonsView.findViewById(R.id.imagenext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("example.demo.synovia.overlay.grib.data.update.step", plugin.sent);
        assertEquals(grid.startTime + grid.referenceTime, plugin.sentTime);

        // The wind cloud's screen, the last entry of the plugin list, shows the wind instrument's readings.
        shadowOf(LayerTogglesTest.overlayMenu(3)).clickOnItem(2);
        Intent cloud = shadowOf(main).getNextStartedActivity();
        WindCloudActivity screen = Robolectric.buildActivity(WindCloudActivity.class, cloud).setup().get();
        app.sendBroadcast(new Intent("de.dortetia.synovia.wind.update").putExtra("windspeed", 12.5).putExtra("winddir", 250.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format("%3.1f kts", 12.5), screen.speedText.getText().toString());
        assertEquals("250\u00b0", screen.directionText.getText().toString());

        // A boat of the wind cloud, from the cloud service's broadcast, drawn on the map.
        app.sendBroadcast(new Intent("example.demo.st.cloud").putExtra("Cloud_Data",
                "[{\"id\":\"b1\",\"name\":\"Skipper\",\"lat\":53.5,\"lon\":10.0,\"time\":1700000000,\"twd\":250,\"tws\":12}]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Skipper", WindDataManager.cloudTargets.get("b1").name);
        LaunchApp.drawScreen(main);
    }
}
