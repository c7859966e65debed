package app.track;

/**
 * Sends queued type 1 messages one by one. Each is deleted only after it is sent, so a failure
 * keeps it and the rest queued.
 */
public class QueueDrainer implements Runnable
{
	public void run()
	{
		WaypointRecord rec;
		while((rec = PositionUploader.tracker.findMessageByType(1)) != null )
		{
			int responseCode = -1;
			responseCode = PositionUploader.fetchResponseCode(rec.message, true);
			if(responseCode == -1)
			{
				// stop draining when sending a queued message fails
				return;
			}
			// otherwise move on
			PositionUploader.tracker.deleteMessage(rec.id);
		}
	}
}
