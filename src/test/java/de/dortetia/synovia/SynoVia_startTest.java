package de.dortetia.synovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.settings.AppSettings;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;
import de.dortetia.synovia.sailtimer.SynoVia_sailtimer;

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

    /** The sail timer's entry asks for storage too when only location is granted, and waits for the answer. */
    @Test
    public void sailTimerEntryAsksForMissingStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SynoVia_sailtimer entry = Robolectric.buildActivity(SynoVia_sailtimer.class).create().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(entry).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(entry.isFinishing());
    }
}
