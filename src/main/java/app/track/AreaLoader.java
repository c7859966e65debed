/*
 * Loads every stored track into TrackManager2's static state on a background thread, then restores
 * the last selected area from shared preferences. TrackManager2's loaded, loadComplete and loading
 * flags bracket the work. The handler gets an empty message 0 only when nothing threw. This thread
 * leaves loaded false; setting it is up to whoever handles the message.
 */
package app.track;

import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;

import app.files.Logger2;
import app.settings.AppSettings;

import de.dortetia.synovia.SynoVia;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class AreaLoader extends Thread {
	public final Handler handler;

	public AreaLoader(TrackManager2 trackManager2, String name, Handler handler) {
		super(name);
		this.handler = handler;
	}

	@Override
	public void run() {
		// Lowest priority lets the database read yield the CPU to the UI and other threads.
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		TrackManager2.loaded = false;
		TrackManager2.loadComplete = false;
		TrackManager2.loading = true;
		boolean success = true;
		try {
			// The cast needs getAllTracks to return an ArrayList. Any other list type throws
			// ClassCastException, which the generic catch turns into a failed load.
			TrackManager2.tracks = (ArrayList<Track>) TrackManager2.database.getAllTracks();
			// A value of -1 in either preference means nothing was stored.
			TrackManager2.currentTrackId = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getLong("lastareaid", -1);
			TrackManager2.currentTrackIndex = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getLong("lastareaselection", -1);
			int trackCount = TrackManager2.tracks.size();

			/* restore the last selected area; an out-of-range selection falls back to the
			 * first entry */
			if (TrackManager2.currentTrackIndex != -1 && trackCount > 0) {
				// A stored index of 5 with 3 tracks becomes 0, while 2 stays 2.
				TrackManager2.currentTrackIndex = (TrackManager2.currentTrackIndex >= trackCount) ? 0 : TrackManager2.currentTrackIndex;
				Track t = TrackManager2.tracks.get((int) TrackManager2.currentTrackIndex);
				// Only the selected track gets its points loaded here.
				TrackManager2.database.loadTrackPoints(t, 0, false);
				TrackManager2.tracks.set((int) TrackManager2.currentTrackIndex, t);
				TrackManager2.currentTrackHolder = new TrackSegmentRef(t, 1);
				// The id taken from the holder replaces the one read from preferences and is
				// persisted again.
				TrackManager2.currentTrackId = TrackManager2.currentTrackHolder.getId();
				AppSettings.setLastAreaId(SynoVia.getAppContext(), TrackManager2.currentTrackId);
			}
		} catch (ConcurrentModificationException e) {
			success = false;
			Logger2.logError("SynoVia", "Areas load " + e);
		} catch (Exception e) {
			success = false;
			Logger2.logError("SynoVia", "Areas load " + e);
		}
		if (success)
			handler.sendEmptyMessage(0);
		// Cleared on both success and failure, so a failed load never leaves loading stuck at
		// true.
		TrackManager2.loading = false;
	}
}
