/*
 * Draws a course deviation style indicator: a tapered bar tilted by the stored bearing and shifted
 * sideways by the distance to the waypoint, over a white rounded panel with a fixed baseline and
 * centre marker. onDraw renders into an off-screen RGB_565 bitmap that is square, sized from the
 * view height, and created on the first draw. It then copies that bitmap centred horizontally onto
 * the canvas. The bearing arrives through setBearing.
 */
package de.dortetia.synovia.display.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.SynoVia;

import app.track.WaypointManager;

public class CDIView extends View {

    /**
     * Zero means the buffer has not been created yet. It is set from the height on the first draw,
     * and nothing here resets it.
     */
    public int size = 0;
    public Path path;
    public Paint blackPaint;
    public Paint whitePaint;
    public Paint yellowPaint;
    public Bitmap buffer;
    public Canvas bufferCanvas;
    public RectF bounds = new RectF(0f,0f,100f,100f);
    /**
     * Holds the strip below the baseline, which is repainted over the bar on each draw.
     */
    public RectF lowerRect = new RectF(0f,0f,100f,100f);
    public float bearing;

    //
    // Initialisation
    //
    public CDIView(Context context, AttributeSet attr) {
        super(context, attr);

        path = new Path();

        yellowPaint = new Paint();
        yellowPaint.setColor(0xffffff00);
        yellowPaint.setAntiAlias(true);
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setStrokeWidth(2);

        // Each paint is copied from the previous one and then recoloured, so all three share
        // anti-aliasing and a stroke width of 2.
        blackPaint = new Paint(yellowPaint);
        blackPaint.setColor(0xff000000);
        blackPaint.setAntiAlias(true);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setStrokeWidth(2);

        whitePaint = new Paint(blackPaint);
        whitePaint.setColor(0xffffffff);
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        whitePaint.setStrokeWidth(2);

        Location targetLocation = new Location("GPS");
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Events
    //

    public void setMagNorth(float a) {
    }

    public void setCompassUse(boolean a) {
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setWaypointMode(int n) {
    }


    ////////////////////////////////////////////////////////////////////////////
    //
    // Drawing
    //

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        int cx = w/2;
        // The first draw allocates the buffer and its canvas, which later draws reuse.
        if (size == 0) {
            size = getHeight();
            bounds.set(0f, 0f, (float)size, (float)size);
            buffer = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            bufferCanvas = new Canvas(buffer);

            bufferCanvas.drawColor(0xff000000);
            bufferCanvas.drawRoundRect(bounds, 7,7, whitePaint);
        }
        // The panel is repainted white on every draw to erase the previous bar.
        bufferCanvas.drawRoundRect(bounds, 7,7, whitePaint);
        // The origin sits at the horizontal centre, 90% of the way down, with r three times the
        // size; for size 200 that gives ox 100, oy 180 and r 600.
        int ox = size/2;
        int oy = (size*9)/10;
        int r = size * 3;

        double rotationAngle = bearing;
        // In gotoState 2 the bar angle is made relative to the navigation bearing.
        if (SynoVia.gotoState == 2) {
            rotationAngle = bearing - SynoVia.getNavData().getBearing();
        }

        // The angle is wrapped into 0..360 and clamped to 10..170 so that the bar never lies flat.
        // Bearing 30 gives 60, while bearing 100 gives -10, then 350, which is clamped to 170.
        double startAngle = 90 - rotationAngle;

        if (startAngle < 0.0)
            startAngle += 360.0;
        if (startAngle > 360.0)
            startAngle -= 360.0;

        if (startAngle < 10) {
            startAngle = 10;
        } else if (startAngle > 170) {
            startAngle = 170;
        }
        double rad = startAngle * Math.PI /180.0;
        // This computes the half-extent of the bar: with r 600 and startAngle 90, x is 0 and y is
        // 300, so the ends lie 300 above and below the origin.
        double y = Math.sin(rad) * r;
        double x = Math.cos(rad) * r;

        x /= 2.0;
        y /= 2.0;

        double d = WaypointManager.distanceToWaypoint();
        // Distance is scaled by 120 pixels per unit and split along deltaAngle, which is 90 minus
        // startAngle. This moves the bar as a whole.
        d = 120 * d;
        double deltaAngle = (90 - startAngle) * Math.PI / 180.0;
        double deltaX = d * Math.sin(deltaAngle);
        double deltaY = d * Math.cos(deltaAngle);

        // A and B are the bar's two ends, placed about the origin and then shifted by the distance
        // offset.
        int xA = ox - (int)x + (int)deltaY;
        int yA = oy + (int)y + (int)deltaX;
        int xB = ox + (int)x + (int)deltaY;
        int yB = oy - (int)y + (int)deltaX;

        path.reset();
        // The outline is 50 pixels to each side at end A and 10 at end B, which gives the bar its
        // taper.
        int p = 50;
        path.moveTo(xA -(int)(p * Math.cos(deltaAngle)), yA-(int)(p * Math.sin(deltaAngle)));

        p = 10;
        path.lineTo(xB -(int)(p * Math.cos(deltaAngle)), yB-(int)(p * Math.sin(deltaAngle)));
        path.lineTo(xB +(int)(p * Math.cos(deltaAngle)), yB+(int)(p * Math.sin(deltaAngle)));

        p = 50;
        path.lineTo(xA +(int)(p * Math.cos(deltaAngle)), yA+(int)(p * Math.sin(deltaAngle)));
        bufferCanvas.drawPath(path, blackPaint);

        bufferCanvas.drawLine(xA,yA, xB,yB,blackPaint);

        lowerRect.set(0, (float) oy, (float) size, (float)size);
        bufferCanvas.drawRoundRect(lowerRect, 7f,7f, whitePaint);
        bufferCanvas.drawLine(0, oy, size, oy, blackPaint);
        bufferCanvas.drawCircle(ox, oy, 6, blackPaint);
        bufferCanvas.drawLine(ox, oy+5, ox, oy-5, blackPaint);
        // The buffer is copied at the top, centred horizontally in the view.
        canvas.drawBitmap(buffer,cx - size/2, 0, blackPaint);
    }

    public void setLocation(Location loc) {
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }
}
