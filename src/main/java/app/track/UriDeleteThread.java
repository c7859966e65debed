package app.track;

import android.net.Uri;

import app.files.Logger2;

/**
 * Deletes all rows at SmsTracker.REPORTS_URI. Failures are logged, not rethrown.
 */
public class UriDeleteThread extends Thread {
	
	public UriDeleteThread() {
		super();
	}
	
	public void run() {
		
		// delete all records for the reports URI
		try {
			TrackDatabase db = SmsTracker.sender;
			Uri uri = SmsTracker.REPORTS_URI;
			
			db.database.delete(uri, null, null);
			db.database.delete(uri, null, null);			
		} catch (Exception e) {
			Logger2.logError("error", e.getLocalizedMessage());
		}
		
	}
}
