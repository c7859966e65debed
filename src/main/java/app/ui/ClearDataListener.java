/*
 * Confirm handler that clears the in-memory track lists and deletes rows of type ids 2, 3 and 4
 * from the track, point and extension tables. It then empties the owning fragment's list.
 */
package app.ui;

import android.content.DialogInterface;

import app.overlay.TrackOverlay;
import app.track.Track;
import app.track.TrackContract;
import app.track.TrackDatabase;
import app.track.TrackManager2;

/**
 * Delete all tracks and surfaces.
 */
public class ClearDataListener implements DialogInterface.OnClickListener {
	public final AreaListFragment owner;

	public ClearDataListener(AreaListFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// The selection is reset first because the list it indexes is emptied at the end.
		owner.selectedPosition = -1;
		// When TrackManager2.tracks is null, the database is left untouched and only the adapter
		// is cleared.
		if (null != TrackManager2.tracks) {
			// Delete all existing tracks and surfaces
			TrackManager2.tracks.clear();
			// -1 marks that no track is current, and the holder is dropped so that it does not
			// keep a deleted track.
			TrackManager2.currentTrackIndex = -1;
			TrackManager2.currentTrackId = -1;
			TrackManager2.currentTrackHolder = null;
			TrackDatabase db = TrackManager2.database;
			// For each type id, rows with that type_id are deleted from all three tables: tracks,
			// track points and extensions.
			db.database.delete(Track.CONTENT_URI, "type_id=2", null);
			db.database.delete(TrackContract.trackPointsUri, "type_id=2", null);
			db.database.delete(TrackContract.extensionUri, "type_id=2", null);
			db.database.delete(Track.CONTENT_URI, "type_id=4", null);
			db.database.delete(TrackContract.trackPointsUri, "type_id=4", null);
			db.database.delete(TrackContract.extensionUri, "type_id=4", null);
			db.database.delete(Track.CONTENT_URI, "type_id=3", null);
			db.database.delete(TrackContract.trackPointsUri, "type_id=3", null);
			db.database.delete(TrackContract.extensionUri, "type_id=3", null);

			TrackOverlay track = TrackManager2.storage;
			if (null != track)
				track.tracks.clear();
			TrackManager2.loadComplete = false;
		}
		// notifyDataSetChanged makes the list view redraw with no rows.
		owner.areaAdapter.clear();
		owner.areaAdapter.notifyDataSetChanged();
	}
}
