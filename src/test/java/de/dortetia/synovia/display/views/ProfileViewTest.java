package de.dortetia.synovia.display.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import app.dock.DockView;
import app.track.RouteManager;
import app.track.Track;
import app.track.TrackPoint;
import app.track.TrackManager;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.sailtimer.R;

/** Job 39: the dock's profile panel draws the altitude profile of the route. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileViewTest {

    @Test
    public void theProfilePanelDrawsTheRoutesAltitudes() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        // The profile of the selected track, else of the route; no track is recorded here.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("profileview_list", "1").commit();
        TrackManager.activeTrack = null;
        RouteManager.createRoute("Pass");
        Track route = RouteManager.getCurrentRoute();
        double[] altitudes = {400, 500, 450, 580};
        for (int i = 0; i < altitudes.length; i++) {
            TrackPoint p = new TrackPoint();
            p.latitude = 47.0 + 0.01 * i;
            p.longitude = 11.0;
            p.altitude = altitudes[i];
            p.altitudeValid = true;
            route.addPoint(p);
        }

        activity.onContextItemSelected(new RoboMenuItem(R.id.dock_profile));
        DockFragment.showDock();
        DockView dock = DockFragment.dockView;
        dock.refreshValues();
        shadowOf(Looper.getMainLooper()).idle();
        LaunchApp.drawScreen(activity);
        ProfileView profile = dock.profileView;
        assertSame(route, profile.getTrackData());
        // Drawn across the dock.
        assertEquals(dock.getWidth(), profile.getWidth());
        // Each point after the first is a step of the line, between the lowest and highest altitude.
        assertEquals(3, profile.pointCount);
        assertEquals(400, profile.minValue);
        assertEquals(580, profile.maxValue);
    }
}
