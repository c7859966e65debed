/*
 * Shifts a picker angle by the current GPS heading on each click and shows an image. Every click
 * subtracts again, so with angle 40 and heading 30 one click gives 10 and a second gives -20.
 */
package app.settings;

import android.view.View;
import android.widget.ImageView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.AnglePicker;
import de.dortetia.synovia.prefs.RoutingPrefs;

public class AngleDecrementListener implements View.OnClickListener {
    public final ImageView imageView;
    public final AnglePicker anglePicker;

    public AngleDecrementListener(RoutingPrefs routingPrefs, ImageView aw_wp,
            AnglePicker dslWPAngle) {
        imageView = aw_wp;
        anglePicker = dslWPAngle;
    }

    @Override
    public void onClick(View v) {
        imageView.setVisibility(View.VISIBLE);
        anglePicker.setAngle((float) (anglePicker.getAngle() - SynoVia.getActiveGpsSource()
                .getHeading()));
    }
}
