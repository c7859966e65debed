/*
 * Shows statistics of RouteManager's current route in ten label views: name, distance, point
 * count, maximum and average speed, date, start and stop time, moving and total time. bindViews
 * finds the views, reads speed, distance and time formats through getPrefs and writes fixed labels
 * through resetLabels. update refreshes the values on each call and, when getPrefs has run since
 * the last refresh, rewrites labels first so unit changes appear. Without a current route the rows
 * fall back to placeholders.
 */
package app.dock;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.views.SmallLabelView;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import app.geo.GeoFormat;
import app.track.RouteManager;
import app.track.Track;

public class TrackDockPanel extends DockPanel {

    /**
     * Instance fields assigned by bindViews; null until then.
     */
    public SmallLabelView nameView;
    public SmallLabelView distView;
    public SmallLabelView pointsView;
    public SmallLabelView maxView;
    public SmallLabelView avgView;
    public SmallLabelView dateView;
    public SmallLabelView startTimeView;
    public SmallLabelView stopTimeView;
    public SmallLabelView moveView;
    public SmallLabelView totalView;

    public final void resetLabels() {
        Resources r = SynoVia.getAppContext().getResources();
        // Only nameView is checked, so before bindViews nothing is written, and afterwards all
        // views must have been found.
        if (nameView ==  null) return;
        nameView.setLabelText("");
        nameView.setUnitText("");
        nameView.setText("");
        distView.setLabelText(r.getString(R.string.dock_trk_dist_label));
        // distFormat and speedFormat index string-array resources, so they must be within range.
        distView.setUnitText(r.getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
        pointsView.setLabelText(r.getString(R.string.dock_trk_points_label));
        pointsView.setText("");
        maxView.setLabelText(r.getString(R.string.dock_trk_max_label));
        maxView.setUnitText(r.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat]);
        avgView.setLabelText(r.getString(R.string.dock_trk_avg_label));
        avgView.setUnitText(r.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat]);
        dateView.setLabelText(r.getString(R.string.dock_trk_date_label));
        dateView.setText("");
        startTimeView.setLabelText(r.getString(R.string.dock_trk_starttime_label));
        startTimeView.setText("");
        stopTimeView.setLabelText(r.getString(R.string.dock_trk_stoptime_label));
        stopTimeView.setText("");
        moveView.setLabelText(r.getString(R.string.dock_trk_move_label));
        moveView.setText("");
        totalView.setLabelText(r.getString(R.string.dock_trk_total_label));
        totalView.setText("");
    }

    @Override
    public void  bindViews(View v){
        nameView = v.findViewById(R.id.dock_trk_name);
        distView = v.findViewById(R.id.dock_trk_dist);
        pointsView = v.findViewById(R.id.dock_trk_points);
        maxView = v.findViewById(R.id.dock_trk_max);
        avgView = v.findViewById(R.id.dock_trk_avg);
        dateView = v.findViewById(R.id.dock_trk_date);
        startTimeView = v.findViewById(R.id.dock_trk_starttime);
        stopTimeView = v.findViewById(R.id.dock_trk_stoptime);
        moveView = v. findViewById(R.id.dock_trk_move);
        totalView = v. findViewById(R.id.dock_trk_total);
        // Prefs are read before resetLabels so the unit strings match the stored formats.
        getPrefs();
        resetLabels();
    }

    @Override
    public void  getPrefs(){
        speedFormat = GPSPrefs.getSpeedFormat(SynoVia.getAppContext());
        distFormat = GPSPrefs.getDistFormat(SynoVia.getAppContext());
        timeFormat = GPSPrefs.getTimeFormat(SynoVia.getAppContext());
        prefsLoaded = true;
    }

    /**
     * Raised by getPrefs and cleared by update after one label reset.
     */
    public boolean prefsLoaded;
    public int speedFormat;
    public int distFormat;
    public int timeFormat;

    @Override
    public void update() {
        // The flag is checked before the null check; with views unbound, resetLabels writes
        // nothing yet the flag is cleared until the next getPrefs raises it.
        if(prefsLoaded) {
            resetLabels();
            prefsLoaded = false;
        }
        if(nameView == null) return;
        Track t = RouteManager.getCurrentRoute();
        // With no current route, rows show "-" or empty text and a point count of 0, and update
        // returns early.
        if (t == null) {
            nameView.setLabelText("-");
            distView.setText("-");
            pointsView.setUnitText("0");
            maxView.setText("-");
            avgView.setText("-");
            dateView.setUnitText("");
            startTimeView.setUnitText("");
            stopTimeView.setUnitText("");
            moveView.setUnitText("");
            totalView.setUnitText("");
            return;
        }
        nameView.setLabelText((RouteManager.getCurrentRoute()).name);
        distView.setText(GeoFormat.formatDistanceNumber(
                (RouteManager.getCurrentRoute()).getDistanceKm(),
                distFormat));
        pointsView.setUnitText(String.valueOf((RouteManager.getCurrentRoute()).pointCount));
        maxView.setText(GeoFormat.formatSpeedAbs(
                (RouteManager.getCurrentRoute()).stats.maxSpeed,
                speedFormat));
        avgView.setText(GeoFormat.formatSpeedAbs(
                (RouteManager.getCurrentRoute()).getAverageSpeed(),
                speedFormat));
        dateView.setUnitText(GeoFormat.formatDate((RouteManager.getCurrentRoute()).stats.startTime));
        // An empty route has no start time to show, so the row falls back to formatElapsed(0, 0).
        startTimeView.setUnitText(
                (RouteManager.getCurrentRoute()).pointCount > 0 ?
                        GeoFormat.formatTime((RouteManager.getCurrentRoute()).stats.startTime)
                        : GeoFormat.formatElapsed(0, 0)
        );
        // A lastTime of -1 means no stop time, leaving the row empty.
        stopTimeView.setUnitText(
                (RouteManager.getCurrentRoute()).stats.lastTime != -1  ?
                        GeoFormat.formatTime((RouteManager.getCurrentRoute()).stats.lastTime)
                        : "");
        // time is zero for an empty route and is used only while trackRecording is set.
        long time = (RouteManager.getCurrentRoute()).pointCount > 0 ?
                (RouteManager.getCurrentRoute()).stats.duration : 0;
        moveView.setUnitText(GeoFormat.formatElapsed((RouteManager.getCurrentRoute()).stats.movingDuration, timeFormat));
        // When not recording, the total is the stored duration; while recording it is time, so an
        // empty route shows zero even if duration is nonzero.
        totalView.setUnitText(GeoFormat.formatElapsed(
                !SynoVia.trackRecording ?
                        (RouteManager.getCurrentRoute()).stats.duration : time
                , timeFormat));
    }

    public TrackDockPanel(Context context) {
        super(context);
    }
}
