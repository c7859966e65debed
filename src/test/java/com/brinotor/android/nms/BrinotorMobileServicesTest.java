/*
 * Walks the chart SDK through the running app in one test. The app is launched, the drawer opened
 * and the chart entry picked, so the main map fragment becomes BrinotorMapFragment and the SDK
 * initialises. The test then moves and taps the chart, tries a sign-in, refreshes the product list
 * and runs a category search. The steps share static state in the main activity and the SDK
 * (mapFragment, the waypoint overlay and the registered listeners), so they rely on this order:
 * the map checks need the fragment swap made first.
 */
package com.brinotor.android.nms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brinotor.android.nms.ui.dialog.SSOLoginFragment;
import app.geo.GeoBounds;
import app.track.Waypoint;
import app.ui.BrinotorMapFragment;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.MapScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chart SDK on the stand-in of its native library (stubs/nmsdk.c). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrinotorMobileServicesTest {

    /**
     * The drawer's Brinotor entry puts the chart map on the main screen: the SDK initialises; the
     * sign-in screen refuses the account, no product is owned, a tide search finds nothing.
     */
    @Test
    public void servicesRunOnTheStandIn() throws Exception {
        // A full launch, as the other screen tests do, so the drawer and the map fragment exist.
        SynoVia main = (SynoVia) LaunchApp.launch();
        main.findViewById(de.dortetia.synovia.sailtimer.R.id.imageDrawer).performClick();
        // Advances the clock in ten 100 ms steps and draws each frame, so the drawer lays out and
        // opens before its entry is clicked.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LaunchApp.drawScreen(main);
        }
        main.findViewById(de.dortetia.synovia.sailtimer.R.id.brinotor).performClick();
        // The 300 ms let the fragment swap and the SDK start-up posted by the click run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(SynoVia.mapFragment instanceof BrinotorMapFragment);
        assertTrue(BrinotorMobileServices.isInitialized());
        // moved to a harbour: the projection's bounds lie around it
        SynoVia.mapFragment.setMapCenterE6(50500000, -1500000);
        GeoBounds bounds = ((BrinotorMapFragment) SynoVia.mapFragment).mapEngine.mBounds;
        assertTrue(bounds.toString(), bounds.north > 50500000 && bounds.south < 50500000 && bounds.west < -1500000 && bounds.east > -1500000);
        // A tap on the chart while a goto waypoint's label is set reaches the overlays, which take it without a crash.
        Waypoint buoy = new Waypoint();
        buoy.name = "Buoy";
        MapFragmentBase.waypointOverlay.setWaypointLocation(buoy);
        View chart = ((BrinotorMapFragment) SynoVia.mapFragment).getMapView();
        // A down and up at the same point make a tap, which goes through the chart view's touch
        // handling to the overlays.
        MapScreenTest.touch(chart, MotionEvent.ACTION_DOWN, 100, 100);
        MapScreenTest.touch(chart, MotionEvent.ACTION_UP, 100, 100);

        // The sign-in fragment is looked up by its tag in the main activity's fragment manager.
        View login = main.getSupportFragmentManager().findFragmentByTag(SSOLoginFragment.kTag).getView();
        ((EditText) login.findViewById(R.id.brinotor_user)).setText("skipper");
        ((EditText) login.findViewById(R.id.brinotor_password)).setText("secret");
        login.findViewById(R.id.brinotor_login).performClick();
        // The status text must be exactly the refusal string, and the user must stay signed out.
        assertEquals(main.getString(R.string.brinotor_login_refused),
                ((TextView) login.findViewById(R.id.brinotor_login_status)).getText().toString());
        assertFalse(BrinotorMobileServices.isBrinotorUserLoggedIn());
        // A second of clock lets any work posted by the refused sign-in finish before the product
        // calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<List<NMSBrinotorProduct>> refreshed = new ArrayList<>();
        // The listener collects each list it is given, so the count shows how often the refresh
        // reported.
        BrinotorMobileServices.setOnRefreshProducts(refreshed::add);
        assertTrue(BrinotorMobileServices.refreshProductsList());
        // One report, already in by the time refreshProductsList returns, holding an empty list
        // because no product is owned.
        assertEquals(1, refreshed.size());
        assertTrue(refreshed.get(0).isEmpty());

        List<NMSEnum.NMSGeoObjectSearchStatus> statuses = new ArrayList<>();
        List<NMSGeoObject> found = new ArrayList<>();
        // Records each status in order and keeps every object that is found.
        BrinotorMobileServices.setOnSearchWithStatus((status, objects) -> {
            statuses.add(status);
            found.addAll(objects);
        });
        BrinotorMobileServices.searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory.NMSSearchCategoryTide);
        // The search reports start then end, with nothing in between, and finds no objects.
        assertEquals(Arrays.asList(NMSEnum.NMSGeoObjectSearchStatus.NMSGeoObjectSearchStart,
                NMSEnum.NMSGeoObjectSearchStatus.NMSGeoObjectSearchEnd), statuses);
        assertTrue(found.isEmpty());
    }
}
