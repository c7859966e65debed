package de.dortetia.synovia.sailtimer.mapplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;

import app.mapplugin.ui.ChartBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** The chart loader lists the bundles whose map plugin app is installed from a store. */
@RunWith(RobolectricTestRunner.class)
public class PluginMainActivityTest {

    @Test
    public void listsOnlyBundlesOfInstalledMapPlugins() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // the UK plugin, installed from a store; the New Zealand one sideloaded (no installer)
        for (String pkg : new String[]{"de.example.synovia.mapplugin.st.uk", "de.example.synovia.mapplugin.st.nz"}) {
            ComponentName plugin = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(plugin);
            IntentFilter filter = new IntentFilter("synovia.intent.action.PICK_PLUGIN");
            filter.addCategory("synovia.intent.category.MAP_PLUGIN");
            pm.addIntentFilterForActivity(plugin, filter);
        }
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("de.example.synovia.mapplugin.st.uk", "com.android.vending");

        ActivityController<PluginMainActivity> controller = Robolectric.buildActivity(PluginMainActivity.class).setup();
        // Left and come back to: the list is built anew, not added to.
        controller.pause().stop().restart().resume();
        PluginMainActivity activity = controller.get();

        assertEquals(1, activity.adapter.getGroupCount());
        ChartBundle bundle = (ChartBundle) activity.adapter.getGroup(0);
        assertEquals("United Kingdom", bundle.title);
        assertEquals(1, activity.expandableListView.getExpandableListAdapter().getGroupCount());
    }
}
