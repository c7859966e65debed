/*
 * Handles a choice made in the route editor's save dialog. For list items 0 to 2 it stores the
 * owner's route points as a new track named after the current time. Every choice then closes the
 * dialog and returns the map to its plain state.
 */
package app.export;

import android.content.DialogInterface;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import app.track.TrackManager2;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class SaveClickListener implements DialogInterface.OnClickListener {
	public final RouteEditView owner;

	public SaveClickListener(RouteEditView owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if ((which == 0 || which == 1 || which == 2))
		{
			SimpleDateFormat format = new SimpleDateFormat(
					"'A'yyMMddHHmm");
			Date date = new Date(System.currentTimeMillis());
			String filename = format.format(date);

			// The item index becomes the track type as which + 2, so item 0 gives 2 and item 2
			// gives 4. Points are appended only when createTrack did not return -1.
			long id = TrackManager2.createTrack(filename, which + 2);
			if (id != -1)
			{
				TrackManager2.appendPoints(owner.route.trackPoints);
			}
		}
		dialog.dismiss();
		
		SynoVia.gotoState = 0;
		SynoVia.forwardToMap(0);
		owner.panel.setVisibility(View.INVISIBLE);
		SynoVia.refreshDisplay();
	}
}
