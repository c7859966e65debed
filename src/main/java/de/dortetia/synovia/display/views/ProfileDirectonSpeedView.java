/*
 * Draws a scrolling history chart of one GPS-derived quantity: speed, direction, true wind
 * direction, true wind speed, or a bar chart around an average. The constructor runs getPrefs,
 * which turns the stored profile position into displayType and, for angle types, a fixed value
 * range; it then builds the paints. Callers fill the public fields values, secondaryValues,
 * currentValue, averageValue, the time span and the speed range. onDraw turns those fields into up
 * to three paths plus labels and writes the number of points that fit back into the active GPS
 * source. onSizeChanged decides from the aspect ratio whether drawing is rotated.
 */
package de.dortetia.synovia.display.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import app.settings.AppSettings;
import app.dock.PaintStrokeUtils;
import app.geo.GeoFormat;
import app.track.GpsState;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.MapPrefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

/**
 * View whose content is drawn entirely in onDraw from public fields that the caller sets before
 * invalidating.
 */
public class ProfileDirectonSpeedView extends AppCompatImageView
{
    /**
     * Paints
     */
    public Paint labelPaint;
    public Paint strokePaint;
    public Paint fillPaint;
    public Paint greenFillPaint;
    public Paint yellowStrokePaint;
    public Paint yellowFillPaint;
    public Paint tertiaryPaint;
    public Paint redFillPaint;
    public Paint secondaryPaint;
    public Paint primaryPaint;
    public Paint smallTextPaint;
    public Paint largeTextPaint;
    public Paint backgroundPaint;

    /**
     * default color when drawning
     */
    public int DefaultColor;

    /**
     * Display scale factor, so text sizes follow screen density: with density 2 the small text is
     * 24 px.
     */
    public float density;

    /**
     * Screen width & height
     */
    public int viewWidth;
    public int viewHeight;
    public int centerY;
    public float cellWidth;
    public float cellHeight;
    /**
     * Holds the first cell of a 9 by 9 grid over the view, recomputed in onSizeChanged.
     */
    public final android.graphics.Rect bounds;

    /**
     * Rebuilt from scratch on each draw: primary holds the main curve, tertiary the secondary wind
     * series, and secondary is reset but never filled in this class.
     */
    public Path primaryPath;
    public Path secondaryPath;
    public Path tertiaryPath;


    /**
     * Number of values used in the last draw that had at least two values.
     */
    public int pointCount;

    /**
     * Active GPS source, re-read on every draw; onDraw writes its historyLimit.
     */
    public GpsState settings;

    /**
     * Text size plus one pixel, used as a line height when placing labels.
     */
    public float smallTextHeight;
    public float largeTextHeight;

    /**
     * Vertical scale for speed and wind speed (types 2 and 6); the other types use minValue and
     * maxValue instead.
     */
    public int rangeMin;
    public int rangeMax;

    /**
     * Left inset in pixels; plotting starts at margin + 8.
     */
    public int margin = 40;

    /**
     * Chart type chosen in getPrefs: 1 direction, 2 speed, 5 TWD, 6 wind speed, 9 bars; 3, 4, 7
     * and 8 also have label formats.
     */
    public int displayType;

    /**
     * Each element is cast to double in onDraw, so the arrays must hold Double objects or drawing
     * throws ClassCastException.
     */
    public Object[] values;
    public Object[] secondaryValues;
    /**
     * Millisecond timestamps; only their difference is shown, as elapsed minutes and seconds.
     */
    public long startTime;
    public long endTime;
    public double currentValue;
    /**
     * Subtracted from minValue and maxValue for the rotated axis labels of types 1, 4 and 5; for
     * type 4 it turns 0..360 into -180..180.
     */
    public float offset;
    /**
     * Fixed value range of the angle and bar types, set in getPrefs; it maps values to heights.
     */
    public float minValue;
    public float maxValue;
    /**
     * Draws the horizontal average line; for type 9 it is also the baseline of the bars.
     */
    public double averageValue;
    public double secondaryAverage;

    /**
     * Set to 1 by onSizeChanged when height is at least width; onDraw then rotates the canvas and
     * swaps width and height.
     */
    public int rotation = 0;

    /**
     * Profile position read from settings; getPrefs maps it to displayType.
     */
    public int mode;

    /**
     * Unit codes passed straight to GeoFormat when formatting speed and wind speed labels.
     */
    public int speedUnit;

    public double secondaryCurrentValue;
    public int windSpeedUnit;
    /**
     * Counts values visited in the current draw; below two, onDraw stops before the labels and
     * curves.
     */
    public int drawnCount;
    public float scaleMin, scaleMax, scaleHalfRange;
    public int scrollOffset, touchOffset, axisMin, axisMax;

    /**
     * Preferences load before the paints are built, and rangeMin/rangeMax are overwritten
     * afterwards, so 0..10 is the starting speed range whatever was set before.
     */
    public ProfileDirectonSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        new SimpleDateFormat("HH:mm");

        // Fetched here and again in each onDraw, so the value used is always the source active at
        // draw time.
        this.settings = SynoVia.getActiveGpsSource();

        this.bounds = new android.graphics.Rect();
        this.density = Resources.getSystem().getDisplayMetrics().density;

        this.primaryPaint = new Paint();
        this.backgroundPaint = new Paint();
        this.smallTextPaint = new Paint();
        this.largeTextPaint = new Paint();

        this.DefaultColor = Color.LTGRAY;
        this.primaryPath = new Path();
        this.secondaryPath = new Path();
        this.tertiaryPath = new Path();

        this.rangeMin = 0;
        this.rangeMax = 0;

        getPrefs();

        // default values
        rangeMin = 0;
        rangeMax = 10;

        // The alpha byte is zero, so the view background is transparent and only the white
        // rectangle drawn in onDraw shows.
        this.setBackgroundColor(0x00ff0000);

        /*
         * define colors
         */

        this.labelPaint = new Paint();
        this.labelPaint.setColor(this.DefaultColor);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTextSize((int) (10 * density));
        this.labelPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
        this.labelPaint.setTypeface(Typeface.DEFAULT);

        this.strokePaint = new Paint();
        this.strokePaint.setColor(DefaultColor);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);

        // Each withStrokeWidth call receives the paint configured just above, so the order of
        // these blocks decides what each paint starts from before its own colour and style are
        // applied.
        this.fillPaint = PaintStrokeUtils.withStrokeWidth(strokePaint, 1);
        this.fillPaint.setColor(DefaultColor);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.greenFillPaint = PaintStrokeUtils.withStrokeWidth(fillPaint, 1);
        this.greenFillPaint.setColor(Color.GREEN);
        this.greenFillPaint.setAntiAlias(true);
        this.greenFillPaint.setStyle(Paint.Style.FILL);
        // Rounds the joins of filled shapes with a radius of 10.
        this.greenFillPaint.setPathEffect(new CornerPathEffect(10));

        this.yellowStrokePaint = PaintStrokeUtils.withStrokeWidth(greenFillPaint, 1);
        this.yellowStrokePaint.setColor(Color.YELLOW);
        this.yellowStrokePaint.setAntiAlias(true);
        this.yellowStrokePaint.setStyle(Paint.Style.STROKE);

        this.yellowFillPaint = PaintStrokeUtils.withStrokeWidth(yellowStrokePaint, 1);
        this.yellowFillPaint.setColor(Color.YELLOW);
        this.yellowFillPaint.setAntiAlias(true);
        this.yellowFillPaint.setStyle(Paint.Style.FILL);
        this.yellowFillPaint.setPathEffect(new CornerPathEffect(10));

        this.tertiaryPaint = PaintStrokeUtils.withStrokeWidth(yellowFillPaint, 1);
        this.tertiaryPaint.setColor(Color.BLUE);
        this.tertiaryPaint.setAntiAlias(true);
        this.tertiaryPaint.setStyle(Paint.Style.STROKE);

        this.redFillPaint = PaintStrokeUtils.withStrokeWidth(tertiaryPaint, 1);
        this.redFillPaint.setColor(Color.RED);
        this.redFillPaint.setAntiAlias(true);
        this.redFillPaint.setStyle(Paint.Style.FILL);

        this.secondaryPaint = PaintStrokeUtils.withStrokeWidth(redFillPaint, 1);
        this.secondaryPaint.setColor(0xff2a552a);
        this.secondaryPaint.setAntiAlias(true);
        this.secondaryPaint.setStyle(Paint.Style.STROKE);
        this.secondaryPaint.setStrokeWidth(3);

        this.primaryPaint.setColor(0xff880000);
        this.primaryPaint.setStyle(Paint.Style.STROKE);
        this.primaryPaint.setStrokeWidth(3);
        this.primaryPaint.setAntiAlias(true);

        this.smallTextPaint.setColor(0xff880000);
        this.smallTextPaint.setTextAlign(Paint.Align.LEFT);
        this.smallTextPaint.setTextSize(12 * density);
        this.smallTextPaint.setAntiAlias(true);
        // For example, 12 * 2 = 24 px text gives a line height of 25.
        smallTextHeight = this.smallTextPaint.getTextSize() + 1;

        this.largeTextPaint.setColor(0xff2a552a);
        this.largeTextPaint.setTextAlign(Paint.Align.LEFT);
        this.largeTextPaint.setTextSize(26 * density);
        this.largeTextPaint.setAntiAlias(true);
        largeTextHeight = largeTextPaint.getTextSize() + 1;

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setARGB(255,255,255,255);
        this.backgroundPaint.setAntiAlias(true);
    }






    /**
     * Draws the whole chart from the public fields. When rotation is 1, measured width and height
     * are swapped, so the plot runs along the long side.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        settings = SynoVia.getActiveGpsSource();

        RectF rectf = new RectF();
        // White panel inset 5 px from every edge, with square corners because both radii are 0.
        rectf.set(5, 5, this.getMeasuredWidth()-5, this.getMeasuredHeight()-5);

        canvas.drawRoundRect(rectf, 0,0,backgroundPaint);


        if (rotation == 1) {
            canvas.translate(0, 0);
            canvas.rotate(90, getMeasuredWidth() / 2, getMeasuredWidth() / 2);
        }

        drawnCount = 0;
        if (values != null && values.length >= 2) {
            int width = 0;
            int h = 0;

            width = getMeasuredWidth();
            h = getMeasuredHeight();

            if (rotation == 1) {
                width = getMeasuredHeight();
                h = getMeasuredWidth();
            }

            /*
             * draw values
             */
            h = h - 16;
            // Plot height: the measured height minus 16, minus a text line reserved for the
            // elapsed-time label at the bottom. With h = 216 and smallTextHeight 25, r = 175.
            int r = (int) (h - smallTextHeight);
            float x, y;
            float x1, pt;

            float zero;
            float min = Float.MAX_VALUE, max = Float.MIN_VALUE;
            double minV = Double.MAX_VALUE, maxV = Double.MIN_VALUE;

            // Point n is placed at x1 + 2n, so with margin 40 the first point lands at x = 50, the
            // second at 52.
            x1 = margin+8;

            int w = width - (margin+16);
            // Tells the GPS source how many points fit at 2 px each. For width 500, w = 444 and
            // historyLimit = 222.
            settings.historyLimit = w / 2;

            pointCount = 0;
            int l = values.length;
            drawnCount = 0;

            primaryPath.reset();
            secondaryPath.reset();
            tertiaryPath.reset();

            // Type 9 bars grow from the average height. With average 35 on 0..70 and r = 200, zero
            // = 208 - 100 = 108.
            if (displayType == 9) {
                zero = (float) (r + 8 - (averageValue - minValue) * r / (maxValue - minValue));
            } else {
                zero = 0;
            }
            for (int i = 0; i < l; i++) {
                double value = (double) values[i];
                drawnCount++;

                switch (displayType) {
                    case 2: // speed
                    case 6: // wind speed
                        // An empty range would divide by zero. The value still counts toward
                        // drawnCount, but no point is added.
                        if (rangeMax == rangeMin)
                            break;

                        if (value < minV) minV = value;
                        if (value > maxV) maxV = value;

                        // Maps rangeMin to r + 8 and rangeMax to 8. With r = 200 on 0..10, a speed
                        // of 5 gives y = 108.
                        y = (float) (r + 8 - (value-rangeMin) * r/(rangeMax-rangeMin));
                        pt = (2 * drawnCount);
                        x = x1 + pt;
                        if (drawnCount == 1)
                            primaryPath.moveTo(x, y);
                        else
                            primaryPath.lineTo(x, y);

                        // Measured wind speed
                        if (displayType == 6) {
                            // Measured wind is drawn only while the secondary array has an entry
                            // at this index, and shares the x of the primary point.
                            if (secondaryValues != null && secondaryValues.length > i) {
                                double val1 = (double) secondaryValues[i];

                                y = (float) (r + 8 - (val1-rangeMin) * r/(rangeMax-rangeMin));

                                if (drawnCount == 1)
                                    tertiaryPath.moveTo(x, y);
                                else
                                    tertiaryPath.lineTo(x, y);
                            }
                        }
                        break;

                    default:
                        float v = (float) value;
                        min = v < min ? v : min;
                        max = v > max ? v : max;

                        // Uses the absolute value, so negative angles plot like positive ones.
                        // Direction 90 on 0..360 with r = 200 gives y = 206 - 50 = 156.
                        y = r + 6 - (Math.abs(v) - minValue) * r / (maxValue - minValue);
                        pt = (2 * drawnCount);
                        x = x1 + pt;
                        if (drawnCount == 1)
                            primaryPath.moveTo(x, y);
                        else
                            primaryPath.lineTo(x, y);

                        // draw the bars
                        if (displayType == 9) {
                            // Bars above the average line use the green-grey secondary paint, bars
                            // below it the dark-red primary paint.
                            canvas.drawLine(x, zero, x, y, (zero > y ? secondaryPaint : primaryPaint ));
                        }
                        break;
                }
            }

            // The average line spans the full plot width w, whether or not the points reach that
            // far.
            if (displayType == 2 || displayType == 6) {
                float y1;
                y1 = (float) (r + 8 - (averageValue-rangeMin) * r/(rangeMax-rangeMin));
                canvas.drawLine(x1,y1,x1+w,y1,primaryPaint);
            }
            if (displayType == 9) {
                float y1;
                y1 = (float) (r + 8 - (averageValue - minValue) * r / (maxValue - minValue));
                canvas.drawLine(x1, y1, x1 + w, y1, primaryPaint);
            }
            // Records the full array length, including values skipped by the empty-range case.
            pointCount = l;
        }
        // drawnCount is reset on every draw; with fewer than two points nothing
        // further, not even the curves, is drawn.
        if (drawnCount < 2)
            return;

        if (values != null && values.length > 1) {
            int width = 0;
            int maxHeight2 = 0;
            width = getMeasuredWidth();
            maxHeight2 = getMeasuredHeight();
            if (rotation == 1) {
                width = getMeasuredHeight();
                maxHeight2 = getMeasuredWidth();
            }

            /*
             * draw current values
             */

            float p = 6;

            // Baseline of the large current-value label, one large line below the 6 px padding.
            int y = (int) (p + largeTextHeight);

            String valueLabel = "", smallLabel;
            // If formatting throws, valueLabel stays empty and an empty label is drawn.
            try {
                // Angle formats use String.format with the default locale, so the decimal
                // separator follows the device language.
                switch (displayType) {
                    case 1:
                        valueLabel = String.format("Dir %3.1f°", currentValue);
                        break;

                    case 2:
                        valueLabel = "Spd " + GeoFormat.formatSpeedWithUnit(currentValue, speedUnit);
                        break;

                    case 3:
                        valueLabel = String.format("%3.1f°", currentValue);
                        break;

                    case 4:
                        valueLabel = String.format("TWA %3.1f°", currentValue);
                        break;

                    case 5:
                        valueLabel = String.format("TWD %3.1f°", currentValue);
                        break;

                    case 6:
                        valueLabel = "TWS " + GeoFormat.formatWindSpeed(currentValue, windSpeedUnit);
                        break;

                    case 7:
                    case 8:
                        valueLabel = String.format("%3.1f°", currentValue);
                        break;

                    case 9:
                        valueLabel = String.format("%3.1f° avg %d°", currentValue, (int) averageValue);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            canvas.drawText(valueLabel, y, y, largeTextPaint);

            /*
             * print elapsed time
             */
            Calendar cal = new GregorianCalendar();
            // Treats the duration as an instant in UTC, so the calendar fields read back hours,
            // minutes and seconds. Only hour of day enters the label, so it covers spans below one
            // day.
            cal.setTimeZone(new SimpleTimeZone(0, "UTC"));
            cal.setTimeInMillis(endTime - startTime);
            int hours = cal.get(Calendar.HOUR_OF_DAY);
            int days = cal.get(Calendar.DAY_OF_MONTH);
            int minutes = cal.get(Calendar.MINUTE);
            int seconds = cal.get(Calendar.SECOND);
            // Shows total minutes: 3,725,000 ms is 1 h 2 min 5 s and prints "62:05".
            smallLabel = String.format("%d:%02d", hours * 60 + minutes, seconds);

            // Elapsed time sits at the left, 14 px above the bottom edge.
            float x = margin + 8;
            float bottom = maxHeight2 - 14;
            canvas.drawText(smallLabel, x, bottom, smallTextPaint);

            switch (displayType) {
                case 2:
                case 6:
                    smallLabel = displayType == 2 ? "avg " + GeoFormat.formatSpeedWithUnit(averageValue, speedUnit) : "avg " + GeoFormat.formatWindSpeed(averageValue, windSpeedUnit);

                    Rect rect = new Rect();
                    smallTextPaint.getTextBounds(smallLabel, 0, smallLabel.length(), rect);
                    // Right-aligns the average so it ends 7 px from the right edge: width 500 with
                    // an 80 px label gives x = 413.
                    x = width - 5 - rect.width() - 2;
                    canvas.drawText(smallLabel, x, bottom, smallTextPaint);
                    break;
            }


            /*
             * draw min/max labels
             */
            canvas.save();
            // After rotating by -90 about the origin, negative x runs down the left side, so these
            // labels read vertically along the left edge.
            canvas.rotate(-90);

            // types without a case keep the previous text
            switch (displayType) {
                case 1:
                case 4:
                case 5:
                    // Axis limits shift by offset; type 4 prints 180° at the top and -180° at the
                    // bottom.
                    smallLabel = String.format("%d°", (int) (maxValue - offset));
                    break;
                case 2:
                    smallLabel = GeoFormat.formatSpeedWithUnit(rangeMax, speedUnit);
                    break;
                case 6:
                    smallLabel = GeoFormat.formatWindSpeed(rangeMax, windSpeedUnit);
                    break;
                case 9:
                    smallLabel = String.format("%d°", (int) maxValue);
                    break;
            }
            try {
                // Ends the max label p pixels from the top edge, one small text line in from the
                // left.
                x = (int) -(smallTextPaint.measureText(smallLabel) + p);
                y = (int) (p + smallTextHeight);
                canvas.drawText(smallLabel, x, y, smallTextPaint);
            } catch (Exception e1) {

            }

            // Starts the min label p pixels above the bottom edge, on the same line as the max
            // label.
            x = -maxHeight2 + p;
            switch (displayType) {
                case 1:
                case 4:
                case 5:
                    smallLabel = String.format("%d°", (int) (minValue - offset));
                    break;
                case 2:
                    smallLabel = GeoFormat.formatSpeedWithUnit(rangeMin, speedUnit);
                    break;
                case 6:
                    smallLabel = GeoFormat.formatWindSpeed(rangeMin, windSpeedUnit);
                    break;
                case 9:
                    smallLabel = String.format("%d°", (int) minValue);
                    break;
            }
            try {
                canvas.drawText(smallLabel, x, y, smallTextPaint);
            } catch (Exception e1) {

            }
            // Restores the unrotated canvas before the curves are stroked.
            canvas.restore();
        }

        /*
         * draw the curves
         */
        canvas.drawPath(primaryPath, primaryPaint);
        // Curves are drawn last, on top of the bars, the average line and the labels.
        canvas.drawPath(secondaryPath, secondaryPaint);
        canvas.drawPath(tertiaryPath, tertiaryPaint);

    }



    /**
     * We need to override this to get the size of the view
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Portrait and square sizes (height at least width) set rotation 1, landscape sets 0. For
        // 900 by 450, cells are 100 by 50, bounds is (0,0,100,50) and centerY is 215.
        viewWidth = w;
        viewHeight = h;
        centerY = h / 2 - 10;
        Point centerPt = new Point(w / 2, centerY + 10);
        if( this.viewWidth > this.viewHeight ){
            rotation = 0;
        }else{
            rotation = 1;
        }

        cellWidth = w / 9f;
        cellHeight = h / 9f;

        bounds.set((int) (0 * cellWidth), (int) (0 * cellHeight), (int) (0 * cellWidth + cellWidth),
                (int) (0 * cellHeight + cellHeight));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Reads unit and profile settings and derives displayType and the fixed ranges; runs only from
     * the constructor.
     */
    private void getPrefs() {
        GPSPrefs.init(SynoVia.getAppContext());

        AppSettings.getTrackColor(getContext());

        mode = AppSettings.getProfileViewPosition(getContext());

        speedUnit = GPSPrefs.getSpeedFormat(SynoVia.getAppContext());
        windSpeedUnit = MapPrefs.getWindSpeedUnit(SynoVia.getAppContext());

        // map the configured profile to the drawn type
        switch (mode) {
            // Only 1, 2, 5, 6 or 9 are assigned here; any other mode, including 4, falls back to
            // speed.
            case 3:
                displayType = 1; // direction
                break;
            case 5:
                displayType = 5; // TWD
                break;
            case 6:
                displayType = 6; // wind speed
                break;
            case 7:
                displayType = 9;
                break;
            case 4:
            default:
                displayType = 2; // speed
                break;
        }


        // Types 2 and 6 get no case because they scale with rangeMin and rangeMax instead.
        switch (displayType) {
            case 9:
                minValue = 0;
                maxValue = 70;
                // Centres the axis labels of the 0..70 scale; for type 9 the labels themselves
                // print minValue and maxValue unshifted.
                offset = 70/2;
                break;

            case 1:
            case 3:
                minValue = 0;
                maxValue = 360;
                offset = 0;
                break;
            case 4:
                minValue = 0;
                maxValue = 360;
                offset = (180);
                break;

            case 5:
                minValue = 0;
                maxValue = 360;
                offset = 0;
                break;

            case 7:
            case 8:
                minValue = 0;
                maxValue = 180;
                offset = 0;
                break;
        }
    }


    /**
     * Returns 0 until a draw with at least two values has happened.
     */
    public int getNumberOfPoints() {
        return pointCount;
    }

    /**
     * Adds no touch handling of its own; events go straight to the base class.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);

    }

    /**
     * Stores the mode only. displayType and the ranges were derived once in getPrefs and are not
     * recomputed here.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
