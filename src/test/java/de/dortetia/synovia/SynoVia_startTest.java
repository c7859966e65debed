package de.dortetia.synovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.settings.AppSettings;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

/** The launcher forwards its launch to SynoVia, whose main screen then holds the map view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SynoVia_startTest {

    @Test
    public void launcherForwardsToTheMainScreenWithTheMap() throws Exception {
        Activity activity = LaunchApp.launch();

        assertTrue(activity instanceof SynoVia);
        // SynoVia records the launch it handled (action and data) before it clears its intent.
        assertEquals(Intent.ACTION_MAIN + " null", AppSettings.getString(activity, "last_intent_str", ""));
        View map = MapFragmentBase.mapView;
        assertTrue(map.isShown());
        View parent = map;
        while (parent.getParent() instanceof View && parent.getId() != R.id.map_fragment) parent = (View) parent.getParent();
        assertSame(activity.findViewById(R.id.map_fragment), parent);
        // It loads the tiles of the online map that maps.xml lists first.
        assertTrue(LaunchApp.tilesServed.get() > 0);
    }
}
