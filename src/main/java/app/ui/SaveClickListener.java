/*
 * Confirm handler of a waypoint dialog. It turns the text fields into latitude and longitude
 * according to CoordinateFormat.formatType, reads the height, stores all of it in the target
 * Waypoint and saves it through WaypointManager. It then dismisses the dialog, redraws and posts
 * -1 to CoordinateFormat.handler. If the position cannot be parsed, nothing is saved, and the
 * not-valid text is shown and logged instead.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.files.Logger2;
import app.geo.GeoFormat;
import app.track.Waypoint;
import app.track.WaypointManager;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

public class SaveClickListener implements DialogInterface.OnClickListener {
	public final EditText latInput;
	public final EditText lonInput;
	public final Waypoint target;
	public final EditText heightInput;
	public final View rootView;

	public SaveClickListener(EditText latInput, EditText lonInput, Waypoint target, EditText heightInput, View rootView) {
		this.latInput = latInput;
		this.lonInput = lonInput;
		this.target = target;
		this.heightInput = heightInput;
		this.rootView = rootView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		double latitude = 51.05;
		double longitude = -5.15;
		try {
			if (CoordinateFormat.formatType < CoordinateFormat.FORMAT_UTM_DECI) {
				// parseCoordinate turns spaces into colons and commas into points before
				// Location.convert, e.g. "10 15 27" becomes "10:15:27", which gives 10.2575. It
				// throws for a latitude outside ±90 or a longitude outside ±180.
				latitude = CoordinateFormat.parseCoordinate(0, latInput.getText().toString().trim());
				longitude = CoordinateFormat.parseCoordinate(1, lonInput.getText().toString().trim());
			} else {
				PointF p;
				switch (CoordinateFormat.formatType) {
				case (CoordinateFormat.FORMAT_UTM_DECI):
					String utmNorthing = latInput.getText().toString().trim();
					String utmEasting = lonInput.getText().toString().trim();
					utmNorthing = utmNorthing.replace(',', '.');
					utmEasting = utmEasting.replace(',', '.');

					// The text before the first space goes to utmToLatLon as a string and the rest
					// as a number. A missing space makes split[1] throw, and the outer catch
					// reports it.
					String[] split = utmNorthing.split(" ");
					p = GeoFormat.utmToLatLon(Double.valueOf(utmEasting), Double.valueOf(split[1]), split[0], null);
					latitude = p.y;
					longitude = p.x;
					break;
				case (CoordinateFormat.FORMAT_UTM):
					p = GeoFormat.parseUtmPoint(latInput.getText().toString().trim(), null);
					latitude = p.y;
					longitude = p.x;
					break;
				case (CoordinateFormat.FORMAT_UK_MAPREF):
					double[] result = GeoFormat.parseGridRef(latInput.getText().toString().trim());
					latitude = result[0];
					longitude = result[1];
					break;
				}
			}
			target.setLatitude(latitude);
			target.setLongitude(longitude);
			// Update height
			String heightStr = heightInput.getText().toString().trim();
			heightStr = heightStr.replace(',', '.');
			// Height has its own catch. A blank or invalid height keeps the old altitude, and the
			// position is still saved.
			try {
				target.altitude = Float.valueOf(heightStr);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			WaypointManager.updateWaypoint(target);

			// Quit the dialog
			dialog.dismiss();
			SynoVia.refreshDisplay();
			Message.obtain(CoordinateFormat.handler, -1).sendToTarget();
		} catch (RuntimeException e) {
			((TextView) rootView.findViewById(R.id.validate_loc)).setText(R.string.not_valid);
			Logger2.logErrorWithException("SynoVia SE", "Convertion problem", e);
		}
	}

}
