/*
 * Keeps a map layer's projection, off-screen bitmap and current center, and picks which map file
 * to show for that center. recenter drives it: it moves the projection and works out the
 * geographic bounds of the visible rectangle. It then opens a DirectMap for the first RouteArea
 * whose filter holds the center, and adds up to three neighbouring DirectMaps with source and
 * destination rectangles when the view runs past the main map's pixel area. setBounds must run
 * first, since recenter stops early while viewRectF is null. MessageHandler passes tile and redraw
 * messages on to the handler given at construction.
 */
package app.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import de.dortetia.synovia.map.direct.DirectMap;

import map.bitmap.CachedBitmap;

import app.dock.MapLayer;
import app.files.Logger2;
import app.geo.GeoBounds;
import app.geo.GeoBounds2;
import app.geo.GeoPoint;
import app.tiles.TileSource;
import app.track.MapManager;
import app.track.RouteArea;

import geo.projection.MapProjection;
import geo.projection.Projection;
import geo.projection.ProjectionView;

import java.util.ArrayList;
import java.util.HashSet;

public class MapView2 extends MapLayer {
	/**
	 * Starts as a MapProjection; recenter replaces it with the projector of each newly opened
	 * DirectMap, so any reference taken earlier stops tracking the view.
	 */
	public Projection engine;
	public Bitmap bitmap;
	public int centerX = 0;
	public int centerY = 0;
	public int zoom = 13;
	public int tileWidth = 256;
	public int tileHeight = 256;
	public int tileSize = 256;
	public GeoPoint center;
	public Context context;
	public int width, height;
	public int screenWidth, screenHeight;
	public String mapTitle, subtitle, mapSource;
	public String label = "";
	public ArrayList<RouteArea> entries = new ArrayList<RouteArea>();
	public ArrayList<DirectMap> overlayMaps;
	/**
	 * Tile points still awaited; MessageHandler passes on a tile message only while its point is
	 * in this set, and containsFile and load empty it.
	 */
	public HashSet<Point> pendingPoints = new HashSet<Point>();
	/**
	 * Last center and size that were handled; recenter and setBounds compare against them to skip
	 * repeated work.
	 */
	public int lastCenterX, lastCenterY, lastWidth, lastHeight;
	/**
	 * viewRectF stays null until setBounds has a non-zero size, and recenter does nothing past
	 * moving the projection while it is null.
	 */
	public RectF viewRectF, mapRectF;
	public Rect visibleRect, clipRect, fullRect;
	public DirectMap directMap;
	public Point anchor;
	public GeoBounds2 viewBounds;
	public float scale;
	public Handler handler;
	public int minZoom;
	public int maxZoom;
	public int tileBase = 256;

	/**
	 * Unlike the Context constructor, this one ends with containsFile(url), which reads
	 * MapManager.currentMap, so that map must be set before construction.
	 */
	public MapView2(String url, int step, Handler handler) {
		Paint p = new Paint();
		new ArrayList<>();
		new ArrayList<>();
		new Path();
		new Point();
		new Path();
		center = new GeoPoint(0, 0);
		anchor = new Point();
		new RectF();
		mapTitle = "None";
		subtitle = "None";
		this.handler = handler;
		MapProjection projection = new MapProjection(18);
		engine = projection;
		projection.mercator = false;
		context = null;
		lastCenterX = lastCenterY = lastHeight = lastWidth = 0;
		mapSource = "";
		scale = 1.0f;
		minZoom = maxZoom = 1;
		new Rect();
		clipRect = new Rect();
		fullRect = new Rect();
		new RectF();
		p.setAntiAlias(true);
		overlayMaps = new ArrayList<DirectMap>();
		// Display size is only a starting value; setBounds replaces it with the view size times
		// the projection stretch.
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		containsFile(url);
	}

	/**
	 * Leaves context set for the DirectMaps that recenter creates, and does not call containsFile,
	 * so title and source stay at their defaults until it is called.
	 */
	public MapView2(Context context, int step, Handler handler) {
		Paint p = new Paint();
		new ArrayList<>();
		new ArrayList<>();
		new Path();
		new Point();
		new Path();
		center = new GeoPoint(0, 0);
		anchor = new Point();
		new RectF();
		mapTitle = "None";
		subtitle = "None";
		this.handler = handler;
		MapProjection projection = new MapProjection(18);
		engine = projection;
		projection.mercator = false;
		this.context = context;
		lastCenterX = lastCenterY = lastHeight = lastWidth = 0;
		mapSource = "";
		scale = 1.0f;
		minZoom = maxZoom = 1;
		new Rect();
		clipRect = new Rect();
		fullRect = new Rect();
		new RectF();
		p.setAntiAlias(true);
		overlayMaps = new ArrayList<DirectMap>();
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	@Override
	public Projection getCanvasLayer() {
		return engine;
	}

	@Override
	public void drawTiles(Canvas canvas) {
		long ts = System.currentTimeMillis();
		int zoom = this.zoom;
		int width = this.width;
		int height = this.height;
		float stretch = engine.getStretch();
		canvas.save();
		// centerX holds latitude and centerY longitude in E6 units, as recenter stores them, and
		// the shared center GeoPoint is reused rather than reallocated.
		center.latitudeE6 = centerX;
		center.longitudeE6 = centerY;
		center.altitude = 0;
		int srcX = engine.locationToScreen(center, zoom, null).x;
		if (canvas.getClass().getName().equals("android.graphics.Canvas")) {
			int halfWidth = width / 2;
			int halfHeight = height / 2;
		}
		// Divides by 1.1, the same factor as getDensity and the margin in setBounds; a 1100 by 880
		// screen gives an anchor of 1000 by 800.
		anchor.set((int) (screenWidth / 1.1f), (int) (screenHeight / 1.1f));
		Bitmap bitmap = this.bitmap;
		throw new NullPointerException();
	}

	@Override
	public String getUrl() {
		return mapTitle;
	}

	@Override
	public String getDescription() {
		return label;
	}

	@Override
	public String getTitle() {
		return subtitle;
	}

	@Override
	public void setSource(String source) {
		mapTitle = source;
	}

	@Override
	public int getMinZoom() {
		return tileWidth;
	}

	@Override
	public double getExtent() {
		return engine.getMetersPerPixel();
	}

	@Override
	public GeoPoint getCurrentPosition() {
		return new GeoPoint(centerX, centerY);
	}

	@Override
	public void setViewport(GeoPoint location) {
		recenter(location.latitudeE6, location.longitudeE6);
	}

	@Override
	public int getZoomLevel() {
		return centerX;
	}

	@Override
	public int getMaxZoom() {
		return centerY;
	}

	@Override
	public int getLayerIndex() {
		if (engine instanceof ProjectionView) {
			// Midpoint of the projection's latitude range, written as min plus half the difference
			// so the two large E6 values are never added; minLat 10,000,000 and maxLat 20,000,000
			// give 15,000,000.
			int middle = ((ProjectionView) engine).minLat + ((((ProjectionView) engine).maxLat - ((ProjectionView) engine).minLat) / 2);
			return (middle);
		}
		return centerY;
	}

	@Override
	public int getOffsetX() {
		if (engine instanceof ProjectionView) {
			return (((ProjectionView) engine).minLon);
		}
		return 0;
	}

	@Override
	public int getOffsetY() {
		if (engine instanceof ProjectionView) {
			return (((ProjectionView) engine).minLat);
		}
		return 0;
	}

	@Override
	public int getTileSize() {
		return tileSize;
	}

	@Override
	public int getPadding() {
		return tileHeight;
	}

	@Override
	public int getStartX() {
		if (engine instanceof ProjectionView) {
			return (((ProjectionView) engine).maxLon);
		}
		return 0;
	}

	@Override
	public int getStartY() {
		if (engine instanceof ProjectionView) {
			return (((ProjectionView) engine).maxLat);
		}
		return 0;
	}

	@Override
	public int getStep() {
		return minZoom;
	}

	@Override
	public int getTileCount() {
		return maxZoom;
	}

	@Override
	public boolean containsFile(String filePath) {
		// Map name, label and bounds come from MapManager.currentMap; the path is only checked for
		// its ending.
		pendingPoints.clear();
		RouteArea en = MapManager.currentMap;
		this.mapTitle = en.name;
		this.mapSource = en.label;
		// The filter built here is what recenter tests the center against to choose an area.
		en.filter = new GeoBounds(en.maxLat, en.maxLon, en.minLat, en.minLon);
		// A path ending in x57db removes the current map from MapManager and reports false without
		// touching the projection.
		if (filePath.endsWith("x57db")) {
			MapManager.removeMap(en.routeId);
			return (false);
		}
		if (engine instanceof ProjectionView) {
			((ProjectionView) engine).maxLon = en.maxLat;
			((ProjectionView) engine).minLon = en.minLat;
			((ProjectionView) engine).maxLat = en.maxLon;
			((ProjectionView) engine).minLat = en.minLon;
		}
		// Size and viewport are only pushed, and the view marked initialized, when the engine is a
		// ProjectionView; a plain MapProjection is left as it was.
		if (engine instanceof ProjectionView) {
			engine.setWidth(tileWidth);
			engine.setHeight(tileHeight);
			engine.setViewport(width, height, 1, 1, 1);
			((ProjectionView) engine).initialized = true;
		}
		return (true);
	}

	@Override
	public boolean supportsFile(String filePath) {
		return (false);
	}

	@Override
	public float getDensity() {
		return 1.1f;
	}

	@Override
	public int getZoomOffset() {
		if (engine instanceof ProjectionView) {
			// Midpoint of the longitude range; maxLon 30,000,000 and minLon 10,000,000 give
			// 30,000,000 − 10,000,000 = 20,000,000.
			return ((ProjectionView) engine).maxLon - (((ProjectionView) engine).maxLon - ((ProjectionView) engine).minLon) / 2;
		}
		return centerX;
	}

	@Override
	public void setAlpha(float alpha) {
		scale = alpha;
	}

	@Override
	public void setBounds(int width, int height) {
		// The size is stored even when zero, but no bitmap is built until both sides are non-zero.
		this.width = width;
		this.height = height;
		if (width == 0 || height == 0) {
			return;
		}
		// An unchanged size keeps the existing bitmap and rectangles.
		if (width == lastWidth && height == lastHeight) {
			return;
		}
		lastWidth = width;
		lastHeight = height;
		// Bitmap and rectangles use pixel sizes scaled by the projection stretch, not the raw view
		// size.
		screenWidth = (int) (width * engine.getStretch());
		screenHeight = (int) (height * engine.getStretch());
		boolean isProjectionView = engine instanceof ProjectionView;
		// RGB_565 has no alpha channel and uses two bytes per pixel; the bitmap is filled with
		// light grey before any tiles are drawn.
		bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
		fullRect.set(0, 0, screenWidth, screenHeight);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.LTGRAY);
		clipRect.set(0, 0, screenWidth, screenHeight);
		mapRectF = new RectF(clipRect);
		// Example: screenWidth 1100 gives 1100/1.1 = 1000, a 100 pixel margin, and an offset of
		// −50 so the visible part sits in the middle of the enlarged area.
		viewRectF = new RectF(mapRectF);
		// center the visible part inside the enlarged map area
		viewRectF.offset(-(int) ((screenWidth - (screenWidth / 1.1f)) / 2), -(int) ((screenHeight - (screenHeight / 1.1f)) / 2));
		new RectF(clipRect);
		// Forces the next recenter to recompute bounds even if the center has not moved.
		ProjectionView.needsRedraw = true;
	}

	@Override
	public boolean isEnabled() {
		return (false);
	}

	@Override
	public int getFlags() {
		return (0);
	}

	@Override
	public void setListener(TileSource listener) {
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public int getSampleSize(int level) {
		// Resets scale to 1 and clamps the level to 2..22, so 25 becomes 22 and 0 becomes 2; the
		// clamped value is returned.
		this.scale = 1.0f;
		engine.setScale(scale);
		zoom = Math.max(2, Math.min(22, level));
		// With a map open the new zoom goes to it; otherwise recenter runs at the same center with
		// a forced redraw.
		if (directMap != null) {
			directMap.getSampleSize(zoom);
		} else {
			ProjectionView.needsRedraw = true;
			recenter(centerX, centerY);
		}
		return (zoom);
	}

	@Override
	public String getName2() {
		return (mapSource);
	}

	@Override
	public void setViewSize(int x, int y) {
		// Offsets are only stored when a main map is open.
		if (directMap != null) {
			directMap.offsetX = x;
			directMap.offsetY = y;
		}
		return;
	}

	@Override
	public void setCenter(int lat, int lon) {
		recenter(lat, lon);
	}

	@Override
	public void load() {
		// Releases everything tied to the current view: the bitmap is recycled and dropped, and
		// the main and overlay maps get load() before the overlay list is emptied.
		pendingPoints.clear();
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (directMap != null) {
			directMap.load();
		}
		if (overlayMaps != null) {
			for (DirectMap map : overlayMaps) {
				map.load();
			}
			overlayMaps.clear();
		}
		// The explicit collection request is only made on versions before Lollipop.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			System.gc();
		}
	}

	/**
	 * Gets tile-ready and redraw messages from the DirectMaps created in recenter and passes them
	 * on to the outer handler.
	 */
	public class MessageHandler extends Handler {
		public MessageHandler(ObjectComparator comparator) {
		}

		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case 0:
			case 1000:
				// Codes 0 and 1000 both carry a CachedBitmap; locking on it keeps its fields
				// steady while they are read.
				synchronized (m.obj) {
					Point tilePoint = new Point(((CachedBitmap) m.obj).x, ((CachedBitmap) m.obj).y);
					// Only a point still pending is passed on, and it is removed first, so a
					// second message for the same tile is dropped; the reply reuses code 1000 with
					// the tile x and y in arg1 and arg2.
					if (pendingPoints.contains(((CachedBitmap) m.obj).point)) {
						pendingPoints.remove(((CachedBitmap) m.obj).point);
						Message reply = new Message();
						reply.what = 1000;
						reply.arg1 = tilePoint.x;
						reply.arg2 = tilePoint.y;
						handler.handleMessage(reply);
					}
				}
				break;
			// Redraw requests are passed on as a fresh message with code 2; any other code is
			// ignored.
			case 2: // draw
				Message redraw = new Message();
				redraw.what = 2;
				handler.handleMessage(redraw);
				break;
			}
		}
	}

	/**
	 * Always moves the projection, then recomputes only when the view has a size and the center
	 * changed or a redraw is pending.
	 */
	public void recenter(int lat, int lon) {
		this.centerX = lat;
		this.centerY = lon;
		engine.setCenterAndZoom(lat, lon, zoom);
		if (viewRectF == null) {
			return;
		}
		// nothing to do if the center has not moved and no redraw is pending
		if (lastCenterX == lat && lastCenterY == lon && !ProjectionView.needsRedraw) {
			return;
		}

		if (viewBounds == null) {
			viewBounds = new GeoBounds2();
		}
		lastCenterX = lat;
		lastCenterY = lon;
		GeoPoint location;
		// Cleared before the work below, so a redraw flag set during it triggers the next call.
		ProjectionView.needsRedraw = false;
		this.scale = engine.getScale();

		// viewRectF has the margin offset from setBounds applied, so these corners bound the
		// visible part rather than the whole bitmap.
		location = engine.screenToLatLon(viewRectF.left, viewRectF.top);
		viewBounds.leftLon = location.getLongitude();
		viewBounds.topLat = location.getLatitude();
		location = engine.screenToLatLon(viewRectF.right, viewRectF.bottom);
		viewBounds.rightLon = location.getLongitude();
		viewBounds.bottomLat = location.getLatitude();
		// The open map follows the center but keeps its own zoom level.
		if (directMap != null) {
			directMap.centerLatE6 = lat;
			directMap.centerLonE6 = lon;
			directMap.projector.setCenterAndZoom(lat, lon, directMap.zoomLevel);
		}
		double latSpan, lonSpan;
		double halfHeightSpan, halfWidthSpan;
		lat = centerX;
		lon = centerY;

		// With no areas the view bounds are updated but no map is opened.
		if (entries.size() == 0) {
			return;
		}

		// Areas are tried in list order; if the matching one is already open (same file path),
		// nothing is reopened.
		for (RouteArea entry : entries) {
			Rect region = new Rect(entry.minLon, entry.minLat, entry.maxLon, entry.maxLat);
			if (entry.filter.contains(lat, lon)) {
				if ((directMap == null) || (!entry.source.equals(directMap.filePath))) {
					if (directMap != null) {
						// The previous main map gets load() before it is replaced.
						directMap.load();
					}
					Context context = this.context;
					// The projection is swapped to the new map's projector, then scale, size,
					// viewport, zoom and center are applied before the file is opened.
					directMap = new DirectMap(context, 0, new MessageHandler(null));
					engine = directMap.projector;
					engine.setScale(scale);
					directMap.setBounds(width, height);
					engine.setViewport(width, height, 0, 1, 1);
					directMap.getSampleSize(this.zoom);
					directMap.setCenter(centerX, centerY);
					directMap.chartName = MapManager.currentName();
					// A file that is not accepted is only logged; the new map stays in place.
					if (!directMap.containsFile(entry.source)) {
						Logger2.logError("MapSetMultiSize", "no set file");
					}
					int mapWidth = engine.getWidth();
					int mapHeight = engine.getHeight();
					// visibleRect is the main map's full pixel area and the frame that the
					// neighbour rectangles below are placed around.
					visibleRect = new Rect(0, 0, mapWidth, mapHeight);
				}
				// only the first area containing the center is used
				break;
			}
		}

		// Null only when no area has ever matched the center.
		if (visibleRect == null) {
			return;
		}

		// rect becomes the view window in the main map's pixels; with an 800 by 600 view and the
		// center at (1000, 700), the offsets are −600 and −400, so the window starts at (600,
		// 400).
		Point p = engine.locationToScreen(new GeoPoint(centerX, centerY), zoom, null);
		String s = "";
		if (viewRectF != null) {
			s = viewRectF.toString();
		}

		int offsetX = width / 2 - p.x;
		int offsetY = height / 2 - p.y;
		Rect rect = new Rect(clipRect);
		rect.offsetTo(offsetX * -1, offsetY * -1);
		// True when the whole window lies inside the main map, in which case no neighbours are
		// needed.
		boolean centered = visibleRect.contains(rect);

		Rect srcRect = new Rect(rect);
		Rect dstRect = new Rect();
		// srcRect keeps the part of the window that the main map itself covers.
		srcRect.intersect(visibleRect);
		NullSafeStrings.toStringIfPresent(clipRect);
		rect.toString();
		NullSafeStrings.toStringIfPresent(visibleRect);
		Rect.intersects(visibleRect, rect);
		srcRect.toString();
		int rl, rt, rr, rb;
		// left
		rl = rect.left < 0 ? visibleRect.left - visibleRect.width() : visibleRect.left;
		// top
		rt = rect.top < 0 ? visibleRect.top - visibleRect.height() : visibleRect.top;
		// right
		rr = rect.right > visibleRect.width() ? visibleRect.right + visibleRect.width() : visibleRect.right;
		// bottom
		rb = rect.bottom > visibleRect.height() ? visibleRect.bottom + visibleRect.height() : visibleRect.bottom;
		Rect rect2 = new Rect(rl, rt, rr, rb);
		Rect neighbour = new Rect();
		// Overlays from the last call are released and rebuilt each time.
		for (DirectMap map : overlayMaps) {
			map.load();
		}
		overlayMaps.clear();

		if (directMap != null) {
			if (!centered) {
				// collect up to three neighbouring maps that overlap the visible area
				for (RouteArea entry : entries) {
					// Per-pixel span of each area, used to build a view-sized geographic box
					// around the center; 1,000,000 E6 over tileCount 1000 gives 1000 per pixel, so
					// an 800 pixel width spans 400,000 each side.
					lonSpan = (entry.maxLon - entry.minLon) / entry.tileCount;
					latSpan = (entry.maxLat - entry.minLat) / entry.selected;
					halfWidthSpan = width * lonSpan / 2d;
					halfHeightSpan = height * latSpan / 2d;
					Rect viewArea = new Rect((int) (lon - halfWidthSpan), (int) (lat - halfHeightSpan), (int) (halfWidthSpan + lon), (int) (halfHeightSpan + lat));
					halfHeightSpan = height * latSpan / 2d;
					int bottom = (int) (halfHeightSpan + lat);
					halfWidthSpan = width * lonSpan / 2d;
					int right = (int) (halfWidthSpan + lon);
					int top = (int) (lat - halfHeightSpan);
					int left = (int) (lon - halfWidthSpan);
					Rect region = new Rect(entry.minLon, entry.minLat, entry.maxLon, entry.maxLat);
					// The area already open as the main map is skipped.
					if (entry.name.equals(directMap.chartName)) {
						continue;
					}
					// Strict comparisons, so an area that only touches the box along an edge is
					// not added.
					if ((entry.filter.west < right) && (left < entry.filter.east)
							&& (entry.filter.north > top) && (bottom > entry.filter.south)) {
						// Neighbour maps get no handler, so they send no tile messages.
						DirectMap tileManager = new DirectMap(context, 0, null);
						boolean matched = tileManager.containsFile(entry.source);
						if (matched) {
							// bearing from the center of the current map to the center of the neighbour
							int lat0 = directMap.getCenterLatE6();
							int lon0 = directMap.getCenterLonE6();
							// The neighbour's center is read from the entry's count and
							// visibleCount fields as E6 latitude and longitude.
							int lat1 = entry.count;
							int lon1 = entry.visibleCount;
							double lat0R = Math.toRadians(lat0 / 1E6);
							double lon0R = Math.toRadians(lon0 / 1E6);
							double lat1R = Math.toRadians(lat1 / 1E6);
							double deltaLon = Math.toRadians(lon1 / 1E6) - lon0R;
							// Initial great-circle bearing: x = cos φ2·sin Δλ and y = sin φ2·cos
							// φ1 − cos Δλ·cos φ2·sin φ1; atan2(x, y) measures clockwise from
							// north.
							double x = Math.cos(lat1R) * Math.sin(deltaLon);
							double y = Math.sin(lat1R) * Math.cos(lat0R) - Math.cos(deltaLon) * (Math.cos(lat1R) * Math.sin(lat0R));
							// round to one of eight 45 degree sectors, 0 is north
							int sector = (int) (((Math.toDegrees(Math.atan2(x, y)) + 360.0) % 360.0 + 22.5) / 45.0);
							lat0 = directMap.getCenterLatE6();
							lon0 = directMap.getCenterLonE6();
							// Example: a bearing of 350 gives (350 + 22.5) / 45 = 8.27, so sector
							// 8, the same as 0; a bearing of 100 gives 2.72, so sector 2, right.
							switch (sector) {
								case 0:
								case 8: // top
									// The neighbour slot sits one map height above the main map;
									// dstRect is the part of the window in that slot, and srcRect
									// is the same part shifted into the neighbour's own pixels.
									// With height 1000, y −200..0 becomes 800..1000. The same
									// pixel size as the main map is assumed.
									neighbour.set(0, -visibleRect.height(), visibleRect.width(), 0);
									dstRect.set(rect);
									dstRect.intersect(neighbour);
									neighbour.toString();
									dstRect.toString();
									srcRect.set(dstRect);
									srcRect.offset(0, visibleRect.height());
									neighbour.toString();
									srcRect.toString();
									break;
								case 1:
									// top right
									neighbour.set(visibleRect.width(), -visibleRect.height(), visibleRect.width() + visibleRect.width(), 0);
									dstRect.set(rect);
									dstRect.intersect(neighbour);
									neighbour.toString();
									dstRect.toString();
									srcRect.set(dstRect);
									srcRect.offset(-visibleRect.width(), visibleRect.height());
									neighbour.toString();
									srcRect.toString();
									break;
								case 2:
									// right
									neighbour.set(visibleRect.width(), 0, visibleRect.width() + visibleRect.width(), visibleRect.height());
									dstRect.set(rect);
									dstRect.intersect(neighbour);
									neighbour.toString();
									dstRect.toString();
									srcRect.set(dstRect);
									srcRect.offset(-visibleRect.width(), 0);
									neighbour.toString();
									srcRect.toString();
									break;
								case 3:
									// bottom right
									neighbour.set(visibleRect.width(), visibleRect.height(), visibleRect.width() + visibleRect.width(), visibleRect.height()
											+ visibleRect.height());
									dstRect.set(rect);
									dstRect.intersect(neighbour);
									neighbour.toString();
									dstRect.toString();
									srcRect.set(dstRect);
									srcRect.offset(-visibleRect.width(), -visibleRect.height());
									neighbour.toString();
									srcRect.toString();
									break;
								case 4: // bottom
									neighbour.set(0, visibleRect.height(), visibleRect.width(), visibleRect.height() + visibleRect.height());
									dstRect.set(rect);
									dstRect.intersect(neighbour);
									neighbour.toString();
									dstRect.toString();
									srcRect.set(dstRect);
									srcRect.offset(0, -visibleRect.height());
									neighbour.toString();
									srcRect.toString();
									break;
								case 5:
									// bottom left
									neighbour.set(-visibleRect.width(), visibleRect.height(), 0, visibleRect.height() + visibleRect.height());
									dstRect.set(rect);
									dstRect.intersect(neighbour);
									neighbour.toString();
									dstRect.toString();
									srcRect.set(dstRect);
									srcRect.offset(visibleRect.width(), -visibleRect.height());
									neighbour.toString();
									srcRect.toString();
									break;
								case 6:
									// left
									neighbour.set(-visibleRect.width(), 0, 0, visibleRect.height());
									dstRect.set(rect);
									dstRect.intersect(neighbour);
									neighbour.toString();
									dstRect.toString();
									srcRect.set(dstRect);
									srcRect.offset(visibleRect.width(), 0);
									neighbour.toString();
									srcRect.toString();
									break;
								case 7:
									// top left
									neighbour.set(-visibleRect.width(), -visibleRect.height(), 0, 0);
									dstRect.set(rect);
									dstRect.intersect(neighbour);
									neighbour.toString();
									dstRect.toString();
									srcRect.set(dstRect);
									srcRect.offset(visibleRect.width(), visibleRect.height());
									neighbour.toString();
									srcRect.toString();
									break;
								default:
									break;
							} // end switch
							// Copied into the neighbour's own rectangles because srcRect, dstRect
							// and neighbour are reused on every pass.
							tileManager.srcRect.set(srcRect);
							tileManager.dstRect.set(dstRect);
							overlayMaps.add(tileManager);
							// At three overlays the loop over areas stops.
							if (overlayMaps.size() == 3) {
								break;
							}
						}
					}
				}
			}
		}
	}
} /* end class */
