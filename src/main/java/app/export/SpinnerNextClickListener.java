/*
 * Moves the GRIB spinner one step forward when a later step exists, and the selection change
 * reaches the spinner's item-selected listener; on the last step a click does nothing.
 */
package app.export;

import android.view.View;

public class SpinnerNextClickListener implements View.OnClickListener {
  public final GribOverlay panel;
      
  public SpinnerNextClickListener(GribOverlay panel)
    {
      this.panel = panel;
    }
      
  @Override
  public void onClick(View view)
    {
      //advance GRIB time step by one
      if (panel.spinner.getSelectedItemPosition() + 1 < panel.spinner.getCount()) {
        panel.spinner.setSelection(panel.spinner.getSelectedItemPosition() + 1, true);
      }
    }
}
