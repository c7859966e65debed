/*
 * GaugeView draws a circular dial with a long needle for the target value, an optional shorter
 * needle and a text readout. setSelection sets the dial's min and max range. setTargetValue clamps
 * the value into that range and, for some selections, rebuilds the text. onDraw turns values into
 * angles with angleOf and draws each needle with needle. Call setSelection before setTargetValue,
 * because clamping uses whatever range is current.
 */
package de.dortetia.synovia.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * A round dial of the big view: a needle at the target value, a second needle (the clock's hour
 * hand or a target angle) and the value as text. The selection (500 speed, 501 bearing,
 * 502 altitude, 503/504 local/UTC time, 505 climb rate, 506 depth, 507 heading, 508 speed
 * through water, 509 waypoint, 510 target angle) sets the dial's range.
 */
public class GaugeView extends View {
    public static SimpleDateFormat localTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    public static SimpleDateFormat utcTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    static {
        // The UTC formatter gets a zero-offset zone, while the local formatter keeps the device's
        // default zone.
        utcTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

    public int selection;
    public int speedUnit, altitudeUnit, depthUnit, distanceUnit;
    public int decimals = 1;
    public String valueText = "";
    public float targetValue;
    public float hourValue;
    /** Below 0: no second needle. */
    public float secondaryValue = -1;
    public float minValue = 0, maxValue = 10;
    public final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dialPaint.setStyle(Paint.Style.STROKE);
        dialPaint.setStrokeWidth(4);
        dialPaint.setColor(Color.DKGRAY);
        needlePaint.setStrokeWidth(6);
        needlePaint.setColor(Color.RED);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSelection(int selection) {
        this.selection = selection;
        switch (selection) {
            // Full-circle selections put 0 and 360 at the same point, the top of the dial.
            case 501: case 507: case 509: minValue = 0; maxValue = 360; break;
            // Time uses a 12-unit range, so a value of 3 lands at 90 degrees, the right side.
            case 503: case 504: minValue = 0; maxValue = 12; break;
            // Climb rate zero sits at the bottom: (0 - -5) / 10 * 360 = 180 degrees.
            case 505: minValue = -5; maxValue = 5; break;
            case 510: minValue = -180; maxValue = 180; break;
            case 500: case 508: minValue = 0; maxValue = 20; break;
            default: minValue = 0; maxValue = 10; break;
        }
    }

    public void setTargetValue(float value) {
        // Only the needle is clamped. A speed of 25 on the 0..20 range points to the top, but the
        // text still reads "25.0". For the excluded selections, valueText is left unchanged.
        targetValue = Math.max(minValue, Math.min(maxValue, value));
        if (selection != 502 && selection != 503 && selection != 504 && selection != 506 && selection != 509 && selection != 510)
            valueText = formatValue(value, decimals);
    }

    public String formatValue(float value, int decimals) {
        // With decimals = 1 the pattern becomes "%.1f". Locale.US keeps a dot as the decimal
        // separator.
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /** Angle of a value on the dial, clockwise from the top. */
    public float angleOf(float value) {
        return (value - minValue) / (maxValue - minValue) * 360f;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The 4-pixel inset keeps the 4-pixel dial stroke inside the view.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - 4;
        canvas.drawCircle(cx, cy, r, dialPaint);
        needle(canvas, cx, cy, r * 0.9f, angleOf(targetValue), needlePaint);
        // For local or UTC time the short needle shows hourValue, otherwise secondaryValue. A
        // negative value hides it.
        float second = selection == 503 || selection == 504 ? hourValue : secondaryValue;
        if (second >= 0) needle(canvas, cx, cy, r * 0.6f, angleOf(second), dialPaint);
        textPaint.setTextSize(r / 3);
        canvas.drawText(valueText, cx, cy + r / 2, textPaint);
    }

    public void needle(Canvas canvas, float cx, float cy, float length, float angle, Paint paint) {
        double a = Math.toRadians(angle);
        // Screen y grows downward, so y subtracts the cosine. Angle 0 points up and 90 points
        // right.
        canvas.drawLine(cx, cy, cx + (float) (length * Math.sin(a)), cy - (float) (length * Math.cos(a)), paint);
    }
}
