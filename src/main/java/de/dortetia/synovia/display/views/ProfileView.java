/*
 * Draws a track's depth against distance as a filled chart, with text labels in a left column, an
 * optional route polyline and, when SynoVia.connectivityFlag is set, a red marker whose index a
 * touch can move. setTrackData and setLocs clear the cached paths through resetState, so the next
 * onDraw rebuilds trackPath and secondaryPath from the track's lists. onSizeChanged picks the
 * orientation, and in portrait onDraw rotates the canvas and swaps width and height. labelWidth is
 * measured in the text pass before the paths are built, and pointCount comes from building them.
 * Both values feed the marker and the touch mapping.
 */
package de.dortetia.synovia.display.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.track.Track;
import app.track.RouteManager;
import app.track.ChartHolder;

import app.dock.PaintStrokeUtils;

import app.settings.AppSettings;

import app.geo.GeoFormat;
import app.geo.SimplifyPoint;

import app.map.NullSafeStrings;

/**
 * Draws the track's depth profile against distance as a filled area. Value labels sit on the left,
 * with an optional route polyline on top. When SynoVia.connectivityFlag is set, a marker shows the
 * current route position.
 */
public class ProfileView extends androidx.appcompat.widget.AppCompatImageView {
    public int viewWidth;
    public int viewHeight;
    public float cellWidth;
    public float cellHeight;
    public float density;
    public int centerY;
    public int textColor = 0xffcccccc;
    public Paint linePaint;
    public Paint backgroundPaint;
    public Paint textPaint;
    public Paint labelPaint;
    public float lineHeight;
    /**
     * Set in onSizeChanged to the top-left cell of a 9 by 9 grid over the view.
     */
    public final android.graphics.Rect bounds = new android.graphics.Rect();

    public Track trackData;
    public Path trackPath;
    /**
     * Number of points with a positive distance added to trackPath at the last rebuild. It gates
     * drawing and touch, and it divides the plot width for the marker and the touch mapping.
     */
    public int pointCount;

    /**
     * Width of the left label column in pixels. It keeps 40 until the first onDraw with a track
     * measures the labels.
     */
    public int labelWidth = 40;

    public SimpleDateFormat dateFormat;

    /**
     * minValue and maxValue are the track's depth range cut to int and used to scale y. timeFormat
     * holds GPSPrefs.getDistFormat and is only passed to formatDistanceWithUnit.
     */
    public int minValue, maxValue, timeFormat;

    /**
     * Pixel-scaling range for x: the last track distance while trackPath is built, then the last
     * route distance once secondaryPath is built.
     */
    public int divisor;
    /**
     * 0 when the view is wider than tall, 1 otherwise, as set in onSizeChanged.
     */
    public int orientation = 0;
    /**
     * Index for GeoFormat height formatting and into the altmeasure string array, so it must lie
     * within that array.
     */
    public int unitIndex = 0;

    public Path secondaryPath;
    /**
     * Route point count at the last route rebuild. A value of 0 or below forces the route to be
     * rebuilt.
     */
    public int lastSecondarySize;

    public Paint axisPaint;
    public Paint strokePaint;
    public Paint fillPaint;
    public Paint greenPaint;
    public Paint yellowStrokePaint;
    public Paint yellowPaint;
    /**
     * Depth count at the last rebuild, compared with depths.size() to decide whether the paths
     * must be rebuilt.
     */
    public int lastPointCount;
    public Paint redPaint;
    public Paint redStrokePaint;
    public Paint bluePaint;

    public ProfileView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        SynoVia.getActiveGpsSource();
        density = Resources.getSystem().getDisplayMetrics().density;
        trackData = null;
        trackPath = new Path();
        // Formats in the default zone until onDraw switches it to UTC.
        dateFormat = new SimpleDateFormat("HH:mm");

        getPrefs();

        final float scale = getResources().getDisplayMetrics().density;
        this.setBackgroundColor(0xff0000);

        axisPaint = new Paint();
        axisPaint.setColor(textColor);
        axisPaint.setAntiAlias(true);
        axisPaint.setTextSize((int) (10 * density));
        axisPaint.setTextAlign(Paint.Align.LEFT);
        axisPaint.setTypeface(Typeface.DEFAULT);

        strokePaint = new Paint();
        strokePaint.setColor(textColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint = PaintStrokeUtils.withStrokeWidth(strokePaint, 1f);
        fillPaint.setColor(textColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        greenPaint = PaintStrokeUtils.withStrokeWidth(fillPaint, 1f);
        greenPaint.setColor(0xff00ff00);
        greenPaint.setAntiAlias(true);
        greenPaint.setStyle(Paint.Style.FILL);
        greenPaint.setPathEffect(new CornerPathEffect(10));

        yellowStrokePaint = PaintStrokeUtils.withStrokeWidth(greenPaint, 1f);
        yellowStrokePaint.setColor(0xffffff00);
        yellowStrokePaint.setAntiAlias(true);
        yellowStrokePaint.setStyle(Paint.Style.STROKE);

        yellowPaint = PaintStrokeUtils.withStrokeWidth(yellowStrokePaint, 1f);
        yellowPaint.setColor(0xffffff00);
        yellowPaint.setAntiAlias(true);
        yellowPaint.setStyle(Paint.Style.FILL);
        yellowPaint.setPathEffect(new CornerPathEffect(10));

        redPaint = PaintStrokeUtils.withStrokeWidth(yellowPaint, 1f);
        redPaint.setColor(0xffff0000);
        redPaint.setAntiAlias(true);
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setStrokeWidth(3f);
        redPaint.setTextSize(9 * density);

        redStrokePaint = new Paint();
        redStrokePaint.setColor(0xffff0000);
        redStrokePaint.setAntiAlias(true);
        redStrokePaint.setStyle(Paint.Style.STROKE);

        bluePaint = PaintStrokeUtils.withStrokeWidth(redStrokePaint,  3f);
        bluePaint.setColor(0xff30ff30);
        bluePaint.setAntiAlias(true);
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setStrokeWidth(1f);

        linePaint = new Paint();
        linePaint.setColor(0xff000000);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        linePaint.setPathEffect(new CornerPathEffect(10));
        linePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(0xff000000);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * density);
        textPaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setColor(0xff000000);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextSize(12 * density);
        labelPaint.setAntiAlias(true);
        // Row pitch for the left labels and the height of the reserved bottom text row.
        lineHeight = labelPaint.getTextSize() + 1;

        backgroundPaint = new Paint();
        backgroundPaint.setARGB(255, 255, 255, 255);
        backgroundPaint.setAntiAlias(true);
    }

    /**
     * Called only from the constructor, so unit and distance format changes take effect only in a
     * new view.
     */
    private void getPrefs() {
        unitIndex = GPSPrefs.getAltMeasure(SynoVia.getAppContext());
        timeFormat = GPSPrefs.getDistFormat(SynoVia.getAppContext());
        AppSettings.getTrackColor(getContext());
    }

    public int getMinX() {
        return 0;
    }
    /**
     * Unlike pointCount, this counts every depth at the last rebuild, including points whose
     * distance is zero or below.
     */
    public int getNumberOfPoiints() {
        return lastPointCount;
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The white inset background is drawn before any rotation, so it always covers the
        // unrotated view.
        int margin = 5;
        RectF img_bounds = new RectF();
        img_bounds.set(margin, margin, getMeasuredWidth() - margin, getMeasuredHeight() - margin);
        canvas.drawRoundRect(img_bounds, 0, 0, backgroundPaint);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Rotating by -90 degrees about (height/2, height/2) puts a chart point (x, y) on screen
        // at (y, height - x), so the chart's x axis runs up the screen.
        if (orientation==1) {
            //Set center
            canvas.translate(0, 0);
            canvas.rotate(-90, height / 2, height / 2);
        }

        if (trackData != null) {
            int tw = getMeasuredWidth(),
                    th = getMeasuredHeight();
            if (orientation == 1) {
                tw = getMeasuredHeight();
                th = getMeasuredWidth();
            }
            String text = trackData.name;
            // Names over 20 characters keep 19 and get "...". A 25-character name becomes 22
            // characters. textPaint centers the line at tw / 2.
            if (text.length() > 20)
                text = text.substring(0, 19) + "...";
            text += " - " + trackData.description;
            canvas.drawText(text, tw / 2, th - 10, textPaint);

            // Print depth values, vertical speed and altitude top left
            String hTxt = GeoFormat.formatHeightRounded(trackData.maxDepth, unitIndex);
            canvas.drawText(hTxt, 6, 6 + lineHeight, labelPaint);
            String sTxt = "+" + GeoFormat.formatHeightRounded(trackData.totalAscent, unitIndex);
            canvas.drawText(sTxt, 6, 6 + lineHeight * 2.5f, labelPaint);
            String tTxt = "-" + GeoFormat.formatHeightRounded(trackData.totalDescent, unitIndex);
            canvas.drawText(tTxt, 6, 6 + lineHeight * 3.5f, labelPaint);
            // Vertical speed and altitude are read from the active GPS source on every draw, not
            // from the track.
            String vTxt = GeoFormat.formatHeightValue(SynoVia.getActiveGpsSource().getVerticalSpeed(), unitIndex);
            canvas.drawText(vTxt, 6, 6 + lineHeight * 5.5f, labelPaint);
            String aTxt = GeoFormat.formatHeightRounded(SynoVia.getActiveGpsSource().getAltitude(), unitIndex);
            canvas.drawText(aTxt, 6, 6 + lineHeight * 7.0f, labelPaint);
            String[] units = getResources().getStringArray(R.array.entryvalues_list_altmeasure);
            // Print unit on left..
            canvas.drawText(units[unitIndex], 7, th - 10, labelPaint);

            // The column is at least as wide as "+00000" and widens to the widest of the first
            // four labels. The min-depth label drawn later is not measured.
            labelWidth = (int) labelPaint.measureText("+00000");
            if (labelWidth < labelPaint.measureText(hTxt))
                labelWidth = (int) labelPaint.measureText(hTxt);
            if (labelWidth < labelPaint.measureText(sTxt))
                labelWidth = (int) labelPaint.measureText(sTxt);
            if (labelWidth < labelPaint.measureText(tTxt))
                labelWidth = (int) labelPaint.measureText(tTxt);
            if (labelWidth < labelPaint.measureText(vTxt))
                labelWidth = (int) labelPaint.measureText(vTxt);

            // Print min depth bottom left
            double min = trackData.minDepth;
            // The substitution only changes the label. Path scaling reads trackData.minDepth
            // directly.
            if (min == 13999)
                min = 0;
            hTxt = GeoFormat.formatHeightRounded(min, unitIndex);
            canvas.drawText(hTxt, 6, th - 5 - 2 - lineHeight, labelPaint);

            // In UTC, Date(0L) formats as "00:00", which labels the start of the x axis.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            canvas.drawText(dateFormat.format(new Date(0L)), 6 + labelWidth, th - 5, labelPaint);
            double d = trackData.getDistanceKm();
            hTxt = GeoFormat.formatDistanceWithUnit(d, timeFormat);
            // Date(long) reads getDuration as milliseconds since the epoch, so in UTC a value
            // under one day prints as hours and minutes.
            String stt = hTxt + " - " + dateFormat.format(new Date(trackData.getDuration()));
            canvas.drawText(stt, tw - 5 - 1 - labelPaint.measureText(stt), th - 5, labelPaint);
        }

        final Track track = trackData;
        if (track != null) {
            ArrayList<Integer> depths = track.depths;
            ArrayList<Double> distances = track.distances;
            List<SimplifyPoint> routePoints = track.extraPoints;
            // The route path is created lazily, and setting lastSecondarySize to 0 makes the
            // rebuild condition below true.
            if (routePoints != null && secondaryPath == null) {
                secondaryPath = new Path();
                lastSecondarySize = 0;
            }
            int size = depths.size();
            // Rebuild the paths only when the point count changed or the route profile is pending
            if (size != lastPointCount || routePoints != null && lastSecondarySize <= 0) {
                divisor = 0;
                int total;
                // The running total is cast to int after every addition, so fractions drop step by
                // step: two distances of 0.6 sum to 0.
                if (trackData.state == 0) {
                    total = 0;
                    for (Double dist : distances) {
                        total = (int) (total + dist);
                    }
                } else {
                    total = 0;
                    for (Double dist : distances) {
                        total = (int) (total + dist);
                    }
                }
                divisor = total;
                // The last distance becomes the x range, so the last point lands on the plot's
                // right edge; it replaces the sum computed above. This needs distances to be
                // at least as long as depths; an empty list keeps the sum.
                if (!distances.isEmpty())
                    divisor = distances.get(distances.size() - 1).intValue();
                minValue = (int) trackData.minDepth;
                maxValue = (int) trackData.maxDepth;
                // A flat track would make maxValue - minValue zero in the y scaling. A flat track
                // at depth 5 is drawn against the range 5 to 15.
                if (minValue == maxValue) {
                    maxValue += 10;
                }

                int chartHeight = getMeasuredHeight();
                int chartWidth = getMeasuredWidth();
                if (orientation == 1) {
                    chartWidth = getMeasuredHeight();
                    chartHeight = getMeasuredWidth();
                }
                chartHeight -= 10;
                // The plot height leaves room for the bottom text row. plotWidth leaves room for
                // the label column.
                int plotHeight = (int) (chartHeight - lineHeight) - 3;
                chartWidth -= 10;
                int plotWidth = chartWidth - labelWidth - 3;
                pointCount = 0;
                lastPointCount = 0;
                trackPath.reset();
                // lastPointCount was just zeroed, so every rebuild walks all points from index 0.
                for (int idx = lastPointCount; idx < size; idx++) {
                    int state = trackData.state;
                    int distance = distances.get(idx).intValue();
                    // Only positive distances extend the outline and count toward pointCount. Any
                    // point at zero or below starts a new subpath from the bottom-left corner.
                    if (distance > 0) {
                        int depth = depths.get(idx).intValue();
                        if (maxValue != minValue) {
                            // Worked example with plotHeight 200, depth range 0 to 50 and depth
                            // 25: py = 206 - 25 * 200 / 50 = 106. Integer division truncates the
                            // step.
                            int py = plotHeight + 6 - (depth - minValue) * plotHeight / (maxValue - minValue);
                            long left = labelWidth + 8;
                            // The product is widened to long because a distance of 5,000,000 times
                            // a width of 1,000 would overflow int. With labelWidth 40, plotWidth
                            // 300, distance 500 and divisor 1000, px = 150 + 48 = 198.
                            long scaled = (long) distance * plotWidth;
                            int range = divisor == 0 ? 1 : divisor;
                            int px = (int) (scaled / range + left);
                            pointCount++;
                            trackPath.lineTo(px, py);
                        }
                    } else {
                        // First point: start the filled area at the bottom left
                        int depth = depths.get(idx).intValue();
                        if (maxValue != minValue) {
                            int bottom = plotHeight + 6;
                            int py = bottom - (depth - minValue) * plotHeight / (maxValue - minValue);
                            int left = labelWidth + 8;
                            long scaled = (long) distance * plotWidth;
                            int range = divisor == 0 ? 1 : divisor;
                            int px = (int) (scaled / range + (long) left);
                            trackPath.moveTo(left, bottom + 2);
                            trackPath.lineTo(px, py);
                        }
                    }
                }
                // Dropping to the baseline at the right edge lets close() return to the subpath's
                // bottom-left start, which gives a closed area for the fill paint.
                float right = labelWidth + 8 + plotWidth;
                int baseY = plotHeight + 6;
                trackPath.lineTo(right, baseY + 2);
                trackPath.close();
                // Recording the size makes later draws reuse the cached paths until the depth
                // count changes or resetState runs.
                lastPointCount = size;

                if (routePoints != null && secondaryPath != null) {
                    secondaryPath.reset();
                    // The route is scaled to its own last distance, so it always spans the full
                    // plot width regardless of the track's range.
                    divisor = (int) routePoints.get(routePoints.size() - 1).distance;
                    for (int idx = 0; idx < routePoints.size(); idx++) {
                        SimplifyPoint point = routePoints.get(idx);
                        // The route divides in double, so route y values are not truncated the way
                        // track y values are.
                        int py = (int) (baseY - (point.depth - minValue) * plotHeight / (double) (maxValue - minValue));
                        int range = divisor == 0 ? 1 : divisor;
                        int px = (int) (point.distance * plotWidth / range + (labelWidth + 8));
                        if (idx == 0) {
                            secondaryPath.moveTo(px, py);
                        } else {
                            secondaryPath.lineTo(px, py);
                        }
                    }
                    lastSecondarySize = routePoints.size();
                }
            }
        }

        // Not enogh points
        if (pointCount < 2) {
            return;
        }

        // The fill colour marks the track state: green for state 0, yellow otherwise. linePaint
        // then outlines the same path on top.
        Path useTrackPath;
        Paint usePaint;
        if (trackData.state == 0) {
            useTrackPath = trackPath;
            usePaint = greenPaint;
        } else {
            useTrackPath = trackPath;
            usePaint = yellowPaint;
        }
        canvas.drawPath(useTrackPath, usePaint);
        canvas.drawPath(useTrackPath, linePaint);

        if (SynoVia.connectivityFlag) {
            int rp = RouteManager.routePosition;
            // Marker line at the current route position
            int lineLength = (int) ((orientation == 1 ? width : height) - 10 - lineHeight) - 3;
            int min = labelWidth + 8;
            int length = ((orientation == 1 ? height : width) - 10 - labelWidth - 3);
            // The pixels per point come from integer division before multiplying by the index.
            // With length 400, pointCount 150 and rp 100, posX = 2 * 100 + labelWidth + 8.
            float posX = length / pointCount * rp + min;
            canvas.drawLine(posX, 0, posX, lineLength, redPaint);

            ChartHolder x = RouteManager.currentState;
            if (x != null)
                canvas.drawText(GeoFormat.formatHeightWithUnit(x.getPoint().altitude, unitIndex), posX, maxValue, redPaint);
        }

        // Connected polyline
        if (secondaryPath != null)
            canvas.drawPath(secondaryPath, redStrokePaint);
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // A square view counts as portrait, because only width greater than height gives
        // orientation 0.
        viewWidth = w;
        viewHeight = h;

        centerY = h / 2 - 10;
        android.graphics.Point centerColor = new android.graphics.Point(w / 2, centerY + 10);


        if (viewWidth > viewHeight) {
            orientation = 0;
        } else {
            orientation = 1;
        }

        // The grid cell size follows the current size. bounds holds cell (0, 0).
        cellWidth = (float) w / 9;
        cellHeight = (float) h / 9;
        bounds.set((int) (0 * cellWidth), (int) (0 * cellHeight),
                (int) ((0 * cellWidth) + cellWidth), (int) ((0 * cellHeight) + cellHeight));


        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Requiring pointCount above 0 keeps the division by pointCount below from seeing zero.
        if (SynoVia.connectivityFlag && pointCount > 0) {
            int w = this.getMeasuredWidth();
            int h = this.getMeasuredHeight();
            int rp = RouteManager.routePosition;
            int min = labelWidth + 10 + 3;
            int newlen = (orientation == 1 ? h : w) - 10 - labelWidth - 3;
            // newlen / pointCount is integer division, so step holds a whole number of pixels.
            // With newlen 400, pointCount 150, labelWidth 40 and touch x 213: min is 53 and pos =
            // (213 - 53) / 2 = 80.
            int ppp = newlen / pointCount;
            float step = newlen / pointCount;
            NullSafeStrings.toStringIfPresent(event);
            // A portrait view's plot runs up the screen (see onDraw's rotation).
            int pos = (int) (((orientation == 1 ? h - event.getY() : event.getX()) - min) / step);
            // Clamping keeps the index within 0 to pointCount - 1 for touches on the label column
            // or past the right edge.
            if (pos < 0)
                pos = 0;
            if (pos >= pointCount)
                pos = pointCount - 1;
            // After updating the shared route position, the display is refreshed so onDraw moves
            // the marker. The event is then still passed to super.
            RouteManager.setRoutePosition(pos);
            SynoVia.refreshDisplay();
        }
        return super.onTouchEvent(event);
    }

    public Track getTrackData() {
        return trackData;
    }
    /**
     * Replacing the track clears the caches so the next onDraw rebuilds from the new lists.
     */
    public void setTrackData(final Track track) {
        trackData = track;
        resetState();
    }

    /**
     * The min and max placeholders are overwritten at the next rebuild. Setting lastSecondarySize
     * to -1 and nulling secondaryPath makes a route rebuild happen only if the track has
     * extraPoints.
     */
    public final void resetState() {
        // force update
        maxValue = 52;
        minValue = 1;
        lastPointCount = 0;
        lastSecondarySize = -1;
        pointCount = 0;
        secondaryPath = null;
    }

    /**
     * The locations are not read. The call only forces the next draw to rebuild.
     */
    public void setLocs(final ArrayList<Location> locs) {
        resetState();
    }

}
