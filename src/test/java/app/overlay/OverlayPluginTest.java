package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import overlay.ipc.IOverlayOp;
import overlay.ipc.IPluginOverlayCommandHandler;
import weather.OverlayBridge;

/** An overlay plugin app, listed in the overlay button's menu, bound at start; it gets the position and sends results for the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayPluginTest {

    /** The plugin app's overlay service (status 4: results for the map), as it answers over IPC. */
    static class UvPlugin extends IOverlayOp.Stub {
        String position;
        IPluginOverlayCommandHandler handler;

        UvPlugin() {
            attachInterface(this, "de.dortetia.synovia.plugin.overlay.IOverlayOp");
        }

        @Override public IBinder asBinder() { return this; }
        @Override public void restartSensor() {}
        @Override public int getStatus() { return 4; }
        @Override public boolean isActive() { return true; }
        @Override public String getDescription() { return "{\"class\":\"uv\"}"; }
        @Override public String getLabel() { return "UV index"; }
        @Override public void showMessage(String message) {}
        @Override public void showTimedMessage(String message, long time) { position = message; }
        @Override public void registerHandler(IPluginOverlayCommandHandler h) { handler = h; }
    }

    /**
     * Installs a plugin app: its activity answers PICK_PLUGIN with the overlay category, and its
     * overlay service is bound the same way. Returns the activity.
     */
    static ComponentName installPlugin(String pkg, IOverlayOp.Stub service) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName activity = new ComponentName(pkg, pkg + ".PluginActivity");
        IntentFilter filter = new IntentFilter("synovia.intent.action.PICK_PLUGIN");
        filter.addCategory("synovia.intent.category.OVERLAY2_PLUGIN");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        Intent bind = new Intent("synovia.intent.action.PICK_PLUGIN").addCategory("synovia.intent.category.OVERLAY2_PLUGIN").setPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(pkg, pkg + ".PluginService"), service);
        return activity;
    }

    @Test
    public void anOverlayPluginGetsThePositionAndItsResultsReachTheMap() throws Exception {
        UvPlugin plugin = new UvPlugin();
        ComponentName activity = installPlugin("org.example.uv", plugin);
        SynoVia main = (SynoVia) LaunchApp.launch();
        // Bound at start, the plugin has the position.
        JSONObject position = new JSONObject(plugin.position);
        assertEquals(SynoVia.getActiveGpsSource().latitude, position.getDouble("lat"), 1e-9);

        // Its results: the text of the map's wind and weather dialog.
        plugin.handler.handleCommand(4, 0, "{\"wpt\":[{\"name\":\"UV\",\"desc\":\"7 high\"}]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UV: 7 high<br/>", OverlayBridge.infoText);

        // The overlay button's menu, "overlay plugins": the plugin app started with the position.
        AlertDialog plugins = LayerTogglesTest.overlayMenu(3);
        assertEquals(3, plugins.getListView().getCount());
        shadowOf(plugins).clickOnItem(1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(activity, started.getComponent());
        assertEquals(SynoVia.getActiveGpsSource().latitude, started.getDoubleExtra("lat", -1), 1e-9);
    }
}
