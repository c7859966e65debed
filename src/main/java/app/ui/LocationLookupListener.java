package app.ui;

import android.view.View;

import synovia.tiles.GeoUtils;
import app.track.Waypoint;

public class LocationLookupListener implements android.view.View.OnClickListener {
	private final Waypoint waypoint;

	public LocationLookupListener(Waypoint wpt) {
		this.waypoint = wpt;
	}

	@Override
	public void onClick(View v) {
		// Replaces the description text with the reverse-geocoded address of the waypoint, passing
		// the current text along. The lookup runs on its own thread; the text is set on the UI thread.
		new Thread() {
			public void run() {
				final String address = GeoUtils.reverseGeocode(waypoint.latitude, waypoint.longitude, WaypointEntryDialog.descriptionView.getText()
						.toString());
				WaypointEntryDialog.descriptionView.post(new Runnable() {
					public void run() {
						WaypointEntryDialog.descriptionView.setText(address);
					}
				});
			}
		}.start();
	}
}
