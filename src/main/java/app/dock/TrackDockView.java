/*
 * Shows statistics for the current track, or for the grouped tracks, in a dock panel of labelled
 * SmallLabelView fields. bindViews looks up the views, loads formats with getPrefs and writes the
 * static labels and units with resetLabels. update then fills in the values on each call. getPrefs
 * sets prefsDirty, so the next update rewrites the labels before the values and the unit strings
 * follow changed formats. Values come from TrackManager static state and are formatted by
 * GeoFormat using the stored format indexes.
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
import app.settings.AppSettings;
import app.track.Track;
import app.track.TrackManager;

public class TrackDockView extends DockPanel {

    /**
     * There is one view per statistic. All stay null until bindViews, and update and resetLabels
     * do nothing while nameView is null.
     */
    public SmallLabelView nameView, distView, pointsView, maxView, avgView, dateView;
    public SmallLabelView startTimeView, stopTimeView, moveView, totalView;
    /**
     * Read from AppSettings.isWindRouting in getPrefs. When true, the view shows the point count
     * under a points label; when false, it shows ascent and descent under a height label.
     */
    public boolean showPoints;

    /**
     * speedFormat and distFormat also index resource string arrays in resetLabels, so they must be
     * valid positions in those arrays.
     */
    public int speedFormat, distFormat, timeFormat, coordFormat;
    public boolean prefsDirty;

    public TrackDockView(Context context) {
        super(context);
    }

    @Override
    public void bindViews(View view) {
        this.nameView = (SmallLabelView) view.findViewById(R.id.dock_trk_name);
        this.distView = (SmallLabelView) view.findViewById(R.id.dock_trk_dist);
        this.pointsView = (SmallLabelView) view.findViewById(R.id.dock_trk_points);
        this.maxView = (SmallLabelView) view.findViewById(R.id.dock_trk_max);
        this.avgView = (SmallLabelView) view.findViewById(R.id.dock_trk_avg);
        this.dateView = (SmallLabelView) view.findViewById(R.id.dock_trk_date);
        this.startTimeView = (SmallLabelView) view.findViewById(R.id.dock_trk_starttime);
        this.stopTimeView = (SmallLabelView) view.findViewById(R.id.dock_trk_stoptime);
        this.moveView = (SmallLabelView) view.findViewById(R.id.dock_trk_move);
        this.totalView = (SmallLabelView) view.findViewById(R.id.dock_trk_total);

        // getPrefs must run first so resetLabels picks the unit strings for the current formats.
        // It also leaves prefsDirty set, so the first update writes the labels once more.
        getPrefs();
        resetLabels();
    }

    @Override
    public void update() {
        // Labels are redone before the null check, so the flag is cleared even when no views are
        // bound yet. resetLabels returns early in that case.
        if (prefsDirty) {
            resetLabels();
            prefsDirty = false;
        }

        if (nameView == null) {
            return;
        }

        Track trk = TrackManager.getCurrentTrack();

        if (trk == null) {
            nameView.setLabelText("-");
            distView.setText("-");
            // Without a track, the points unit shows "/0 \0".
            pointsView.setUnitText("/" + 0 + " \\" + 0);
            maxView.setText("-");
            avgView.setText("-");
            dateView.setUnitText("");
            startTimeView.setUnitText("");
            stopTimeView.setUnitText("");
            moveView.setUnitText("");
            totalView.setUnitText("");
        } else {
            // Multi-track mode applies whenever any track id exists, or while trackRecording is set
            // with smsLogMode 2.
            if (TrackManager.getTrackIds().size() > 0 || (SynoVia.trackRecording && SynoVia.smsLogMode == 2)) {

                //multi track display
                nameView.setLabelText("Multi Track");
                // Sums the kilometres of every loaded track whose id appears among the trackGroups
                // values; tracks outside the group are ignored.
                double totalDistance = 0d;
                for (Track track : TrackManager.tracks) {
                    if (TrackManager.trackGroups.containsValue(track.id)) {
                        totalDistance += track.getDistanceKm();
                    }
                }
                distView.setText(GeoFormat.formatDistanceNumber(totalDistance, distFormat));
                pointsView.setLabelText(SynoVia.getAppContext().getResources().getString(R.string.dock_trk_points_label));
                // Shows the total group point count, then the number of group entries, or 0 when
                // trackGroups is null.
                pointsView.setUnitText("" + TrackManager.getGroupPointCount() + " / " + (TrackManager.trackGroups == null ? 0 : TrackManager.trackGroups.size()));

                // speed holds the highest maxSpeed among grouped tracks. It starts at 0, so no
                // grouped tracks shows 0.
                double speed = 0;
                if (TrackManager.tracks != null) for (Track track : TrackManager.tracks) {
                        if (TrackManager.trackGroups.containsValue(track.id) && track.stats.maxSpeed > speed)
                            speed = track.stats.maxSpeed;
                    }

                maxView.setText(GeoFormat.formatSpeedAbs(speed, speedFormat));

                // speed is reused for the plain mean of per-track averages, not weighted by
                // length: averages 10 and 20 give 15 whatever the track durations.
                speed = 0;
                // count guards the division below, so an empty group shows an average of 0 rather
                // than NaN.
                int count = 0;
                if (TrackManager.tracks != null) for (Track track : TrackManager.tracks) {
                        if (TrackManager.trackGroups.containsValue(track.id)) {
                            speed += track.getAverageSpeed();
                            count++;
                        }
                    }

                if (count == 0) {
                    speed = 0;
                } else {
                    speed = speed / count;
                }

                avgView.setText(GeoFormat.formatSpeedAbs(speed, speedFormat));
                dateView.setUnitText(GeoFormat.formatDate(TrackManager.getGroupStartTime()));
                // With no group points, the start time falls back to a zero elapsed-time string
                // instead of a clock time.
                startTimeView.setUnitText(TrackManager.getGroupPointCount() > 0 ? GeoFormat.formatTime(TrackManager.getGroupStartTime()) : GeoFormat.formatElapsed(0, 0));
                // The stop time stays blank unless the group's last time is positive.
                stopTimeView.setUnitText(TrackManager.getGroupLastTime() > 0 ? GeoFormat.formatTime(TrackManager.getGroupLastTime()) : "");
                // While trackRecording is set and no point exists yet, both durations show 0.
                long moving = 0;
                // Moving time is the plain sum of movingDuration over the grouped tracks.
                for (Track track : TrackManager.tracks) {
                    if (TrackManager.trackGroups.containsValue(track.id)) {
                        moving += track.stats.movingDuration;
                    }
                }
                moveView.setUnitText(GeoFormat.formatElapsed(SynoVia.trackRecording ? (TrackManager.getGroupPointCount() > 0 ? moving : 0) : moving, timeFormat));
                // totalView text holds the point count followed by " * ", and the duration goes
                // into its unit text below.
                totalView.setText(TrackManager.getGroupPointCount() + " * ");
                totalView.setUnitText(GeoFormat.formatElapsed(SynoVia.trackRecording ? (TrackManager.getGroupPointCount() > 0 ? TrackManager.getGroupDuration() : 0) : TrackManager.getGroupDuration(), timeFormat));

            } else {

                //single track display
                nameView.setLabelText(TrackManager.getCurrentTrack().name);
                distView.setText(GeoFormat.formatDistanceNumber(TrackManager.getCurrentTrack().getDistanceKm(), distFormat));
                if (showPoints)
                    pointsView.setText(String.valueOf(TrackManager.getCurrentTrack().pointCount));
                else {
                    // With showPoints false, the view shows ascent as a bare value and descent
                    // with its unit, in the form " /ascent \descent".
                    pointsView.setUnitText(" /" + GeoFormat.formatHeightValue(TrackManager.getCurrentTrack().ascent, coordFormat) + " \\" + GeoFormat.formatHeightWithUnit(TrackManager.getCurrentTrack().descent, coordFormat));
                }
                maxView.setText(GeoFormat.formatSpeedAbs(TrackManager.getCurrentTrack().stats.maxSpeed, speedFormat));
                avgView.setText(GeoFormat.formatSpeedAbs(TrackManager.getCurrentTrack().getAverageSpeed(), speedFormat));
                dateView.setUnitText(GeoFormat.formatDate(TrackManager.getCurrentTrack().stats.startTime));
                startTimeView.setUnitText(TrackManager.getCurrentTrack().pointCount > 0 ? GeoFormat.formatTime(TrackManager.getCurrentTrack().stats.startTime) : GeoFormat.formatElapsed(0, 0));
                // A lastTime of -1 marks no recorded end, which leaves the stop time blank.
                stopTimeView.setUnitText(TrackManager.getCurrentTrack().stats.lastTime != -1 ? GeoFormat.formatTime(TrackManager.getCurrentTrack().stats.lastTime) : "");
                moveView.setUnitText(GeoFormat.formatElapsed(TrackManager.getCurrentTrack().stats.movingDuration, timeFormat));
                totalView.setText(TrackManager.getCurrentTrack().pointCount + " * ");
                // Total time is forced to 0 only while trackRecording is set and the track has no
                // points.
                totalView.setUnitText(GeoFormat.formatElapsed(TrackManager.getCurrentTrack().pointCount > 0 || !SynoVia.trackRecording ? TrackManager.getCurrentTrack().stats.duration : 0, timeFormat));
            }
        }

    }

    /**
     * Writes every static label and unit string and clears the value texts. It must run after the
     * views are bound and again after formats change, which update does through prefsDirty.
     */
    public final void resetLabels() {
        Resources res = SynoVia.getAppContext().getResources();

        if (nameView == null) {
            return;
        }

        nameView.setLabelText("");
        nameView.setUnitText("");
        nameView.setText("");
        distView.setLabelText(res.getString(R.string.dock_trk_dist_label));//-- dist
        // The unit text is the entry at index distFormat of the distance-format array, so it
        // follows the preference value read in getPrefs.
        distView.setUnitText(res.getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
        // The label follows showPoints, matching which of the two value forms update writes into
        // this view.
        pointsView.setLabelText(showPoints ? res.getString(R.string.dock_trk_points_label) : res.getString(R.string.dock_trk_height_label));//-- points/height
        pointsView.setText("");
        pointsView.setUnitText("");
        maxView.setLabelText(res.getString(R.string.dock_trk_max_label));//-- max
        maxView.setUnitText(res.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat]);
        avgView.setLabelText(res.getString(R.string.dock_trk_avg_label));//-- avg
        avgView.setUnitText(res.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat]);
        dateView.setLabelText(res.getString(R.string.dock_trk_date_label));//-- date
        dateView.setText("");
        startTimeView.setLabelText(res.getString(R.string.dock_trk_starttime_label));//-- starttime
        startTimeView.setText("");
        stopTimeView.setLabelText(res.getString(R.string.dock_trk_stoptime_label));//-- endtime
        stopTimeView.setText("");
        moveView.setLabelText(res.getString(R.string.dock_trk_move_label));//-- move
        moveView.setText("");
        totalView.setLabelText(res.getString(R.string.dock_trk_total_label));//-- total
        // Total starts as a zero point count with the same " * " suffix that update uses.
        totalView.setText("0 * ");
    }

    @Override
    public void getPrefs() {
        speedFormat = GPSPrefs.getSpeedFormat(SynoVia.getAppContext());
        distFormat = GPSPrefs.getDistFormat(SynoVia.getAppContext());
        timeFormat = GPSPrefs.getTimeFormat(SynoVia.getAppContext());
        coordFormat = GPSPrefs.getLocFormat(SynoVia.getAppContext());
        prefsDirty = true;
        showPoints = AppSettings.isWindRouting(SynoVia.getAppContext());
    }

}
