package app.ui;

import android.content.DialogInterface;

import app.track.Track;
import app.track.TrackContract;
import app.track.TrackDatabase;
import app.track.TrackManager;

public class ResetClickListener implements DialogInterface.OnClickListener {

		public ResetClickListener(TrackListFragment host) {
		this.host = host;
	}


			@Override
			public void onClick(DialogInterface dialog, int which) {
		// remove the tracks of type 0 from the list and the database
		if (TrackManager.tracks != null) {
			TrackManager.tracks.clear();

			TrackManager.selectedIndex = -1;
			TrackManager.activeTrackId = -1;
			TrackManager.activeTrack = null;

			// delete from database
			TrackDatabase db = TrackManager.database;
			// Only rows with type_id 0 are deleted, from tracks, points and extensions alike.
			// Other track types stay.
			db.database.delete(
					Track.CONTENT_URI,
					"type_id=0",
					null);
			db.database.delete(TrackContract.trackPointsUri,
					"type_id=0",
					null);
			db.database.delete(TrackContract.extensionUri,
					"type_id=0",
					null);

			TrackManager.clearFilter();
		}

		// fetch selected index
		this.host.selectedId = TrackManager.selectedIndex;
		// update list item selection and list view
		this.host.listView.setItemChecked((int) this.host.selectedId, true);
		this.host.adapter.notifyDataSetChanged();
	}

		public final TrackListFragment host;
}
