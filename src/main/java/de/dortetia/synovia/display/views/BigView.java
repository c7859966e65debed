/*
 * Hosts one dashboard element picked by an integer selection: values below 500 inflate a text
 * label view, and 500 and above inflate a gauge view, each in a normal or enlarged layout chosen
 * by bigMode. rebuildViews replaces the child whenever the selection or the size changes.
 * setSelection rebuilds only once the view has a width; otherwise onSizeChanged builds it later.
 * invalidate is the refresh path: for a gauge it reads navigation and GPS data from SynoVia,
 * converts it to the gauge's units, sets display text and a target value, and redraws; for a label
 * it asks the label to update itself.
 */
package de.dortetia.synovia.display.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import app.geo.GeoFormat;
import app.track.GpsState;
import app.track.Waypoint;
import app.track.TrackManager;
import app.track.WaypointManager;
import de.dortetia.synovia.display.MapFragmentBase;

public class BigView extends RelativeLayout {
    /**
     * rebuildViews sets the field for the new child and nulls the other one, so invalidate
     * refreshes only the element that is currently shown.
     */
    public GaugeView gaugeView;
    public BigLabelView labelView;

    /**
     * Element code. Under 500 selects a label and 500 or more selects a gauge; the gauge keeps its
     * own copy, which drives the switch in invalidate.
     */
    public int selection = 0;
    /**
     * These defaults hold until setBigView or the setters change them. Only the label child ever
     * receives them.
     */
    public int bigTextSize = 40;
    public int unitTextSize = 40;
    public int labelTextSize = 10;
    /**
     * Chooses the enlarged layout variants in rebuildViews.
     */
    public boolean bigMode;
    public Context context;

    public BigView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Removes any existing child and inflates a fresh one for the current selection, so any state
     * held by the previous child is lost on every call.
     */
    public void rebuildViews() {
        int id = selection;
        this.removeAllViews();
        if (id < 500) {
            // Text element
            gaugeView = null;
            LayoutInflater layoutInflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (bigMode) {
                // With this view as root and attach set to true, inflate returns this view itself,
                // so findViewById searches the newly added children.
                View child = layoutInflater.inflate(R.layout.big_labelelement_big, this, true);
                labelView = child.findViewById(R.id.big_view);
            } else {
                View child = layoutInflater.inflate(R.layout.big_labelelement, this, true);
                labelView = child.findViewById(R.id.big_view);
            }
            // The label needs the selection and all three sizes pushed in after inflation, because
            // the layout alone does not carry them.
            labelView.setSelection(selection);
            labelView.setBigTextSize(bigTextSize);
            labelView.setUnitTextSize(unitTextSize);
            labelView.setLabelTextSize(labelTextSize);
        } else {
            // Gauge element
            labelView = null;
            LayoutInflater layoutInflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (bigMode) {
                View child = layoutInflater.inflate(R.layout.big_gaugeelement_big, this);
                gaugeView = child.findViewById(R.id.big_gauge);
            } else {
                View child = layoutInflater.inflate(R.layout.big_gaugeelement, this);
                gaugeView = child.findViewById(R.id.big_gauge);
            }
            // The gauge stores the selection that invalidate switches on. requestLayout makes the
            // new gauge measure itself.
            gaugeView.setSelection(selection);
            if (gaugeView != null)
                gaugeView.requestLayout();
        }
    }

    @Override
    public void invalidate() {
        GaugeView gauge = gaugeView;
        if (gauge != null) {
            boolean hasValue = true;
            float value = 0.0F;
            switch (gauge.selection) {
                case 500: {
                    // Speed is converted into the gauge's speedUnit, and negative results are
                    // clamped to 0.
                    double speed = GeoFormat.convertSpeed(SynoVia.getNavData().getSpeed(), gauge.speedUnit);
                    value = (float) (speed < 0.0 ? 0.0 : speed);
                    break;
                }
                case 501:
                    value = SynoVia.getNavData().getBearing();
                    break;
                case 502: {
                    double altitude = SynoVia.getActiveGpsSource().getAltitude();
                    // With altitudeUnit 1 the altitude is scaled by 3.280839895 before formatting
                    // and dial scaling.
                    if (gauge.altitudeUnit == 1) {
                        SimpleDateFormat dateFormat = GeoFormat.dateFormat;
                        altitude *= 3.280839895;
                    }
                    // Above 1000 the text drops all decimals; otherwise the gauge's own decimals
                    // setting applies.
                    int decimals = altitude > 1000.0 ? 0 : gauge.decimals;
                    gauge.valueText = gauge.formatValue((float) altitude, decimals);
                    // scale the value into the dial range
                    if (altitude > 10000.0) {
                        // Example: 2500 takes the 1000 branch and becomes 2.5, and -45 becomes
                        // 4.5. Values from 0 to 10, including exactly 10, pass unchanged, so the
                        // needle stays near 0 to 10 while valueText keeps the full number.
                        altitude /= 10000.0;
                    } else if (altitude > 1000.0) {
                        altitude /= 1000.0;
                    } else if (altitude > 100.0) {
                        altitude /= 100.0;
                    } else if (altitude > 10.0) {
                        altitude /= 10.0;
                    } else if (altitude < -100.0) {
                        altitude *= -1.0;
                        altitude /= 100.0;
                    } else if (altitude < -10.0) {
                        altitude *= -1.0;
                        altitude /= 10.0;
                    } else if (altitude < 0.0) {
                        altitude *= -1.0;
                    }
                    value = (float) altitude;
                    break;
                }
                case 503:
                case 504: {
                    // The calendar starts in the device's default zone. Code 504 switches it to a
                    // zero-offset UTC zone before the time is applied.
                    Calendar calendar = new GregorianCalendar();
                    if (gauge.selection == 504) {
                        calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));
                    }
                    calendar.setTimeInMillis(SynoVia.getNavData().getTime());
                    gauge.valueText = (gauge.selection == 504 ? GaugeView.utcTimeFormat : GaugeView.localTimeFormat)
                            .format(calendar.getTime());
                    // Example: 15:30:30 gives hours 3, so hourValue is 3.5, and value is (30/5/60
                    // + 30)/5 = 6.02. Both hands therefore use a 0 to 12 dial scale.
                    float hours = calendar.get(Calendar.HOUR_OF_DAY) % 12;
                    float minutes = calendar.get(Calendar.MINUTE);
                    float seconds = calendar.get(Calendar.SECOND);
                    gauge.hourValue = minutes / 60.0F + hours;
                    value = (seconds / 5.0F / 60.0F + minutes) / 5.0F;
                    break;
                }
                case 505: {
                    double climbRate = SynoVia.getActiveGpsSource().getVerticalSpeed();
                    int unit = gauge.altitudeUnit;
                    SimpleDateFormat dateFormat = GeoFormat.dateFormat;
                    if (unit == 1) {
                        // With altitudeUnit 1 the climb rate is scaled by 3.280839895; otherwise
                        // it is used as reported.
                        climbRate *= 3.280839895;
                    }
                    value = (float) climbRate;
                    break;
                }
                case 506: {
                    double depth;
                    // When no depth is available, 0 is shown instead.
                    if (SynoVia.getNavData().hasDepth) {
                        depth = SynoVia.getNavData().depth;
                    } else {
                        depth = 0.0;
                    }
                    int unit = gauge.depthUnit;
                    // depthUnit 1 scales by 3.280839895 and depthUnit 2 scales by 0.5468066527;
                    // any other unit keeps the raw depth.
                    if (unit == 1) {
                        SimpleDateFormat dateFormat = GeoFormat.dateFormat;
                        depth *= 3.280839895;
                    } else if (unit == 2) {
                        SimpleDateFormat dateFormat = GeoFormat.dateFormat;
                        depth *= 0.5468066527;
                    }
                    int decimals = depth > 1000.0 ? 0 : gauge.decimals;
                    gauge.valueText = gauge.formatValue((float) depth, decimals);
                    // scale the value into the dial range
                    if (depth > 10000.0) {
                        // Same dial scaling as for altitude; for example, a depth of 35.2 becomes
                        // 3.52.
                        depth /= 10000.0;
                    } else if (depth > 1000.0) {
                        depth /= 1000.0;
                    } else if (depth > 100.0) {
                        depth /= 100.0;
                    } else if (depth > 10.0) {
                        depth /= 10.0;
                    } else if (depth < -100.0) {
                        depth *= -1.0;
                        depth /= 100.0;
                    } else if (depth < -10.0) {
                        depth *= -1.0;
                        depth /= 10.0;
                    } else if (depth < 0.0) {
                        depth *= -1.0;
                    }
                    value = (float) depth;
                    break;
                }
                case 507: {
                    double heading;
                    // MapFragmentBase.useHeading chooses between the source's heading and its
                    // bearing. Negative angles are wrapped, so -30 becomes 330.
                    if (MapFragmentBase.useHeading) {
                        heading = SynoVia.getActiveGpsSource().getHeading();
                    } else {
                        heading = SynoVia.getActiveGpsSource().bearing;
                    }
                    if (heading < 0.0) {
                        heading += 360.0;
                    }
                    value = (float) heading;
                    break;
                }
                case 508: {
                    // The source's height field is scaled by 0.51444 and then converted into
                    // speedUnit, with negatives clamped to 0.
                    double knots = SynoVia.getActiveGpsSource().height;
                    SimpleDateFormat dateFormat = GeoFormat.dateFormat;
                    double speed = GeoFormat.convertSpeed(knots * 0.51444, gauge.speedUnit);
                    value = (float) (speed < 0.0 ? 0.0 : speed);
                    break;
                }
                case 509: {
                    // Without a current waypoint, both the distance text and the needle show 0.
                    // The distance is divided by 1000 before formatDistance, and the needle shows
                    // the bearing to the waypoint.
                    Waypoint wpt = WaypointManager.currentWpt;
                    double distance = wpt == null ? 0.0 : TrackManager.distanceFromLocation(SynoVia.getNavData(), wpt.toTrackPoint()) / 1000.0;
                    gauge.valueText = GeoFormat.formatDistance(distance < 0.0 ? 0.0 : distance, gauge.distanceUnit);
                    value = wpt == null ? 0.0F : (float) TrackManager.bearingFromLocation(SynoVia.getNavData(), wpt.toTrackPoint());
                    break;
                }
                case 510: {
                    double speed = SynoVia.getNavData().getSpeed();
                    SynoVia.getActiveGpsSource();
                    float secondary;
                    // Below GpsState.minSpeed the secondary value is -1, which marks that
                    // there is no target angle.
                    if (speed > GpsState.minSpeed) {
                        gauge.secondaryValue = (float) SynoVia.getActiveGpsSource().getHeadingError();
                        secondary = (float) SynoVia.getNavData().apparentWindAngle;
                    } else {
                        secondary = -1.0F;
                    }
                    gauge.secondaryValue = secondary;
                    // The text shows speedMs in the gauge's speed unit, while the needle shows the
                    // heading error.
                    gauge.valueText = GeoFormat.formatSpeed(SynoVia.getNavData().speedMs, gauge.speedUnit);
                    // The heading error is wrapped into -180..180 by one step; for example, 200
                    // becomes -160 and -190 becomes 170.
                    double angle = SynoVia.getActiveGpsSource().getHeadingError();
                    if (angle < -180.0) {
                        angle += 360.0;
                    } else if (angle > 180.0) {
                        angle -= 360.0;
                    }
                    if (angle > 180.0) {
                        angle = 180.0 - angle;
                    }
                    value = (float) angle;
                    break;
                }
                default:
                    hasValue = false;
                    break;
            }
            // Only recognised gauge codes move the target value, and the gauge is redrawn either
            // way.
            if (hasValue) {
                gauge.setTargetValue(value);
            }
            gaugeView.invalidate();
        }
        // A label computes its own value, so it only needs a refresh call.
        BigLabelView label = labelView;
        if (label != null) {
            label.updateValue();
        }
    }

    /**
     * Copies the current text sizes into the label. It has no effect while a gauge is shown.
     */
    public void getPrefs() {
        if (labelView != null) {
            labelView.setBigTextSize(bigTextSize);
            labelView.setUnitTextSize(unitTextSize);
            labelView.setLabelTextSize(labelTextSize);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuildViews();
    }

    public void setSelection(int s) {
        this.selection = s;
        // A width of 0 means the view is not laid out yet, so the rebuild is left to
        // onSizeChanged.
        if (getWidth() != 0) {
            rebuildViews();
        }
    }

    public void setBigView(boolean on) {
        // The sizes are set to 80, 80 and 20 whichever way the flag goes. Neither takes effect
        // until the next rebuildViews.
        bigMode = on;
        bigTextSize = 80;
        unitTextSize = 80;
        labelTextSize = 20;
    }

    public void setBigTextSize(int size) {
        // The value is stored only and reaches the label at the next rebuildViews or getPrefs.
        bigTextSize = size;
    }

    public void setUnitTextSize(int size) {
        unitTextSize = size;
    }
}
