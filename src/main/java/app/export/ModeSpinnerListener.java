/*
 * Reacts to a choice in the GRIB time-step spinner. The label always shows the chosen step's name,
 * and only a change from panel.gribIndex selects the new wind step, records it, marks wind data
 * for refresh and redraws the display.
 */
package app.export;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;

import app.track.WindDataManager;

public class ModeSpinnerListener implements AdapterView.OnItemSelectedListener {
  public final GribOverlay panel;
  public final TextView label;
      
  public ModeSpinnerListener(GribOverlay panel, TextView label)
    {
      this.panel = panel;
      this.label = label;
    }
       
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
      label.setText(panel.gribNames[pos]);
      // Reselecting the current step only updates the label.
      if (pos != panel.gribIndex) {
        WindDataManager.selectStep(pos);
        panel.gribIndex = pos;
        WindDataManager.needsRefresh = true;
        SynoVia.refreshDisplay();
      }
    }
  @Override
  public void onNothingSelected(AdapterView<?> parent) {}
}
