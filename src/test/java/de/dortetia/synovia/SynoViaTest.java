package de.dortetia.synovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.ui.BigViewFragment;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.sailtimer.R;

/** Job 3: the main screen holds its dock; the toolbar switches to the info tab and back, and the drawer opens the lists. */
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
}
