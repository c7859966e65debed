package de.dortetia.synovia.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import geo.NauticalGeometry;

import app.track.ExtendedLocation;
import app.track.WaypointManager;

import app.dock.PaintStrokeUtils;
import app.dock.GeoMath;
import app.dock.PaintStyleUtils;

/**
 * The "goto" display: a compass dial with an arrow towards the waypoint
 *
 */
public class CompassGotoView extends View
{
	/** The vertical size of the View */
	public int viewHeight = 0;

	/** The bearing the goto arrow points to */
	public float bearing;
	/** Whether to orient the dial by the magnetic north value instead of the location's bearing */
	public boolean useCompass = false;
	/** The magnetic north value*/
	public float magNorth = 0;
	/** What to display on the "goto" view: 0-nothing, 1-goto arrow, 2-goto arrow with range marker */
    public int waypointMode = 0;
	/** A paint used to draw on the View */
	public Paint trackPaint;
	/** A paint used to draw on the View */
	public Paint trackFillPaint;
	/** A paint used to draw on the View */
	public Paint arrowStrokePaint;
	/** A paint used to draw on the View */
	public Paint tickPaint;
	/** A paint used to draw on the View */
	public Paint redLinePaint;
	/** A paint used to draw on the View */
	public Paint whiteLinePaint;
	/** A paint used to draw on the View */
	public Paint redPaint;
	/** A paint used to draw on the View */
	public Paint blackPaint;
	/** A paint used to draw on the View */
	public Paint grayPaint;
	/** A paint used to draw on the View */
	public Paint redDashPaint;
	/** A paint used to draw on the View */
	public Paint blackDashPaint;
	/** A paint used to draw on the View */
	public Paint centerTextPaint;
	/** A paint used to draw on the View */
	public Paint whiteTextPaint;
	/** A paint used to draw on the View */
	public Paint redTextPaint;
	/** A paint used to draw on the View */
	public Paint smallTextPaint;

	/** The compass arrow */
	public Path arrowPath = new Path();
	/** A helper path for drawing text */
	public Path labelPath;
	/** The scale of the View */
	public float scaleFactor = 1.0f;

	public	float centerX;
	public	float centerY;

	/**
	 * Static, so every instance shares one location: setLocation on any view changes the dial of
	 * all of them, and each constructor replaces it with a fresh "GPS" location.
	 */
	public static ExtendedLocation location;

	// >---------------------------------------------------------------------------
	/**
     * Create the view
     * 
     * @param context the app's context
     * @param attrs set of attributes
     */
    public CompassGotoView(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		// Alpha byte 0x00 makes the background fully transparent; the red channel has no visible
		// effect.
		this.setBackgroundColor(0x00FF0000);
		
		// Set up the paints for the goto arrow
		// --------------------------------------------------------------------------------------------
		trackPaint = new Paint();
		trackPaint.setColor(Color.GREEN);
		trackPaint.setStrokeWidth(20);
		trackPaint.setAntiAlias(true);
		
		trackFillPaint = PaintStyleUtils.withStyle(trackPaint, Paint.Style.STROKE);
		trackFillPaint.setColor(Color.YELLOW);
		trackFillPaint.setAntiAlias(true);
		trackFillPaint.setStyle(Paint.Style.FILL);
		
		arrowStrokePaint = PaintStrokeUtils.withStrokeWidth(trackFillPaint, 1);
		arrowStrokePaint.setColor(Color.YELLOW);
		arrowStrokePaint.setAntiAlias(true);
		arrowStrokePaint.setStyle(Paint.Style.STROKE);
		
		
		// Set up paint for drawing compass ticks
		// --------------------------------------------------------------------------------------------
		int dpi = getResources().getDisplayMetrics().densityDpi;
		float linethickness;
		if(dpi >= DisplayMetrics.DENSITY_HIGH)
			linethickness = 5;
		else
			linethickness = 3;
		
		tickPaint = PaintStrokeUtils.withStrokeWidth(arrowStrokePaint, linethickness);
		tickPaint.setAntiAlias(true);
		tickPaint.setColor(Color.WHITE);
		tickPaint.setStrokeWidth(3);
		tickPaint.setStyle(Paint.Style.STROKE);
		// scaleFactor is still 1.0 while the constructor runs, so sizes set here are unscaled; the
		// first onDraw rescales most of them, but centerTextPaint keeps its constructor size.
		tickPaint.setTextSize(scaleValue(24));
		
		redLinePaint = new Paint();
		redLinePaint.setAntiAlias(true);
		redLinePaint.setColor(Color.RED);
		redLinePaint.setStrokeWidth(scaleValue(0.5));

		whiteLinePaint = new Paint();
		whiteLinePaint.setAntiAlias(true);
		whiteLinePaint.setColor(Color.WHITE);
		whiteLinePaint.setStrokeWidth(scaleValue(2));

		redPaint = new Paint();
		redPaint.setAntiAlias(true);
		redPaint.setColor(Color.argb(0xFF, 0xFF, 0x00, 0x00));
		
		blackPaint = PaintStrokeUtils.withStrokeWidth(redPaint, 6);
		blackPaint.setAntiAlias(true);
		blackPaint.setColor(Color.BLACK);
		blackPaint.setStrokeWidth(scaleValue(2));

		grayPaint = PaintStyleUtils.withStyle(blackPaint, Paint.Style.STROKE);
		grayPaint.setAntiAlias(true);
		grayPaint.setColor(Color.GRAY);
		grayPaint.setStrokeWidth(scaleValue(2));

		redDashPaint = PaintStyleUtils.withStyle(grayPaint, Paint.Style.STROKE);
		redDashPaint.setAntiAlias(true);
		redDashPaint.setColor(Color.RED);
		redDashPaint.setStrokeWidth(scaleValue(2));
		// Dash pattern of 3 px on and 3 px off, started 1 px into the pattern.
		redDashPaint.setPathEffect(new DashPathEffect(new float[] {3, 3}, 1));

		blackDashPaint = PaintStyleUtils.withStyle(redDashPaint, Paint.Style.STROKE);
		blackDashPaint.setAntiAlias(true);
		blackDashPaint.setColor(Color.BLACK);
		blackDashPaint.setStrokeWidth(scaleValue(2));
		// Longer dashes: 15 px on, 3 px off.
		blackDashPaint.setPathEffect(new DashPathEffect(new float[] {15, 3}, 1));

		centerTextPaint = PaintStyleUtils.withStyle(blackDashPaint, Paint.Style.STROKE);
		centerTextPaint.setAntiAlias(true);
		centerTextPaint.setColor(Color.BLACK);
		centerTextPaint.setTextSize(scaleValue(34));
		centerTextPaint.setTextAlign (Paint.Align.CENTER);

		whiteTextPaint = new Paint();
		whiteTextPaint.setAntiAlias(true);
		whiteTextPaint.setColor(Color.WHITE);
		whiteTextPaint.setTextSize(scaleValue(40));

		redTextPaint = new Paint();
		redTextPaint.setAntiAlias(true);
		redTextPaint.setColor(Color.RED);
		redTextPaint.setTextSize(scaleValue(40));

		smallTextPaint = new Paint();
		smallTextPaint.setAntiAlias(true);
		smallTextPaint.setColor(Color.WHITE);
		smallTextPaint.setTextSize(scaleValue(8));
		
		location = new ExtendedLocation("GPS");
	}

    // >---------------------------------------------------------------------------
	/**
     * Convert an offset from the dial center to a view X coordinate.
     * 
     * @param gdelta the offset to convert
     * @return the View coordinate
     */
	public final float toViewX(double gdelta)
	{
		float adelta;
		
		// Dial units are scaled, then offset from the center; e.g. centerX 200, scaleFactor 1.0
		// and gdelta -120 give 80. centerX is only set in onDraw, so before the first draw the
		// result is relative to 0.
		adelta = centerX + (float)(gdelta * (double)scaleFactor);
		
		return adelta;
	}

    // >---------------------------------------------------------------------------
	/**
     * Convert an offset from the dial center to a view Y coordinate.
     * 
     * @param gdelta the offset to convert
     * @return the View coordinate
     */
	public final float toViewY(double gdelta)
	{
		float adelta;
		
		// Same mapping as toViewX; positive offsets move down, since view y grows downward.
		adelta = centerY + (float)(gdelta * (double)scaleFactor);
		
		return adelta;
	}

    // >---------------------------------------------------------------------------
	/**
	 * Draw a goto display onto the View
     * 
     * @param canvas The canvas to draw on
     */
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		int viewWidth = getWidth();

		// The dial spans ±160 units vertically; the outer ring at 136 units stays inside that.
		double scaleMax = 160;
		
		int cX = (viewWidth / 2);
		int cY = (getHeight() / 2);
				
		centerX = cX;
		centerY = cY;
		
		// The height is taken once; the paint sizes follow the first scale
		if(viewHeight == 0)
		{
			// This block runs again on later draws while the height still reads 0. Once a height
			// is stored, resizing the view changes neither viewHeight nor the scale.
			viewHeight = super.getHeight();
			// Fits 2 × 160 units into the height minus 20 px; e.g. a height of 340 gives 320 / 320
			// = 1.0.
			scaleFactor = (viewHeight - 20) / (float)(2 * scaleMax);
			redLinePaint.setStrokeWidth(scaleValue(0.5));
			whiteLinePaint.setStrokeWidth(scaleValue(2));
			tickPaint.setStrokeWidth(scaleValue(1.5));
			blackPaint.setStrokeWidth(scaleValue(2));
			grayPaint.setStrokeWidth(scaleValue(2));
			blackDashPaint.setStrokeWidth(scaleValue(1));
			redDashPaint.setStrokeWidth(scaleValue(1));
			smallTextPaint.setTextSize(scaleValue(8));
			whiteTextPaint.setTextSize(scaleValue(14));
			redTextPaint.setTextSize(scaleValue(14));
		}
		// usableHeight also sets the arrow sizes in pixels: tip radius usableHeight / 2 - 5, range
		// radius usableHeight / 4, dot spacing usableHeight / 10.
		int usableHeight = viewHeight - 20;
		scaleFactor = usableHeight / (float)(2 * scaleMax);

		float waypointBearing = bearing;
		double waypointDistance = WaypointManager.distanceToWaypoint();

		// Without the compass the dial follows the location's bearing; with it, magNorth replaces
		// that value.
		float cBearing = location.getBearing();
		float display_bearing = 0;	// The bearing to display on the compass
		
		if(useCompass)
		{
			cBearing = magNorth;
			display_bearing = 0;
		}
		
		// display_bearing is 0 plus the reference bearing. The dial is rotated by 360 minus this
		// value, so a reference of 90 gives a rotation of 270.
		display_bearing += cBearing;

		// Draw the compass image rotated
		canvas.rotate(360 - display_bearing, cX, cY);

		// -------------------------------------------------------------------------
		// Draw the ticks
		for (int i = 0; i < 360; i += 5)
		{
			// Quarter and 30-degree positions are skipped here; the second loop draws them.
			if(i == 0 || i == 90 || i == 180 || i == 270)
				continue;
			else if(i % 30 != 0)
			{
				// Short 5-degree ticks run from 120 to 133 units, between the two rings.
				float tk1X = (float)NauticalGeometry.unitX(i + 0) * 120;
				float tk1Y = (float)NauticalGeometry.unitY(i + 0) * 120;
				float tk2X = (float)NauticalGeometry.unitX(i + 0) * 133;
				float tk2Y = (float)NauticalGeometry.unitY(i + 0) * 133;

				canvas.drawLine(toViewX(tk1X), toViewY(tk1Y), toViewX(tk2X), toViewY(tk2Y), tickPaint);
			}
		}

		for (int i = 0; i < 360; i += 30)
		{
			float tk1X;
			float tk1Y;
			float tk2X;
			float tk2Y;
			
			// Quarter ticks run only from 110 to 120 units. Other 30-degree ticks run from 110 to
			// 136, across both rings.
			if(i == 0 || i == 90 || i == 180 || i == 270)
			{
				tk1X = (float)NauticalGeometry.unitX(i + 0) * 110;
				tk1Y = (float)NauticalGeometry.unitY(i + 0) * 110;
				tk2X = (float)NauticalGeometry.unitX(i + 0) * 120;
				tk2Y = (float)NauticalGeometry.unitY(i + 0) * 120;
			}
			else
			{
				tk1X = (float)NauticalGeometry.unitX(i + 0) * 110;
				tk1Y = (float)NauticalGeometry.unitY(i + 0) * 110;
				tk2X = (float)NauticalGeometry.unitX(i + 0) * 136;
				tk2Y = (float)NauticalGeometry.unitY(i + 0) * 136;
			}
			
			canvas.drawLine(toViewX(tk1X), toViewY(tk1Y), toViewX(tk2X), toViewY(tk2Y), whiteLinePaint);
		}

		// -------------------------------------------------------------------------
		// Draw the direction letters along short paths
		double x;
		double y;

		float scl = 125;
		
		// Going by the labels, angle 0 is the E position, 90 S, 180 W and 270 N. Each label starts
		// 2 or 3 degrees short of its mark.
		float angle = -2;

		// Each letter starts at a radius of 125 units, between the rings at 120 and 136.
		x = (float)(125 * NauticalGeometry.unitX(angle + 0));
		y = (float)(125 * NauticalGeometry.unitY(angle + 0));
		
		labelPath = new Path();

		labelPath.moveTo(toViewX(x), toViewY(y));
		// The path runs 125 units from that start along the swapped unit components of a fixed
		// angle, and drawTextOnPath lays the letter along it.
		labelPath.lineTo(toViewX((float)(x + (scl * NauticalGeometry.unitY(0 + 0)))), toViewY((float)(y + (scl * NauticalGeometry.unitX(0 + 0)))));
		
		canvas.drawTextOnPath("E", labelPath, 0, 0, whiteTextPaint);

		angle = 88;

		x = (float)(125 * NauticalGeometry.unitX(angle + 0));
		y = (float)(125 * NauticalGeometry.unitY(angle + 0));
			
		labelPath = new Path();

		labelPath.moveTo(toViewX(x), toViewY(y));
		labelPath.lineTo(toViewX((float)(x + (scl * NauticalGeometry.unitY(-90 + 0)))), toViewY((float)(y + (scl * NauticalGeometry.unitX(-90 + 0)))));

		canvas.drawTextOnPath("S", labelPath, 0, 0, whiteTextPaint);

		angle = 177;

		x = (float)(125 * NauticalGeometry.unitX(angle + 0));
		y = (float)(125 * NauticalGeometry.unitY(angle + 0));

		labelPath = new Path();

		labelPath.moveTo(toViewX(x), toViewY(y));
		labelPath.lineTo(toViewX((float)(x + (scl * NauticalGeometry.unitY(180 + 0)))), toViewY((float)(y + (scl * NauticalGeometry.unitX(180 + 0)))));

		canvas.drawTextOnPath("W", labelPath, 0, 0, whiteTextPaint);

		angle = 268;

		x = (float)(125 * NauticalGeometry.unitX(angle + 0));
		y = (float)(125 * NauticalGeometry.unitY(angle + 0));

		labelPath = new Path();

		labelPath.moveTo(toViewX(x), toViewY(y));
		labelPath.lineTo(toViewX((float)(x + (scl * NauticalGeometry.unitY(-270 + 0)))), toViewY((float)(y + (scl * NauticalGeometry.unitX(-270 + 0)))));

		canvas.drawTextOnPath("N", labelPath, 0, 0, redTextPaint);
				
		// These radii are pixels from scaleValue, not units through toViewX, and match the tick
		// ends at 120 and 136.
		canvas.drawCircle(toViewX(0), toViewY(0), scaleValue(120), tickPaint);
		canvas.drawCircle(toViewX(0), toViewY(0), scaleValue(136), tickPaint);

		// In the layout editor only the dial is drawn.
		if(isInEditMode())
			return;

			/* ==========================================================================================
			 * GOTO ARROW
			 */
			if(waypointMode == 1)
			{
				// Undoes the dial rotation. The arrow is drawn in view coordinates, and its
				// direction comes from twelveOClockPos instead.
				canvas.rotate(display_bearing, centerX, centerY);
					
				// twelveOClockPos is the waypoint direction relative to the reference; e.g. a
				// reference of 90 and a waypoint bearing of 120 give 390, 30 degrees from the top.
				// Values past 360 are not wrapped.
				arrowPath.reset();

				// The direction of the waypoint on the rotated dial
				double twelveOClockPos = 360.0 - display_bearing + waypointBearing;
				double line2_bearingRight = twelveOClockPos + 155.0;	// The bearing of the right wing of the compass arrow
				double line2_bearingLeft = twelveOClockPos - 155.0;	// The bearing of the left wing of the compass arrow
				
				// ---------------------------------------------------------------------------------------
				// Draw Goto-Marker		

				// The tip of our arrow that helps us hit the waypoint
				double tipAngle = twelveOClockPos * 3.14 / 180.0 - 1.57;
				// The angles are converted with 3.14 / 180 and then reduced by 1.57, about a
				// quarter turn. For position 0, cos gives roughly 0, so x stays at centerX.
				int halfHeight = usableHeight / 2;
				// For usableHeight 320 the tip is 155 px from the center and the turn marker
				// starts at 152.
				double tipRadius = halfHeight - 5;
				int line1_x = (int)(Math.cos(tipAngle) * tipRadius + centerX);
				int line1_y = (int)(GeoMath.sinScaled(tipAngle, tipRadius, tipRadius) + centerY);

				arrowPath.moveTo(line1_x, line1_y);
				
				// Set up the right line of the arrow
				double wingAngle = line2_bearingRight * 3.14 / 180.0 - 1.57;
				// Each wing is 24 px long and set 155 degrees from the tip direction, so it trails
				// back from the tip. This size does not follow scaleFactor.
				arrowPath.lineTo((int)(Math.cos(wingAngle) * 24 + line1_x), (int)(GeoMath.sinScaled(wingAngle, 24, 24) + line1_y));
				
				// Set up the left line of the arrow
				wingAngle = line2_bearingLeft * 3.14 / 180.0 - 1.57;
				arrowPath.lineTo((int)(Math.cos(wingAngle) * 24 + line1_x), (int)(Math.sin(wingAngle) * 24 + line1_y));
				
				// The filled triangle is tip, right wing end, left wing end.
				canvas.drawPath(arrowPath, trackFillPaint);
				
				// --------------------------------------------------------------------
				// Draw Turn to Marker
				arrowPath.reset();

				// The turn marker runs from just inside the tip, through the center, to the
				// opposite side at the tip radius.
				double innerRadius = halfHeight - 8;
				arrowPath.moveTo((int)(Math.cos(tipAngle) * innerRadius + centerX), (int)(GeoMath.sinScaled(tipAngle, innerRadius, innerRadius) + centerY));

				// Adding 180 degrees gives the opposite end.
				double tailAngle = (twelveOClockPos + 180.0) * 3.14 / 180.0 - 1.57;
				arrowPath.lineTo((int)(Math.cos(tailAngle) * tipRadius + centerX), (int)(GeoMath.sinScaled(tailAngle, tipRadius, tipRadius) + centerY));
				
				canvas.drawPath(arrowPath, arrowStrokePaint);
			}	// if-waypointMode == 1
						
			/* ==========================================================================================
			 * GOTO ARROW WITH RANGE MARKER
			 */
			else if (waypointMode == 2)
			{
				// The arrow is drawn as in mode 1, but the turn marker is split to leave a gap for
				// the range marker.
				canvas.rotate(display_bearing, centerX, centerY);
					
				arrowPath.reset();

				// The direction of the waypoint on the rotated dial
				double twelveOClockPos = 360.0 - display_bearing + waypointBearing;
				double line2_bearingRight = twelveOClockPos + 155.0;	// The bearing of the right wing of the compass arrow
				double line2_bearingLeft = twelveOClockPos - 155.0;	// The bearing of the left wing of the compass arrow
				
				// ---------------------------------------------------------------------------------------
				// Draw Goto-Marker		

				// The tip of our arrow that helps us hit the waypoint
				double tipAngle = twelveOClockPos * 3.14 / 180.0 - 1.57;
				int halfHeight = usableHeight / 2;
				double tipRadius = halfHeight - 5;
				int line1_x = (int)(Math.cos(tipAngle) * tipRadius + centerX);
				int line1_y = (int)(GeoMath.sinScaled(tipAngle, tipRadius, tipRadius) + centerY);

				arrowPath.moveTo(line1_x, line1_y);
				
				// Set up the right line of the arrow
				double wingAngle = line2_bearingRight * 3.14 / 180.0 - 1.57;
				arrowPath.lineTo((int)(Math.cos(wingAngle) * 24 + line1_x), (int)(GeoMath.sinScaled(wingAngle, 24, 24) + line1_y));
				
				// Set up the left line of the arrow
				wingAngle = line2_bearingLeft * 3.14 / 180.0 - 1.57;
				arrowPath.lineTo((int)(Math.cos(wingAngle) * 24 + line1_x), (int)(Math.sin(wingAngle) * 24 + line1_y));
				
				canvas.drawPath(arrowPath, trackFillPaint);
				
				// --------------------------------------------------------------------
				// Draw Turn to Marker, leaving a gap around the center
				arrowPath.reset();

				double innerRadius = halfHeight - 8;
				arrowPath.moveTo((int)(Math.cos(tipAngle) * innerRadius + centerX), (int)(GeoMath.sinScaled(tipAngle, innerRadius, innerRadius) + centerY));

				// Integer division: 320 / 4 gives 80 px. Both parts of the turn marker stop this
				// far from the center.
				double rangeRadius = usableHeight / 4;
				arrowPath.lineTo((int)(Math.cos(tipAngle) * rangeRadius + centerX), (int)(GeoMath.sinScaled(tipAngle, rangeRadius, rangeRadius) + centerY));
				
				canvas.drawPath(arrowPath, arrowStrokePaint);
				arrowPath.reset();

				double tailAngle = (twelveOClockPos + 180.0) * 3.14 / 180.0 - 1.57;
				arrowPath.moveTo((int)(Math.cos(tailAngle) * tipRadius + centerX), (int)(GeoMath.sinScaled(tailAngle, tipRadius, tipRadius) + centerY));
				arrowPath.lineTo((int)(Math.cos(tailAngle) * rangeRadius + centerX), (int)(GeoMath.sinScaled(tailAngle, rangeRadius, rangeRadius) + centerY));

				canvas.drawPath(arrowPath, arrowStrokePaint);
				arrowPath.reset();
									
	/*---> Draw range marker */
				// The marker is shifted sideways by the waypoint distance, limited to the range radius
				double actualRadius = rangeRadius * waypointDistance;
				
				// waypointDistance acts as a fraction of rangeRadius. With rangeRadius 80, a value
				// of 0.25 shifts the marker 20 px, while 3 and -2 are limited to 80 and -80. The
				// sign picks the side.
				if(Math.abs(actualRadius) > rangeRadius)
				{
					if(waypointDistance < 0)
						actualRadius = -1 * rangeRadius;
					else
						actualRadius = rangeRadius;
				}

				// A quarter turn from the arrow direction. Positive shifts go to the side of the
				// dots drawn at markerAngle.
				double markerAngle = (twelveOClockPos + 90.0) * 3.14 / 180.0 - 1.57;
				
				// The marker is a segment parallel to the arrow, running between the inner ends of
				// the turn marker at ±rangeRadius, moved sideways by actualRadius.
				line1_x = (int)(Math.cos(tailAngle) * rangeRadius + centerX);
				line1_y = (int)(GeoMath.sinScaled(tailAngle, rangeRadius, rangeRadius) + centerY);

				arrowPath.moveTo(
						(int)((Math.cos(markerAngle) * actualRadius) + line1_x),
						(int)((Math.sin(markerAngle) * actualRadius) + line1_y));

				line1_x = (int)(Math.cos(tipAngle) * rangeRadius + centerX);
				line1_y = (int)(GeoMath.sinScaled(tipAngle, rangeRadius, rangeRadius) + centerY);

				arrowPath.lineTo(
						(int)((Math.cos(markerAngle) * actualRadius) + line1_x),
						(int)((Math.sin(markerAngle) * actualRadius) + line1_y));

				canvas.drawPath(arrowPath, arrowStrokePaint);
				
	/*---> Draw range marker dots */
				int dotStep = usableHeight / 10;
				// Dots sit at 1, 2 and 3 steps of usableHeight / 10 on both sides: 32, 64 and 96
				// px for 320. The full shift of 80 falls between the second and third dot.
				double dot1 = dotStep * 1;
				canvas.drawCircle((int)(Math.cos(markerAngle) * dot1 + centerX), (int)(GeoMath.sinScaled(markerAngle, dot1, dot1) + centerY), 2, arrowStrokePaint);
				Math.cos(markerAngle);
				Math.sin(markerAngle);
				double dot3 = dotStep * 3;
				canvas.drawCircle((int)(Math.cos(markerAngle) * dot3 + centerX), (int)(GeoMath.sinScaled(markerAngle, dot3, dot3) + centerY), 2, arrowStrokePaint);
				double dot2 = dotStep * 2;
				canvas.drawCircle((int)(Math.cos(markerAngle) * dot2 + centerX), (int)(GeoMath.sinScaled(markerAngle, dot2, dot2) + centerY), 2, arrowStrokePaint);

				// These dots mirror the first set, on the side used by negative shifts.
				double oppositeAngle = (twelveOClockPos - 90.0) * 3.14 / 180.0 - 1.57;
				canvas.drawCircle((int)(Math.cos(oppositeAngle) * dot1 + centerX), (int)(GeoMath.sinScaled(oppositeAngle, dot1, dot1) + centerY), 2, arrowStrokePaint);
				Math.cos(oppositeAngle);
				Math.sin(oppositeAngle);
				canvas.drawCircle((int)(Math.cos(oppositeAngle) * dot3 + centerX), (int)(GeoMath.sinScaled(oppositeAngle, dot3, dot3) + centerY), 2, arrowStrokePaint);
				canvas.drawCircle((int)(Math.cos(oppositeAngle) * dot2 + centerX), (int)(GeoMath.sinScaled(oppositeAngle, dot2, dot2) + centerY), 2, arrowStrokePaint);
	/*---> */

				canvas.drawCircle(centerX, centerY, 2, arrowStrokePaint);
			}	// if-waypointMode == 2
		
	}	// onDraw

    // >---------------------------------------------------------------------------
	/**
     * Scale a value by the view's scale factor.
     * 
     * @param v the value to scale
     * @return the scaled value
     */
	public final float scaleValue(double v)
	{
		// The result depends on scaleFactor at call time, so values taken in the constructor are
		// unscaled.
		return(float)(scaleFactor * v);
	}

    // >---------------------------------------------------------------------------
	/**
	 * Pass touch events on to the default handling
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

    // >---------------------------------------------------------------------------
	/**
     * Use the magnetic north value or the location's bearing as a reference direction
     * 
     * @param ref The reference direction
     */
	public void setCompassUse(boolean ref)
	{
		// When true, onDraw orients the dial by magNorth and ignores the location's bearing.
		useCompass = ref;
	}

    // >---------------------------------------------------------------------------
	/**
     * Set the bearing the goto arrow points to
     * 
     * @param bearing the bearing to set
     */
	public void setBearing(float bearing)
	{
		// Only stores the value; it shows on the next onDraw, which this setter does not request.
		this.bearing = bearing;
	}
	
    // >---------------------------------------------------------------------------
	/**
     * Set a new user location
     * 
     * @param loc the location whose bearing orients the dial
     */
	public void setLocation(ExtendedLocation loc)
	{
		// Replaces the static location shared by all instances.
		location = loc;
	}
	
    // >---------------------------------------------------------------------------
	/**
     * Set the current magnetic north bearing
     * 
     * @param bearing The north bearing
     */
	public void setMagNorth(float bearing)
	{
		magNorth = bearing;
	}
	
    // >---------------------------------------------------------------------------
	/**
	 * Set what to display on the "goto" view: 0-nothing, 1-goto arrow, 2-goto arrow with range marker
     * 
     * @param waypointMode the Waypoint mode
     */
    public void setWaypointMode(int waypointMode)
    {
        // Modes other than 1 and 2 draw the dial only.
        this.waypointMode = waypointMode;
    }
	
}
