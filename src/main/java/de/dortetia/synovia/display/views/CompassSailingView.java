/*
 * Draws a heading-up sailing compass as a custom Android view: a fixed ring in the boat frame, a
 * rotating compass card, bearing-history and wind arcs, a polar speed diagram, lines at upwind and
 * downwind angles, and an optional waypoint overlay. onSizeChanged fixes the scale from the first
 * cached height and pre-renders the card and the fixed ring into two bitmaps. onDraw then draws
 * both bitmaps, turning the card by 360 minus the current direction. It draws the live parts from
 * the static gpsFix and from the active GPS source's history summaries. Geometry is given on a
 * 320-unit grid centred on the view and converted through toPixels, toScreenX and toScreenY; the
 * setters only store values, which show on the next onDraw.
 */
package de.dortetia.synovia.display.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.SynoVia;

import app.dock.GeoMath;
import app.dock.PaintStrokeUtils;
import app.dock.PaintStyleUtils;
import app.geo.GeoFormat;
import app.polar.PolarTable;
import app.track.ExtendedLocation;
import app.track.LaylineCalculator;
import app.track.RouteManager;
import app.track.WaypointManager;

import app.geo2.TileMath;

import app.util.CoordUtil;

import java.text.SimpleDateFormat;

/**
 * Implementation of compass
 */
public class CompassSailingView extends View {
	/**
	 * Centre of the view in pixels, set to half the width and height in both onSizeChanged and
	 * onDraw; toScreenX and toScreenY offset from it.
	 */
	public float centerX;
	public float centerY;
	/**
	 * Static, so every instance reads the same fix and setLocation replaces it for all of them;
	 * each constructor call also resets it to a new location built from "GPS".
	 */
	public static ExtendedLocation gpsFix;
	/**
	 * Stays zero until a height is cached; while zero, both onSizeChanged and onDraw take the
	 * current height and recompute scale and paint sizes.
	 */
	public int firstHeight = 0;
	/**
	 * Screen pixels per grid unit, (firstHeight - 20) / 320; it is 1.0 until then, so sizes set in
	 * the constructor are in raw pixels.
	 */
	public float scale = 1.0f;
	/**
	 * Target bearing in degrees, read only by the waypoint overlays to aim the arrow.
	 */
	public float bearing;
	/**
	 * When true, onDraw turns the card by magNorth instead of the GPS bearing.
	 */
	public boolean useCompass = false;
	public float magNorth = 0.0f;
	/**
	 * Selects the waypoint overlay: 1 draws arrow and hull line, 2 adds a cockpit line, an offset
	 * bar and scale dots; any other value draws none.
	 */
	public int waypointMode = 0;

	public Paint tickPaint;
	public Paint minorTickPaint;
	public Paint majorTickPaint;
	public Paint courseLinePaint;
	public Paint bearingPaint;
	public Paint secondaryBearingPaint;
	public Paint dashedPaint;
	public Paint dottedPaint;
	public Paint labelPaint;
	public Paint cardinalPaint;
	public Paint northPaint;
	public Paint degreePaint;
	public Paint bitmapPaint;
	/**
	 * Shared by every arc drawing in this class; each one changes its stroke width and colour, and
	 * the last setting carries into the next use, even into the next frame.
	 */
	public Paint headingPaint;
	public Paint sailPaint;
	public Paint sailLinePaint;
	public Path textPath;

	public Path trailPath;

	public Bitmap compassBitmap;
	public Bitmap gridBitmap;

	/**
	 * Radii on the 320-unit grid: the fixed ring's minor ticks span innerRadius to outerRadius,
	 * its major ticks reach ringRadius, and textRadius places the "0" label.
	 */
	public float innerRadius = 103;
	public float textRadius = 104;
	public float outerRadius = 112;
	public float ringRadius = 115;
	public RectF arcBounds;
	
	/**
	 * Creates every paint with sizes passed through toPixels while scale is still 1.0; the widths
	 * and text sizes that matter are set again once a height is cached. Several paints start from
	 * a previous one through PaintStyleUtils or PaintStrokeUtils and then get their own colour,
	 * width and style.
	 */
	public CompassSailingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundColor(0xff0000);

		headingPaint = new Paint();
		headingPaint.setColor(0xFF00FF00); // Alpha/R/G/B
		headingPaint.setStrokeWidth(20);
		headingPaint.setAntiAlias(true);
		
		sailPaint = PaintStyleUtils.withStyle(headingPaint, Paint.Style.STROKE);
		sailPaint.setColor(0xFFFFFF00); 
		sailPaint.setAntiAlias(true);
		sailPaint.setStyle(Paint.Style.FILL);
		
		sailLinePaint = PaintStrokeUtils.withStrokeWidth(sailPaint, 1.0f * 1.0f);
		sailLinePaint.setColor(0xFFFFFF00); 
		sailLinePaint.setAntiAlias(true);
		sailLinePaint.setStyle(Paint.Style.STROKE);
		
		int densityDpi = this.getResources().getDisplayMetrics().densityDpi;
		// Five pixels on high-density screens or denser, three otherwise.
		float value = 3.0f + (densityDpi >= DisplayMetrics.DENSITY_HIGH ? 2.0f : 0.0f);
		tickPaint = PaintStrokeUtils.withStrokeWidth(sailLinePaint, value);
		tickPaint.setAntiAlias(true);
		tickPaint.setColor(0xffffffff);
		tickPaint.setStrokeWidth(3.0f);
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setTextSize(toPixels(24.0));

		minorTickPaint = new Paint();
		minorTickPaint.setAntiAlias(true);
		minorTickPaint.setColor(Color.RED);
		minorTickPaint.setStrokeWidth(toPixels(0.5));

		majorTickPaint = new Paint();
		majorTickPaint.setAntiAlias(true);
		majorTickPaint.setColor(Color.WHITE);
		majorTickPaint.setStrokeWidth(toPixels(2.0));

		courseLinePaint = new Paint();
		courseLinePaint.setAntiAlias(true);
		courseLinePaint.setColor(Color.argb(255, 255, 0, 0));
		bearingPaint = PaintStrokeUtils.withStrokeWidth(courseLinePaint, 6.0f);
		bearingPaint.setAntiAlias(true);
		bearingPaint.setColor(Color.BLACK);
		bearingPaint.setStrokeWidth(toPixels(2.0));
		secondaryBearingPaint = PaintStyleUtils.withStyle(bearingPaint, Paint.Style.STROKE);
		secondaryBearingPaint.setAntiAlias(true);
		secondaryBearingPaint.setColor(Color.GRAY);
		secondaryBearingPaint.setStrokeWidth(toPixels(2.0));

		dashedPaint = PaintStyleUtils.withStyle(secondaryBearingPaint, Paint.Style.STROKE);
		dashedPaint.setAntiAlias(true);
		dashedPaint.setColor(Color.RED);
		dashedPaint.setStrokeWidth(toPixels(2.0));
		PathEffect effect;
		// Dash pattern of 3 on and 3 off with a phase of 1; onDraw strokes the polar speed rings
		// with it.
		effect = new DashPathEffect(new float[]{3.0f, 3.0f}, 1.0f);
		dashedPaint.setPathEffect(effect);
		
		dottedPaint = PaintStyleUtils.withStyle(dashedPaint, Paint.Style.STROKE);
		dottedPaint.setAntiAlias(true);
		dottedPaint.setColor(Color.BLACK);
		dottedPaint.setStrokeWidth(toPixels(2.0));
		// Longer 15-on, 3-off dashes set this paint apart from dashedPaint.
		effect = new DashPathEffect(new float[] { 15.0f, 3.0f }, 1.0f);
		dottedPaint.setPathEffect(effect);

		labelPaint = PaintStyleUtils.withStyle(dottedPaint, Paint.Style.STROKE);
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(Color.BLACK);
		labelPaint.setTextSize(toPixels(34.0));
		labelPaint.setTextAlign(Paint.Align.CENTER);

		cardinalPaint = new Paint();
		cardinalPaint.setAntiAlias(true);
		cardinalPaint.setColor(Color.WHITE);
		cardinalPaint.setTextSize(toPixels(30.0));

		northPaint = new Paint();
		northPaint.setAntiAlias(true);
		northPaint.setColor(Color.RED);
		northPaint.setTextSize(toPixels(30.0));

		degreePaint = new Paint();
		degreePaint.setAntiAlias(true);
		degreePaint.setColor(Color.WHITE);
		degreePaint.setTextSize(toPixels(8.0));

		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);

		trailPath = new Path();
		
		gpsFix = new ExtendedLocation("GPS");
	}

	/**
	 * Draws the boat-frame overlays: the speed-history arcs, lines at the upwind and downwind
	 * angles from LaylineCalculator on both sides of the bow, and a red line at the gap between
	 * the two GPS bearings. onDraw calls it after undoing the card rotation, so angle 0 here
	 * points to the top of the view. Each angle gets -90 because 0 degrees for cos, sin and
	 * drawArc points right.
	 */
	public void drawCourse(Canvas canvas)
	{
		float relWin, relWind, relWind1;
		float heading; 
		float boatLength = 115;
		// Difference between bearingDeg and getBearing(); the red line is drawn at this angle from
		// the bow.
		relWin = gpsFix.bearingDeg-gpsFix.getBearing();
		SimpleDateFormat format = GeoFormat.dateFormat;
		
		// Dividing metres per second by 0.51444 gives knots, so 2.5722 m/s becomes 5 knots, the
		// speed passed to both angle lookups.
		relWind = LaylineCalculator.getUpwindAngle((float) (gpsFix.speedMs / 0.51444));
		relWind1 = LaylineCalculator.getDownwindAngle((float) (gpsFix.speedMs / 0.51444));

		heading = gpsFix.bearingDeg + 2.0f;
		
		// Speed-history summary: [0] is the start angle, and [1] and [2] are the sweeps of the red
		// and green arcs, both measured from that start.
		double[] angles = SynoVia.getActiveGpsSource().speedHistory.getSummary();
		double start1 = angles[0];
		double sweep1 = angles[1];
		double sweep2 = angles[2];

		// The arcs sit at radius 96 with a stroke 10 units wide (112 - 103 + 1), covering about 91
		// to 101, just inside the fixed ring; headingPaint keeps that width afterwards.
		float innerdiameter = innerRadius - 7;
		RectF rect = new RectF(this.centerX - toPixels(innerdiameter),
				this.centerY - toPixels(innerdiameter), this.centerX
						+ toPixels(innerdiameter), this.centerY
						+ toPixels(innerdiameter));
		headingPaint.setStrokeWidth(toPixels(outerRadius - innerRadius + 1));
		headingPaint.setColor(Color.RED);
		canvas.drawArc(rect, (float) (start1 + -90.0), (float) (sweep1), false, headingPaint);

		// Drawn second, so where sweep2 overlaps sweep1 only green shows.
		headingPaint.setColor(Color.GREEN);
		canvas.drawArc(rect, (float) (start1 + -90.0), (float) (sweep2), false, headingPaint);
		// Every line starts at the grid origin, the view centre, and runs 115 units out, the
		// radius of ringRadius; each angle is mirrored on both sides of the bow.
		float boatLength1 = 0;
		// Markierungen
		canvas.drawLine(toScreenX(boatLength1), toScreenY(boatLength1),
				toScreenX(boatLength * TileMath.cosDeg(-90 + relWind + 0)),
				toScreenY(boatLength * TileMath.sinDeg(-90 + relWind + 0)),
				bearingPaint);
		canvas.drawLine(toScreenX(boatLength1), toScreenY(boatLength1),
				toScreenX(boatLength * TileMath.cosDeg(-90 - relWind + 0)),
				toScreenY(boatLength * TileMath.sinDeg(-90 - relWind + 0)),
				bearingPaint);
		// Downwind lines are drawn only for a positive angle, so a zero or negative result from
		// getDownwindAngle hides them.
		if (relWind1 > 0) {
			// Winkelangaben
			canvas.drawLine(toScreenX(boatLength1), toScreenY(boatLength1),
					toScreenX(boatLength * TileMath.cosDeg(-90 + relWind1 + 0)),
					toScreenY(boatLength * TileMath.sinDeg(-90 + relWind1 + 0)),
					secondaryBearingPaint);
			canvas.drawLine(toScreenX(boatLength1), toScreenY(boatLength1),
					toScreenX(boatLength* TileMath.cosDeg(-90 - relWind1 + 0)), 
				toScreenY(boatLength * TileMath.sinDeg(-90 - relWind1 + 0)),
					secondaryBearingPaint);
		}

		// Richtung
		canvas.drawLine(toScreenX(boatLength1), toScreenY(boatLength1),
				toScreenX(boatLength * TileMath.cosDeg(-90 + relWin + 0)),
				toScreenY(boatLength * TileMath.sinDeg(-90 + relWin + 0)),
				courseLinePaint);

		RouteManager.getRouteWindTable();

		// Zeichnet den Segel- Peil
		double x1,y1,x2,y2;
		x1 = TileMath.cosDeg(-90 + heading);
		y1 = TileMath.sinDeg(-90 + heading);

		double x3,y3;
		x3 = TileMath.cosDeg(-90 + (heading + 10.0f));
		y3 = TileMath.sinDeg(-90 + (heading + 10.0f));

		float start = -90 + (heading + 5.0f);
		x2 = TileMath.cosDeg(start);
		y2 = TileMath.sinDeg(start);
		
		rect = new RectF(this.toScreenX(-104), this.toScreenY(-104), this.toScreenX(104),
						this.toScreenY(104));
		Path p = new Path();

		p.moveTo(this.toScreenX((float) (x2 * 94)),
				this.toScreenY((float) (y2 * 94)));
		p.lineTo(this.toScreenX((float) (x2 * 104)),
				this.toScreenY((float) (y2 * 104)));
		p.arcTo(rect, start, 5.0f);
		p.lineTo(this.toScreenX((float) (x3 * 94)), this.toScreenY((float) (y3 * 94)));
	}
	
	/**
	 * Maps a grid offset from the centre to a screen coordinate: with scale 2.0 and centerX 240,
	 * toScreenX(-104) gives 240 - 208 = 32. Grid y grows downward like screen y, so a positive y
	 * lies below the centre.
	 */
	public final float toScreenX(double pixels) {
		return this.centerX + (float) (pixels * this.scale);
	}
	
	public final float toScreenY(double pixels) {
		return this.centerY + (float) (pixels * this.scale);
	}
	
	/**
	 * Draw the compass
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Drawn before any rotation, so the fixed ring stays in the boat frame with its 0 at the
		// top.
		if (gridBitmap != null) {
			canvas.drawBitmap(gridBitmap, 0, 0, bitmapPaint);
		}

		int width = getWidth();
		int height = getHeight();
		this.centerX = width / 2;
		this.centerY = height / 2;

		// Runs while no height is cached, as after onSizeChanged returned early on a zero width.
		if (firstHeight == 0) {
			// Caches the view height
			firstHeight = super.getHeight();

			// Scale to fit 320 pixel grid
			scale = ((float) (firstHeight - 20)) / 320.0f;

			// Define drawing styles
			minorTickPaint.setStrokeWidth(toPixels(0.5));
			majorTickPaint.setStrokeWidth(toPixels(2.0));

			tickPaint.setStrokeWidth(toPixels(1.5));
			bearingPaint.setStrokeWidth(toPixels(2.0));
			secondaryBearingPaint.setStrokeWidth(toPixels(2.0));

			dottedPaint.setStrokeWidth(toPixels(1.0));
			dashedPaint.setStrokeWidth(toPixels(1.0));

			degreePaint.setTextSize(toPixels(8.0));
			cardinalPaint.setTextSize(toPixels(14.0));
			northPaint.setTextSize(toPixels(14.0));
		}

		int height2 = firstHeight - 20;
		// The scale comes from the cached firstHeight, not the current height, so a later
		// resize keeps the old grid scale. Example: a first height of 660 gives (660 - 20) / 320 =
		// 2.0 pixels per grid unit.
		scale = ((float) (height2)) / 320.0f;

		// Read once per frame; only the waypoint overlays below use it.
		float target = bearing;
		float direction = gpsFix.getBearing();

		if (useCompass == true) {
			direction = magNorth;
		}
		// Turning by 360 - direction brings the current direction to the top: for direction 90 the
		// canvas turns 270 degrees clockwise, and the N drawn at the top of the card ends up on
		// the left.
		float heading = 360 - direction;

		canvas.rotate(heading, this.centerX, this.centerY);

		// Draw compass-direction view
		if (isInEditMode() == true)
			return;

		// draw static compass
		if (compassBitmap != null) {
			// Only reached outside the layout editor, where onDraw stops right after the rotation;
			// the card is drawn in the rotated frame.
			canvas.drawBitmap(compassBitmap, 0, 0, bitmapPaint);
		}

		// draw rotating direction indicator
		canvas.rotate(direction, this.centerX, this.centerY);
		canvas.rotate(heading, this.centerX, this.centerY);

		SimpleDateFormat format = GeoFormat.dateFormat;
		float windSpeed = (float) CoordUtil.magnitudeScaled(gpsFix.speedMs, gpsFix.speedMs, gpsFix.speedMs,
				0.51444);
		LaylineCalculator.getUpwindAngle(windSpeed);

		float winddirection = gpsFix.bearingDeg;

		// Drawn only once the bearing history holds angles; the ring sits at radius 141
		// (outerRadius + 29) with a 6-unit stroke, outside the fixed ring.
		if (SynoVia.getActiveGpsSource().bearingHistory.angles.size() != 0) {
			RectF rect = new RectF(this.centerX - toPixels(outerRadius - -29),
					this.centerY - toPixels(outerRadius - -29), this.centerX
							+ toPixels(outerRadius - -29), this.centerY
							+ toPixels(outerRadius - -29));

			headingPaint.setStrokeWidth(toPixels(6));

			float s = 0;
			float cr = (float) SynoVia.getActiveGpsSource().bearingHistory
					.getCircularMean();

			double[] angle = SynoVia.getActiveGpsSource().bearingHistory
					.getSummary();

			double winkel1 = angle[0];
			double winkel2 = angle[1];

			// s reduces to angle[2] - angle[1], so the blue arc runs from angle[0] + angle[1] to
			// angle[0] + angle[2]; a summary of {30, -10, 15} gives an arc from 20 to 45 degrees.
			s = (float) (angle[0] + angle[2] - (angle[0] + angle[1]));

			headingPaint.setColor(Color.BLUE);
			canvas.drawArc(rect, (float) (angle[0] + -90.0f + angle[1]), s,
					false, headingPaint);

			// Cyan tick covering the 1.5 degrees just clockwise of angle[0].
			headingPaint.setColor(Color.CYAN);
			canvas.drawArc(rect, (float) (winkel1 + -90.0f + 1.5), -1.5f, false,
					headingPaint);

			// The sign of the circular mean picks the end that gets a 3-degree mark: positive
			// marks the 3 degrees before angle[0] + angle[2], negative the 3 after angle[0] +
			// angle[1], and zero marks neither.
			if (cr > 0) {
				canvas.drawArc(rect, (float) (winkel1 + -90.0f + angle[2]), -3,
						false, headingPaint);
			} else if (cr < 0) {
				canvas.drawArc(rect, (float) (winkel1 + -90.0f + winkel2), 3,
						false, headingPaint);
			}
		}
		// Zeichnet den Segel- Peil
		RectF rect = null;

		// Two cyan marks centred on gpsFix.bearingDeg, 5 degrees wide at radius 149 and 2 degrees
		// wide at 145. Their width is whatever headingPaint last held: 6 units after the history
		// arcs, otherwise the width left by an earlier drawing.
		rect = new RectF(this.centerX - toPixels(149), this.centerY - toPixels(149),
						this.centerX + toPixels(149), this.centerY + toPixels(149));
		headingPaint.setColor(0xFF00FFFF);
		canvas.drawArc(rect, (float) (-90 + winddirection - 2.5), 5, false, headingPaint);

		rect = new RectF(this.centerX - toPixels(145), this.centerY - toPixels(145),
						this.centerX + toPixels(145), this.centerY + toPixels(145));
		canvas.drawArc(rect, -90 + winddirection - 1, 2, false, headingPaint);

		// Brings the total rotation to 360, so the polar diagram, drawCourse and the waypoint
		// overlay are drawn with the bow at the top.
		canvas.rotate(direction, this.centerX, this.centerY);

		/**
		 * Zeichenet das Polar - Muster
		 */
		if (RouteManager.getRouteWindTable() != null) {
			// The polar diagram needs both a table and a positive speed.
			if (gpsFix.speedMs > 0) {
				PolarTable polar = RouteManager.getRouteWindTable();
				double knots = CoordUtil.magnitudeScaled(gpsFix.speedMs, gpsFix.speedMs, gpsFix.speedMs,
						0.51444);

				// vmax is the largest table speed sampled every 30 degrees from 0 to 150.
				float vmax = 0;
				for (int d = 0; d < 180; d += 30) {
					float dd = (float) polar.speedAt(knots, d);
					if (vmax < dd)
						vmax = dd;
				}

				// This local scale hides the field: it maps vmax to 90 grid units, while toScreenX
				// and toPixels still apply the field's pixel scale.
				float scale = 90 / vmax;
				// Rings are spaced at vmax / 3 rounded to the nearest integer, each labelled at
				// its top: vmax 7.5 gives step 3 and rings at 3 and 6, and vmax below 1.5 gives
				// step 0 and no rings.
				int dStep = (int) (vmax / 3f + 0.5f);
				if (dStep != 0) {
					for (int d = dStep; d < vmax; d += dStep) {
						canvas.drawCircle(toScreenX(0), toScreenY(0),
								toPixels(scale * d), dashedPaint);
						canvas.drawText("" + d, toScreenX(0), toScreenY(0)
								- toPixels(scale * d), degreePaint);
					}
				}

				// Draws 72 segments, each from angle d - 5 to d for d from 5 to 360, with 0
				// pointing up because -90 is added before cos and sin.
				for (int d = 5; d <= 360; d += 5) {
					float v1 = (float) RouteManager.getSampleValue(d - 5, knots);
					float v2 = (float) RouteManager.getSampleValue(d, knots);

					v1 = v1 * scale;
					v2 = v2 * scale;

					float x1 = (float) (v1 * TileMath.cosDeg(-90 + (d - 5)));
					float y1 = (float) (v1 * TileMath.sinDeg(-90 + (d - 5)));

					float x2 = (float) (v2 * TileMath.cosDeg(-90 + d));
					float y2 = (float) (v2 * TileMath.sinDeg(-90 + d));
					canvas.drawLine(toScreenX(x1), toScreenY(y1), toScreenX(x2),
							toScreenY(y2), minorTickPaint);
				}
			}
		}
		
		// Runs in the unrotated frame after the polar diagram, so its lines lie on top.
		drawCourse(canvas);
		
		if (waypointMode ==1)
		{
			int ttt;
			trailPath.reset();
			int size = height2;
			double winkel1;
			double winkel2;
			double winkel;
			float x,y;
			// The target bearing relative to the current direction, so the arrow points at the
			// target on the heading-up display: direction 80 and target 110 give 390, which is 30
			// degrees right of the bow. 3.14 / 180 turns degrees into radians, and subtracting
			// 1.57 makes 0 point up; these overlays use raw pixels based on size (firstHeight -
			// 20), not grid units.
			winkel = 360.0 - direction + target;
			winkel1 = winkel + 155.0;
			winkel2 = winkel - 155.0;

			// Der Pfeil 
			x = (int) (centerX + Math.cos((winkel * 3.14 / 180)-1.57) * ((size / 2)-5));
			y = (int) (centerY + GeoMath.sinScaled(((winkel * 3.14 / 180)-1.57), ((size / 2)-5), ((size / 2)-5)));
			trailPath.moveTo(x, y);
			// The tip sits 5 pixels inside half of size; the two wing points lie 24 pixels back
			// from it at winkel ± 155 degrees, forming a triangle filled with sailPaint.
			ttt = 24;
			trailPath.lineTo((int) (x  + Math.cos(((winkel1 * 3.14 / 180)-1.57)) *(ttt)),
					(int) (y + GeoMath.sinScaled(((winkel1 * 3.14 / 180)-1.57), (ttt), (ttt))));
			trailPath.lineTo((int) (x  + Math.cos(((winkel2 * 3.14 / 180)-1.57)) *(ttt)),
					(int) (y + Math.sin(((winkel2 * 3.14 / 180)-1.57)) *(ttt)));
			canvas.drawPath(trailPath, sailPaint);
			// Rumpf			
			trailPath.reset();
			ttt = size/2-8;
			x = (int) (centerX + Math.cos((winkel * 3.14 / 180)-1.57) * (ttt));
			y = (int) (centerY  + GeoMath.sinScaled(((winkel * 3.14 / 180)-1.57), (ttt), (ttt)));
			trailPath.moveTo(x, y);
			winkel1 = winkel + 180.0;
			// ttt is negative and the angle is winkel + 180, so this point also lands on the
			// arrow's side, size / 2 - 80 from the centre; with size 640 the hull line runs from
			// 312 to 240 pixels out.
			ttt = -size/2 + 80;
			x = (int) (centerX + Math.cos((winkel1 * 3.14 / 180)-1.57) * (ttt));
			y = (int) (centerY + GeoMath.sinScaled(((winkel1 * 3.14 / 180)-1.57), (ttt), (ttt)));
			trailPath.lineTo(x, y);
			
			canvas.drawPath(trailPath, sailLinePaint);
		}
		else if (waypointMode ==2)
		{
			int ttt;
			// Draws the same arrow as mode 1; distance then shifts a bar sideways, as worked out
			// below.
			double distance = WaypointManager.distanceToWaypoint();
			trailPath.reset();
			int size = height2;
			double winkel1;
			double winkel2;
			double winkel;
			float x,y;
			winkel = 360.0 - direction + target;
			winkel1 = winkel + 155.0;
			winkel2 = winkel - 155.0;

			// Der Pfeil 
			x = (int) (centerX + Math.cos((winkel * 3.14 / 180)-1.57) * ((size / 2)-5));
			y = (int) (centerY + GeoMath.sinScaled(((winkel * 3.14 / 180)-1.57), ((size / 2)-5), ((size / 2)-5)));
			trailPath.moveTo(x, y);
			ttt = 24;
			trailPath.lineTo((int) (x  + Math.cos(((winkel1 * 3.14 / 180)-1.57)) *(ttt)),
					(int) (y + GeoMath.sinScaled(((winkel1 * 3.14 / 180)-1.57), (ttt), (ttt))));
			trailPath.lineTo((int) (x  + Math.cos(((winkel2 * 3.14 / 180)-1.57)) *(ttt)),
					(int) (y + Math.sin(((winkel2 * 3.14 / 180)-1.57)) *(ttt)));
			canvas.drawPath(trailPath, sailPaint);
			// Rumpf			
			trailPath.reset();
			ttt = size/2-8;
			x = (int) (centerX + Math.cos((winkel * 3.14 / 180)-1.57) * (ttt));
			y = (int) (centerY  + GeoMath.sinScaled(((winkel * 3.14 / 180)-1.57), (ttt), (ttt)));
			trailPath.moveTo(x, y);
			// The hull line here runs from size / 2 - 8 in to size / 4 from the centre on the
			// arrow's side.
			x = (int) (centerX + Math.cos((winkel * 3.14 / 180)-1.57) * (size/4));
			y = (int) (centerY  + GeoMath.sinScaled(((winkel * 3.14 / 180)-1.57), (size/4), (size/4)));
			trailPath.lineTo(x, y);
			
			canvas.drawPath(trailPath, sailLinePaint);
			
			//Cockpit
			trailPath.reset();
			// The cockpit line lies on the opposite side, from size / 2 - 5 to size / 4 from the
			// centre.
			winkel1 = winkel + 180.0;
			ttt = (size/2-5);
			x = (int) (centerX + Math.cos((winkel1 * 3.14 / 180)-1.57) * (ttt));
			y = (int) (centerY  + GeoMath.sinScaled(((winkel1 * 3.14 / 180)-1.57), (ttt), (ttt)));
			trailPath.moveTo(x, y);
			x = (int) (centerX + Math.cos((winkel1 * 3.14 / 180)-1.57) * (size/4));
			y = (int) (centerY  + GeoMath.sinScaled(((winkel1 * 3.14 / 180)-1.57), (size/4), (size/4)));
			trailPath.lineTo(x, y);
			canvas.drawPath(trailPath, sailLinePaint);


			// Zeichnet die X-Achse
			trailPath.reset();
			winkel2 = winkel + 90.0;
			double ax;
			
			// The bar's sideways offset is distance times size / 4, clamped to plus or minus size
			// / 4: with size 640, distance 0.5 gives 80 pixels and distance -3 gives -160.
			// Positive offsets go towards winkel + 90, to the right of the target line.
			ax = distance*(size/4);
			if (Math.abs(ax) >(size/4)) {
				ax = (size/4);	
				if (distance<0) 
					ax *=-1;
			}
			
			ttt = size/4;
			
			// The bar runs parallel to the target line, from size / 4 behind the centre (winkel1
			// is the reverse direction) to size / 4 ahead, shifted by ax.
			x = (int) (Math.cos((winkel2 * 3.14 / 180)-1.57)*ax + (int) (centerX + Math.cos((winkel1 * 3.14 / 180)-1.57) * ttt));
			y = (int) (Math.sin((winkel2 * 3.14 / 180)-1.57)*ax + (int) (centerY  + GeoMath.sinScaled(((winkel1 * 3.14 / 180)-1.57), ttt, ttt)));
			trailPath.moveTo(x, y);
			x = (int) (Math.cos((winkel2 * 3.14 / 180)-1.57)*ax + (int) (centerX + Math.cos((winkel * 3.14 / 180)-1.57) * ttt));
			y = (int) (Math.sin((winkel2 * 3.14 / 180)-1.57)*ax + (int) (centerY  + GeoMath.sinScaled(((winkel * 3.14 / 180)-1.57), ttt, ttt)));
			trailPath.lineTo(x, y);
			canvas.drawPath(trailPath, sailLinePaint);
			
			// Scale dots of radius 2 sit at 1, 2 and 3 tenths of size on both sides across the
			// target line, plus one at the centre; with size 640 they are 64, 128 and 192 pixels
			// out.
			ttt = (size/10);
			x = (int) (centerX + Math.cos((winkel2 * 3.14 / 180)-1.57) *(1*ttt));
			y = (int) (centerY  + GeoMath.sinScaled(((winkel2 * 3.14 / 180)-1.57),1*ttt,1*ttt));	
			canvas.drawCircle(x, y, 2, sailLinePaint);

			x = (int) (centerX + Math.cos((winkel2 * 3.14 / 180)-1.57) *(3*ttt));
			y = (int) (centerY  + GeoMath.sinScaled(((winkel2 * 3.14 / 180)-1.57),3*ttt,3*ttt));	
			canvas.drawCircle(x, y, 2, sailLinePaint);

			x = (int) (centerX + Math.cos((winkel2 * 3.14 / 180)-1.57) *(2*ttt));
			y = (int) (centerY  + GeoMath.sinScaled(((winkel2 * 3.14 / 180)-1.57),2*ttt,2*ttt));	
			canvas.drawCircle(x, y, 2, sailLinePaint);
			
			
			winkel2 = winkel - 90.0;
			x = (int) (centerX + Math.cos((winkel2 * 3.14 / 180)-1.57) *(1*ttt));
			y = (int) (centerY  + GeoMath.sinScaled(((winkel2 * 3.14 / 180)-1.57),1*ttt,1*ttt));	
			canvas.drawCircle(x, y, 2, sailLinePaint);

			x = (int) (centerX + Math.cos((winkel2 * 3.14 / 180)-1.57) *(3*ttt));
			y = (int) (centerY  + GeoMath.sinScaled(((winkel2 * 3.14 / 180)-1.57),3*ttt,3*ttt));	
			canvas.drawCircle(x, y, 2, sailLinePaint);

			x = (int) (centerX + Math.cos((winkel2 * 3.14 / 180)-1.57) *(2*ttt));
			y = (int) (centerY  + GeoMath.sinScaled(((winkel2 * 3.14 / 180)-1.57),2*ttt,2*ttt));	
			canvas.drawCircle(x, y, 2, sailLinePaint);
			
			x = (int) (centerX);
			y = (int) (centerY);	
			canvas.drawCircle(x, y, 2, sailLinePaint);
			
		}
	}
	
	/**
	 * Scales a value of the 320 pixel grid to screen pixels.
	 * 
	 * @param pixels
	 *            the value on the 320 pixel grid
	 * @return the scaled pixel value
	 */
	public final float toPixels(double pixels) {
		// Used for radii and widths, where no centre offset applies; scale 2.0 turns 124 into 248
		// pixels.
		return (float) (pixels * this.scale);
	}
	
	/**
	 * Methode wird aufgerufen wenn Die Grösse der View ermittelt wurde.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Rebuilds both cached bitmaps at the new view size; onDraw only draws them.
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The previous card bitmap is recycled before a new one is created below.
		if (compassBitmap != null)
			compassBitmap.recycle();
		
		// Returns before firstHeight is cached, so a zero-sized layout cannot fix the scale at (0 - 20) /
		// 320.
		if (getWidth() == 0)return;

		int width = getWidth();
		int height = getHeight();
		this.centerX = width / 2;
		this.centerY = height / 2;

		if (firstHeight == 0) {
			// Caches the view height
			firstHeight = super.getHeight();

			// Scale to fit 320 pixel grid
			scale = ((float) (firstHeight - 20)) / 320.0f;

			// Define drawing styles
			minorTickPaint.setStrokeWidth(toPixels(0.5));
			majorTickPaint.setStrokeWidth(toPixels(2.0));

			tickPaint.setStrokeWidth(toPixels(1.5));
			bearingPaint.setStrokeWidth(toPixels(2.0));
			secondaryBearingPaint.setStrokeWidth(toPixels(2.0));

			dottedPaint.setStrokeWidth(toPixels(1.0));
			dashedPaint.setStrokeWidth(toPixels(1.0));

			degreePaint.setTextSize(toPixels(8.0));
			cardinalPaint.setTextSize(toPixels(14.0));
			northPaint.setTextSize(toPixels(14.0));
		}

		int height2 = firstHeight-20;
		scale = ((float) (height2)) / 320.0f;

		// Erzeugt das Compass DAtenbild
		compassBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		// The card is drawn in screen angles, where 0 points right and 90 down because y grows
		// downward; onDraw rotates the whole bitmap.
		Canvas canvas = new Canvas(compassBitmap);

		// draw tick marks
		for (int t = 0; t < 360; t += 5) {
			// Minor ticks run every 5 degrees from radius 124 to 133, skipping multiples of 30,
			// which get the longer 124 to 136 major ticks below; the four cardinal points get no
			// tick and carry letters instead.
			if (t == 0 || t == 90 || t == 180 || t == 270)
				continue;
			if (t % 30 == 0)
				continue;

			float x = (float) (TileMath.cosDeg(t));
			float y = (float) (TileMath.sinDeg(t));
			canvas.drawLine(this.toScreenX(124 * x), this.toScreenY(124 * y), this
					.toScreenX(133 * x), this.toScreenY(133 * y), tickPaint);
		}

		for (int t = 0; t < 360; t += 30) {
			if (t == 0 || t == 90 || t == 180 || t == 270)
				continue;

			float x = (float) (TileMath.cosDeg(t));
			float y = (float) (TileMath.sinDeg(t));
			canvas.drawLine(this.toScreenX(124 * x), this.toScreenY(124 * y), this
					.toScreenX(136 * x), this.toScreenY(136 * y), majorTickPaint);
		}

		// draw cardinal labels inside the ring
		float textRadius = 125;
		// Each letter follows a short path starting 2 or 3 degrees before its point on radius 125
		// and running across the radius, so it turns with the ring. E sits at screen angle 0, S at
		// 90, W at 180 and N at 270, the top.
		float x = (float) (textRadius * TileMath.cosDeg(-2));
		float y = (float) (textRadius * TileMath.sinDeg(-2));
		float dx = (float) (textRadius * TileMath.sinDeg(0));
		float dy = (float) (textRadius * TileMath.cosDeg(0));

		textPath = new Path();
		textPath.moveTo(this.toScreenX(x), this.toScreenY(y));
		textPath.lineTo(this.toScreenX(x + dx), this.toScreenY(y + dy));

		canvas.drawTextOnPath("E", textPath, 0, 0, cardinalPaint);

		x = (float) (textRadius * TileMath.cosDeg(88));
		y = (float) (textRadius * TileMath.sinDeg(88));
		dx = (float) (textRadius * TileMath.sinDeg(-90));
		dy = (float) (textRadius * TileMath.cosDeg(-90));

		textPath = new Path();
		textPath.moveTo(this.toScreenX(x), this.toScreenY(y));
		textPath.lineTo(this.toScreenX(x + dx), this.toScreenY(y + dy));

		canvas.drawTextOnPath("S", textPath, 0, 0, cardinalPaint);

		x = (float) (textRadius * TileMath.cosDeg(177));
		y = (float) (textRadius * TileMath.sinDeg(177));
		dx = (float) (textRadius * TileMath.sinDeg(180));
		dy = (float) (textRadius * TileMath.cosDeg(180));

		textPath = new Path();
		textPath.moveTo(this.toScreenX(x), this.toScreenY(y));
		textPath.lineTo(this.toScreenX(x + dx), this.toScreenY(y + dy));

		canvas.drawTextOnPath("W", textPath, 0, 0, cardinalPaint);

		x = (float) (textRadius * TileMath.cosDeg(268));
		y = (float) (textRadius * TileMath.sinDeg(268));
		dx = (float) (textRadius * TileMath.sinDeg(-270));
		dy = (float) (textRadius * TileMath.cosDeg(-270));

		textPath = new Path();
		textPath.moveTo(this.toScreenX(x), this.toScreenY(y));
		textPath.lineTo(this.toScreenX(x + dx), this.toScreenY(y + dy));

		// Only N uses northPaint, which is red; the other letters use white cardinalPaint.
		canvas.drawTextOnPath("N", textPath, 0, 0, northPaint);
		
		// Rings at radius 124 and 136 frame the card's ticks.
		canvas.drawCircle(this.toScreenX(0), this.toScreenY(0), toPixels(124),
				tickPaint);
		canvas.drawCircle(this.toScreenX(0), this.toScreenY(0), toPixels(136),
				tickPaint);

		// The fixed ring goes into gridBitmap, which onDraw draws before rotating, so it stays in
		// the boat frame.
		gridBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(gridBitmap);

		// Zeichnet den Wind- Peil
		if (arcBounds == null) {
			// Created only once, so it keeps the centre and scale of the first layout; radius 109
			// (112 - 3) with a 12-unit stroke (112 - 103 + 3) fills radii 103 to 115, from
			// innerRadius to ringRadius.
			arcBounds = new RectF(this.centerX
					- toPixels(outerRadius - 3), this.centerY
					- toPixels(outerRadius - 3), this.centerX
					+ toPixels(outerRadius - 3), this.centerY
					+ toPixels(outerRadius - 3));
			headingPaint.setStrokeWidth(toPixels(outerRadius - innerRadius + 3));
		}
		headingPaint.setColor(Color.GREEN);
		// Screen angles -70 to 20 and -110 to -200 become, clockwise from the top, 20 to 110
		// degrees in green and 250 to 340 in red.
		canvas.drawArc(arcBounds, -70.0f, 90, false, headingPaint);
		headingPaint.setColor(Color.RED);
		canvas.drawArc(arcBounds, -110.0f, -90, false, headingPaint);

		// Draw small tick marks
		for (int t = 0; t < 360; t += 5) {
			// Minor ticks here span innerRadius to outerRadius (103 to 112), again skipping
			// multiples of 30.
			if (t == 0 || t == 90 || t == 180 || t == 270)
				continue;
			if (t % 30 == 0)
				continue;

			x = (float) (TileMath.cosDeg(t));
			y = (float) (TileMath.sinDeg(t));
			canvas.drawLine(this.toScreenX(innerRadius * x),
					this.toScreenY(innerRadius * y), this.toScreenX(outerRadius * x),
					this.toScreenY(outerRadius * y), tickPaint);
		}

		// Draw large tick marks
		for (int t = 0; t < 360; t += 30) {
			// Major ticks reach ringRadius (115); only 270, the top, is skipped, where the "0"
			// label goes, so 0, 90 and 180 get ticks here.
			if (t == 270)
				continue;

			x = (float) (TileMath.cosDeg(t));
			y = (float) (TileMath.sinDeg(t));

			canvas.drawLine(this.toScreenX(innerRadius * x),
					this.toScreenY(innerRadius * y), this.toScreenX(ringRadius * x),
					this.toScreenY(ringRadius * y), majorTickPaint);
		}

		// draw degree labels inside the ring
		textRadius = this.textRadius;
		x = (float) (textRadius * TileMath.cosDeg(-2));
		y = (float) (textRadius * TileMath.sinDeg(-2));
		dx = (float) (textRadius * TileMath.sinDeg(0));
		dy = (float) (textRadius * TileMath.cosDeg(0));

		textPath = new Path();
		textPath.moveTo(this.toScreenX(x), this.toScreenY(y));
		textPath.lineTo(this.toScreenX(x + dx), this.toScreenY(y + dy));

		x = (float) (textRadius * TileMath.cosDeg(88));
		y = (float) (textRadius * TileMath.sinDeg(88));
		dx = (float) (textRadius * TileMath.sinDeg(-90));
		dy = (float) (textRadius * TileMath.cosDeg(-90));

		textPath = new Path();
		textPath.moveTo(this.toScreenX(x), this.toScreenY(y));
		textPath.lineTo(this.toScreenX(x + dx), this.toScreenY(y + dy));

		x = (float) (textRadius * TileMath.cosDeg(177));
		y = (float) (textRadius * TileMath.sinDeg(177));
		dx = (float) (textRadius * TileMath.sinDeg(180));
		dy = (float) (textRadius * TileMath.cosDeg(180));

		textPath = new Path();
		textPath.moveTo(this.toScreenX(x), this.toScreenY(y));
		textPath.lineTo(this.toScreenX(x + dx), this.toScreenY(y + dy));

		x = (float) (textRadius * TileMath.cosDeg(268));
		y = (float) (textRadius * TileMath.sinDeg(268));
		dx = (float) (textRadius * TileMath.sinDeg(-270));
		dy = (float) (textRadius * TileMath.cosDeg(-270));

		textPath = new Path();
		textPath.moveTo(this.toScreenX(x), this.toScreenY(y));
		textPath.lineTo(this.toScreenX(x + dx), this.toScreenY(y + dy));
		// The "0" is laid along the path at the top of the ring, at the field's textRadius of 104.
		canvas.drawTextOnPath("0", textPath, 0, 0, cardinalPaint);

		// Rings at innerRadius and ringRadius bound the fixed ring.
		canvas.drawCircle(this.toScreenX(0), this.toScreenY(0),
				toPixels(innerRadius), tickPaint);
		canvas.drawCircle(this.toScreenX(0), this.toScreenY(0),
				toPixels(ringRadius), tickPaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * None of the setters calls invalidate, so a new value appears on the next draw the owner
	 * triggers.
	 */
	public void setBearing(float value) {
		this.bearing = value;
	}

	public void setCompassUse(boolean value) {
		this.useCompass = value;
	}

	public void setLocation(ExtendedLocation lastKnownLocation) {
		gpsFix = lastKnownLocation;
	}

	public void setMagNorth(float magNorth) {
		this.magNorth = magNorth;
	}

	public void setWaypointMode(int value) {
		this.waypointMode = value;
	}
}
