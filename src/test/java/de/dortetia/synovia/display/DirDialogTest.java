/*
 * Opens DirDialog through Robolectric with intent extras in a fresh temporary folder. Each test
 * reads the list adapter's rows, taps a row or the Select button, and checks the result code and
 * the RESULT_PATH extra that the dialog sets.
 */
package de.dortetia.synovia.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/** The file and folder picker that the import and settings screens start. */
@RunWith(RobolectricTestRunner.class)
public class DirDialogTest {
	/**
	 * TemporaryFolder makes a new folder before each test and deletes it afterwards, so each
	 * listing holds only the entries that the test creates.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DirDialog open(Intent intent) {
		ActivityController<DirDialog> controller = Robolectric.buildActivity(DirDialog.class, intent);
		// setup() runs create, start and resume, so the list is filled before the test reads it.
		return controller.setup().get();
	}

	/** Only folders and files with a filtered ending are listed; a tap on a file returns its path. */
	@Test
	public void picksFilteredFile() throws Exception {
		File dir = folder.newFolder("import");
		new File(dir, "sub").mkdir();
		// The upper-case ending is still listed below, so the filter ignores case. The filter
		// drops notes.txt, and the dialog leaves out .hidden.gpx for its leading dot even though
		// its ending matches.
		new File(dir, "route.GPX").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		new File(dir, ".hidden.gpx").createNewFile();
		Intent intent = new Intent().putExtra("START_PATH", dir.getPath())
				.putExtra("FORMAT_FILTER", new String[] { "gpx", "kml" });
		DirDialog dialog = open(intent);

		ListView list = dialog.getListView();
		// Rows come as the parent entry, then folders with a trailing slash, then files; so index
		// 2, tapped next, is route.GPX.
		assertEquals(Arrays.asList("..", "sub/", "route.GPX"), names(list));
		shadowOf(list).performItemClick(2);

		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(new File(dir, "route.GPX").getAbsolutePath(),
				shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
	}

	/** A tap on a folder opens it; with CAN_SELECT_DIR the Select button returns the folder shown. */
	@Test
	public void picksFolder() throws Exception {
		File dir = folder.newFolder("maps");
		File sub = new File(dir, "charts");
		sub.mkdir();
		// START_PATH names a file that does not exist; the dialog still opens in that file's
		// folder, as the next assertion checks.
		Intent intent = new Intent().putExtra("START_PATH", new File(dir, "missing.kap").getPath())
				.putExtra("CAN_SELECT_DIR", true);
		DirDialog dialog = open(intent);

		assertEquals(dir, dialog.currentDir);
		// Row 1 is the first row after "..", here the only subfolder, charts.
		shadowOf(dialog.getListView()).performItemClick(1);
		assertEquals(sub, dialog.currentDir);
		// Select returns currentDir, which after the click is the subfolder, not the start folder.
		dialog.findViewById(de.dortetia.synovia.sailtimer.R.id.select).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(sub.getAbsolutePath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
	}

	/**
	 * Collects the adapter's items in order; the cast expects each row item to be a String.
	 */
	private static java.util.List<String> names(ListView list) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add((String) list.getAdapter().getItem(i));
		return names;
	}
}
