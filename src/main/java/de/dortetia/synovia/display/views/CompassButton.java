/*
 * Draws a map compass button whose outline shape and arrow follow the map fragment's compass mode.
 * onSizeChanged sets the radius to 16 density-scaled pixels and the needle to half of that. onDraw
 * picks the arrow angle from the navigation bearing, the GPS source bearing or the map rotation.
 * While the fragment's dialogShowing flag is set, the bearing to the current route position
 * overrides all of these. The arrow is drawn as two lines from the centre to its back corners,
 * plus two lines from the tip to those corners.
 */
package de.dortetia.synovia.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.track.RouteManager;
import app.track.TrackManager;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;

public class CompassButton extends ImageView {
    public int radius = 16;
    public int needleLength = 8;

    public Paint paint;

    public CompassButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(0xffffffff);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        // A fully transparent background leaves only the drawn outline and arrow visible.
        setBackgroundColor(0x00ff0000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For example, density 2 gives radius 32 and needleLength 16.
        float density = getResources().getDisplayMetrics().density;
        radius = (int)(16 * density);
        needleLength = radius/2;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        int cx = w/2;
        int cy = h/2;

        double a;
        // Each mode subtracts its angle from 360 so the arrow turns opposite to the bearing or
        // rotation. Any other mode leaves the arrow pointing straight up.
        if (SynoVia.mapFragment.compassMode == 1) {
            a = 0 + 360 - SynoVia.getNavData().getBearing();
        } else if (SynoVia.mapFragment.compassMode == 2) {
            a = (360 - SynoVia.getActiveGpsSource().bearing - 0.0f);
        } else if (SynoVia.mapFragment.compassMode == 3) {
            a = 360 - SynoVia.mapFragment.rotationAngle - 0.0f;
        } else {
            a = 0;
        }

        // With the route target on top (onroute_maptargettop), the bearing to the route point overrides every mode.
        if (SynoVia.mapFragment.dialogShowing) {
            a = (360 - TrackManager.bearingFromLocation(SynoVia.getNavData(), RouteManager.getCurrentPosition()));
        }

        // The outline shows the mode: a circle for mode 1 or an open dialog, a circle inside a
        // square for mode 2, two circles for mode 3, and a square otherwise.
        if (SynoVia.mapFragment.dialogShowing || SynoVia.mapFragment.compassMode == 1) {
            canvas.drawCircle(cx, cy, radius, paint);
        } else if (SynoVia.mapFragment.compassMode == 2) {
            canvas.drawCircle(cx, cy, radius, paint);
            canvas.drawRect(cx - radius, cy - radius, cx + radius, cy + radius, paint);
        } else if (SynoVia.mapFragment.compassMode == 3) {
            canvas.drawCircle(cx, cy, radius, paint);
            canvas.drawCircle(cx, cy, radius/2, paint);
        } else {
            canvas.drawRect(cx - radius, cy - radius, cx + radius, cy + radius, paint);
        }


        double angle = a;
        // The tip lies twice needleLength from the centre, and y is subtracted because screen y
        // grows downward. With needleLength 16 and an angle of 90, the tip is 32 pixels to the
        // right.
        double rad = angle * Math.PI /180.0;
        double deltaX = needleLength * 2 * Math.sin(rad);
        double deltaY = needleLength * 2 * Math.cos(rad);

        int xF = cx + (int)deltaX;
        int yF = cy - (int)deltaY;

        // Back corners of the arrow head

        double upperRad = (angle + 120) / 180.0 * Math.PI;
        // The back corners lie one needleLength from the centre at the angle plus and minus 120
        // degrees, which puts them behind the centre on either side of the tip direction.
        double upperDeltaX = needleLength * 1 * Math.sin(upperRad);
        double upperDeltaY = needleLength * 1 * Math.cos(upperRad);

        double lowerRad = (angle - 120) / 180.0 * Math.PI;
        double lowerDeltaX = needleLength * 1 * Math.sin(lowerRad);
        double lowerDeltaY = needleLength * 1 * Math.cos(lowerRad);

        // The offsets are truncated to int before being added, matching the endpoints of the
        // centre lines drawn below.
        float xP = cx + (int)upperDeltaX;
        float yP = cy - (int)upperDeltaY;

        canvas.drawLine(cx,cy,(cx + (int)upperDeltaX),(cy - (int)upperDeltaY), paint);

        float xL = cx + (int)lowerDeltaX;
        float yL = cy - (int)lowerDeltaY;

        canvas.drawLine(cx,cy,(cx + (int)lowerDeltaX),(cy - (int)lowerDeltaY), paint);

        // Lines from the arrow tip to the back corners
        canvas.drawLine(xF,yF,xP,yP,paint);
        canvas.drawLine(xF,yF,xL,yL,paint);
    }
}
