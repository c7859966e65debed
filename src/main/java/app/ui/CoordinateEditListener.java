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
import de.dortetia.synovia.sailtimer.R;

/**
 * OK of the waypoint position dialog: reads the fields in the format shown (CoordinateFormat.
 * formatType: 0 to 2 latitude and longitude, 3 UTM, 4 UTM grid, 5 UK map reference) and the
 * altitude, stores them in the waypoint and has the entry dialog show the new position. Text that
 * does not parse leaves the waypoint unchanged and shows "not valid".
 */
public class CoordinateEditListener implements DialogInterface.OnClickListener {
	public final EditText firstInput;
	public final EditText secondInput;
	public final Waypoint waypoint;
	public final EditText altitudeInput;
	public final View rootView;

	public CoordinateEditListener(EditText firstInput, EditText secondInput, Waypoint waypoint, EditText altitudeInput, View rootView) {
		this.firstInput = firstInput;
		this.secondInput = secondInput;
		this.waypoint = waypoint;
		this.altitudeInput = altitudeInput;
		this.rootView = rootView;
	}

	/** Latitude and longitude of the two fields, read in the given format. */
	public static double[] parse(int format, EditText first, EditText second) {
		String a = first.getText().toString().trim();
		if (format < 3)
			return new double[] { CoordinateFormat.parseCoordinate(0, a), CoordinateFormat.parseCoordinate(1, second.getText().toString().trim()) };
		if (format == 5)
			return GeoFormat.parseGridRef(a);
		PointF p;
		if (format == 3) {
			String[] split = a.replace(',', '.').split(" ");
			p = GeoFormat.utmToLatLon(Double.valueOf(second.getText().toString().trim().replace(',', '.')), Double.valueOf(split[1]), split[0], null);
		} else {
			p = GeoFormat.parseUtmPoint(a, null);
		}
		return new double[] { p.y, p.x };
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			double[] position = parse(CoordinateFormat.formatType, firstInput, secondInput);
			double altitude = Double.parseDouble(altitudeInput.getText().toString().trim().replace(',', '.'));
			waypoint.setLatitude(position[0]);
			waypoint.setLongitude(position[1]);
			waypoint.setAltitude(altitude);
			WaypointManager.updateWaypoint(waypoint);
			dialog.dismiss();
			if (CoordinateFormat.handler != null)
				Message.obtain(CoordinateFormat.handler, -1).sendToTarget();
		} catch (RuntimeException e) {
			((TextView) rootView.findViewById(R.id.validate_loc)).setText(R.string.not_valid);
			Logger2.logErrorWithException("SynoVia SE", "Convertion problem", e);
		}
	}
}
