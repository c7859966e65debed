/*
 * Drives the map's depth-area setting from a seek bar: every progress change, from the user or
 * not, labels the bar with the value and the depth unit name and writes the value into the map
 * view's settings.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapSettingsEdit;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

public class DepthAreaSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	public final TextView label;

	public DepthAreaSeekBarListener(TextView label) {
		this.label = label;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progressChanged,
			boolean fromUser) {
		NMSMapSettings settings = ((BrinotorMapFragment) SynoVia.mapFragment)
				.getMapView().getSettings();
		NMSEnum.NMSDepthUnit unit = settings.getDepthUnit();
		// The unit name is the entry of entryvalues_list_depthmeasure at the current unit's
		// ordinal, so that array must follow NMSDepthUnit order; progress 10 gives "10 " plus that
		// entry.
		String unitName = BaseDialog2.hostActivity.getResources()
				.getStringArray(R.array.entryvalues_list_depthmeasure)[unit
				.ordinal()];
		this.label.setText(progressChanged + " " + unitName);

		// The setting is changed through an edit built from the current settings and then applied.
		NMSMapSettingsEdit edit = new NMSMapSettingsEdit(settings);
		edit.setDepthAreas(progressChanged);
		((BrinotorMapFragment) SynoVia.mapFragment).getMapView().setSettings(edit);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
