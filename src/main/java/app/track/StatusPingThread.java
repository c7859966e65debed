package app.track;

public class StatusPingThread extends Thread {
	@Override
	public void run() {
		// remove all stored points of type 6
		if (TrackManager.database != null) {
			TrackManager.database.database.delete(
					TrackContract.trackPointsUri,
					"type_id=6", null);
		}
	}
}
