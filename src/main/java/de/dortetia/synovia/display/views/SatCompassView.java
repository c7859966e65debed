/*
 * Plots the active GPS source's satellites on a polar sky chart. Each satellite is a dot coloured
 * by ID range and usedInFix, labelled with its ID and placed by azimuth and elevation.
 * onSizeChanged must run before onDraw, because it sets center and radius. Each onDraw re-reads
 * SynoVia.getActiveGpsSource, replacing anything passed to setGPSData. It copies satellitesById
 * into the reused satellites map while holding that map's lock, then draws from the copy.
 */
package de.dortetia.synovia.display.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import de.dortetia.synovia.SynoVia;

import java.util.HashMap;
import java.util.Map;

import app.track.GpsState;

import app.dock.PaintStrokeUtils;

import app.files.Logger2;

public class SatCompassView extends androidx.appcompat.widget.AppCompatImageView {
    public float cellWidth;
    public float cellHeight;
    public float density;
    /**
     * Set from the height in onSizeChanged, so the outer ring's top sits 10 pixels below the
     * view's top. A height of 300 gives radius 140 and center y 150.
     */
    public android.graphics.Point center;
    public int radius;
    public int textColor = 0xffcccccc;
    public Paint textPaint;
    public Paint circlePaint;
    public Paint fillPaint;
    public Paint greenPaint;
    public Paint yellowStrokePaint;
    public Paint yellowPaint;
    public Paint redPaint;
    public final android.graphics.Rect bounds = new android.graphics.Rect();
    public GpsState gpsData;
    public Rect textBounds = new Rect();
    /**
     * The same builder is reused for every label to avoid allocating one per satellite each frame.
     */
    public StringBuilder textBuilder = new StringBuilder();
    public Paint cyanPaint;
    public Paint blueFillPaint;
    public Paint blueStrokePaint;
    /**
     * Private snapshot of the source's satellites, cleared and refilled on every draw.
     */
    public Map<Integer, GpsState.SatelliteInfo> satellites = new HashMap<>();

    public SatCompassView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        density = Resources.getSystem().getDisplayMetrics().density;
        gpsData = null;

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize((int) (10 * density));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT);
        int ascent = (int) textPaint.getTextSize();

        circlePaint = new Paint();
        circlePaint.setColor(textColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);

        fillPaint = PaintStrokeUtils.withStrokeWidth(circlePaint, 1f);
        fillPaint.setColor(textColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        greenPaint = PaintStrokeUtils.withStrokeWidth(fillPaint, 1f);
        greenPaint.setColor(0xff00ff00);
        greenPaint.setAntiAlias(true);
        greenPaint.setStyle(Paint.Style.FILL);

        yellowStrokePaint = PaintStrokeUtils.withStrokeWidth(greenPaint, 1f);
        yellowStrokePaint.setColor(0xffffff00);
        yellowStrokePaint.setAntiAlias(true);
        yellowStrokePaint.setStyle(Paint.Style.STROKE);

        yellowPaint = PaintStrokeUtils.withStrokeWidth(yellowStrokePaint, 2f);
        yellowPaint.setColor(0xffffff00);
        yellowPaint.setAntiAlias(true);
        yellowPaint.setStyle(Paint.Style.FILL);

        redPaint = PaintStrokeUtils.withStrokeWidth(yellowPaint, 1f);
        redPaint.setColor(0xffff0000);
        redPaint.setAntiAlias(true);
        redPaint.setStyle(Paint.Style.FILL);

        cyanPaint = PaintStrokeUtils.withStrokeWidth(redPaint, 1f);
        cyanPaint.setColor(0xff30c230);
        cyanPaint.setAntiAlias(true);
        cyanPaint.setStyle(Paint.Style.FILL);

        blueFillPaint = PaintStrokeUtils.withStrokeWidth(cyanPaint, 1f);
        blueFillPaint.setColor(0xff2f882f);
        blueFillPaint.setAntiAlias(true);
        blueFillPaint.setStyle(Paint.Style.FILL);

        blueStrokePaint = PaintStrokeUtils.withStrokeWidth(blueFillPaint, 1f);
        blueStrokePaint.setColor(0xff2f882f);
        blueStrokePaint.setAntiAlias(true);
        blueStrokePaint.setStyle(Paint.Style.FILL);
        blueStrokePaint.setStrokeWidth(1f);

        // Holds the display density, so dots have a radius of 8 density-independent pixels.
        iconSize = getResources().getDisplayMetrics().density;
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        radius = h / 2 - 10;
        center = new android.graphics.Point(w / 2, radius + 10);

        cellWidth = (float) w / 9;
        cellHeight = (float) h / 9;
        bounds.set((int) (0 * cellWidth), (int) (0 * cellHeight),
                (int) ((0 * cellWidth) + cellWidth), (int) ((0 * cellHeight) + cellHeight));

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public final float iconSize;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        gpsData = SynoVia.getActiveGpsSource();

        // Draw concentric circles
        canvas.drawCircle((float) center.x, (float) center.y, (float) radius, circlePaint);
        // radius / 3 uses integer division: with radius 140 the inner rings are 92 and 46 pixels.
        canvas.drawCircle((float) center.x, center.y, (float) (radius / 3 * 2), circlePaint);
        canvas.drawCircle((float) center.x, center.y, (float) (radius / 3), circlePaint);

        // Copying under the source map's lock lets the loop below iterate without holding that
        // lock.
        synchronized (gpsData.satellitesById) {
            satellites.clear();
            satellites.putAll(gpsData.satellitesById);
        }

        if (satellites == null)
            return;
        for (GpsState.SatelliteInfo satInf : satellites.values()) {
                // The azimuth is converted to radians, and the -1.57 shift puts azimuth 0 at the
                // top. With screen y pointing down, 90 degrees lands on the right, so bearings run
                // clockwise.
                double azimuthAngle = 3.14 * satInf.azimuth / 180.0 - 1.57;
                // The distance from the center is radius * (1 - elevation / 90). Elevation 90 sits
                // at the center, 0 on the outer ring, and 30 on the middle ring.
                int x = (int) ((radius - radius * satInf.elevation / 90.0) * Math.cos(azimuthAngle) + (double) center.x);
                int y = (int) ((radius - radius * satInf.elevation / 90.0) * Math.sin(azimuthAngle) + (double) center.y);

                Paint satIndexPaint;
                Integer sat = Integer.valueOf(satInf.satelliteId);
                // Satellites used in the fix are coloured by ID range: below 33 green, 33–64
                // yellow, 65–96 cyanPaint, 201–235 blueFillPaint, 236–279 blueStrokePaint. Every
                // other case, including any satellite not used in the fix, is red. blueFillPaint
                // and blueStrokePaint are both filled with the same colour.
                if (sat > 32 && sat < 65 && satInf.usedInFix) {
                    satIndexPaint = yellowPaint;
                    canvas.drawCircle(x, y, iconSize * 8f, satIndexPaint);
                } else if (sat > 64 && sat < 97 && satInf.usedInFix) {
                    satIndexPaint = cyanPaint;
                    canvas.drawCircle(x, y, iconSize * 8f, satIndexPaint);
                } else if (sat > 200 && sat < 236 && satInf.usedInFix) {
                    satIndexPaint = blueFillPaint;
                    canvas.drawCircle(x, y, iconSize * 8f, satIndexPaint);
                } else if (sat > 235 && sat < 280 && satInf.usedInFix) {
                    satIndexPaint = blueStrokePaint;
                    canvas.drawCircle(x, y, iconSize * 8f, satIndexPaint);
                } else if (sat < 33 && satInf.usedInFix) {
                    satIndexPaint = greenPaint;
                    canvas.drawCircle(x, y, iconSize * 8f, satIndexPaint);
                } else {
                    satIndexPaint = redPaint;
                    canvas.drawCircle(x, y, iconSize * 8f, satIndexPaint);
                }

                // Measure text
                textBuilder.setLength(0);
                textBuilder.append(satInf.satelliteId);
                textPaint.getTextBounds(textBuilder.toString(), 0, textBuilder.length(), textBounds);
                // textBounds.top is negative, so subtracting half of it moves the baseline down by
                // half the text height. This centers the label on the dot: a top of -10 gives y +
                // 5.
                canvas.drawText(textBuilder.toString(), x - textBounds.right / 2, y - textBounds.top / 2, textPaint);
            }
        }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * The stored value lasts only until the next onDraw reads the active source again.
     */
    public void setGPSData(final GpsState gpsData) {
        this.gpsData = gpsData;
    }

    /**
     * An OutOfMemoryError while loading the resource is logged instead of propagated to the
     * caller.
     */
    @Override
    public void setImageResource(int resId) {
        try {
            super.setImageResource(resId);
        } catch (OutOfMemoryError e) {
            Logger2.logErrorWithException("SynoVia SE", "OOM ", e);
        }
    }
}
