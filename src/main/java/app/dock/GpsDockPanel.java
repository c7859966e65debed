/*
 * Fills ten shared label views with data from the active GPS source: position, altitude, speed,
 * bearing, UTC date and time, satellites or a depth reading, accuracy and fix status. bindViews
 * looks the views up in a layout, reads unit indexes through getPrefs and writes fixed labels
 * through resetLabels. update is then called repeatedly; if getPrefs ran since the last refresh it
 * first rewrites the labels so new units appear. The views are static, so all instances share one
 * set and the last bindViews call decides where values are written.
 */
package app.dock;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.views.SmallLabelView;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import app.geo.GeoFormat;
import app.track.GpsState;
import app.ui.DecimalFormatHelper;

import java.sql.Date;

public class GpsDockPanel extends DockPanel {

    /**
     * Order matters: the format indexes must be read before resetLabels uses them to pick unit
     * strings.
     */
    @Override
    public void  bindViews(View v){

        pos1View = v.findViewById(R.id.dock_gps_pos1);
        pos2View = v.findViewById(R.id.dock_gps_pos2);
        altView = v.findViewById(R.id.dock_gps_alt);
        speedView = v.findViewById(R.id.dock_gps_speed);
        bearingView = v.findViewById(R.id.dock_gps_bearing);
        dateView = v.findViewById(R.id.dock_gps_date);
        timeView = v.findViewById(R.id.dock_gps_time);
        satView = v.findViewById(R.id.dock_gps_sat);
        accuracyView = v.findViewById(R.id.dock_gps_accuracy);
        statusView =  v.findViewById(R.id.dock_gps_status);
        getPrefs();
        resetLabels();
    }

    public final void resetLabels() {
        Resources r = SynoVia.getAppContext().getResources();
        // Only pos1View is checked, so before bindViews nothing is written, and afterwards all ten
        // views must have been found.
        if(pos1View == null) return;
        pos1View.setLabelText("");
        pos1View.setUnitText("");
        pos1View.setText("");
        pos2View.setLabelText("");
        pos2View.setUnitText("");
        pos2View.setText("");
        altView.setLabelText(r.getString(R.string.dock_gps_alt_label));
        speedView.setLabelText(r.getString(R.string.dock_gps_speed_label));
        bearingView.setLabelText(r.getString(R.string.dock_gps_bearing_label));
        // Format indexes select entries from string-array resources, so each must be within its
        // array's bounds or this throws ArrayIndexOutOfBoundsException.
        altView.setUnitText(r.getStringArray(R.array.entryvalues_list_altmeasure)[altFormat]);
        speedView.setUnitText(r.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat]);
        bearingView.setUnitText("°");
        dateView.setLabelText(r.getString(R.string.dock_gps_date_label));
        dateView.setText("");
        timeView.setLabelText(r.getString(R.string.dock_gps_time_label));
        timeView.setText("");
        satView.setLabelText(r.getString(R.string.dock_gps_sat_label));
        satView.setText("");
        accuracyView.setLabelText(r.getString(R.string.dock_gps_accuracy_label));
        accuracyView.setText("");
        statusView.setLabelText(r.getString(R.string.dock_gps_status_label));
        statusView.setText("");
    }

    @Override
    public void  getPrefs(){
        coordFormat = GPSPrefs.getLocFormat(SynoVia.getAppContext());
        speedFormat = GPSPrefs.getSpeedFormat(SynoVia.getAppContext());
        altFormat = GPSPrefs.getAltMeasure(SynoVia.getAppContext());
        depthFormat = GPSPrefs.getDepthMeasure(SynoVia.getAppContext());
        prefsLoaded = true;
    }

    /**
     * Raised by getPrefs and cleared by update after one resetLabels call.
     */
    public boolean prefsLoaded;
    /**
     * Code passed to GeoFormat.formatPosition; with value 3 update keeps the existing main text of
     * both position rows.
     */
    public int coordFormat;
    public int speedFormat;
    public int altFormat;
    public int depthFormat;


    /**
     * Static references, shared by every GpsDockPanel and held until bindViews assigns others.
     */
    public static SmallLabelView pos1View;
    public static SmallLabelView pos2View;
    public static SmallLabelView altView;
    public static SmallLabelView speedView;
    public static SmallLabelView bearingView;
    public static SmallLabelView dateView;
    public static SmallLabelView timeView;
    public static SmallLabelView satView;
    public static SmallLabelView accuracyView;
    public static SmallLabelView statusView;

    @Override
    public void update(){
        if(pos1View == null) return;
        if(prefsLoaded) {
            resetLabels();
            prefsLoaded = false;
        }
        GpsState gpsState = SynoVia.getActiveGpsSource();
        Location l = gpsState.fix;
        // The result carries at least two strings, one per position row, shown as unit text.
        String[] g = GeoFormat.formatPosition(l , coordFormat);
        if(coordFormat == 3){
            pos1View.setUnitText(g[0]);
            pos2View.setUnitText(g[1]);
        }else {
            pos1View.setUnitText(g[0]);
            pos1View.setText("");
            pos2View.setUnitText(g[1]);
            pos2View.setText("");
        }
        altView.setText(GeoFormat.formatHeightValue(
                gpsState.getAltitude(), altFormat));
        speedView.setText(GeoFormat.formatSpeedAbs(
                gpsState.fix.getSpeed(), speedFormat));
        bearingView.setText(GeoFormat.formatBearing(
                gpsState.getBearing()));

        // The fix time in epoch milliseconds is wrapped in a java.sql.Date, a java.util.Date
        // subclass, for the UTC date formatter.
        dateView.setUnitText(GeoFormat.utcDateFormat.format(new Date(l.getTime())));
        timeView.setUnitText(GeoFormat.formatElapsed(l.getTime(), 0));
        String accString;
        String s;
        Resources resources = SynoVia.getAppContext().getResources();
        // A nonzero lastSpeedTime turns the satellite row into a depth row; both branches set the
        // label on every call, so the row switches back once lastSpeedTime is 0.
        if( gpsState.lastSpeedTime != 0) {
            // case: measured depth
            satView.setLabelText(resources.getString(R.string.dock_gps_depth_label));
            // biasedSpeed is shown as metres; depthFormat 1 converts to feet, 2 to fathoms, any
            // other index leaves it unchanged. Example: 10 becomes 32.81 feet or 5.47 fathoms.
            double d = gpsState.biasedSpeed;
            int intValue = depthFormat;
            double convertedDepth = d;
            resources = SynoVia.getAppContext().getResources();
            if (intValue == 1) {
                //feet
                convertedDepth = d * 3.280839895;
            } else if (intValue == 2) {
                //fathom
                convertedDepth = d * 0.5468066527;
            }
            StringBuffer sb = new StringBuffer();
            // Writes the number with the shared decimal format and a space, then appends the unit
            // string chosen by depthFormat.
            DecimalFormatHelper.appendFormatted(GeoFormat.decimalFormat, convertedDepth, sb, ' ');
            sb.append(resources.getStringArray(
                    R.array.entryvalues_list_depthmeasure)[intValue]);
            satView.setUnitText(sb.toString());
            // Here the satellite count moves into the accuracy row, after the horizontal accuracy,
            // as "accuracy | used/visible".
            accuracyView.setUnitText(GeoFormat.formatAltitude(
                    l.getAccuracy(),
                    altFormat) + " " + "| " +
                    gpsState.usedSatellites + "/" + MainTabActivity.locationHelper.visibleSatellites);
        } else {
            //default case

            satView.setLabelText(resources.getString(R.string.dock_gps_sat_label));
            satView.setUnitText(new StringBuffer()
                    .append(gpsState.usedSatellites).append('/')
                    .append(MainTabActivity.locationHelper.visibleSatellites).toString());
            accString = GeoFormat.formatAltitude(
                    SynoVia.getActiveGpsSource().fix.getAccuracy(),
                    altFormat);
            // hasVerticalAccuracy and getVerticalAccuracyMeters exist only from API 26, so older
            // devices show horizontal accuracy alone.
            if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                if(SynoVia.getActiveGpsSource().fix.hasVerticalAccuracy()) {
                    s = "/ ";
                    // Reads "horizontal / vertical", both formatted in the altitude unit.
                    accString =new StringBuilder()
                            .append(accString).append(' ').append(
                            s + GeoFormat.formatAltitude(
                                    SynoVia.getActiveGpsSource().fix.getVerticalAccuracyMeters(),
                                    altFormat)
                    ).toString();
                    accuracyView.setUnitText(accString);
                }else{
                    accuracyView.setUnitText(new StringBuilder()
                            .append(accString).append(' ').toString());
                }
            }else {
                accuracyView.setUnitText(new StringBuilder()
                        .append(accString).toString());
            }
        }
        // Joins fix state, fix status and provider with single spaces.
        statusView.setUnitText(new StringBuffer().append(gpsState.fixState).append(' ')
                .append(gpsState.fixStatus).append(' ')
                .append(gpsState.provider).toString());
    }


    public GpsDockPanel(Context context) {
        super(context);
    }

}
