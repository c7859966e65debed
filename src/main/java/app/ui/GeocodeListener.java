/*
 * Click handler that geocodes the waypoint dialog's description text. If an address is found, it
 * stores the coordinates on the waypoint and shows them on the position button.
 */
package app.ui;

import android.location.Address;
import android.view.View;

import synovia.tiles.GeoUtils;
import app.track.Waypoint;

import java.util.List;

public class GeocodeListener implements android.view.View.OnClickListener {
	private final Waypoint waypoint;

	public GeocodeListener(Waypoint wpt) {
		this.waypoint = wpt;
	}

	@Override
	public void onClick(View v) {
		List<Address> addresses = GeoUtils.geocodeAddress(WaypointEntryDialog.descriptionView.getText()
				.toString(), 1);
		String loc = null;
		// Only the first result is used; with no result, nothing is changed.
		if (!addresses.isEmpty()) {
			Address address = addresses.get(0);
			loc = "" + address.getLatitude();
			loc = loc + ";" + address.getLongitude();
		}
		if (loc == null) {
			return;
		}
		String[] coords = loc.split(";");
		try {
			// The coordinates pass through a string and Float, so they are rounded to float
			// precision before being stored as doubles.
			double latitude = Float.valueOf(coords[0]).floatValue();
			double longitude = Float.valueOf(coords[1]).floatValue();
			waypoint.setLatitude(latitude);
				waypoint.setLongitude(longitude);
			WaypointEntryDialog.positionButton.setText(coords[0] + "\n" + coords[1]);
		} catch (NumberFormatException e) {

		}
	}
}
