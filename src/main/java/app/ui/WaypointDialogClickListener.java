/*
 * Places a waypoint from a bearing and distance typed into a dialog. The current position is first
 * added as a waypoint. WaypointManager.currentWpt is then moved to the point at that bearing and
 * distance from the navigation position, and the list is reloaded.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.widget.EditText;

import app.track.Waypoint;
import app.track.WaypointManager;

import de.dortetia.synovia.SynoVia;

import app.geo2.TileMath;

public class WaypointDialogClickListener implements DialogInterface.OnClickListener {
	public final WaypointListFragment owner;
	public final EditText bearingField;
	public final EditText distanceField;

	public WaypointDialogClickListener(WaypointListFragment owner, EditText bearingField, EditText distanceView) {
		this.owner = owner;
		this.bearingField = bearingField;
		this.distanceField = distanceView;
	}

	@Override
	public void onClick(DialogInterface pDlg, int pWichtButton) {
         //Take current pos as waypoint in list
    	WaypointManager.addCurrentPosition();
		
    // The position was added before parsing, so an empty or invalid field still leaves that
    // waypoint at the current position; the NumberFormatException is swallowed.
    try {
		String bearingStr = bearingField.getText().toString();
		String distStr = distanceField.getText().toString();

		double bearing = Float.parseFloat(bearingStr.trim());
		double distance = Float.parseFloat(distStr.trim());
		// Converts metres to nautical miles at 1852 m each: 3704 becomes 2.0.
		distance /= 1852;
		double lat = SynoVia.getNavData().getLatitude();
		double lon = SynoVia.getNavData().getLongitude();
		PointF result = TileMath.destinationPoint(lat, lon, bearing, distance, null);
		Waypoint wpt = WaypointManager.currentWpt;
		if (wpt != null) {
			wpt.setLatitude(result.y);
			WaypointManager.currentWpt.setLongitude(result.x);
			WaypointManager.updateWaypoint(WaypointManager.currentWpt);
			owner.reloadWaypoints();
		}
    }
    catch(NumberFormatException nfe)
    {
    }
}
}
