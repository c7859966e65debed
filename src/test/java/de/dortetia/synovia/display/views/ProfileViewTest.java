package de.dortetia.synovia.display.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import app.dock.DockView;
import app.track.RouteManager;
import app.track.Track;
import app.track.TrackPoint;
import app.track.TrackManager;
import app.ui.TrackListFragment;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.sailtimer.R;

/** The dock's profile panel draws the altitude profile of the route, or of the track that the track list shows. */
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
        // The panel of a route tapped on the map, while the profile has no points: a touch on it sets no position.
        SynoVia.mapFragment.onTrackSelected(route.id);
        activity.onContextItemSelected(new RoboMenuItem(R.id.dock_profile));
        shadowOf(Looper.getMainLooper()).idle();
        DockFragment.dockView.profileView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 10, 0));
        assertEquals(0, RouteManager.routePosition);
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

    /** "Show profile" in the track list returns to the main screen, whose dock draws that track's profile. */
    @Test
    public void showProfileInTheTrackListShowsItInTheDock() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        // The first start's one-time switch of the profile panel to the AIS list is behind us (a
        // dock left over from an earlier test in this JVM may have seen the first start's settings).
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("useaisdock", false).commit();
        long id = TrackManager.createTrack(false);
        double[] altitudes = {12, 30, 18};
        for (int i = 0; i < altitudes.length; i++) {
            TrackPoint p = new TrackPoint();
            p.latitude = 54.0 + 0.01 * i;
            p.longitude = 10.0;
            p.altitude = altitudes[i];
            p.altitudeValid = true;
            p.accuracy = 5;
            p.timestamp = 1_700_000_000_000L + i * 60_000L;
            TrackManager.addPoint(activity, id, p, null);
        }
        activity.findViewById(R.id.track).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ListsTabActivityFragment lists = Robolectric.buildActivity(ListsTabActivityFragment.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TrackListFragment) lists.currentFragment).showProfile(TrackManager.tracks.indexOf(TrackManager.findTrack(id)));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(lists).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        DockView dock = DockFragment.dockView;
        dock.refreshValues();
        LaunchApp.drawScreen(activity);
        assertEquals(id, dock.profileView.getTrackData().id);
        assertEquals(2, dock.profileView.pointCount);
        assertEquals(12, dock.profileView.minValue);
        assertEquals(30, dock.profileView.maxValue);
    }
}
