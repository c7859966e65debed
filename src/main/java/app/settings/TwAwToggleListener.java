/*
 * Switches a picker angle between two frames on each click by adding or subtracting the current
 * GPS heading. It shows or hides an image to match and relabels the clicked Button.
 */
package app.settings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.AnglePicker;
import de.dortetia.synovia.prefs.RoutingPrefs;

public class TwAwToggleListener implements View.OnClickListener {
    public final ImageView imageView;
    public boolean toggled;
    public final AnglePicker anglePicker;

    public TwAwToggleListener(RoutingPrefs routingPrefs, ImageView aw_wp,
            AnglePicker dslWPAngle) {
        imageView = aw_wp;
        anglePicker = dslWPAngle;
        toggled = true;
    }

    @Override
    public void onClick(View v) {
        // toggled starts true, so the first click flips it to false and takes the "AW" branch.
        // With angle 40 and heading 30 the first click gives 10 and the second restores 40, as
        // long as the heading has not changed. The clicked view is cast to Button.
        if ((toggled ^= true)) {
            imageView.setVisibility(View.INVISIBLE);
            anglePicker.setAngle((float) (anglePicker.getAngle() + SynoVia.getActiveGpsSource()
                    .getHeading()));
            ((Button) v).setText("TW");
        } else {
            imageView.setVisibility(View.VISIBLE);
            anglePicker.setAngle((float) (anglePicker.getAngle() - SynoVia.getActiveGpsSource()
                    .getHeading()));
            ((Button) v).setText("AW");
        }
    }
}
