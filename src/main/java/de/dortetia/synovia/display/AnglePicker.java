/*
 * A View that keeps one angle in degrees and draws it as a red needle from the centre of a dark
 * grey circle. Each down, move or up touch becomes a new angle through setAngle, which normalises
 * it and redraws. The rounded value then goes to the listener, if one is set.
 */
package de.dortetia.synovia.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A round dial to choose an angle (0 at the top, clockwise) by touching or dragging on it. */
public class AnglePicker extends View {

    public interface OnAngleChangeListener {
        void onAngleChanged(int value);
    }

    /**
     * The field is public, so writing it directly skips both the normalising and the redraw that
     * setAngle does.
     */
    public float angle;
    public OnAngleChangeListener listener;
    public final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnglePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        dialPaint.setStyle(Paint.Style.STROKE);
        dialPaint.setStrokeWidth(4);
        dialPaint.setColor(Color.DKGRAY);
        needlePaint.setStrokeWidth(8);
        needlePaint.setColor(Color.RED);
    }

    public float getAngle() {
        return angle;
    }

    /** Sets the angle, brought into 0..360. */
    public void setAngle(float value) {
        // Java's % keeps the dividend's sign, so adding 360 and taking % 360 again folds negatives
        // into range: -90 gives 270, and 450 gives 90.
        angle = ((value % 360) + 360) % 360;
        invalidate();
    }

    public void setOnAngleChangedListener(OnAngleChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Other actions, such as CANCEL or extra pointers, return false and neither move the
        // needle nor reach the listener.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) return false;
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        // atan2(dx, -dy) measures clockwise from straight up, because screen y grows downward. A
        // touch right of centre (dx 10, dy 0) gives 90, one above (dx 0, dy -10) gives 0, and one
        // to the left gives -90, which is folded to 270.
        setAngle((float) Math.toDegrees(Math.atan2(dx, -dy)));
        // An angle such as 359.6 rounds to 360, and % 360 reports it as 0.
        if (listener != null) listener.onAngleChanged(Math.round(angle) % 360);
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The 4 pixel margin keeps the circle's 4 pixel stroke, centred on the radius, inside the
        // view.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - 4;
        canvas.drawCircle(cx, cy, r, dialPaint);
        double a = Math.toRadians(angle);
        // Using sine for x and minus cosine for y puts 0 degrees at the top and turns clockwise,
        // the same convention that onTouchEvent uses.
        canvas.drawLine(cx, cy, cx + (float) (r * Math.sin(a)), cy - (float) (r * Math.cos(a)), needlePaint);
    }
}
