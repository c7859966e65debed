/*
 * Handles the confirm button of a position dialog. It reads the text fields and turns them into
 * latitude and longitude according to CoordinateFormatter.precision, then writes them into the
 * destination of the shared MapPoint. On success it dismisses the dialog, redraws the display and
 * posts message -1 to CoordinateFormatter.mapHandler. Any RuntimeException from parsing skips
 * those steps, shows the not-valid text in validate_loc and logs the error.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.files.Logger2;
import app.geo.DestinationPoint;
import app.geo.GeoFormat;
import app.track.MapPoint;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

public class ApplyCoordinatesListener implements DialogInterface.OnClickListener {
	public final EditText firstInput;
	public final EditText secondInput;
	public final MapPoint holder;
	public final EditText extraInput;
	public final View rootView;

	public ApplyCoordinatesListener(EditText firstInput, EditText secondInput, MapPoint holder, EditText extraInput, View rootView) {
		this.firstInput = firstInput;
		this.secondInput = secondInput;
		this.holder = holder;
		this.extraInput = extraInput;
		this.rootView = rootView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		double latitude = 51.05;
		double longitude = -5.15;
		try {
			// Values 0 to 2 read each field as one coordinate. Values 3 to 5 are the UTM and grid
			// formats handled in the switch.
			if (CoordinateFormatter.precision < 3) {
				latitude = CoordinateFormatter.parseCoordinate(0, firstInput.getText().toString().trim());
				longitude = CoordinateFormatter.parseCoordinate(1, secondInput.getText().toString().trim());
			} else {
				PointF p;
				switch (CoordinateFormatter.precision) {
				case 3: // UTM
					String utmNorthing = firstInput.getText().toString().trim();
					String utmEasting = secondInput.getText().toString().trim();
					// Commas become points so that locale-style input such as "612345,5" parses
					// with Double.valueOf.
					utmNorthing = utmNorthing.replace(',', '.');
					utmEasting = utmEasting.replace(',', '.');

					// The first field must hold two parts separated by a space. The part before
					// the space goes to utmToLatLon as its string argument, and the part after it
					// is parsed as a number. Without a space, split[1] throws
					// ArrayIndexOutOfBoundsException, which lands in the catch below.
					String[] split = utmNorthing.split(" ");
					// The returned point carries longitude in x and latitude in y.
					p = GeoFormat.utmToLatLon(Double.valueOf(utmEasting), Double.valueOf(split[1]), split[0], null);
					latitude = p.y;
					longitude = p.x;
					break;
				case 4: // UTM grid
					p = GeoFormat.parseUtmPoint(firstInput.getText().toString().trim(), null);
					latitude = p.y;
					longitude = p.x;
					break;
				case 5: // UK map reference
					// parseGridRef returns latitude at index 0 and longitude at index 1.
					double[] result = GeoFormat.parseGridRef(firstInput.getText().toString().trim());
					latitude = result[0];
					longitude = result[1];
					break;
				}
			}
			// The shared DestinationPoint is changed in place, so any code holding the same object
			// sees the new position.
			DestinationPoint point = holder.destination;
			point.latitude = latitude;
			point.longitude = longitude;
			extraInput.getText().toString();
			// Quit the dialog
			dialog.dismiss();
			// Redraw and notification come after the point is written, so both see the updated
			// position.
			SynoVia.refreshDisplay();
			Message.obtain(CoordinateFormatter.mapHandler, -1).sendToTarget();
		} catch (RuntimeException e) {
			((TextView) rootView.findViewById(R.id.validate_loc)).setText(R.string.not_valid);
			Logger2.logErrorWithException("SynoVia SE", "Convertion problem", e);
		}

	}

}
