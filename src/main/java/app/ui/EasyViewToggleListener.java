/*
 * Switches the map's easy view with the checkbox by copying the current map settings into an edit,
 * setting the flag to the checked state and applying it to the map view.
 */
package app.ui;

import android.widget.CompoundButton;

import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapSettingsEdit;

import de.dortetia.synovia.SynoVia;

public class EasyViewToggleListener implements
		CompoundButton.OnCheckedChangeListener {
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		NMSMapSettings settings = ((BrinotorMapFragment) SynoVia.mapFragment)
				.getMapView().getSettings();
		NMSMapSettingsEdit edit = new NMSMapSettingsEdit(settings);
		edit.setEasyViewEnabled(isChecked);
		((BrinotorMapFragment) SynoVia.mapFragment).getMapView().setSettings(
				edit);
	}
}
