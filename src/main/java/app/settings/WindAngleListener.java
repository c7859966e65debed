/*
 * Reacts to the wind angle picker by showing the chosen angle in degrees in a label. When the
 * compass image is visible, the angle is shown relative, from -179 to 180. Otherwise the label
 * keeps the picker's value, and the active GPS source is refreshed before a run of NavMath calls
 * on fixed inputs.
 */
package app.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.AnglePicker;
import de.dortetia.synovia.prefs.RoutingPrefs;
import app.gps.NavMath;

public class WindAngleListener implements AnglePicker.OnAngleChangeListener {

    public final TextView angleText;
    public final ImageView compassView;

    public WindAngleListener(RoutingPrefs context, TextView angleText, ImageView compassView) {
        this.angleText = angleText;
        this.compassView = compassView;
    }

    @Override
    public void onAngleChanged(int value) {
        // The label is written first with the raw value; the compass branch then overwrites it.
        angleText.setText(value + "\u00B0");
        if (compassView.getVisibility() == View.VISIBLE) {
            SynoVia.getActiveGpsSource().refresh();
            // relative angle: values past 180 are shown as negative
            if (value > 180) value = (360 - value) * -1;
            angleText.setText(value + "\u00B0");
        } else
        {
            double[] output = new double[2];
            SynoVia.getActiveGpsSource().refresh();
            NavMath.pointAtDistance(10.0D, (double) value, 5.0D, 0.0D, output);
            NavMath.forwardPoint(10.0D, (double) value, 5.0D, 0.0D, output);
            NavMath.vectorBearing(10.0d, (double) value, 5.0d, 0.0D, output);
            NavMath.solveTriangle(10.0D, (double) value, 5.0D, output);
            NavMath.solveIntersection(output[0], output[1], 5.0D, 0.0D, output);
            NavMath.pointAtAngle(10.0D, (double) value, 5.0D, 0.0D, output);
            NavMath.polarToTarget(output[0], output[1], 5.0D, 0.0D, output);
        }
    }
}
