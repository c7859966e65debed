package app.ui;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.settings.EditorCompat;
import app.track.Waypoint;
import de.dortetia.synovia.sailtimer.R;

/**
 * Format spinner of the waypoint position dialog: lays the fields out for the chosen format (3
 * UTM uses X and Y, 4 and 5 one grid field, the others latitude and longitude), converts what they
 * hold from the format shown before, and keeps the choice under "poseditformat". Text that does
 * not convert falls back to format 0 with the waypoint's stored position.
 */
public class SpinnerItemListener implements AdapterView.OnItemSelectedListener {
	public final Activity activity;
	public final TextView secondLabel;
	public final EditText secondInput;
	public final TextView firstLabel;
	public final EditText firstInput;
	public final View rootView;
	public final Spinner formatSpinner;
	public final Waypoint waypoint;

	public SpinnerItemListener(Activity activity, TextView secondLabel, EditText secondInput, TextView firstLabel, EditText firstInput, View rootView, Spinner formatSpinner, Waypoint waypoint) {
		this.activity = activity;
		this.secondLabel = secondLabel;
		this.secondInput = secondInput;
		this.firstLabel = firstLabel;
		this.firstInput = firstInput;
		this.rootView = rootView;
		this.formatSpinner = formatSpinner;
		this.waypoint = waypoint;
	}

	public final void layout(int format) {
		boolean grid = format == 4 || format == 5;
		secondLabel.setVisibility(grid ? View.INVISIBLE : View.VISIBLE);
		secondInput.setVisibility(grid ? View.GONE : View.VISIBLE);
		firstLabel.setText(format == 3 ? "X" : grid ? "Grid" : "Lat:");
		secondLabel.setText(format == 3 ? "Y" : "Lon:");
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (pos == CoordinateFormat.formatType)
			return;
		TextView validate = (TextView) rootView.findViewById(R.id.validate_loc);
		try {
			double[] position = CoordinateEditListener.parse(CoordinateFormat.formatType, firstInput, secondInput);
			String[] coord = CoordinateFormat.formatCoordinatePair(position[0], position[1], pos, CoordinateFormat.enabled);
			layout(pos);
			firstInput.setText(coord[0]);
			secondInput.setText(coord[1]);
			validate.setText("");
			CoordinateFormat.formatType = pos;
			EditorCompat.applyEditor(PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("poseditformat", pos));
		} catch (RuntimeException e) {
			validate.setText(R.string.not_valid);
			CoordinateFormat.formatType = 0;
			layout(0);
			String[] coord = CoordinateFormat.formatCoordinatePair(waypoint.latitude, waypoint.longitude, 0, CoordinateFormat.enabled);
			firstInput.setText(coord[0]);
			secondInput.setText(coord[1]);
			formatSpinner.setSelection(0);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
