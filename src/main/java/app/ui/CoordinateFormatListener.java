/*
 * Reacts when the user picks a coordinate format in the spinner. It first reshapes the input
 * fields and labels for the new format. It then parses the current text with the format selected
 * before, held in CoordinateFormatter.precision, and rewrites the fields in the new format. Only
 * then does it store the new index as precision and in the "poseditformat" preference. This order
 * is what converts existing input from one format to another. If any step throws a
 * RuntimeException, it falls back to format 0 and refills the fields from the MapPoint's
 * destination.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.QwertyKeyListener;
import android.text.method.TextKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.files.Logger2;
import app.geo.DestinationPoint;
import app.geo.GeoFormat;
import app.settings.EditorCompat;
import app.track.MapPoint;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

public class CoordinateFormatListener implements AdapterView.OnItemSelectedListener {
	public final TextView secondLabel;
	public final EditText secondInput;
	public final TextView firstLabel;
	public final EditText firstInput;
	public final View rootView;
	public final Spinner formatSpinner;
	public final MapPoint holder;

	public CoordinateFormatListener(TextView secondLabel, EditText secondInput, TextView firstLabel, EditText firstInput, View rootView, Spinner formatSpinner, MapPoint newPointHolder) {
		this.secondLabel = secondLabel;
		this.secondInput = secondInput;
		this.firstLabel = firstLabel;
		this.firstInput = firstInput;
		this.rootView = rootView;
		this.formatSpinner = formatSpinner;
		this.holder = newPointHolder;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Values are kept in float precision
		double latitude = 51.05F;
		double longitude = -5.05F;

		try {
			// This switch only changes widgets for the new format pos. The old text is still in
			// the fields when it is parsed below.
			switch (pos) {
			case 3: // UTM
				secondLabel.setVisibility(View.VISIBLE);
				secondInput.setVisibility(View.VISIBLE);
				firstLabel.setText("X");
				secondLabel.setText("Y");
				// Case 3 keeps both fields. The first takes capital letters, and the second takes
				// only plus signs, digits, points and spaces.
				firstInput.setKeyListener(new QwertyKeyListener(TextKeyListener.Capitalize.CHARACTERS, false));
				secondInput.setKeyListener(DigitsKeyListener.getInstance("+0123456789. "));
				secondInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case 4: // UTM grid
				// Formats 4 and 5 use only the first field. The second field is GONE, so it takes
				// no layout space, while its label is INVISIBLE and still keeps its space.
				firstLabel.setText("Grid");
				secondLabel.setVisibility(View.INVISIBLE);
				secondInput.setVisibility(View.GONE);
				firstInput.setKeyListener(new QwertyKeyListener(TextKeyListener.Capitalize.CHARACTERS, false));
				firstInput.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			case 5: // UK map reference
				firstLabel.setText("Grid");
				secondLabel.setVisibility(View.INVISIBLE);
				secondInput.setVisibility(View.GONE);
				firstInput.setKeyListener(new QwertyKeyListener(TextKeyListener.Capitalize.CHARACTERS, false));
				break;

			default:
				secondLabel.setVisibility(View.VISIBLE);
				firstLabel.setText("Lat:");
				secondLabel.setText("Lon:");
				secondInput.setVisibility(View.VISIBLE);
				firstInput.setKeyListener(DigitsKeyListener.getInstance("+-0123456789. "));
				secondInput.setKeyListener(DigitsKeyListener.getInstance("+-0123456789. "));
				// Format 0 gets a signed decimal keyboard, and the other degree formats get the
				// phone keypad. Both keep the digit listener that also allows spaces.
				if (pos == 0) {
					firstInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
					secondInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				} else {
					firstInput.setInputType(InputType.TYPE_CLASS_PHONE);
					secondInput.setInputType(InputType.TYPE_CLASS_PHONE);
				}
				break;
			}

			// Get latitude/longitude from the input fields
			if (CoordinateFormatter.precision < 3) {
				// The float cast rounds each parsed value to float precision before it is
				// formatted again.
				latitude = (float) CoordinateFormatter.parseCoordinate(0, firstInput.getText().toString().trim());
				longitude = (float) CoordinateFormatter.parseCoordinate(1, secondInput.getText().toString().trim());
			} else {
				switch (CoordinateFormatter.precision) {
				case 3:{
					PointF p;
					String utmNorthing = firstInput.getText().toString().trim();
					String utmEasting = secondInput.getText().toString().trim();
					utmNorthing = utmNorthing.replace(',', '.');
					utmEasting = utmEasting.replace(',', '.');

					// The text before the first space goes to utmToLatLon as a string and the rest
					// as a number. A missing space makes split[1] throw, and the catch block then
					// resets to format 0.
					String[] split = utmNorthing.split(" ");
					p = GeoFormat.utmToLatLon(Double.valueOf(utmEasting), Double.valueOf(split[1]), split[0], null);
					latitude = p.y;
					longitude = p.x;
					break;
				}
				case 4:{
					PointF p = GeoFormat.parseUtmPoint(firstInput.getText().toString().trim(), null);
					latitude = p.y;
					longitude = p.x;
					break;
				}
				case 5:
					String ukgrid = firstInput.getText().toString().trim();
					if (ukgrid.equals("--"))
						((TextView) rootView.findViewById(R.id.validate_loc)).setText(R.string.not_valid);
					double[] result = GeoFormat.parseGridRef(ukgrid);
					latitude = (float) result[0];
					longitude = (float) result[1];
					break;
				}
			}

			// Set the input strings according to the new format
			String[] coord = CoordinateFormatter.formatCoordinatePair(latitude, longitude, pos);
			firstInput.setText(coord[0]);
			secondInput.setText(coord[1]);
			((TextView) rootView.findViewById(R.id.validate_loc)).setText("");

			// Set only after a successful conversion, so the next selection parses the fields in
			// this format. The preference keeps the choice for later sessions.
			CoordinateFormatter.precision = pos;
			Context applicationContext = SynoVia.getAppContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt("poseditformat", CoordinateFormatter.precision);
			EditorCompat.applyEditor(prefsEditor);
		} catch (RuntimeException e) {
			((TextView) rootView.findViewById(R.id.validate_loc)).setText(R.string.not_valid);
			Logger2.logErrorWithException("SynoVia SE",
					"Convertion problem", e);
			// Fallback: precision returns to 0 and the spinner is moved to match, which keeps the
			// widget and the stored format in step.
			CoordinateFormatter.precision = 0;
			formatSpinner.setSelection(CoordinateFormatter.precision);
			// Labels and the second field are restored to the latitude/longitude layout, since the
			// failed format may have hidden them.
			secondLabel.setVisibility(View.VISIBLE);
			secondInput.setVisibility(View.VISIBLE);
			firstLabel.setText("Lat:");
			secondLabel.setText("Lon:");
			// The fields are refilled from the stored destination instead of the text that failed
			// to parse, so the user sees the last saved position in format 0.
			DestinationPoint p = holder.destination;
			latitude = p.latitude;
			longitude = p.longitude;
			String[] coord = CoordinateFormatter.formatCoordinatePair(latitude, longitude, CoordinateFormatter.precision);
			firstInput.setText(coord[0]);
			secondInput.setText(coord[1]);
		}
	}

	/**
	 * No selection leaves the fields and the format unchanged.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
