/*
 * Builds the display settings pane from display_prefs and binds a click handler to each of its
 * dialog and screen items. onClick looks an item up by its key and runs a Runnable when it is
 * tapped, and start supplies a Runnable that opens another settings activity. The colour and boat
 * items read their current values from AppSettings and show a dialog; on OK they write the new
 * values through prefs() and EditorCompat. Import runs in two steps: load_prefs opens the file
 * picker for request 112, and onActivityResult imports the chosen file.
 */
package settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.settings.AppSettings;
import app.settings.EditorCompat;
import app.track.LaylineCalculator;
import app.ui.ColorPickerDialog;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DirDialog;
import de.dortetia.synovia.prefs.AISPrefs;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.SpeedPrefs;
import de.dortetia.synovia.prefs.TrackPicturePrefs;
import de.dortetia.synovia.sailtimer.R;

/**
 * The display pane of the settings screen, the same screen as DisplayPrefs: track and route
 * colours, pictures, AIS, distance rings, boat data, speed calculation, and the export and import
 * of all preferences. Items that open a dialog write straight to the default shared preferences.
 */
public class GeneralPrefsFragment extends PreferenceFragmentCompat {

	/** Request 112: the preferences file picked for import. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
			// The picker hands back the chosen file's path as the RESULT_PATH extra.
			GPSPrefs.importPrefsXml(SynoVia.getAppContext(), data.getExtras().getString("RESULT_PATH"));
			Toast.makeText(SynoVia.getAppContext(), "Import Prefs", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.display_prefs);
		onClick("color_track_prefs", new Runnable() {
			public void run() {
				// Each colour item opens the picker with its stored colour and saves the choice
				// under its own key, trackcolor2 or routecolor2.
				pickColor(AppSettings.getTrackColor(getActivity()), R.string.trackcolor_list_title, "trackcolor2");
			}
		});
		onClick("color_route_prefs", new Runnable() {
			public void run() {
				pickColor(AppSettings.getRouteColor(getActivity()), R.string.routecolor_list_title, "routecolor2");
			}
		});
		onClick("picture_prefs", start(TrackPicturePrefs.class));
		onClick("ais_prefs", start(AISPrefs.class));
		onClick("calculatespeed", start(SpeedPrefs.class));
		onClick("save_prefs", new Runnable() {
			public void run() {
				// Export needs no file choice; only import goes through the picker and
				// onActivityResult.
				GPSPrefs.exportPrefs(SynoVia.getAppContext());
				Toast.makeText(SynoVia.getAppContext(), "Export Prefs", Toast.LENGTH_LONG).show();
			}
		});
		onClick("load_prefs", new Runnable() {
			public void run() {
				Intent intent = new Intent(getActivity(), DirDialog.class);
				// Restricts the picker to xml files and to choosing a file rather than a folder,
				// starting in the import directory.
				intent.putExtra("FORMAT_FILTER", new String[] { "xml" });
				intent.putExtra("START_PATH", AppSettings.getImportDir(SynoVia.getAppContext()));
				intent.putExtra("CAN_SELECT_DIR", false);
				intent.putExtra("CAN_SELECT_FILE", true);
				// The settings activity passes the result of request 112 back to this pane.
				getActivity().startActivityForResult(intent, 112);
			}
		});
		onClick("distancering_prefs", new Runnable() {
			public void run() {
				showDistanceRingDialog();
			}
		});
		onClick("boat_prefs", new Runnable() {
			public void run() {
				showBoatDialog();
			}
		});
		onClick("boat_messureprefs", new Runnable() {
			public void run() {
				showBoatMeasureDialog();
			}
		});
	}

	/**
	 * The key must name a preference in display_prefs, since findPreference returns null for an
	 * unknown key. Returning true tells the preference that the click is handled.
	 */
	public final void onClick(String key, final Runnable action) {
		findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				action.run();
				return true;
			}
		});
	}

	/**
	 * Returns a Runnable instead of starting the activity at once, so the activity opens only when
	 * the bound item is tapped.
	 */
	public final Runnable start(final Class<?> activity) {
		return new Runnable() {
			public void run() {
				startActivity(new Intent(getActivity(), activity));
			}
		};
	}

	public final void pickColor(int color, int title, final String key) {
		new ColorPickerDialog().createDialog(getActivity(), color, title, new ColorPickerDialog.ColorPickListener() {
			@Override
			public void onColorSelected(int id) {
				// A chosen colour is stored as an int under the given key; cancelling leaves the
				// stored value unchanged.
				EditorCompat.applyEditor(prefs().edit().putInt(key, id));
			}

			@Override
			public void onCancel() {
			}
		}).show();
	}

	public final SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
	}

	/** Ring count 1 to n, spacing 50 m (or ft) steps, stored as DisplayPrefs stores them. */
	public final void showDistanceRingDialog() {
		Context ctx = getActivity();
		View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_distance_ring, null);
		final CheckBox use = (CheckBox) view.findViewById(R.id.checkUse);
		final TextView sizeText = (TextView) view.findViewById(R.id.textLift);
		final TextView distText = (TextView) view.findViewById(R.id.textSink);
		final SeekBar size = (SeekBar) view.findViewById(R.id.seekBarSize);
		final SeekBar dist = (SeekBar) view.findViewById(R.id.seekBarDist);
		final RadioGroup unit = (RadioGroup) view.findViewById(R.id.radioGroupDistance);
		use.setChecked(AppSettings.isShowDistanceRing(ctx));
		((RadioButton) unit.getChildAt(AppSettings.getDistanceRingUnit(ctx))).setChecked(true);
		SeekBar.OnSeekBarChangeListener labels = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sizeText.setText("" + (size.getProgress() + 1));
				// Both labels are recomputed from both bars, whichever one moved. For example,
				// distance progress 3 reads "200 m" and size progress 0 reads one ring.
				distText.setText((50 + dist.getProgress() * 50) + " " + (unit.getCheckedRadioButtonId() == R.id.radioButtonFeet ? "ft" : "m"));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		// The listeners are attached before the stored values are set, so setProgress updates the
		// labels.
		size.setOnSeekBarChangeListener(labels);
		dist.setOnSeekBarChangeListener(labels);
		size.setProgress(AppSettings.getDistanceRingSize(ctx) - 1);
		dist.setProgress((AppSettings.getDistanceRingDistance(ctx) - 50) / 50);
		// Fills in the labels when setProgress changed nothing, as with one ring or 50 spacing:
		// the bars then stay at progress 0 and no callback fires.
		labels.onProgressChanged(size, size.getProgress(), false);
		new AlertDialog.Builder(ctx).setTitle(R.string.distancering_title).setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saves the bar positions back in their stored form, size progress plus
						// one and 50 per distance step. This is the inverse of the conversion done
						// when the dialog opened.
						EditorCompat.applyEditor(prefs().edit().putBoolean("showdistancering", use.isChecked())
								.putInt("distanceringsize", size.getProgress() + 1)
								.putInt("distanceringdistance", 50 + dist.getProgress() * 50)
								.putInt("distanceringunit", unit.getCheckedRadioButtonId() == R.id.radioButtonFeet ? 1 : 0));
					}
				}).show();
	}

	/** Best angle (kept between 20 and 89), best speed (above 1), polar data; both numbers must parse. */
	public final void showBoatDialog() {
		Context ctx = getActivity();
		View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_boatpref, null);
		final EditText angle = (EditText) view.findViewById(R.id.dir_edit);
		final EditText speed = (EditText) view.findViewById(R.id.speed_edit);
		final EditText polarFile = (EditText) view.findViewById(R.id.polar_edit);
		final CheckBox usePolar = (CheckBox) view.findViewById(R.id.usePolar);
		final CheckBox genPolar = (CheckBox) view.findViewById(R.id.genPolar);
		angle.setText("" + AppSettings.getBoatBestAngle(ctx));
		speed.setText("" + AppSettings.getBoatBestSpeed(ctx));
		polarFile.setText(AppSettings.getPolarFile(ctx));
		usePolar.setChecked(AppSettings.isUsePolarData(ctx));
		genPolar.setChecked(AppSettings.isGenPolarData(ctx));
		new AlertDialog.Builder(ctx).setTitle(R.string.boatsetting).setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// If either number fails to parse, the catch below drops the whole
							// edit, so the polar settings are not saved either.
							float bestAngle = Float.parseFloat(angle.getText().toString().trim());
							float bestSpeed = Float.parseFloat(speed.getText().toString().trim());
							SharedPreferences.Editor ed = prefs().edit();
							// The bounds are exclusive, and an out-of-range value is only skipped.
							// An angle of 20 or 89 keeps the stored angle, while the other fields
							// are still saved.
							if (bestAngle > 20 && bestAngle < 89)
								ed.putFloat("boatbestangle", bestAngle);
							if (bestSpeed > 1)
								ed.putFloat("boatbestspeed", bestSpeed);
							ed.putBoolean("usepolardata", usePolar.isChecked()).putBoolean("genpolardata", genPolar.isChecked())
									.putString("polarfile", polarFile.getText().toString());
							EditorCompat.applyEditor(ed);
							// Called after the edits are handed to EditorCompat, so that the
							// layline calculator picks up the changed boat values.
							LaylineCalculator.loadSettings();
						} catch (NumberFormatException e) {
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** Length above width and 1, width above 1, height above 0.5, draft above 0.1; all must parse. */
	public final void showBoatMeasureDialog() {
		Context ctx = getActivity();
		View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_boatmessure, null);
		final EditText lengthEdit = (EditText) view.findViewById(R.id.length_edit);
		final EditText widthEdit = (EditText) view.findViewById(R.id.width_edit);
		final EditText heightEdit = (EditText) view.findViewById(R.id.height_edit);
		final EditText draftEdit = (EditText) view.findViewById(R.id.draft_edit);
		lengthEdit.setText("" + AppSettings.getBoatLength(ctx));
		widthEdit.setText("" + AppSettings.getBoatWidth(ctx));
		heightEdit.setText("" + AppSettings.getBoatHeight(ctx));
		draftEdit.setText("" + AppSettings.getBoatDraft(ctx));
		new AlertDialog.Builder(ctx).setTitle(R.string.boatsetting).setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// If any of the four fields fails to parse, all four are discarded.
							float length = Float.parseFloat(lengthEdit.getText().toString().trim());
							float width = Float.parseFloat(widthEdit.getText().toString().trim());
							float height = Float.parseFloat(heightEdit.getText().toString().trim());
							float draft = Float.parseFloat(draftEdit.getText().toString().trim());
							SharedPreferences.Editor ed = prefs().edit();
							// Width is saved only under the same length-above-width check. With
							// length 10 and width 12 neither is stored, while height and draft
							// still are if they are in range.
							if (length > width && length > 1)
								ed.putFloat("boat_length", length);
							if (length > width && width > 1)
								ed.putFloat("boat_width", width);
							// Height is compared with the double 0.5 and draft with the float
							// 0.1f; a value at or below its limit keeps the stored setting.
							if (height > 0.5)
								ed.putFloat("boat_height", height);
							if (draft > 0.1f)
								ed.putFloat("boat_draft", draft);
							EditorCompat.applyEditor(ed);
						} catch (NumberFormatException e) {
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
