/*
 * Runnable that logs an outgoing message as a type 1 row with an empty number in the SMS reports
 * table, then passes the message and flag to PositionUploader.fetchResponseCode. On any response
 * other than -1, it deletes the stored message that findMessageByType(1) returns. The
 * TrackDatabase lives in the shared PositionUploader.tracker field and is created on first use.
 */
package app.track;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class SmsLogTask implements Runnable {
	public final String message;
	public final Context context;
	public final boolean flag;
	
	@Override
	public void run() {
		String assignedNumber = "";
		// The time is taken once, before the insert and the upload call.
		long time = System.currentTimeMillis();
		if (PositionUploader.tracker == null)
			PositionUploader.tracker = new TrackDatabase(context);
		if (PositionUploader.tracker != null) {
			DatabaseProvider2 provider = PositionUploader.tracker.database;
	        Uri   pathUri  = SmsTracker.REPORTS_URI;
	        ContentValues values = new ContentValues();
	        values.put("type", 1);
	        values.put("number", assignedNumber);
	        values.put("message", message);
	        values.put("time", time);
	        provider.insert(pathUri, values);
			// A result of -1 keeps the stored type 1 message, while any other value removes it.
			int response = PositionUploader.fetchResponseCode(message, flag);
			if(response != -1) {
				if (PositionUploader.tracker == null)
					PositionUploader.tracker = new TrackDatabase(context);
				WaypointRecord midrec = PositionUploader.tracker.findMessageByType(1);
				if (midrec != null)
					PositionUploader.tracker.deleteMessage(midrec.id);
			}
		}
	}
	
	public SmsLogTask(String message, Context context, boolean retry) {
		this.message = message;
		this.context = context;
		this.flag = retry;
	}
}
