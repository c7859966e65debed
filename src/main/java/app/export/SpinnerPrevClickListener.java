/*
 * Moves the GRIB spinner back one step unless it is at position 0, where a click does nothing; the
 * selection change reaches the spinner's item-selected listener.
 */
package app.export;

import android.view.View;

public class SpinnerPrevClickListener implements View.OnClickListener {
  public final GribOverlay panel;
      
  public SpinnerPrevClickListener(GribOverlay panel)
    {
      this.panel = panel;
    }
      
  @Override
  public void onClick(View view)
    {
      //go back one time step in GRIB list
      if (panel.spinner.getSelectedItemPosition() - 1 > -1) {
        panel.spinner.setSelection(panel.spinner.getSelectedItemPosition() - 1, true);
      }
    }
}
