/*
 * A LinearLayout that shows one large navigation value (speed, bearing, position, clock time,
 * track statistics, route and waypoint data, depth, wind or heading), chosen by the integer mode,
 * under a label line. getPrefs copies unit preferences into static fields shared by every instance
 * and builds the label. updateValue reads live data from SynoVia, TrackManager, RouteManager and
 * WaypointManager and formats it through GeoFormat. The upToDate flag links them: getPrefs,
 * onLayout and onSizeChanged clear it, so the next updateValue (called from onDraw) resets sizes
 * and refits the text to the current width. onFinishInflate must run before any setter, because it
 * looks up the child TextViews they use.
 */
package de.dortetia.synovia.display.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import app.geo.GeoFormat;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.WaypointManager;

public class BigLabelView extends LinearLayout {
	// Render position coordinates
	public static int coordFormat = 0;
	
	/** 
	 * some preference values
	 */
	public static int speedFormat = 0;
	/**
	 * Like the other format fields, this is static, so getPrefs on any instance changes it for all
	 * instances. getPrefs also uses it as an index into the matching entryvalues array to build
	 * the label's unit suffix.
	 */
	public static int distFormat = 0;
	public static int altFormat = 0;
	public static int timeFormat = 0;
	public static int depthFormat = 0;
	public static int windFormat = 0;

	/**
	 * Both formatters are shared statically. This one uses the device's default time zone, and the
	 * UTC one gets a zero-offset zone in the static block below.
	 */
	public static SimpleDateFormat localTimeFormat = new SimpleDateFormat("HH:mm:ss");
	public static SimpleDateFormat utcTimeFormat = new SimpleDateFormat("HH:mm:ss");
	static {
		utcTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
	}
	
	/**
	 * rightPaint is the paint fitValueText measures text with; leftPaint only ever has its colour
	 * changed.
	 */
	public Paint leftPaint;
	public Paint rightPaint;
	public TextView labelView;
	public TextView valueView;
	public TextView unitView;
	/**
	 * Both sizes are in sp units when applied by setBigTextSize and setUnitTextSize, and are
	 * reapplied on every stale refresh.
	 */
	public int bigTextSize;
	public int unitTextSize;
	/**
	 * These defaults stay visible only until the first setText or setLabelText call.
	 */
	public String valueText = "12.3";
	public String labelText = "Speed (km/h)"; 
	public int colorNormal = Color.DKGRAY;
	public int colorInverse = Color.LTGRAY;
	/**
	 * Set by onLayout and onSizeChanged and zero before that. With equal paddings and a zero
	 * width, the fit target is 0, so fitValueText shrinks the text to its lower bound.
	 */
	public int viewWidth = 0;
	
	/**
	 * Index of the displayed quantity, 0 to 30. Any other value leaves the previous text in place.
	 */
	public int mode = 0;
	/**
	 * False means sizes, line count and text fit must be redone on the next updateValue.
	 */
	public boolean upToDate = false;
	
	
	public BigLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an Activity, or this cast throws.
		Activity owner = ((Activity) context);
		isInEditMode();
		leftPaint = new Paint();
		leftPaint.setAntiAlias(true);
		leftPaint.setTextSize(bigTextSize);
		leftPaint.setColor(Color.BLACK);
		leftPaint.setTextAlign(Paint.Align.LEFT);
		rightPaint = new Paint();
		rightPaint.setAntiAlias(true);
		rightPaint.setTextSize(bigTextSize);
		rightPaint.setColor(Color.BLACK);
		rightPaint.setTextAlign(Paint.Align.RIGHT);
		setPadding(0, 0, 0, 0);
		// These sp sizes are what getPrefs and the stale branch of updateValue reapply.
		bigTextSize = 30;
		unitTextSize = 30;
	}

	// mode selects the displayed value, matching the entries of R.array.entry_big_view
	public void updateValue() {
		// On a stale refresh, go back to one line, an empty unit and a fit for the short sample
		// "0.000". Modes with wider values refit with their own sample further down.
		if (!upToDate) {
			setBigTextSize(bigTextSize);
			setBigTextLines(1);
	 		setUnitText("");
			setUnitTextSize(unitTextSize);
			fitValueText("0.000");
		}
		
		// In the layout editor a fixed two-line sample is shown instead of live data. The method
		// returns before upToDate is set, so the reset above runs on every call there.
		if (isInEditMode()) {
			setText("123.4\n56,7");
			return;
		}
		String value = "";
		if (mode == 0) {
			value = GeoFormat.formatSpeedAbs(SynoVia.getNavData().getSpeed(), speedFormat);
		} else if (mode == 1) {
			value = GeoFormat.formatBearing(SynoVia.getNavData().getBearing());
		} else if (mode == 2) {
			value = GeoFormat.formatHeightValue(SynoVia.getActiveGpsSource().getAltitude(), altFormat);					
		} else if (mode == 3) {
			if (!upToDate)
				fitValueText("XX 12345 12345");
			String[] numbers = GeoFormat.formatPosition(SynoVia.getNavData(), coordFormat);
			// For formats below 3, each string ends in a hemisphere letter. That letter is kept,
			// and the last two characters are cut before re-appending it with a space; for
			// example, "ab N" becomes "ab" + " N". An empty second string leaves a lone space on
			// the second line.
			if (coordFormat < 3)  {
				setBigTextLines(2);
				char NS = numbers[0].charAt(numbers[0].length() - 1);
				char EW = ' ';
				if (numbers[1].length() != 0)
					EW = numbers[1].charAt(numbers[1].length() - 1);
				value = numbers[0].substring(0, numbers[0].length() - 2) + " " + NS + "\n";
				if (numbers[1].length() != 0)
					value += numbers[1].substring(0, numbers[1].length() - 2);
				value += " " + EW;                 				                
			} else if (coordFormat == 3)  {
				setBigTextLines(2);
				value = numbers[0] + "\n" + numbers[1];
			} else if (coordFormat == 4)  {
				setBigTextLines(2);
				value = numbers[0];
			} else if (coordFormat == 5)  {
				value = numbers[0];
			} else {
				upToDate = true;
				return;
			}
		} else if (mode == 4) {
			if (!upToDate)
				fitValueText("000:00:00");
			// java.sql.Date is only used as a Date here. Modes 4 and 5 differ only in the
			// formatter's time zone.
			value = localTimeFormat.format(new Date(SynoVia.getNavData().getTime()));
		} else if (mode == 5) {
			if (!upToDate)
				fitValueText("000:00:00");
			value = utcTimeFormat.format(new Date(SynoVia.getNavData().getTime()));
		} else if (mode == 6) {
			// The track distance is already in km. Without a current track, 0 is shown.
			value = GeoFormat.formatDistanceNumber(TrackManager.getCurrentTrack() != null ? TrackManager.getCurrentTrack().getDistanceKm() : 0, distFormat);
		} else if (mode == 7) {
			if (!upToDate)
				fitValueText("000:00:00");
			long time = 0;
			if (TrackManager.getCurrentTrack() != null)
				time = TrackManager.getCurrentTrack().stats.duration;
			value = GeoFormat.formatElapsed(time, timeFormat);				
		} else if (mode == 8) {
			if (!upToDate)
				fitValueText("000:00:00");
			long time = 0;
			if (TrackManager.getCurrentTrack() != null)
				time = TrackManager.getCurrentTrack().stats.movingDuration;
			value = GeoFormat.formatElapsed(time, timeFormat);
		} else if (mode == 9) {
			double maxHeight = 0;
			// Modes 9 and 10 show the track's maxDepth and minDepth through the height formatter.
			// They show 0 without a track.
			if (TrackManager.getCurrentTrack() != null)
				maxHeight = TrackManager.getCurrentTrack().maxDepth;
			value = GeoFormat.formatHeightValue(maxHeight, altFormat);
		} else if (mode == 10) {
			double minHeight = 0;
			if (TrackManager.getCurrentTrack() != null)
				minHeight = TrackManager.getCurrentTrack().minDepth;
			value = GeoFormat.formatHeightValue(minHeight, altFormat);
		} else if (mode == 11) {
			double avgSpeed = 0;
			if (TrackManager.getCurrentTrack() != null)
				avgSpeed = TrackManager.getCurrentTrack().stats.getAverageSpeed();
			value = GeoFormat.formatSpeedAbs(avgSpeed, speedFormat);
		} else if (mode == 12) {				
			double maxSpeed = 0;
			if (TrackManager.getCurrentTrack() != null)
				maxSpeed = TrackManager.getCurrentTrack().maxSpeed;
			value = GeoFormat.formatSpeedAbs(maxSpeed, speedFormat);
		} else if (mode == 13) {
			// Remaining route distance is the distance in metres from the current position to the
			// route's current point, plus RouteManager.totalDistance, both converted to km. For
			// example, 1200 m plus 5000 m gives 6.2. The first part is 0 when no route is active,
			// and the total stays 0 when there is no currentRoute.
			double routeDist = SynoVia.routeActive ? TrackManager.distanceFromLocation(SynoVia.getNavData(), RouteManager.getCurrentPosition()) / 1000.0 : 0;
			double totalDist = 0;
			if (RouteManager.currentRoute != null)
				totalDist = RouteManager.totalDistance / 1000.0 + routeDist;
			value = GeoFormat.formatDistanceNumber(totalDist, distFormat);
		} else if (mode == 14) {
			double dist = 0;
			if (WaypointManager.currentWpt != null) {
				dist = TrackManager.distanceFromLocation(SynoVia.getNavData(), WaypointManager.currentWpt.toTrackPoint()) / 1000.0;
			}
			value = GeoFormat.formatDistanceNumber(dist, distFormat);
		} else if (mode == 15) {
			double bearing = 0.0f;
			if (WaypointManager.currentWpt != null) {
				bearing = TrackManager.bearingFromLocation(SynoVia.getNavData(), WaypointManager.currentWpt.toTrackPoint());
			}
			value = GeoFormat.formatBearing(bearing);
		} else if (mode == 16) {
			// Modes 16 to 18 only have values when gotoState is 2; otherwise they show "-".
			if (SynoVia.gotoState == 2) {
				value = GeoFormat.formatDistanceNumber(WaypointManager.distanceToWaypoint(), distFormat);
			} else {
				value = "-";
			}
		} else if (mode == 17) {
			if (SynoVia.gotoState == 2) {
				value = GeoFormat.formatSpeedAbs(WaypointManager.currentSpeed(), speedFormat);
			} else {
				value = "-";
			}
		} else if (mode == 18) {
			if (SynoVia.gotoState == 2) {
				// The ETA is km divided by km/h (|speed| × 3.6), which gives hours, then times
				// 3.6E06 to get ms. Placing that on a UTC calendar at the epoch turns the fields
				// into a duration. For example, 1.5 h gives 5,400,000 ms, hour 1 and minute 30, so
				// "1:30". With 30 h, DAY_OF_MONTH is 2, so day becomes 1 and the result is 6 + 24
				// = "30:00".
				double dist = TrackManager.distanceFromLocation(SynoVia.getNavData(), WaypointManager.currentWpt.toTrackPoint()) / 1000.0;
				double curSpeed = WaypointManager.currentSpeed();
				double timeHours = dist / (Math.abs(curSpeed) * 3.6);
				long etaMsec = (long)(timeHours * 3.6E06);
				GregorianCalendar date = new GregorianCalendar();
				date.setTimeZone(new SimpleTimeZone(0, "UTC"));
				date.setTimeInMillis(etaMsec);
				int hour = date.get(java.util.Calendar.HOUR_OF_DAY);
				int day = date.get(Calendar.DAY_OF_MONTH);
				day--;
				int minutes = date.get(java.util.Calendar.MINUTE);
				// The sign of the raw speed decides, so zero or negative speed shows the infinity
				// sign whatever the computed time.
				if (curSpeed > 0.0) {
					value = String.format("%d:%02d", etaMsec > 24*3600*1000 ? hour + day*24 : hour, minutes);
				} else {
					value = "\u221E";
				}
			} else {
				value = "-";
			}
		} else if (mode == 19) {
			double alt = 0;
			if (WaypointManager.currentWpt != null)
				alt = WaypointManager.currentWpt.altitude;
			value = GeoFormat.formatHeightValue(alt, altFormat);
		} else if (mode == 20) {
			double speed = 0.0f;
			// knots to m/s
			if (WaypointManager.currentWpt != null)
				speed = WaypointManager.currentWpt.speed * 0.51444;
			value = GeoFormat.formatSpeedAbs(speed, speedFormat);
		} else if (mode == 21) {
			double maxspeed = 0.0f;
			if (WaypointManager.currentWpt != null)
				maxspeed = WaypointManager.currentWpt.maxSpeed * 0.51444;
			value = GeoFormat.formatSpeedAbs(maxspeed, speedFormat);
		} else if (mode == 22) {
			value = "-";
			if (WaypointManager.currentWpt != null) {
				// pressureSource 0 to 3 selects the suffix: none, " F", " L", or "%" with no
				// decimals. Any other source, or no waypoint, leaves "-".
				if (WaypointManager.currentWpt.pressureSource == 0) {
					value = String.format("%3.1f%s", WaypointManager.currentWpt.pressure, "");
				} else if (WaypointManager.currentWpt.pressureSource == 1) {
					value = String.format("%3.1f %s", WaypointManager.currentWpt.pressure, "F");
				} else if (WaypointManager.currentWpt.pressureSource == 2) {
					value = String.format("%3.1f %s", WaypointManager.currentWpt.pressure, "L");
				} else if (WaypointManager.currentWpt.pressureSource == 3) {
					value = String.format("%3.0f%s", WaypointManager.currentWpt.pressure, "%");
				}
			}
		} else if (mode == 23) {
			double depth = 0.0f;
			if (SynoVia.getNavData().hasDepth) {
				depth = SynoVia.getNavData().depth;
			}
			// Depth arrives in metres and 0 is used without depth data. Format 1 converts to feet
			// and 2 to fathoms, so 10 m gives 32.8 ft or 5.47 fathoms. Other formats stay in
			// metres.
			if (depthFormat == 1) {		// feet
				depth *= 3.280839895;
			} else if (depthFormat == 2) { 	// fathom
				depth *= 0.5468066527;
			}
			value = new StringBuffer().append(GeoFormat.decimalFormat.
					format(depth)).toString();
		} else if (mode == 24) {
			double trackHeight = SynoVia.getActiveGpsSource().sensorAltitude;
			
			value = GeoFormat.formatHeightValue(trackHeight, altFormat);
		} else if (mode == 25) {
			float windSpeed = (float) SynoVia.getNavData().apparentWindSpeed;
			// Negative wind speeds are clamped to 0 before formatting with windFormat.
			if (windSpeed < 0.0f)
				windSpeed = 0.0f;
			value = GeoFormat.formatSpeedOrInt(windSpeed, windFormat);
		} else if (mode == 26) {
			float windAngle = (float) SynoVia.getNavData().apparentWindAngle;
			// A negative apparent wind angle is clamped to 0 rather than wrapped, unlike mode 28.
			if (windAngle < 0.0f)
				windAngle = 0.0f;
			value = String.format("%3.1f\u00b0", windAngle);
		} else if (mode == 27) {
			double airSpeed = SynoVia.getActiveGpsSource().speedMs;
			if (airSpeed < 0.0)
				airSpeed = 0.0;
			value = GeoFormat.formatSpeedOrInt(airSpeed, windFormat);
		} else if (mode == 28) {
			double airAngle = SynoVia.getActiveGpsSource().bearingDeg;
			// Negative bearings are wrapped once, so -30 becomes 330.
			if (airAngle < 0) airAngle  += 360.0;
			value = String.format("%3.1f\u00b0", airAngle);
		} else if (mode == 29) {
			// The magnetic heading is used when an orientation sensor exists, otherwise the true
			// heading. getPrefs switches the label to match.
			double heading = MainTabActivity.hasOrientationSensor ? SynoVia.getActiveGpsSource().magneticHeading : SynoVia.getActiveGpsSource().trueHeading;
			// This normalises one turn either way: -10 becomes 350 and 370 becomes 10. Values
			// below -360 stay negative because Java's % keeps the sign.
			heading = (heading + 360) % 360;
			value = String.format("%3.1f\u00b0", heading);
		} else if (mode == 30) {
			// The velocity made good (knots) is converted to m/s.
			double speed = SynoVia.getActiveGpsSource().getForwardSpeed() * 0.51444;
			value = GeoFormat.formatSpeedAbs(speed, speedFormat);
		} else {
			upToDate = true;
			return;
		}
		setText(value);
		upToDate = true;
	}
	
	/**
	 * Puts the sample into valueView and measures it with rightPaint at the view's current pixel
	 * size. It then shrinks the size one pixel at a time until the sample fits 90% of the
	 * available width. The final pixel size goes to both the value and unit views. The sample text
	 * stays displayed until the next setText.
	 */
	public void fitValueText(String sample) {
		rightPaint.setTextScaleX(1.0f);
		Rect r = new Rect();
		valueView.setText(sample);
		float textSize = valueView.getTextSize();
		rightPaint.setTextSize(textSize);
		rightPaint.getTextBounds(sample, 0, sample.length(), r);
		int width = r.right - r.left;
		// With equal paddings and viewWidth 400, the target is 360 px.
		int targetWidth = (int)((viewWidth - (valueView.getPaddingLeft() - valueView.getPaddingRight())) * 0.9f);
		// The loop stops once the size drops below 12, so the result can be as small as 11 px even
		// if the sample still overflows.
		while (width > targetWidth && textSize >= 12.0f) {
			textSize--;
			rightPaint.setTextSize(textSize);
			rightPaint.getTextBounds(sample, 0, sample.length(), r);
			width = r.right - r.left;
		}
		valueView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
		unitView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	
	@Override
	public void invalidate() {
		super.invalidate();
	}
	
	/**
	 * Reapplies the base sizes, reloads every unit preference and labels the view as
	 * entry_big_view[mode + 1], plus a unit suffix taken from the matching entryvalues array.
	 * Modes with wide or two-line values refit at once. Clearing upToDate at the end makes the
	 * next updateValue redo the layout work. In the layout editor it returns early and keeps the
	 * current label.
	 */
	public void getPrefs() {
		setBigTextSize(bigTextSize);
		setBigTextLines(1);
		setUnitText("");
		setUnitTextSize(unitTextSize);
		if (isInEditMode()) {
			upToDate = false;
			return;
		}
		Resources res = SynoVia.getAppContext().getResources();

		// read the preferences
		coordFormat = GPSPrefs.getLocFormat(SynoVia.getAppContext());
		speedFormat = GPSPrefs.getSpeedFormat(SynoVia.getAppContext());
		distFormat = GPSPrefs.getDistFormat(SynoVia.getAppContext());
		altFormat = GPSPrefs.getAltMeasure(SynoVia.getAppContext());
		timeFormat = GPSPrefs.getTimeFormat(SynoVia.getAppContext());
		depthFormat = GPSPrefs.getDepthMeasure(SynoVia.getAppContext());
		windFormat = MapPrefs.getWindSpeedUnit(SynoVia.getAppContext());

		String appendStr = "";
		// The label array is offset by one, so mode 0 reads entry 1 and mode 30 reads entry 31.
		int pos = mode + 1;
		if (mode == 0) {
			appendStr = res.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 1) {
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (\u00b0)");
		} else if (mode == 2) {
			appendStr = res.getStringArray(R.array.entryvalues_list_altmeasure)[altFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 3) {
			fitValueText("XX 12345 12345");
			setBigTextLines(2);
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos]);
		} else if (mode == 4) {
			fitValueText("000:00:00");
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos]);
		} else if (mode == 5) {
			fitValueText("000:00:00");
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos]);
		} else if (mode == 6) {
			appendStr = res.getStringArray(R.array.entryvalues_list_distformat)[distFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 7) {
			fitValueText("000:00:00");
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos]);
		} else if (mode == 8) {
			fitValueText("000:00:00");
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos]);
		} else if (mode == 9) {
			appendStr = res.getStringArray(R.array.entryvalues_list_altmeasure)[altFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 10) {
			appendStr = res.getStringArray(R.array.entryvalues_list_altmeasure)[altFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 11) {
			appendStr = res.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 12) {
			appendStr = res.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 13) {
			appendStr = res.getStringArray(R.array.entryvalues_list_distformat)[distFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 14) {
			appendStr = res.getStringArray(R.array.entryvalues_list_distformat)[distFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 15) {
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (\u00b0)");
		} else if (mode == 16) {
			appendStr = res.getStringArray(R.array.entryvalues_list_distformat)[distFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 17) {
			appendStr = res.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 18) {
			fitValueText("0000:00");
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos]);
		} else if (mode == 19) {
			appendStr = res.getStringArray(R.array.entryvalues_list_altmeasure)[altFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 20) {
			appendStr = res.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 21) {
			appendStr = res.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 22) {
			// Pressure always shows a fixed "V" suffix, whatever pressureSource later selects in
			// updateValue.
			appendStr = "V";
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 23) {
			appendStr = res.getStringArray(R.array.entryvalues_list_depthmeasure)[depthFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 24) {
			appendStr = res.getStringArray(R.array.entryvalues_list_altmeasure)[altFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 25) {
			appendStr = res.getStringArray(R.array.entryvalues_list_windspeedformat)[windFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 26) {
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos]);
		} else if (mode == 27) {
			appendStr = res.getStringArray(R.array.entryvalues_list_windspeedformat)[windFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		} else if (mode == 28) {
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos]);
		} else if (mode == 29) {
			// Without an orientation sensor, a separate string resource replaces the array entry,
			// matching the true-heading value in updateValue.
			setLabelText(MainTabActivity.hasOrientationSensor ? (res.getStringArray(R.array.entry_big_view)[pos]) : res.getString(R.string.entry_big_view_32));
		} else if (mode == 30) {
			appendStr = res.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat];
			setLabelText(res.getStringArray(R.array.entry_big_view)[pos] + " (" + appendStr + ")");
		}
		
		// Modes not listed keep their previous label.
		upToDate = false;
	}
	
	

	@Override
	public void onFinishInflate() {
		// The view is marked stale before inflation, so the first updateValue does a full reset.
		super.onFinishInflate();
		upToDate = false;
		// read the layout file
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) getContext().getSystemService(inflater);
		// big_element is inflated into this layout; the three TextViews found below must exist
		// before any setter or updateValue runs.
		li.inflate(R.layout.big_element, this);

		LinearLayout bigLayout = (LinearLayout) findViewById(R.id.big_area);
		labelView = (TextView) findViewById(R.id.big_label);
		valueView = (TextView) findViewById(R.id.big_value);
		unitView = (TextView) findViewById(R.id.big_unit);
		
		// The value is set first and the label second, then both stored strings are pushed to the
		// views again.
		updateValue();
		getPrefs();
		labelView.setText(labelText);
		valueView.setText(valueText);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Any layout pass records the new width and forces a refit on the next refresh.
		viewWidth = right - left;
		upToDate = false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Drawing only refreshes the value text; the child TextViews render it.
		updateValue();
	}
	
    /**
     * Called when the size of the View is changed.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Unlike onLayout, a size change refits and refreshes immediately.
		viewWidth = w;
		upToDate = false;
		updateValue();
    }

	public void setGestureDetector(GestureDetector detector) {
	}

	public void setLabelText(String text) {
		labelText = text;
		labelView.setText(labelText);
	}

	public void setLabelTextSize(int value) {
		labelView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, value);
	}

	/**
	 * Passing false gives dark text on a light background, and true the reverse. Only the two
	 * Paint objects get the text colour; the TextViews keep their own.
	 */
	public void setScreenInvers(boolean normal) {
		if (!normal) {
			setTextColor(colorNormal);
			setBackgroundColor(colorInverse);
		} else {
			setTextColor(colorInverse);
			setBackgroundColor(colorNormal);
		}
	}

	/**
	 * Changing the mode relabels the view and marks it stale, so the next updateValue shows the
	 * new quantity.
	 */
	public void setSelection(int position) {
		mode = position;
		getPrefs();
	}
	
	public void setUnitText(String text) {
		unitView.setText(text);
	}

	/**
	 * Stored and applied in sp, whereas fitValueText sets the unit view in pixels.
	 */
	public void setUnitTextSize(int textSize) {
		unitTextSize = textSize;
		unitView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, unitTextSize);
	}
	
	public void setText(String text) {
		valueText = text;
		valueView.setText(valueText);
	}
	
	
	public void setBigTextLines(int lines) {
		valueView.setLines(lines);
		unitView.setLines(lines);
	}
	
	/**
	 * The sp value is also copied to rightPaint, but fitValueText overwrites it with the view's
	 * pixel size before measuring.
	 */
	public void setBigTextSize(int textSize) {
		bigTextSize = textSize;
		rightPaint.setTextSize(bigTextSize);
		valueView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, bigTextSize);
		invalidate();
	}
	
	public void setTextColor(int color) {
		leftPaint.setColor(color);
		rightPaint.setColor(color);
	}

}
