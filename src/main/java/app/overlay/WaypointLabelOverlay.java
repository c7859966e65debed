/*
 * Draws a waypoint's name as a rounded label at its projected map position, turned against the map
 * rotation. When SynoVia.gotoState is 2, it also draws a line from the current navigation position
 * and a circle of the waypoint's radius. drawOverlay writes the projected position into the
 * waypoint's pixelPosition. onTouch rebuilds a hit box around that point from the text size and
 * opens the waypoint dialog through the listener. getPrefs sets the text size and vector option,
 * setOffset sets the zoom and setRotation sets the rotation used when drawing.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.MapFragmentBase.SelectionHandler;
import de.dortetia.synovia.display.views.MapView;

import app.geo.GeoPoint;
import geo.projection.Projection;
import app.settings.AppSettings;
import app.track.Waypoint;

public class WaypointLabelOverlay extends BaseOverlay {

	public int zoom;
	private Point spike = new Point(24, 39);
	public Waypoint waypoint = null;
	public int rotation;
	public boolean visible = true;
	public boolean showVector;
	public final Paint markerPaint = new Paint();
	public final Paint borderPaint = new Paint();
	public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Cast to SelectionHandler in onTouch, so it must be one, or be null.
	 */
	public SelectionListener listener;
	public Point labelPoint = null;
	public Point vectorPoint = null;

	public interface SelectionListener {
	}

	public WaypointLabelOverlay(Context context, SelectionListener listener) {
		super(context);

		markerPaint.setStyle(Style.STROKE);
		markerPaint.setColor(0xffff0000);

		borderPaint.setStyle(Style.STROKE);
		borderPaint.setColor(0xff222222);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(2);

		textPaint.setColor(0xff000000);
		textPaint.setTextSize(20);

		backgroundPaint.setStyle(Style.FILL_AND_STROKE);
		backgroundPaint.setColor(0xaaaaaaaa);
		this.listener = listener;
	}

	@Override
	public void drawExtras(Canvas canvas, View parent) {
	}

	/**
	 * Drawing stops early when the overlay is hidden, touchMode is 2, there is no waypoint, there
	 * is no usable projection, or the screen coordinates are (0,0).
	 */
	@Override
	public void drawOverlay(Canvas canvas, View parent) {

		if (!visible) {
			return;
		}

		MapFragmentBase mapFragment = SynoVia.mapFragment;

		if (parent instanceof MapView) {
			if (((MapView) parent).touchMode == 2) {
				return;
			}
		}

		if (waypoint == null) {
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

		labelPoint = projection.locationToPoint(waypoint.geoPoint, zoom,
				screenCoords, labelPoint);
		if (labelPoint == null) {
			return;
		}

		// Stores the projected position on the waypoint itself for use outside this overlay.
		waypoint.pixelPosition.set(labelPoint.x, labelPoint.y);

		Rect bounds = new Rect();

		textPaint.getTextBounds(waypoint.name, 0, waypoint.name.length(),
				bounds);

		int radius = (int) waypoint.radius;
		int lower = bounds.bottom;

		// getTextBounds measures relative to a baseline at 0. Example: bounds (0,-15,80,5) with
		// the label point at (200,300) become (160,275,240,295). The text is centred horizontally,
		// and its baseline sits 2×5 = 10 px above the point.
		bounds.offset(labelPoint.x - bounds.right / 2, labelPoint.y - lower * 2);

		final RectF textRect = new RectF(bounds);
		// A negative inset grows the background box by 5 px on each side.
		textRect.inset(-5, -5);

		canvas.save();
		// Map rotation 30 gives 330. Only the label is rotated about the label point; the vector
		// and the radius circle are drawn after restore, where the projected points lie.
		canvas.rotate(360 - rotation, labelPoint.x, labelPoint.y);

		// The overlay's visible flag hides everything, while the waypoint's own flag hides only
		// the label. The vector and circle below still draw.
		if (waypoint.visible) {
			canvas.drawRoundRect(textRect, 5, 5, backgroundPaint);
			canvas.drawRoundRect(textRect, 5, 5, borderPaint);
			canvas.drawCircle(labelPoint.x, labelPoint.y, 3, textPaint);
			// bounds.bottom - lower is the shifted baseline, 290 in the example above.
			canvas.drawText(waypoint.name, bounds.left, bounds.bottom - lower,
					textPaint);
		}

		canvas.restore();

		if (SynoVia.gotoState == 2) {
			if (showVector) {
				// The line runs from the current navigation position to the waypoint.
				vectorPoint = projection.locationToPoint(new GeoPoint(SynoVia
						.getNavData()), zoom, screenCoords, vectorPoint);
				canvas.drawLine(vectorPoint.x, vectorPoint.y, labelPoint.x,
						labelPoint.y, markerPaint);
			}

			if (radius != 0) {
				// The waypoint radius is truncated to an int, then scaled by
				// projection.getMetersPerPixel(). A radius under 1 draws no circle.
				float rad = radius * projection.getMetersPerPixel();
				canvas.drawCircle(labelPoint.x, labelPoint.y, rad, markerPaint);
			}
		}

	}

	@Override
	public boolean onTouch(MotionEvent event, MapFragmentBase mapView) {
		boolean ret = false;

		if (!visible) {
			return false;
		}

		if (waypoint == null) {
			return false;
		}

		Projection projection = mapView.getProjection();
		if (projection == null) {
			return false;
		}
		Point mapCenter = mapView.getScreenCoords();
		Point position;

		Paint mPaint = textPaint;

		// Projected fresh, with no reused point, because this runs outside drawing.
		position = projection.locationToPoint(waypoint.geoPoint, zoom,
				mapCenter, null);

		// The hit box is centered on the waypoint point. Its width is the name measured with
		// textPaint, which draws the label; its height is that text size plus 4 px.
		int width = (int) mPaint.measureText(waypoint.name, 0,
				waypoint.name.length());
		int height = (int) (mPaint.getTextSize() + 2 * 2);

		int topLeftX = position.x - width / 2;
		int topLeftY = position.y - height / 2;

		Rect hitArea = new Rect();
		hitArea.set(topLeftX, topLeftY, topLeftX + width, topLeftY + height);

		// A touch inside the box returns true only when a listener is set. Otherwise it returns
		// false.
		if (hitArea.contains((int) event.getX(), (int) event.getY())) {
			if (listener != null) {
				((SelectionHandler) listener).mapFragment.showWaypointDialog(
					-1, waypoint);
				ret = true;
			}
		}

		return ret;
	}

	@Override
	public void getPrefs() {
		showVector = AppSettings.isShowBearing(SynoVia.getAppContext());

		int textSize = AppSettings.getWptViewLabelSize(SynoVia
				.getAppContext());

		// Example: label size 16 at density 1.5 gives (16 - 0.5) × 1.5 / 1.5 = 15.5, and at
		// density 3 gives 31.
		textPaint.setTextSize((textSize - 0.5f)
				* SynoVia.getAppContext().getResources()
						.getDisplayMetrics().density / 1.5f);
	}

	@Override
	public void setOffset(int level) {
		zoom = level;
	}

	public void setWaypointLocation(Waypoint wpt) {
		waypoint = wpt;
	}

	/**
	 * Sets the map rotation; the label is drawn rotated by 360 minus this value.
	 * 
	 * @param degrees
	 *            Rotation in degrees
	 */
	@Override
	public void setRotation(float degrees) {
		// The fraction is dropped, so 30.7 degrees is stored as 30.
		rotation = (int) degrees;
	}

	public void setVisibility(boolean visible) {
		this.visible = visible;
	}

	public boolean getExtraVisibility() {
		return visible;
	}

	public Waypoint getWaypoint() {
		return waypoint;
	}
}
