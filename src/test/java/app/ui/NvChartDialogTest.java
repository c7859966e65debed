/*
 * Checks that a chart key refused by a local registration server changes nothing. The server's URL
 * is stored in preferences before launch so the app sends its requests there. The test records the
 * stored key rows and tile sources first, then runs the status query and the registration from the
 * preference dialog. It finally compares both counts against their starting values.
 */
package app.ui;

import static app.settings.SettingsTest.openPane;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.register.RefusingRegistrationServer;
import app.register.RegistrationClient;
import app.track.MapManager;
import app.track.NvChartRecord;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

/** The NV chart key's status query and registration, refused by the registration server, unlock no chart. */
@RunWith(RobolectricTestRunner.class)
public class NvChartDialogTest {

	private static int storedKeys() {
		// The cursor is queried straight from the database with an empty selection, so every
		// stored key row is counted.
		try (Cursor keys = MapManager.mapDatabase.database.query(NvChartRecord.CONTENT_URI, null, "", null, "_id")) {
			// A null cursor is counted as zero keys.
			return keys == null ? 0 : keys.getCount();
		}
	}

	/** Taps a button of the dialog and waits for the server's answer to show. */
	private static String answer(AlertDialog dialog, int button) throws InterruptedException {
		dialog.findViewById(button).performClick();
		// The server answers off the main thread, so the loop polls for up to about 5 s (100 × 50
		// ms), idling the looper each time. It stops once the placeholder "...." is replaced. If
		// no answer arrives in time, the placeholder itself is returned.
		for (int i = 0; i < 100 && NvChartDialog.statusView.getText().toString().equals("...."); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return NvChartDialog.statusView.getText().toString();
	}

	@Test
	public void refusedKeyUnlocksNothing() throws Exception {
		RefusingRegistrationServer server = new RefusingRegistrationServer();
		server.start();
		// The edit uses commit, which writes synchronously, so the URL is stored before launch
		// reads the preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("nvc_server", server.url()).commit();
		SynoVia main = (SynoVia) LaunchApp.launch();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		int keys = storedKeys();
		// A null tile source list counts as zero, so the later comparison also holds if the list
		// stays null.
		int sources = MapManager.tileSources == null ? 0 : MapManager.tileSources.size();

		openPane(main, 3).currentFragment.findPreference("nvchart").performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.cd_edit)).setText("ABCD-EFGH-IJKL-MNOP");
		// The status query, then the registration.
		assertTrue(answer(dialog, R.id.button1).contains("State Registration refused"));
		// The status query leaves the server's 403 in the client's last state.
		assertEquals(403, RegistrationClient.lastState.resultCode);
		assertTrue(answer(dialog, R.id.button2).contains("Result 403"));
		// The refused registration carries no payload, so nothing is unlocked.
		assertEquals(null, RegistrationClient.lastState.payload);
		assertEquals(sources, MapManager.tileSources == null ? 0 : MapManager.tileSources.size());
		assertEquals(keys, storedKeys());
		server.shutdown();
	}
}
