/*
 * Saves the wind dialog when its button is clicked. It reads the picker angle and the seek bar's
 * Beaufort level, stores whether wind is used, and hands the speed and direction to the active GPS
 * source with setTrueWind. It then clears two static GpsState flags, persists direction and speed,
 * and closes the dialog.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.AnglePicker;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.RoutingPrefs;
import app.geo.GeoFormat;
import app.track.GpsState;

public class WindSettingsSaveListener implements View.OnClickListener {
    public final RoutingPrefs prefs;
    public final CheckBox useWindCheck;
    public final AnglePicker anglePicker;
    public final SeekBar speedBar;
    public final ImageView compassView;
    public final AlertDialog dialog;

    public WindSettingsSaveListener(RoutingPrefs prefs, CheckBox useWindCheck, AnglePicker anglePicker, SeekBar speedBar, ImageView compassView, AlertDialog dialog) {
        this.prefs = prefs;
        this.useWindCheck = useWindCheck;
        this.anglePicker = anglePicker;
        this.compassView = compassView;
        this.speedBar = speedBar;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        float angle = anglePicker.getAngle();
        // Converts the Beaufort level on the seek bar to a speed, which is the value saved as
        // "truewindspeed" at the end. For example, a speed of 5.14 becomes 5.14 / 0.51444 ≈ 9.99
        // knots for setTrueWind.
        double trueWindSpeed = GeoFormat.beaufortSpeed(speedBar.getProgress());
        EditorCompat.applyEditor(PreferenceManager.getDefaultSharedPreferences(prefs).edit().putBoolean("use_wind", useWindCheck.isChecked()));
        if (useWindCheck.isChecked()) {
            // Ticking the box also sets wind type 3 through AppSettings.
            AppSettings.setWindType(prefs, 3);
            SynoVia.getActiveGpsSource().useWind = true;
        }
        else SynoVia.getActiveGpsSource().useWind = false;
        // speed is passed in knots (m/s / 0.51444)
        if (compassView.getVisibility() == 0) {
            // A visibility of 0 is View.VISIBLE, and the third argument true is passed only in
            // this compass case.
            SynoVia.getActiveGpsSource().setTrueWind(trueWindSpeed / 0.51444D, angle, true);
            // With the compass visible, the saved angle is the wind direction setTrueWind set,
            // not the picker value.
            angle = (float) SynoVia.getActiveGpsSource().bearingDeg;
        }
        else
            SynoVia.getActiveGpsSource().setTrueWind(trueWindSpeed / 0.51444D, angle, false);
        SynoVia.getActiveGpsSource();
        GpsState.forceVelocity = false;
        SynoVia.getActiveGpsSource();
        GpsState.forceLocation = false;
        // The direction saved is the picker angle or, with the compass visible, the source's
        // bearing read just above.
        GPSPrefs.setTrueWindDir(prefs, angle);
        EditorCompat.applyEditor(PreferenceManager.getDefaultSharedPreferences(prefs).edit().putFloat("truewindspeed", (float) trueWindSpeed));
        dialog.dismiss();
        }

}
