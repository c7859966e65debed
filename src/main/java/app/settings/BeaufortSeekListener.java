/*
 * Keeps two labels in step with a Beaufort seek bar: each move shows the level as "n Bft" and the
 * matching wind speed, formatted for the display mode given at construction.
 */
package app.settings;

import android.widget.SeekBar;
import android.widget.TextView;

import de.dortetia.synovia.prefs.RoutingPrefs;
import app.geo.GeoFormat;

public class BeaufortSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final TextView bftLabel;
    public final int mode;
    public final TextView valueText;

    public BeaufortSeekListener(RoutingPrefs context, TextView bftLabel, int mode, TextView speedValue) {
        this.bftLabel = bftLabel;
        this.mode = mode;
        valueText = speedValue;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        bftLabel.setText((int) (1.0F * (float) value) + " Bft");
        // The bar's progress is taken as the Beaufort level itself and converted to a speed by
        // GeoFormat.beaufortSpeed before formatting.
        String result = GeoFormat.formatWindSpeed(GeoFormat.beaufortSpeed((int) (1.0F * (float) value)), mode);
        valueText.setText(result);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
