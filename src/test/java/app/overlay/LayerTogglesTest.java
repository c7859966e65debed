/*
 * Drives the overlay button's list dialog through Robolectric and checks each effect by sampling
 * one screen pixel. overlayMenu clicks the button, idles the main looper so the dialog shows,
 * picks an item, idles again and returns the latest dialog, which is the menu itself if the item
 * opened nothing new. mapPixel samples 20 px in from the map view's bottom-left corner, in window
 * coordinates, and each later sample is compared with the first one, taken under default settings.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.AppSettings;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.MapFragmentBase;

/** The layers and night mode switched in the overlay button's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerTogglesTest {

    /** The overlay button's menu and the item chosen in it; the dialog that it opens, if any. */
    static AlertDialog overlayMenu(int item) {
        DockFragment.dockView.overlayButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static int mapPixel() {
        int[] at = new int[2];
        MapFragmentBase.mapView.getLocationInWindow(at);
        return LaunchApp.drawScreen(SynoVia.mapFragment.getActivity()).getPixel(at[0] + 20, at[1] + MapFragmentBase.mapView.getHeight() - 20);
    }

    @Test
    public void layersAndNightModeFromTheOverlayButton() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        int tile = mapPixel();

        // "Visibility": the map off hides its tiles; waypoints and waypoint groups exclude each other.
        AppSettings.setWptVisible(activity, false);
        AppSettings.setWptGrpVisible(activity, true);
        AlertDialog visibility = overlayMenu(0);
        // Item 6 toggles the map; it is clicked again further down so the tiles return before the
        // pixel is compared with the first sample.
        shadowOf(visibility).clickOnItem(6);
        assertFalse(AppSettings.isMapVisible(activity));
        assertNotEquals(tile, mapPixel());
        shadowOf(visibility).clickOnItem(0);
        assertTrue(AppSettings.isWptVisible(activity));
        assertFalse(AppSettings.isWptGrpVisible(activity));
        shadowOf(visibility).clickOnItem(6);
        visibility.dismiss();
        assertEquals(tile, mapPixel());

        // "Night mode" (checked off before): the map turns dark red.
        overlayMenu(4);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("nightmode", false));
        int night = mapPixel();
        // Night mode must cut green below 60% of its day value while red stays within 3, e.g. a
        // day green of 200 must fall under 120.
        assertTrue(Color.green(night) < Color.green(tile) * 0.6);
        assertEquals(Color.red(tile), Color.red(night), 3);
    }
}
