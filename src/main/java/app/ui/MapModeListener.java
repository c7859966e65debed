/*
 * Switches the map between sonar-chart mode and default mode as the switch is checked or
 * unchecked. It builds an edit copy of the map view's current settings, changes only the mode on
 * that copy and applies it back to the same map view.
 */
package app.ui;

import android.widget.CompoundButton;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapSettingsEdit;

import de.dortetia.synovia.SynoVia;

/**
 * Changes map mode based on switch
 */
public class MapModeListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        NMSMapSettings settings = ((BrinotorMapFragment) SynoVia.mapFragment).getMapView().getSettings();
        NMSEnum.NMSMapMode newMode = isChecked ? NMSEnum.NMSMapMode.NMSMapModeSonarCharts :NMSEnum.NMSMapMode.NMSMapModeDefault;
        // Building the edit from the current settings carries every other setting over unchanged.
        NMSMapSettingsEdit settingsEdit = new NMSMapSettingsEdit(settings);
        settingsEdit.setMapMode(newMode);
        ((BrinotorMapFragment) SynoVia.mapFragment).getMapView().setSettings(settingsEdit);
    }
}
