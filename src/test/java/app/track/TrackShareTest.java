/*
 * Records a two-point track and opens the track list from the drawer. It exports that track
 * through the list's save dialog as TCX, with sending turned on. The export runs off the main
 * thread, so the test polls the list activity's started intents until a chooser appears. The
 * stream URI of the wrapped ACTION_SEND intent is then read through the content resolver to check
 * the file's format and its content.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.TrackListFragment;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.sailtimer.R;

/** A track exported from the track list's save dialog in the chosen format and shared by ACTION_SEND. */
@RunWith(RobolectricTestRunner.class)
public class TrackShareTest {

    @Test
    public void sharesTheTrackInTheChosenFormat() throws Exception {
        Activity main = LaunchApp.launch();
        // A track recorded in the app, which also offers IGC for it.
        long id = TrackManager.createTrack(true);
        long t0 = 1_700_000_000_000L;
        // The flag is set only around the two addPoint calls, so the points go in while a
        // recording runs, and it is cleared again before startTrack.
        SynoVia.trackRecording = true;
        TrackManager.addPoint(main, id, TrackRecorderTest.fix(50.000, 8.000, 100, t0), null);
        TrackManager.addPoint(main, id, TrackRecorderTest.fix(50.001, 8.001, 120, t0 + 10_000), null);
        SynoVia.trackRecording = false;
        TrackManager.startTrack(main, id, null);
        // Under Robolectric the click only records the started intent, so the lists activity is
        // built from it by hand.
        main.findViewById(R.id.track).performClick();
        Intent lists = shadowOf(main).getNextStartedActivity();
        ListsTabActivityFragment activity = Robolectric.buildActivity(ListsTabActivityFragment.class, lists).setup().get();
        // Idling lets the list fill before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        TrackListFragment fragment = (TrackListFragment) activity.currentFragment;
        // The list may hold earlier tracks, so the row is found by comparing ids.
        int row = 0;
        while (((Track) fragment.listView.getAdapter().getItem(row)).id != id)
            row++;

        // The save dialog: format TCX (the entry after IGC), send afterwards, share.
        fragment.exportTrack(row, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.format_to)).setSelection(5);
        ((CheckBox) dialog.findViewById(R.id.send_mail)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 100 times at 50 ms, about 5 s, idling the looper each round. Any intent that
        // is not the chooser is dropped, and the next one is taken.
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
            // the app may start other screens meanwhile; the share goes through the chooser
            if (started != null && !Intent.ACTION_CHOOSER.equals(started.getAction()))
                started = null;
        }
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's own authority.
        assertEquals("com.example.tracker.sailtimer", stream.getAuthority());
        assertTrue(stream.getPath(), stream.getPath().endsWith(".tcx"));
        String file;
        // Reading through the content resolver shows the URI resolves to the written file, not
        // only that its name ends in .tcx.
        try (InputStream in = main.getContentResolver().openInputStream(stream)) {
            file = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(file, file.contains("<TrainingCenterDatabase"));
        // The second point's latitude, 50.001, shows that the track's points were written.
        assertTrue(file, file.contains("<LatitudeDegrees>50.001"));
    }
}
