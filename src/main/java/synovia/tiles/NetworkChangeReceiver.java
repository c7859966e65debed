/*
 * Recomputes the shared NetworkState.connected flag from the active network whenever it receives a
 * broadcast with extras. When a connection is found, it creates PositionUploader.tracker if it is
 * missing, then starts a QueueDrainer on a new thread.
 */
package synovia.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import app.track.PositionUploader;
import app.track.QueueDrainer;
import app.track.TrackDatabase;

public class NetworkChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Bundle extras = intent.getExtras();

		// Intents without extras leave the flag unchanged.
		if(extras != null)
		{
			// The flag is reset first, so a missing or disconnected network reads as offline.
			NetworkState.connected = false;
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if(netInfo != null && netInfo.isConnected())
			{
				NetworkState.connected = true;
			}
			if(NetworkState.connected == true)
			{//jetzt mal die Queue abarbeiten
				// es kann auch sein, dass das tracker-Objekt noch nicht angelegt wurde
				if(PositionUploader.tracker == null)
					PositionUploader.tracker = new TrackDatabase(context);
				if(PositionUploader.tracker != null)
				{
					// Each broadcast that finds a connection starts another drainer thread.
					QueueDrainer drainer = new QueueDrainer();
					Thread t = new Thread(drainer);
					t.start();
				}
			}
		}
	}


}
