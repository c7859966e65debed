package app.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.sailtimer.R;
import app.geo.BitmapCache;
import app.geo.GeoPoint;
import geo.projection.Projection;
import app.settings.AppSettings;
import app.track.Waypoint;
import app.track.WaypointGroup;
import app.track.WaypointManager;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *	An overlay to draw waypoints.
 *
 * The amount of content to be drawn depends on the icon drawing type which can be either 'none' (do not display
 * any kind of waypoint data at all), 'picture' (show only the icon), 'picture and name', 'small square and name',
 * 'picture, name and description' or 'picture, name and time'.
 *
 * In collection mode, the waypoints of stacked groups are replaced by one marker per group; touching such a
 * marker spreads the waypoints of the group in a circle around it.
 */
public class WaypointOverlay<T extends Waypoint> extends BaseOverlay
{
	public int minZoom;								// minimum zoom level from Settings
	public int zoomLevel; 							// current zoom level

	public int drawType = PICTURE_NAME;
	private static final int NONE = 0;				// do not display any kind of waypoint data at all
	private static final int PICTURE = 1;			// show only the icon,
	private static final int PICTURE_NAME = 3;		// picture and name,
	private static final int PICTURE_SIGN = 4;		// small square and name,
	private static final int PICTURE_SIGN_NAME = 5;	// picture, name and description,
	private static final int PICTURE_SIGN_TIME = 6;	// picture, name and time

	public boolean showWaypoints; 					// all waypoints (within filter range)
	public boolean onlyCurrentTrack; 				// only waypoints of the current track need to be drawn

	public boolean collectionMode; 					// true if waypoint visualisation uses collections inside tracks
	public WaypointCluster selectedCluster;			// group marker whose waypoints are currently spread out

	public Waypoint firstWaypoint = null; 			// reference to the first waypoint to update pixels only once
	public int projectedCount = 0; 					// number of projected waypoints
	public int labelPosition = 0;					// 0: waypoint symbol is centered, 1: arrow base is centered

	public int labelOffset;							// distance of the spread out group waypoints from the center

	public int rotation; 							// rotation angle applied to the icons
	public int lineSize = 2;
	/**
	 * Markers of the stacked waypoint groups.
	 */
	public CopyOnWriteArrayList<WaypointCluster> clusters = null;
	public long trackId = -1;						//  id of the current track

	public CopyOnWriteArrayList<Waypoint> waypoints = null;
	public final Bitmap defaultIcon;

	public Projection projection;
	public BitmapCache iconSet;
	public WaypointListener<Waypoint> listener;
	public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	public final Paint strokePaint = new Paint();
	public final Paint highlightPaint = new Paint();
	public final Paint textPaint = new Paint();

	public Point cachedOrigin = null;
	public Point cachedCenter = null;

	public float threshold;

	public interface WaypointListener<T> {
		/**
		 * Called when a waypoint has been touched.
		 *
		 * @param index the index in the overlay's waypoint list, or -2 for a waypoint taken from a group
		 * @param wp the waypoint
		 * @return true if the touch has been handled
		 */
		public boolean selectWaypoint(int index, T wp);
	}

	/**
	 * Keeps a waypoint group marker together with the group's waypoints.
	 */
	public static class WaypointCluster {
		public ArrayList<Waypoint> waypoints;
		public WaypointGroup track;
		public Point position;
	}

	/**
	 * Create a new waypoint overlay.
	 *
	 * @param context   The context
	 * @param waypoints         The list of waypoints
	 * @param listener          The listener that is responsible for actions concerning waypoints
	 */
	public WaypointOverlay(Context context, CopyOnWriteArrayList<Waypoint> waypoints, WaypointListener<Waypoint> listener) {
		super(context);
		// Set before the early return below, so every instance formats marker times in UTC rather
		// than the device time zone.
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Without a context or list the overlay stays inert: defaultIcon, listener, waypoints and
		// clusters stay null, and drawOverlay and onTouch both return early on the null list
		// before they use defaultIcon.
		if (context == null || waypoints == null) {
			defaultIcon = null;
			return;
		}

		defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pointer1);
		this.listener = listener;

		int width = defaultIcon.getWidth();
		int height = defaultIcon.getHeight();

		this.waypoints = waypoints;
		clusters = new CopyOnWriteArrayList<>();

		iconSet = WaypointManager.imageCache;

		// Initialize paints
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setColor(Color.RED);
		strokePaint.setStrokeWidth(lineSize);

		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(18);

		highlightPaint.setColor(Color.RED);
		highlightPaint.setAlpha(30);
		highlightPaint.setAntiAlias(true);
		highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		highlightPaint.setStrokeWidth(2);

		Paint mBlackPaintS = new Paint();
		mBlackPaintS.setColor(Color.BLACK);
		mBlackPaintS.setAntiAlias(true);

		Paint dPaint2 = new Paint();
		dPaint2.setColor(Color.BLACK);
		dPaint2.setAntiAlias(true);
		dPaint2.setStyle(Paint.Style.STROKE);
		dPaint2.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 2));
		dPaint2.setStrokeWidth(2);

		// 15 dp in pixels, e.g. 30 px at density 2.0; the spread circle uses twice this as its
		// radius, 60 px in that case.
		labelOffset= (int) (15 * Resources.getSystem().getDisplayMetrics().density);

		getPrefs();
	}

	@Override
	public void drawOverlay(Canvas canvas, View clientView) 
	{
		// The icon cache is fetched lazily here; the assignment only runs when iconSet is still
		// null, and drawing stops if the cache is not available yet.
		if (!(showWaypoints || onlyCurrentTrack) ||									// hide waypoints
				(MapFragmentBase.getMapMode() == 13) ||
				(MapFragmentBase.getMapMode() == 14)	||
				waypoints == null ||
				waypoints.size() == 0 ||
				drawType == 0 ||
				zoomLevel <= minZoom || 
				(iconSet == null && (iconSet = WaypointManager.imageCache) == null))
			return;

		if (clientView instanceof MapView) {
			if (((MapView) clientView).touchMode == 2)			// do not overwrite the changed positions
				return;
		}

		MapFragmentBase mapFragment = SynoVia.mapFragment;
		projection = mapFragment.getProjection();
		if (projection == null) return;
		if (projection.getHeight() == 0) return;

		long timeA = System.currentTimeMillis();

		// only the waypoints of the current group are drawn
		if (onlyCurrentTrack) {
			trackId = WaypointManager.getCurrentGroupId();
			if (trackId == -1) return;
		}

		Point screen = mapFragment.getScreenCoords();
		if (screen.x ==0 && screen.y == 0) return;

		// compute the pixel position of the current location
		cachedOrigin = projection.locationToPoint(new GeoPoint(SynoVia.getNavData()), zoomLevel, screen, cachedOrigin);
		if (cachedOrigin ==null) return;

		// project all waypoints again when the number of projected waypoints differs
		if (projectedCount != waypoints.size()) {
			projectedCount = 0;
			for (Waypoint wp : waypoints) {
				wp.pixelPosition = projection.locationToPoint(wp.geoPoint, zoomLevel, screen, wp.pixelPosition);
				if (projectedCount == 0) firstWaypoint = wp;
				projectedCount++;
			}
		}

		// calculate the first waypoint pixel position, which serves as the reference point
		cachedCenter = projection.locationToPoint(waypoints.get(0).geoPoint, zoomLevel, screen, cachedCenter );
		Point shift = new Point((cachedCenter.x - firstWaypoint.pixelPosition.x), (cachedCenter.y - firstWaypoint.pixelPosition.y));

		// Cache the current clipping rectangle for speed purposes
		Rect clipBounds = canvas.getClipBounds();

		// Group markers exist only in collection mode and outside map modes 3 and 4 and goto state
		// 2; otherwise any selection and all markers are dropped.
		if (MapFragmentBase.getMapMode() == 3 || MapFragmentBase.getMapMode() == 4
				|| SynoVia.gotoState == 2
				|| !collectionMode) {
			selectedCluster = null;														// unset a selection
			clusters.clear();
		}

		// Draw the waypoints of the selected group in a circle around its marker
		if (selectedCluster != null) {
			int labelRadius = labelOffset;
			int nPoints = selectedCluster.waypoints.size();
			// Step angle in degrees, e.g. 4 points give 100° steps. With a 60 px radius, point 1
			// lands about 59 px right of and 10 px below the marker.
			float angle = 360.0f / nPoints + 10;
			selectedCluster.position.offset(shift.x, shift.y);
			int i = 0;
			for (Waypoint p : selectedCluster.waypoints) {

				// Only icon type 3 waypoints are placed on the circle; i counts placed points
				// only, so skipped ones leave no gap.
				if (p.icon != 3)
					continue;

				double x = selectedCluster.position.x + labelRadius
						* 2 * Math.sin(i * angle * Math.PI / 180);
				double y = selectedCluster.position.y - labelRadius
						* 2 * Math.cos(i * angle * Math.PI / 180);
				// The spread position replaces the waypoint's projected position, and onTouch
				// hit-tests the spread points against it.
				p.pixelPosition.set((int) x, (int) y); 			//shift to the screen position

				drawMarker(canvas, iconSet.getBitmap(p.trackName), p.name, p.description, p.timestamp, p.pixelPosition);

				i++;
			}
		}

		int ix = 0;
		for (Waypoint p : waypoints) {
			// The shift is applied before any skip, so cached positions of hidden waypoints stay
			// in step with the map.
			p.pixelPosition.offset(shift.x, shift.y);

			if (collectionMode										// use the collection display method
					&& MapFragmentBase.getMapMode() != 3
					&& MapFragmentBase.getMapMode() != 4
					&& SynoVia.gotoState != 2
					&& p.icon == 3) {

				// While a group is spread out, all other grouped waypoints are hidden.
				if (selectedCluster != null) continue; 				// skip to next waypoint

				WaypointGroup lig = null;

				// A sourceId of -1 means the waypoint belongs to no group; such grouped waypoints,
				// like those with an unknown group id, are not drawn.
				if (WaypointManager.groups.size() > 0 && p.sourceId != -1) {
					for (WaypointGroup entry : WaypointManager.groups) {
						if (entry.id == p.sourceId) {
							lig = entry;
							break;
						}
					}
				}

				if (lig == null) continue;

				// waypoints of groups that are not stacked are drawn directly
				if (lig.sortOrder != 3) {
					drawMarker(canvas, iconSet.getBitmap(p.trackName), p.name, p.description, p.timestamp, p.pixelPosition);
					continue;
				}

				WaypointCluster wc = null;
				for (WaypointCluster w : clusters) {
					if (lig.id == w.track.id) {
						wc = w;
						break;
					}
				}
				// One marker per group; the first waypoint of the group in list order fixes the
				// marker position.
				if (wc != null) continue;

				// Add a marker for the waypoint group
				wc = new WaypointCluster();
				wc.track = lig;
				// A copy, so later offsets of the marker do not move the waypoint's own cached
				// position.
				wc.position = new Point(p.pixelPosition);
				clusters.add(wc);
			} else if (p.icon > 0
					&& (clipBounds.contains(p.pixelPosition.x, p.pixelPosition.y) || ix == WaypointManager.currentIndex)
					&& !(onlyCurrentTrack && p.sourceId != trackId)) {
				Point drawPosition = p.pixelPosition;

				// in goto mode, the highlight colour of the current waypoint tells whether it is within its radius
				if (SynoVia.gotoState == 2 && ix == WaypointManager.currentIndex) {

					// The waypoint radius is compared with distanceTo in the same units; the
					// highlight colour keeps its value until the next check.
					threshold = (float) p.radius;

					GeoPoint currentGeoPoint = new GeoPoint(SynoVia.getNavData());
					GeoPoint waypointGeoPoint = new GeoPoint(p.toTrackPoint().latitude, p.toTrackPoint().longitude);
					double distanceToWp = currentGeoPoint.distanceTo(waypointGeoPoint);

					if (distanceToWp > threshold) {
						highlightPaint.setColor(Color.RED);
					} else {
						highlightPaint.setColor(Color.GREEN);
					}
					highlightPaint.setAlpha(50);
					canvas.drawCircle(drawPosition.x, drawPosition.y, defaultIcon.getWidth(), highlightPaint);
				}

				drawMarker(canvas, iconSet.getBitmap(p.trackName), p.name, p.description, p.timestamp, drawPosition);
			}
			ix++;
		}
		// Draw the markers of the waypoint groups
		for (WaypointCluster cluster : clusters) {
			if (cluster != selectedCluster)
				cluster.position.offset(shift.x, shift.y);
			Point position = cluster.position;

			// Markers are drawn after all waypoints so they lie on top; the current time stands in
			// as their timestamp.
			drawMarker(canvas, iconSet.getBitmap(cluster.track.iconPath), cluster.track.name, "", System.currentTimeMillis(), position);
		}

		long timeB = System.currentTimeMillis();
	}

	@Override
	public boolean onTouch(MotionEvent e, MapFragmentBase frag) {

		boolean handled = false;

		// Disable the waypoint touch handling while input is locked or in map mode 13
		if (MapFragmentBase.inputLocked ||
				(MapFragmentBase.getMapMode() == 13))
			return false;

		if (showWaypoints || onlyCurrentTrack) {

			if (waypoints == null) return false; 						// The list of waypoints is empty -> do nothing
			if (waypoints.size() == 0) return false;
			Projection mapProjection = frag.getProjection();
			int tx, ty, x;
			tx = (int) e.getX();
			ty = (int) e.getY();
			int width = defaultIcon.getWidth();
			int height = defaultIcon.getHeight();
			Rect hit = new Rect();
			// Hit box of default icon size centred on the touch, e.g. a 32x48 icon accepts ±16 px
			// horizontally and ±24 px vertically.
			hit.set(tx - width / 2, ty - height / 2, (tx + width / 2),
					(ty + height / 2));

			Point screen = frag.getScreenCoords();

			if (selectedCluster == null) {
				// A touched group marker selects the group's only waypoint or spreads its waypoints out
				for (WaypointCluster w : clusters) {
					if (hit.contains(w.position.x, w.position.y)) {
						ArrayList<Waypoint> gl = WaypointManager.loadWaypoints(w.track.id);
						// A group with a single waypoint selects it at once instead of spreading
						// it out.
						if (gl.size() == 1) {
							selectWaypoint(gl.get(0));
							selectedCluster = null;
							return true;
						}
						selectedCluster = w;
						// The loaded waypoints are kept on the marker for the next drawOverlay,
						// which lays them out on the circle.
						w.waypoints = gl;
						return true;
					}
				}
			} else {
				// Check whether one of the points of the spread out group has been hit
				for (Waypoint p : selectedCluster.waypoints) {
					if (hit.contains(p.pixelPosition.x, p.pixelPosition.y) && selectWaypoint(p)) {
						selectedCluster = null;
						return true;
					}
				}
				// A touch that misses every spread point collapses the group and is then tested
				// against the regular waypoints.
				selectedCluster = null;
			}

			// check whether the touch falls within a waypoint icon
			for (x = 0; x < waypoints.size(); x++) {
				Waypoint p = waypoints.get(x);

				// Only check those points that are part of the current track, if required, or all points otherwise
				if ((p.icon != 0 && (!onlyCurrentTrack || p.sourceId == trackId))  )
				{
					// Waypoints are projected afresh here rather than taken from their cached
					// pixel positions.
					Point lCoords = mapProjection.locationToPoint(p.geoPoint, zoomLevel, screen, null);
					int centerX = lCoords.x;
					int centerY = lCoords.y;
					int left = centerX - width / 2;
					int right = left + width;
					int top = centerY - height / 2;

					/*
					 * The top position depends on the label position. If the arrow is on top, the bottom is at the
					 * icon top end position.
					 */
					if (labelPosition == 1)
						top = centerY - height;

					hit.set(left, top, right, top + (height));

					if (hit.contains(tx, ty))
					{
						WaypointListener<Waypoint> dl = listener;
						// The first waypoint whose listener reports the touch as handled ends the
						// search; unhandled hits go on to later waypoints.
						if (dl != null) handled = dl.selectWaypoint(x, waypoints.get(x));

						if (handled)
							return handled;
					}
				}
			}
		}
		return handled;
	}

	@Override
	public void getPrefs() {

		lineSize = AppSettings.getTrackLineSize(SynoVia.getAppContext());

		// Read the style of the waypoint icon drawing from the global settings
		String wptView = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("wptview_list", "both");
		// Unknown values fall back to picture and name, the same as "both".
		if (wptView.equalsIgnoreCase("none")) {
			drawType = NONE;
		} else if (wptView.equalsIgnoreCase("pic")) {
			drawType = PICTURE;
		} else if (wptView.equalsIgnoreCase("both")) { // Default
			drawType = PICTURE_NAME;
		} else if (wptView.equalsIgnoreCase("sign")) {
			drawType = PICTURE_SIGN;
		} else if (wptView.equalsIgnoreCase("all")) {
			drawType = PICTURE_SIGN_NAME;
		} else if (wptView.equalsIgnoreCase("time")) {
			drawType = PICTURE_SIGN_TIME;
		} else {
			drawType = PICTURE_NAME;
		}

		// Icon alignment
		String wptViewPos = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("wptviewpos_list", "ontop");
		// A missing key means "ontop"; unknown values fall back to centred.
		if (wptViewPos.equalsIgnoreCase("center")) {
			labelPosition = 0;
		} else
		if (wptViewPos.equalsIgnoreCase("ontop")) {
			labelPosition = 1;
		} else {
			labelPosition = 0;
		}

		boolean showBearing = AppSettings.isShowBearing(SynoVia.getAppContext());

		minZoom = AppSettings.getZoomLevelLimit(SynoVia.getAppContext());
		zoomLevel = AppSettings.getZoomLevel(SynoVia.getAppContext());
		showWaypoints = AppSettings.isWptVisible(SynoVia.getAppContext());
		onlyCurrentTrack = AppSettings.isWptGrpVisible(SynoVia.getAppContext());

		// Label text size
		int textSize = AppSettings.getWptViewLabelSize(SynoVia.getAppContext());
		textPaint.setTextSize(textSizeFor(textSize));

		collectionMode = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("useWptCollection", false);
		boolean windRouting = AppSettings.isWindRouting(SynoVia.getAppContext());
		boolean showLayline = AppSettings.isShowLayLineOnWpt(SynoVia.getAppContext());
		setLineSize(lineSize);
	}

	/**
	 * Passes a waypoint that is not taken from the overlay's list to the listener.
	 *
	 * @param p The selected waypoint
	 * @return true if a listener is set
	 */
	public boolean selectWaypoint(Waypoint p) {

		// The index -2 marks a waypoint not taken from the overlay list; the listener's own result
		// is ignored.
		WaypointListener<Waypoint> dl = listener;
		if (dl != null) {
			dl.selectWaypoint(-2, p);
			return true;
		}

		return false;
	}

	/**
	 * Determine the appropriate text size for a given
	 * selector value
	 * @param val the selector value
	 * @return An appropriate text size for the given settings
	 */
	public static float textSizeFor(int val) {

		float	dens	= SynoVia.getAppContext().getResources().getDisplayMetrics().density;
		// E.g. val 20 at density 1.5 gives 19.5 px, at density 3.0 gives 39 px.
		return (val - 0.5f) * dens / 1.5f;
	}

	// Clears the waypoints and the group markers
	@Override
	public void reset() {
	
		if (waypoints!=null)
		 waypoints.clear();
		
		if (clusters!=null)
		 clusters.clear();
	}

	@Override
	public void drawExtras(Canvas canvas, View v) {
		
	}

	/**
	 * Sets the zoom level and forces the waypoints to be projected again; the group markers are cleared.
	 */
	@Override
	public void setOffset(int offset) {
		// The offset is taken as the new zoom level; cached pixel positions and group markers are
		// stale at a new zoom, so the next draw reprojects all waypoints and rebuilds the markers.
		zoomLevel = offset;
		projectedCount = 0;					//force reprojecting of all waypoints
		selectedCluster = null;
		if (clusters != null)
			clusters.clear();

	}

	/**
	 * Draw a single icon at a point.
	 * The point offset is dependent on the icon position setting, which can be either "at the arrowtip" or
	 * "centered".
	 *
	 * The canvas is rotated by the current rotation angle around the point before the icon is drawn.
	 *
	 * @param canvas the canvas
	 * @param image the icon; the default icon is used if null
	 * @param name the name label
	 * @param descr the description label
	 * @param tDate the time in milliseconds
	 * @param point the screen position
	 */
	public void drawMarker(Canvas canvas, Bitmap image, String name, String descr, long tDate, Point point) {

		if (image == null)
			image = defaultIcon;

		int width = image.getWidth();
		int height = image.getHeight();

		int left = point.x - width / 2;
		int top = point.y - height / 2;

		/*
		 * The top position depends on the label position. If the arrow is on top, the bottom is at the
		 * icon top end position.
		 */
		if (labelPosition == 1)
			top = point.y - height;

		int bottom = top + height;

		// Apply the rotation around the point
		canvas.save();
		// Rotating by 360 - rotation equals turning by -rotation; save and restore keep it from
		// affecting later drawing on the canvas.
		canvas.rotate(360 - rotation, point.x, point.y);

		switch (drawType) {
		case NONE:				// do not display any kind of waypoint data at all
			break;

		case PICTURE:
			canvas.drawBitmap(image, left, top, strokePaint);
			break;

		case PICTURE_SIGN:
			// A 4x4 px square on the point with the name below it, shifted down by the stroke
			// paint's text size.
			canvas.drawRect(new Rect(point.x - 2, point.y - 2, point.x + 2, point.y + 2), strokePaint);
			canvas.drawText(name, point.x, point.y + 3 + strokePaint.getTextSize(), textPaint);
			break;

		case PICTURE_SIGN_NAME:
			canvas.drawBitmap(image, left, top, strokePaint);
			canvas.drawText(name, left, top - 4, textPaint);
			canvas.drawText(descr, left, bottom + strokePaint.getTextSize(), textPaint);
			break;

		case PICTURE_NAME:
			canvas.drawBitmap(image, left, top, strokePaint);
			float xPos = left;

			// A label whose icon starts more than 100 px beyond the right canvas edge is moved to
			// x = canvas width + 200.
			if (canvas.getWidth() < left - 100)						// waypoint is beyond horizontal screen width
				xPos = canvas.getWidth() + 200;

			canvas.drawText(name, xPos, bottom + strokePaint.getTextSize(), textPaint);
			break;

		case PICTURE_SIGN_TIME:
			canvas.drawBitmap(image, left, top, strokePaint);
			canvas.drawText(name, left, top - 4, textPaint);
			// The milliseconds are formatted as HH:mm in UTC.
			canvas.drawText(timeFormat.format(new Date(tDate)), left, bottom + strokePaint.getTextSize(), textPaint);
			break;

		default:
			break;
		}
		
		canvas.restore();
	}


	// Properties

	public void setIconDrawType(int type) {
		drawType = type;
	}

	public void setLineSize(int size) {
		lineSize = size;
		strokePaint.setStrokeWidth(lineSize);
	}

	@Override
	public void setRotation(float rot) {
		// store the rotation angle that is applied to the icons and labels in drawMarker
		rotation = (int) rot;
	}
}
