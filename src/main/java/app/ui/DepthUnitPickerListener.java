/*
 * Opens a single-choice dialog of depth units on click, with the unit given at construction
 * preselected. Choosing a row writes the new unit into the map view's settings, updates the map
 * fragment's unit label and closes the dialog; cancel only closes it.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapSettingsEdit;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

public class DepthUnitPickerListener implements View.OnClickListener {

	public final Activity activity;
	public final NMSEnum.NMSDepthUnit unit;

	public DepthUnitPickerListener(Activity inActivity, NMSEnum.NMSDepthUnit inUnit) {
		this.activity = inActivity;
		this.unit = inUnit;
	}

	@Override
	public void onClick(View arg) {
		final Activity act = this.activity;
		AlertDialog.Builder ab = new AlertDialog.Builder(act);
		ab.setIcon(R.drawable.icon);
		ab.setTitle(R.string.dock_gps_depth_label);
		String[] arr = act.getResources().getStringArray(R.array.entries_list_depthmeasure);
		ab.setNegativeButton("cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int whichButton) {
						dlg.dismiss();
					}
				});
		// The preselected row is the enum ordinal, so entries_list_depthmeasure has to list the
		// units in NMSDepthUnit order.
		ab.setSingleChoiceItems(arr, this.unit.ordinal(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface iDialog,
							int item) {
						// Rows 0, 1 and 2 map to meters, feet and fathoms; any other row keeps the
						// meters default.
						NMSEnum.NMSDepthUnit newUnit = NMSEnum.NMSDepthUnit.NMSDepthUnitMeters;
						switch (item) {
						case 0:
							newUnit = NMSEnum.NMSDepthUnit.NMSDepthUnitMeters;
							break;
						case 1:
							newUnit = NMSEnum.NMSDepthUnit.NMSDepthUnitFeet;
							break;
						case 2:
							newUnit = NMSEnum.NMSDepthUnit.NMSDepthUnitFathoms;
							break;
						}
						NMSMapSettings settings = ((BrinotorMapFragment) SynoVia.mapFragment)
								.getMapView().getSettings();
						// Current settings are copied into an edit, changed and applied; the label
						// update afterwards receives the raw row index, not the enum value.
						NMSMapSettingsEdit edit = new NMSMapSettingsEdit(settings);
						edit.setDepthUnit(newUnit);
						((BrinotorMapFragment) SynoVia.mapFragment).getMapView()
								.setSettings(edit);
						((BrinotorMapFragment) SynoVia.mapFragment).updateDepthUnitLabel(item);
						iDialog.dismiss();
					}
				});
		ab.show();
	}

}
