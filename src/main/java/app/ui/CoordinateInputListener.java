/*
 * Moves the shared current waypoint by a typed bearing and distance from a given waypoint, then
 * routes to it and, once routing answers on the handler, saves it and reloads the owner's waypoint
 * list.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import app.geo2.TileMath;
import app.track.Waypoint;
import app.track.WaypointManager;

public class CoordinateInputListener implements DialogInterface.OnClickListener {

	public final WaypointListFragment owner;
	public final EditText input;
	public final EditText lengthInput;
	public final Waypoint position;

	public CoordinateInputListener(WaypointListFragment owner, EditText input, EditText lengthInput, Waypoint position) {
		this.owner = owner;
		this.input = input;
		this.lengthInput = lengthInput;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		double dist;
		double angle;
		Handler replyHandler;
		WaypointManager.addCurrentPosition();
		// A non-numeric field ends the click here with no waypoint change, though the current
		// position was already added above.
		try {
			// get input data
			angle = Float.parseFloat(this.input.getText().toString().trim());
			// Length is divided by 1852, the metres per nautical mile, so 3704 becomes 2.0 before
			// the destination is computed.
			dist = Float.parseFloat(this.lengthInput.getText().toString().trim());
			// calculate waypoint
			PointF newPos = TileMath.destinationPoint(this.position.latitude, this.position.longitude, angle, dist / 1852.0, null);
			// update waypoint object
			WaypointManager.currentWpt.setLatitude(newPos.y);
			// The returned point holds longitude in x and latitude in y.
			WaypointManager.currentWpt.setLongitude(newPos.x);
			replyHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					WaypointManager.updateWaypoint(WaypointManager.currentWpt);
					CoordinateInputListener.this.owner.reloadWaypoints();
				}
			};
			WaypointManager.routeToWaypoint(WaypointManager.currentWpt, replyHandler);
		} catch (NumberFormatException ex) {
		}
	}
}
