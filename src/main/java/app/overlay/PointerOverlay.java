/*
 * Draws a circle around a target point while SynoVia.anchorActive is set. The circle is red when
 * the test position is farther than anchorArea from the target and green otherwise. The target is
 * static and set through setLocation, so every instance shares it. zoom comes from setOffset, and
 * anchorArea comes from setAnchorArea or from GPSPrefs through getPrefs. drawOverlay projects the
 * target to screen coordinates, then draws a small crosshair and a filled and an outlined circle.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.prefs.GPSPrefs;

import app.geo.GeoPoint;
import geo.projection.Projection;
import app.track.WaypointManager;

public class PointerOverlay extends BaseOverlay {

	/**
	 * This field is static, so a new target passed to setLocation on any instance moves the circle
	 * for all of them.
	 */
	public static GeoPoint target = null;

	public int zoom;
	public final Paint fillPaint = new Paint();
	public final Paint outlinePaint = new Paint();
	public final Paint crosshairPaint = new Paint();
	public int anchorArea = 50;
	public Point anchor = null;

	public PointerOverlay(Context context) {
		super(context);

		fillPaint.setColor(0xffff0000);
		fillPaint.setAlpha(0x1e);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Style.FILL_AND_STROKE);
		fillPaint.setStrokeWidth(2);

		outlinePaint.setColor(0xffff0000);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Style.STROKE);
		outlinePaint.setStrokeWidth(2);

		crosshairPaint.setColor(0xffff0000);
		crosshairPaint.setStyle(Style.STROKE);
		crosshairPaint.setStrokeWidth(2);

		anchorArea = GPSPrefs.getAnchorArea(SynoVia.getAppContext());

	}

	public void setColor(int localColor) {
	}

	@Override
	public void drawOverlay(Canvas canvas, View parent) {

		if (target == null) {
			return;
		}

		MapFragmentBase mapFragment = SynoVia.mapFragment;

		if (!SynoVia.anchorActive) {
			return;
		}

		Projection projection = mapFragment.getProjection();
		if (projection == null) {
			return;
		}

		if (projection.getHeight() == 0) {
			return;
		}

		Point screenCoords = mapFragment.getScreenCoords();
		if ((screenCoords.x == 0 && screenCoords.y == 0)) {
			return;
		}

		// The previous anchor is passed in for reuse. A null result skips drawing for this frame.
		anchor = projection.locationToPoint(target, zoom, screenCoords, anchor);
		if (anchor == null) {
			return;
		}

		GeoPoint testLoc;
		GeoPoint targetLoc = target;

		int color;
		int alpha;

		// When the anchor was taken from a waypoint, distance is measured from the current
		// waypoint. Otherwise it is measured from the current navigation data.
		if (SynoVia.anchorFromWaypoint && SynoVia.anchorData != null) {
			testLoc = new GeoPoint(
					WaypointManager.currentWpt.toTrackPoint().latitude,
					WaypointManager.currentWpt.toTrackPoint().longitude);
		} else {
			testLoc = new GeoPoint(SynoVia.getNavData());
		}

		// Example: with anchorArea 50, a distance of 60 gives a red fill and outline, while 40
		// gives a green fill with a darker green outline.
		if (targetLoc.distanceTo(testLoc) > anchorArea) {
			color = 0xffff0000;
			outlinePaint.setColor(0xffff0000);
		} else {
			color = 0xff00ff00;
			outlinePaint.setColor(0xff008000);
		}

		fillPaint.setColor(color);
		// setColor also replaces the alpha, so the translucent alpha of 50 must be applied again
		// after each colour change.
		alpha = 50;
		fillPaint.setAlpha(alpha);

		// draw anchor crosshair
		canvas.drawLine(anchor.x - 2, anchor.y, anchor.x + 2, anchor.y,
				crosshairPaint);
		canvas.drawLine(anchor.x, anchor.y - 2, anchor.x, anchor.y + 2,
				crosshairPaint);

		// An anchorArea of 0 draws only the crosshair. Otherwise the radius is anchorArea scaled
		// by projection.getMetersPerPixel().
		if (anchorArea != 0) {
			float radius = anchorArea * projection.getMetersPerPixel();
			canvas.drawCircle(anchor.x, anchor.y, radius, fillPaint);
			canvas.drawCircle(anchor.x, anchor.y, radius, outlinePaint);
		}

	}

	@Override
	public void drawExtras(Canvas canvas, View parent) {
	}

	@Override
	public void setOffset(int level) {
		zoom = level;
	}

	public void setAnchorArea(int meters) {
		anchorArea = meters;
	}

	public void setPointerTyp(int typ) {
	}

	@Override
	public void getPrefs() {
		anchorArea = GPSPrefs.getAnchorArea(SynoVia.getAppContext());
	}

	public void setLocation(GeoPoint loc) {
		target = loc;
	}
}
