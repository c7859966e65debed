/*
 * Drives the track list under Robolectric. Each test launches the app, creates and names a track
 * through TrackManager, and clicks the drawer's track entry. It then builds the started
 * ListsTabActivityFragment, whose current fragment is the TrackListFragment under test. Context
 * menu choices go straight to onContextItemSelected, and dialogs are accepted through their
 * positive button, with the main looper idled afterwards so that posted work runs. Work done on
 * named background threads is awaited by joining those threads before the database, the active
 * track or the photo's EXIF are checked.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.track.Track;
import app.track.TrackContract;
import app.track.TrackManager;
import app.track.TrackPoint;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.sailtimer.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

/** The track list that the drawer opens: show, edit and delete, and geotag photos. */
@RunWith(RobolectricTestRunner.class)
public class TrackListFragmentTest {
	/**
	 * Gives each test its own directory for the photo folder; JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by openListWithTrack, so every helper below needs that call first.
	 */
	private Activity main;
	private TrackListFragment fragment;

	/** Starts the app, adds a named track and opens the track list from the drawer. */
	private long openListWithTrack(String name) throws Exception {
		// Starts the app afresh; the track is created after launch so that it is the newest one in
		// TrackManager.
		main = LaunchApp.launch();
		long id = TrackManager.createTrack(false);
		Track track = TrackManager.findTrack(id);
		track.name = name;
		// Without this update the new name stays in memory only, and the list, which the asserts
		// read through the database, would not show it.
		TrackManager.database.updateTrack(track);
		main.findViewById(R.id.track).performClick();
		// The drawer click only records the intent; building the activity from it is what actually
		// opens the list.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ListsTabActivityFragment lists = Robolectric.buildActivity(ListsTabActivityFragment.class, intent).setup().get();
		// Idling lets the activity's posted fragment transaction run, so currentFragment is set
		// before it is cast.
		shadowOf(Looper.getMainLooper()).idle();
		fragment = (TrackListFragment) lists.currentFragment;
		return id;
	}

	/**
	 * Scans the adapter for the track's id and returns its position, or -1 when the track is not
	 * listed.
	 */
	private int rowOf(long id) {
		ListView list = fragment.listView;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Track) list.getAdapter().getItem(i)).id == id)
				return i;
		return -1;
	}


	/**
	 * Accepts the newest dialog and idles so the handler's posted updates land before the caller
	 * asserts.
	 */
	private static AlertDialog confirm() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** The row shows the stored name; Edit saves a new name to the database; Delete removes the track. */
	@Test
	public void showsEditsAndDeletesTrack() throws Exception {
		long id = openListWithTrack("Elbe trip");
		int row = rowOf(id);
		// A null convertView makes the adapter inflate a fresh row, whose text the next line
		// reads.
		View rowView = fragment.listView.getAdapter().getView(row, null, fragment.listView);
		// The name is the first line of the row text, and more lines follow it, hence startsWith
		// with the newline.
		assertTrue(((TextView) rowView.findViewById(R.id.textoben)).getText().toString().startsWith("Elbe trip\n"));

		fragment.onContextItemSelected(RouteListFragment2Test.contextItem(2, row));
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) edit.findViewById(R.id.name_edit)).setText("Elbe trip 2");
		confirm();
		assertEquals("Elbe trip 2", TrackManager.database.findTrack(id).name);

		// The count is taken before the delete so that the list can be shown to shrink by exactly
		// one.
		int count = fragment.listView.getAdapter().getCount();
		fragment.onContextItemSelected(RouteListFragment2Test.contextItem(1, row));
		confirm();
		assertNull(TrackManager.database.findTrack(id));
		assertEquals(count - 1, fragment.listView.getAdapter().getCount());
		// The deleted track, the last one made, no longer takes the new points: the first one does.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("TrackM.sel-Thread"))
				thread.join(5000);
		// The join above waits up to 5 s for the thread that picks the next track; a name that
		// matches no thread leaves nothing to wait for.
		assertEquals(TrackManager.tracks.get(0).id, TrackManager.activeTrack.getId());
	}

	/** Sync pictures: a photo taken during the track gets the position of the next fix in its EXIF and as a tag. */
	@Test
	public void geotagsPhotoTakenDuringTrack() throws Exception {
		long id = openListWithTrack("Photo walk");
		// Starting an hour back puts all three fixes and the photo time in the past.
		long start = System.currentTimeMillis() - 3_600_000L;
		Track track = TrackManager.findTrack(id);
		for (int i = 0; i < 3; i++) {
			TrackPoint point = new TrackPoint();
			point.latitude = 53.5 + i * 0.01;
			point.longitude = 9.9;
			point.altitude = 12;
			// Fixes at 0, 10 and 20 minutes after start, at latitudes 53.50, 53.51 and 53.52.
			point.timestamp = start + i * 600_000L;
			point.sequence = i + 1;
			track.points.add(point);
		}
		// pointCount is kept equal to the three points added above.
		track.pointCount = 3;
		File photos = folder.newFolder("DCIM");
		File photo = new File(photos, "p1.jpg");
		javax.imageio.ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// 900 000 ms puts the photo 15 minutes in, between the second and third fix, so the next
		// fix is the one at 20 minutes, latitude 53.52.
		photo.setLastModified(start + 900_000L);
		// The sync reads the photo folder from picturepath, and pic_add_gps turns on writing the
		// position.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("picturepath", photos.getPath())
				.putBoolean("pic_add_gps", true).commit();

		// Item 13 on the track's row starts the picture sync.
		fragment.onContextItemSelected(RouteListFragment2Test.contextItem(13, rowOf(id)));
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("TrackManager Pic--Thread"))
				thread.join(5000);

		double[] latLon = new ExifInterface(photo.getPath()).getLatLong();
		assertEquals(53.52, latLon[0], 1e-4);
		assertEquals(9.9, latLon[1], 1e-4);
		// The sync also stores the photo's absolute path as the value of a row in the extension
		// table for this track.
		try (Cursor cursor = TrackManager.database.database.query(TrackContract.extensionUri, null,
				"track_id=" + id + " AND trkext_id=4", null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(photo.getAbsolutePath(), cursor.getString(cursor.getColumnIndexOrThrow("trkext_value")));
		}
	}
}
