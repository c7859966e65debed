package de.dortetia.synovia.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import app.track.WaypointManager;

import app.dock.GeoMath;

/**
 * Custom view to display compass and waypoints direction
 */
public class CompassView extends AppCompatImageView {
    public Path path = new Path();
    public int cachedHeight = 0;
    public Paint paint;
    public static Location lastLocation;
    public float bearing;
    public boolean compassUse = false;
    public float magNorth = 0f;
    public int waypointMode = 0;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 px, or 5 px on screens of 240 dpi and above.
        int DPI = getResources().getDisplayMetrics().densityDpi;
        float PenSize = 3f;
        if (DPI >= DisplayMetrics.DENSITY_HIGH)
            PenSize = 5f;
        paint.setStrokeWidth(PenSize);

        // lastLocation is static, so all instances share it. Each new CompassView replaces it with
        // an empty Location, whose bearing reads 0 until setLocation is called.
        lastLocation = new Location("GPS");
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = this.getWidth();
        int h = this.getHeight();

        int intcxt = w / 2;
        int intcyt = h / 2;
        float cx = intcxt;
        float cy = intcyt;

        // The first non-zero height is kept for later draws, so outerrim does not follow later
        // height changes. With a height of 400, outerrim is 380 and the arrow tip sits 185 px from
        // the centre.
        if (cachedHeight == 0)
        {
            cachedHeight = super.getHeight();
        }
        h = cachedHeight;
        int outerrim = h - 20;

        // bearing from GPS position towards waypoint
        float waypointAngle = bearing;
        // distance from GPS position to waypoint
        double distToWP = WaypointManager.distanceToWaypoint();
        float hdg = lastLocation.getBearing(); // Current heading
        // With compassUse set, magNorth replaces the GPS bearing as the heading.
        if (compassUse) hdg = magNorth + 0f;

        // From hdg angle rotate canvas to draw compass always on top
        canvas.rotate((360 - hdg), cx, cy);
        // Rotating by 360 - hdg turns the image against the heading, so north stays north. At a
        // heading of 90 the canvas turns 270 degrees clockwise, which is 90 back.
        super.onDraw(canvas);

        if( waypointMode == 1 ) {
            /*
             * Waypoint Mode 1
             * Allways present an arrow towards waypoint
             */

            // remove rotation
            canvas.rotate(hdg, cx, cy);
            // path is a field reused on every draw; without reset() the segments of the previous
            // frame would be drawn again.
            path.reset();

            // Calculate arrow destination.
            double arrow = 360.0 - hdg + waypointAngle;
            // arrow is the waypoint direction relative to the screen and may exceed 360. For
            // example, heading 30 and bearing 90 give 420, which cos and sin treat as 60. The
            // wings lie 155 degrees either side, so they point back from the tip at 25 degrees to
            // the shaft.
            double arrowHalfWidthAngle = 155;
            double angleR = arrow + arrowHalfWidthAngle;
            double angleL = arrow - arrowHalfWidthAngle;

            double angle = arrow;
            // Degrees become radians with 3.14 and 1.57 standing for pi and pi/2. Subtracting 1.57
            // makes 0 degrees point up the screen, where y grows downward: angle 0 gives cos about
            // 0 and sin about -1.
            double rad = (angle * 3.14 / 180) - (1.57);

            // calculate angle
            int x2 = (int) ((cx) + ((outerrim / 2 - 5) * Math.cos(rad)));
            int y2 = (int) ((cy) + (GeoMath.sinScaled(rad, outerrim / 2 - 5, outerrim / 2 - 5)));
            path.moveTo(x2, y2);

            // both arrow wings start at the tip
            angle = angleR;
            rad = (angle * 3.14 / 180) - (1.57);
            // Each wing is 12 px long.
            int wingX = (int) ((double) (x2) + (12 * Math.cos(rad)));
            int wingY = (int) ((double) (y2) + (GeoMath.sinScaled(rad, 12.0, 12.0)));
            path.lineTo(wingX, wingY);

            angle = angleL;
            rad = (angle * 3.14 / 180) - (1.57);
            wingX = (int) ((double) (x2) + (12 * Math.cos(rad)));
            wingY = (int) ((double) (y2) + (Math.sin(rad) * 12.0));
            path.lineTo(wingX, wingY);

            // back to the tip
            path.lineTo(x2, y2);

            // calculate angle rear
            angle = arrow + 180;
            rad = (angle * 3.14 / 180) - (1.57);
            // The rear end lies opposite the tip at the same radius, so the shaft passes through
            // the centre.
            x2 = (int) ((double) (cx) + (outerrim / 2 - 5) * Math.cos(rad));
            y2 = (int) ((double) (cy) + (Math.sin(rad) * (outerrim / 2 - 5)));
            path.lineTo(x2, y2);

            canvas.drawPath(path, paint);
        }
        else
        if( waypointMode == 2 )
        {
            /*
             * Waypoint Mode 2
             * Allways present an arrow towards waypoint,
             * draw a center line and a crossing line offset by the distance value
             */

            // remove rotation
            canvas.rotate(hdg, cx, cy);

            path.reset();

            // Calculate arrow destination.
            double arrow = 360.0 - hdg + waypointAngle;
            double arrowHalfWidthAngle = 155;
            double angleR = arrow + arrowHalfWidthAngle;
            double angleL = arrow - arrowHalfWidthAngle;

            double angle = arrow;
            double rad = (angle * 3.14 / 180) - (1.57);

            // calculate angle
            int x2 = (int) ((double) (cx) + (outerrim / 2 - 5) * Math.cos(rad));
            int y2 = (int) ((double) (cy) + (GeoMath.sinScaled(rad, outerrim / 2 - 5, outerrim / 2 - 5)));
            path.moveTo(x2, y2);

            // both arrow wings start at the tip
            angle = angleR;
            rad = (angle * 3.14 / 180) - (1.57);
            int wingX = (int) ((double) (x2) + (12 * Math.cos(rad)));
            int wingY = (int) ((double) (y2) + (GeoMath.sinScaled(rad, 12.0, 12.0)));
            path.lineTo(wingX, wingY);

            angle = angleL;
            rad = (angle * 3.14 / 180) - (1.57);
            wingX = (int) ((double) (x2) + (12 * Math.cos(rad)));
            wingY = (int) ((double) (y2) + (Math.sin(rad) * 12.0));
            path.lineTo(wingX, wingY);

            // back to the tip
            path.lineTo(x2, y2);

            // draw to touch center line but not to go further
            angle = arrow;
            rad = (angle * 3.14 / 180) - (1.57);
            // Here the shaft ends outerrim/4 from the centre on the arrow side instead of running
            // on to the rear rim.
            x2 = (int) ((double) (cx) + (outerrim / 4) * Math.cos(rad));
            y2 = (int) ((double) (cy) + (Math.sin(rad) * (outerrim / 4)));
            path.lineTo(x2, y2);

            canvas.drawPath(path, paint);
            path.reset();

            // draw center line
            angle = arrow + 180.0;
            rad = (angle * 3.14 / 180) - (1.57);

            // The centre line runs on the opposite side from the rim in to outerrim/4 from the
            // centre. Together with the shortened shaft, this leaves a gap of outerrim/2 across
            // the centre.
            x2 = (int) ((double) (cx) + (outerrim / 2 - 5) * Math.cos(rad));
            y2 = (int) ((double) (cy) + (Math.sin(rad) * (outerrim / 2 - 5)));
            path.moveTo(x2, y2);

            x2 = (int) ((double) (cx) + (outerrim / 4) * Math.cos(rad));
            y2 = (int) ((double) (cy) + (Math.sin(rad) * (outerrim / 4)));
            path.lineTo(x2, y2);

            canvas.drawPath(path, paint);
            path.reset();

            // draw crossing line, offset limited to a quarter of the rim
            double alpha = (outerrim / 4) * distToWP;
            // alpha scales outerrim/4 by distToWP and is clamped to plus or minus outerrim/4,
            // using integer division. With outerrim 380, distToWP 0.5 gives 47.5 and distToWP -3
            // gives -95.
            if( Math.abs(alpha) > (outerrim / 4) )
            {
                if( distToWP < 0.0)
                { alpha = - 1.0 * (outerrim / 4); }
                else
                { alpha = (outerrim / 4); }
            }

            // rad still holds arrow + 180 here, so this point lies outerrim/4 behind the centre.
            // Both ends are then moved sideways along arrow + 90 by alpha, which gives a line
            // parallel to the arrow axis shifted by alpha.
            x2 = (int) ((double) (cx) + (outerrim / 4) * Math.cos(rad));
            y2 = (int) ((double) (cy) + (Math.sin(rad) * (outerrim / 4)));

            double arrow90 = arrow + 90.0;
            angle = arrow90 ;
            rad = (angle * 3.14 / 180) - (1.57);
            int lx1 = (int) ((double) (x2) + (Math.cos(rad) * (alpha)));
            int ly1 = (int) ((double) (y2) + (Math.sin(rad) * (alpha)));
            path.moveTo(lx1, ly1);

            angle = arrow ;
            rad = (angle * 3.14 / 180) - (1.57);
            x2 = (int) ((double) (cx) + (outerrim / 4) * Math.cos(rad));
            y2 = (int) ((double) (cy) + (Math.sin(rad) * (outerrim / 4)));

            angle = arrow90;
            rad = (angle * 3.14 / 180) - (1.57);
            lx1 = (int) ((double) (x2) + (Math.cos(rad) * (alpha)));
            ly1 = (int) ((double) (y2) + (Math.sin(rad) * (alpha)));
            path.lineTo(lx1, ly1);

            canvas.drawPath(path, paint);

            // draw small incremental marks left
            int radius = 2;
            int offset = outerrim / 10;

            lx1 = (int)((double)(cx) + Math.cos(rad) * (offset * 1));
            ly1 = (int)((double)(cy) + Math.sin(rad) * (offset * 1));
            canvas.drawCircle(lx1, ly1, radius, paint);

            lx1 = (int)((double)(cx) + Math.cos(rad) * (offset * 3));
            ly1 = (int)((double)(cy) + Math.sin(rad) * (offset * 3));
            canvas.drawCircle(lx1, ly1, radius, paint);

            lx1 = (int)((double)(cx) + Math.cos(rad) * (offset * 2));
            ly1 = (int)((double)(cy) + Math.sin(rad) * (offset * 2));
            canvas.drawCircle(lx1, ly1, radius, paint);

            // draw small incremental marks right
            angle = arrow - 90f;
            rad = (angle * 3.14 / 180) - (1.57);
            lx1 = (int)((double)(cx) + Math.cos(rad) * (offset * 1));
            ly1 = (int)((double)(cy) + Math.sin(rad) * (offset * 1));
            canvas.drawCircle(lx1, ly1, radius, paint);

            lx1 = (int)((double)(cx) + Math.cos(rad) * (offset * 3));
            ly1 = (int)((double)(cy) + Math.sin(rad) * (offset * 3));
            canvas.drawCircle(lx1, ly1, radius, paint);

            lx1 = (int)((double)(cx) + Math.cos(rad) * (offset * 2));
            ly1 = (int)((double)(cy) + Math.sin(rad) * (offset * 2));
            canvas.drawCircle(lx1, ly1, radius, paint);

            // draw center
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * loc must not be null, because onDraw reads its bearing without a check. It goes into the
     * static field shared by all instances. None of these setters calls invalidate(), so new
     * values appear on the next draw.
     */
    public void setLocation(Location loc) {
        lastLocation = loc;
    }

    /**
     * Sets the bearing towards waypoint.
     *
     * @param degree bearing in degrees.
     */
    public void setBearing(float degree) {
        bearing = degree;
    }

    /**
     * Sets whether the magnetic north value is used as heading instead of the GPS bearing.
     * @param magnetic  true to use the magnetic north value.
     */
    public void setCompassUse(boolean magnetic) {
        compassUse = magnetic;
    }

    //Sets the current Magnetic North
    public void setMagNorth(float north){
        magNorth = north;
    }

    /**
     * Set which waypoint mode to use.
     * @param mode 0 = regular, 1 = heading to waypoint, 2 = waypoint from centerline of current heading.
     */
    public void setWaypointMode(int mode) {
        // Any mode other than 1 or 2 draws only the rotated image.
        waypointMode = mode;
    }
}
