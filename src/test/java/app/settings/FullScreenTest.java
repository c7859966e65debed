package app.settings;

import static app.settings.SettingsTest.choose;
import static app.settings.SettingsTest.openPane;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;
import de.dortetia.synovia.display.MapFragmentBase;

/** Full screen, the screen orientation and keeping the screen on, chosen in the display settings. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {
	@Test
	public void displaySettingsTurnFullScreenOrientationAndScreenLight() throws Exception {
		SynoVia main = (SynoVia) LaunchApp.launch();
		assertTrue(main.getSupportActionBar().isShowing());

		PreferenceFragmentCompat display = openPane(main, 2).currentFragment;
		choose(display.findPreference("keeplight"), true);
		assertTrue(MapFragmentBase.containerView.getKeepScreenOn());
		choose(display.findPreference("rotation"), "portrait");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		choose(display.findPreference("fullscreen"), true);
		// Back on the main screen when the settings close, the system resumes it.
		main.onPostResume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(main.getSupportActionBar().isShowing());
		assertEquals(View.GONE, main.mapContainer.getVisibility());
		// The dock drops to the bottom in place of the button bar, and the map fills the screen above it.
		View map = main.findViewById(R.id.map_fragment), dock = main.findViewById(R.id.dock_fragment);
		assertEquals(((View) dock.getParent()).getHeight(), dock.getBottom());
		assertEquals(dock.getTop(), map.getHeight());

		choose(display.findPreference("fullscreen"), false);
		main.onPostResume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(main.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, main.mapContainer.getVisibility());
	}
}
