/*
 * Click handler that opens a position entry dialog for a waypoint. It first sets shared static
 * state in CoordinateFormat: an update handler, whether a Google keyboard is the default input
 * method, and the format type from preferences. It then fills the latitude, longitude and altitude
 * fields in that format and labels them for it. A spinner listener reacts to format changes while
 * the dialog is open. OK hands the fields to a coordinate edit listener for the waypoint.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.track.Waypoint;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PositionEditClickListener implements android.view.View.OnClickListener {
	private final Activity activity;
	private final Waypoint waypoint;

	public PositionEditClickListener(Activity activity, int mode, Waypoint wpt) {
		this.activity = activity;
		this.waypoint = wpt;
	}

	@SuppressLint({ "DefaultLocale", "NewApi" })
	@Override
	public void onClick(View v) {
		Activity current = activity;
		Waypoint wpt = waypoint;

		// The static handler is replaced on every click, so only the latest dialog's handler is
		// set.
		CoordinateFormat.handler = new WaypointEntryDialog.PositionUpdateHandler();
		LayoutInflater inflater = (LayoutInflater) current.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(current);
		builder.setCancelable(true);
		builder.setTitle(wpt.name);
		final View positionDialog = inflater.inflate(R.layout.dialog_position_entry, null);
		positionDialog.setMinimumWidth(350);
		String inputMethod = Settings.Secure.getString(current.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		// This is true only when the default keyboard id starts with the Google input method
		// prefix. It later chooses locale-aware altitude text and key filtering.
		CoordinateFormat.enabled = inputMethod != null && inputMethod.startsWith("com.google.android.inputmethod");
		builder.setView(positionDialog);
		builder.setView(positionDialog);
		builder.create();
		// The format type comes from the poseditformat preference, with a default of 0.
		CoordinateFormat.formatType = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getInt("poseditformat", 0);
		EditText latText = positionDialog.findViewById(R.id.lat_edit);
		EditText lonText = positionDialog.findViewById(R.id.lon_edit);
		EditText altText = positionDialog.findViewById(R.id.alt_edit);
		TextView latLabel = positionDialog.findViewById(R.id.lat_view);
		TextView lonLabel = positionDialog.findViewById(R.id.lon_view);
		TextView altLabel = positionDialog.findViewById(R.id.alt_view);
		String[] coords = CoordinateFormat.formatCoordinatePair(wpt.latitude, wpt.longitude, CoordinateFormat.formatType, CoordinateFormat.enabled);
		latText.setText(coords[0]);
		lonText.setText(coords[1]);
		// A "--" latitude triggers a fallback: format 0 becomes the stored format and both fields
		// are refilled in it.
		if (latText.getText().toString().trim().equals("--")) {
			TextView view = positionDialog.findViewById(R.id.validate_loc);
			view.setText(R.string.not_valid);
			CoordinateFormat.formatType = 0;
			String[] defaultCoords = CoordinateFormat.formatCoordinatePair(wpt.latitude, wpt.longitude, CoordinateFormat.formatType, CoordinateFormat.enabled);
			latText.setText(defaultCoords[0]);
			lonText.setText(defaultCoords[1]);
		}
		// Format 3 shows X/Y labels, and formats 4 and 5 use the latitude field alone as Grid and
		// hide the longitude field. Every other format shows Lat/Lon.
		if (CoordinateFormat.formatType == 3) {
			lonLabel.setVisibility(View.VISIBLE);
			lonText.setVisibility(View.VISIBLE);
			latLabel.setText("X");
			lonLabel.setText("Y");
		} else {
			if (CoordinateFormat.formatType == 4 || CoordinateFormat.formatType == 5) {
				latLabel.setText("Grid");
				lonLabel.setVisibility(View.INVISIBLE);
				lonText.setVisibility(View.GONE);
			} else {
				lonLabel.setVisibility(View.VISIBLE);
				lonText.setVisibility(View.VISIBLE);
				latLabel.setText("Lat:");
				lonLabel.setText("Lon:");
			}
		}

		// With that keyboard, altitude accepts digits, minus and the locale's decimal separator,
		// and is formatted in the default locale. Otherwise it uses US formatting with a dot, e.g.
		// 12.34 becomes "12.3".
		if (CoordinateFormat.enabled) {
			altText.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + DecimalFormatSymbols.getInstance().getDecimalSeparator()));
			altText.setText(String.format("%3.1f", wpt.altitude));
		} else {
			altText.setText(String.format(Locale.US, "%3.1f", wpt.altitude));
		}
		Spinner type = positionDialog.findViewById(R.id.wpt_pos_format);
		SpinnerItemListener listener = new SpinnerItemListener(activity, lonLabel, lonText, latLabel, latText, positionDialog, type, wpt);

		type.setOnItemSelectedListener(listener);
		// The spinner starts at the stored format, which may be the fallback 0.
		type.setSelection(CoordinateFormat.formatType);
		TextView validateLoc = positionDialog.findViewById(R.id.validate_loc);
		validateLoc.setText("");
		// OK passes the latitude, longitude and altitude fields and the whole dialog view to the
		// coordinate edit listener for this waypoint.
		builder.setPositiveButton(R.string.ok, new CoordinateEditListener(latText, lonText, wpt, altText, positionDialog));
		builder.setNegativeButton(R.string.cancel, new CancelListener());
		AlertDialog dialogCreated = builder.create();
		dialogCreated.show();
	}
}
