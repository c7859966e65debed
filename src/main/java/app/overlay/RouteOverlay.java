/*
 * Draws recorded tracks (mode 0) or a planned route (mode 1) on top of the map canvas. Points
 * enter through addPoint, which keeps them per track id in a TrackLayer, turns point tags into
 * Pins and JSON notes into Waypoints, and picks a color from colorList. drawOverlay projects only
 * points not yet projected, builds Path segments (split at altitude turns when upDownHill is on),
 * shifts cached coordinates when the first point moves on screen, then draws lines, hint arrows,
 * layline guides, the next-waypoint bubble, the position icon, pins and waypoint icons. getPrefs
 * loads widths, colors and flags and restyles every layer; setOffset, a projection change and
 * clearTracks throw away cached screen state. onTouch hit-tests the screen points filled in by the
 * last draw and reports hits to the Listener.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.prefs.GPSPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.geo.IntHolder;
import app.dock.PaintStrokeUtils;
import app.files.StoragePaths;
import app.model.MapItem;
import app.settings.AppSettings;
import app.track.LaylineCalculator;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.geo2.TileMath;
import app.util.CoordUtil;
import geo.projection.Projection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws tracks or a route.
 */
public class RouteOverlay extends BaseOverlay {

	/**
	 * Route marker built from a track point's JSON note; screenPoint is written by drawOverlay and
	 * read by onTouch, so a waypoint can only be hit after it has been drawn once.
	 */
	public static class Waypoint {
		public String name;
		public String text;
		public double latitude;
		public double longitude;
		public Point  screenPoint;
	}

	/**
	 * One Pin is made per tag string of a track point; id is that point's sequence number, so
	 * several pins share an id when a point carries several tags.
	 */
	public static class Pin {
		public long id;
		public String label;
		public double latitude;
		public double longitude;
		public Point screenPoint;
	}

	/**
	 * Base color read in getPrefs; it also becomes entry 0 of colorList and is given to the first
	 * layer.
	 */
	public int trackColor;
	public boolean showLineAsPoints;
	public boolean showLineAsArrows;

	/**
	 * Zoom passed to every projection call; pins, waypoint icons, hint markers and the position
	 * icon are drawn only when zoomLevel is above minZoom.
	 */
	public int zoomLevel;
	public int minZoom;

	public boolean showNames;
	public boolean showCurrentPosition;
	public boolean showRouteMarkers;

	/**
	 * Projection used for the cached screen points; drawOverlay compares it by reference with the
	 * map's current projection, and any other instance forces a full reprojection.
	 */
	public Projection projection;

	/**
	 * When set, negative longitudes get 360000000 added before projecting; points are stored as
	 * degrees times 1E6, so this is a shift of 360 degrees that keeps an antimeridian track
	 * continuous.
	 */
	public boolean dateLineCrossing;

	/**
	 * Created at twice the larger projection dimension on the first draw after a projection
	 * change, when it is set back to null.
	 */
	public Rect clipRect;

	/**
	 * These are the offscreen buffers and the canvas to meddle with them.
	 */
	public Bitmap buffer;
	/**
	 * The buffer is square, twice the larger view dimension on each side, so paths that reach far
	 * past the view still land inside it.
	 */
	public Canvas bufferCanvas;
	/**
	 * Offset for the offscreen buffer.
	 */
	public int bufferOffsetX;
	/**
	 * These offsets center the view inside the buffer; for a 1080x1920 view the buffer is
	 * 3840x3840 and the offsets are (3840-1080)/2=1380 and (3840-1920)/2=960.
	 */
	public int bufferOffsetY;

	/**
	 * Region to check if user touched route.
	 */
	public Region touchRegion;

	/**
	 * showSlope comes from the wind routing setting and gates the layline drawing;
	 * showBearingArrows adds the wind sector on top of it.
	 */
	public boolean showSlope;
	public boolean showBearingArrows;

	/**
	 * Filled by the IconLoader3 thread started in the constructor, so they may still be null
	 * during the first frames.
	 */
	public Bitmap positionIcon;
	public Bitmap pointIcon;
	public Bitmap bridgeOpenedIcon;
	public Bitmap bridgeFixedIcon;
	public Bitmap lockIcon;
	public Bitmap weirIcon;
	public Bitmap portageIcon;
	public Bitmap fordIcon;

	/**
	 * Draw the track with this paint.
	 */
	public final Paint trackPaint = new Paint();
	/**
	 * Its stroke width is reset on every draw to the corridor width computed from the alarm
	 * distance.
	 */
	public final Paint outlinePaint = new Paint();
	public Paint redPaint = new Paint();
	public Paint basePaint = new Paint();
	public Paint bluePaint = new Paint();
	public Paint redLinePaint = new Paint();
	public Paint dashedPaint = new Paint();
	public final Paint dashedRedPaint = new Paint();
	public final Paint blackPaint = new Paint();
	public final Paint dashedBlackPaint = new Paint();

	/**
	 * Subtracted from a screen point so the icon's hot spot, not its top-left corner, sits on the
	 * position.
	 */
	public Point positionIconOffset = new Point();
	public Point bridgeIconOffset = new Point();

	/**
	 * Pins are used in track mode and waypoints in route mode; addPoint fills both and clearTracks
	 * empties both.
	 */
	public List<Pin> pins = new ArrayList<Pin>();
	public List<Waypoint> waypoints = new ArrayList<Waypoint>();

	/**
	 * Chooses the preference keys, the hit-testing rules and which drawing branches run.
	 */
	public int mode = 1; // 0 = tracks 1 = route
	/**
	 * lineWidth comes from preferences; strokeWidth is recomputed in each draw as twice the alarm
	 * distance converted to pixels.
	 */
	public int lineWidth = 5;
	public float strokeWidth = 25;

	/**
	 * Show track or route.
	 */
	public boolean drawEnabled = true;
	public boolean showLocation = false;
	public boolean showPositionIcon = true;

	/**
	 * Scratch path: each segment is copied into it and offset, so the cached segment paths keep
	 * their anchor-based coordinates.
	 */
	public Path drawPath = new Path();

	/**
	 * Splits lines into rising and falling segments; getPrefs clears all tracks when this flag
	 * changes, because segments built under the old rule can't be reused.
	 */
	public boolean upDownHill = false;

	/**
	 * Entry 0 is always trackColor; a background thread started by getPrefs appends the colors
	 * from trackcolors.txt, and new tracks take entry (tracks.size()-1) modulo the list size.
	 */
	public List<Integer> colorList = new ArrayList<Integer>();

	/**
	 * Screen position of the current layer's first point in this frame; it is also passed in as
	 * the output holder for latLonToPoint.
	 */
	public Point currentPoint = null;
	public Point lastPoint = null;
	/**
	 * Scratch point reused for the bubble and the position icon so no Point is allocated for them
	 * per frame.
	 */
	public Point positionPoint = new Point(0, 0);

	public Listener<Long> listener;
	/**
	 * Keyed by track id; a ConcurrentHashMap created in the constructor before getPrefs runs.
	 */
	public Map<Long, TrackLayer> tracks;

	/**
	 * shadowPaint and borderPaint draw the next-waypoint bubble; redFillPaint and blackArrowPaint
	 * draw the hint arrows and outlines.
	 */
	public final Paint shadowPaint;
	public final Paint borderPaint;
	public final Paint redFillPaint;
	public final Paint blackArrowPaint;

	/**
	 * Triangle with its tip at (0,16) and its base from (-8,-8) to (8,-8), so it points along +y;
	 * each marker copies, offsets and rotates it.
	 */
	public Path arrowPath;

	/**
	 * A run of the screen path drawn with one paint: type 1 red, type 2 blue, anything else in the
	 * layer color.
	 */
	public static class Segment {
		/*
		 * 0 = no change, 1 = rising, 2 = falling
		 */
		public int type;
		/**
		 * Coordinates are those of the projection frame; drawOverlay shifts the path in place when
		 * the anchor moves.
		 */
		public Path path;

		public Segment(int type, Path path) {
			this.type = type;
			this.path = path;
		}

	}

	/**
	 * Cached drawing state of one track; points, sourcePoints and screenPoints share indices, and
	 * screenPoints holds the first drawnCount of them.
	 */
	public class TrackLayer {
		/**
		 * Hint markers keyed by the marker's screen point; built only while showNames is on and
		 * labelled points were projected in this frame.
		 */
		public HashMap<Point, MapItem> markers;
		/**
		 * Slope type (0, 1 or 2) of the last open segment; a new segment starts only when this
		 * flips between 1 and 2.
		 */
		public int segmentState;
		/**
		 * Holds the altitude of the previously projected point, compared with the next one to find
		 * rising or falling.
		 */
		public float lastSlope;
		/**
		 * Last projected point; it joins the recording line to the live position and places the
		 * route's position icon.
		 */
		public Point lastScreenPoint;
		public ArrayList<app.geo.TrackPoint> points = new ArrayList<app.geo.TrackPoint>();
		public ArrayList<Point> screenPoints = new ArrayList<Point>();
		public ArrayList<Segment> segments = new ArrayList<Segment>();
		public ArrayList<TrackPoint> sourcePoints = new ArrayList<TrackPoint>();
		/**
		 * Screen position of the first point when the cached coordinates were computed; the
		 * difference to its current position is how far everything has to move.
		 */
		public Point anchor = new Point();
		/**
		 * Read from the outer trackColor when the layer is built; addPoint then sets the real
		 * color through setColor.
		 */
		public int color = trackColor;
		/**
		 * linePaint is the main stroke, casingPaint a black underlay used while a route is active,
		 * glowPaint the wide faint corridor.
		 */
		public Paint linePaint;
		public Paint casingPaint;
		public Paint glowPaint;
		/**
		 * Bounding box of the projected points, used to skip segments outside the view and to send
		 * large ones through the buffer.
		 */
		public Rect clipRect;
		/**
		 * Number of points already converted to screen coordinates.
		 */
		public int drawnCount;
		/**
		 * In track mode, marks the layer that may be joined to the live position while recording.
		 */
		public boolean firstPass;

		/**
		 * Uses the outer lineWidth, strokeWidth and trackColor as they are at this moment;
		 * getPrefs later overwrites the widths.
		 */
		public TrackLayer() {
			linePaint = new Paint();
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setAlpha(128);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			linePaint.setColor(color);
			linePaint.setStrokeWidth(lineWidth);
			casingPaint = new Paint(linePaint);
			casingPaint.setColor(Color.BLACK);
			// The glow starts as a copy of the casing paint; its width is replaced by strokeWidth
			// a few lines below.
			glowPaint = PaintStrokeUtils.withStrokeWidth(casingPaint, lineWidth + 4);
			glowPaint.setColor(color);
			glowPaint.setAlpha(30);
			glowPaint.setStyle(Paint.Style.STROKE); 
			glowPaint.setStrokeJoin(Paint.Join.ROUND);
			glowPaint.setStrokeCap(Paint.Cap.ROUND);
			glowPaint.setStrokeWidth(strokeWidth);
			clipRect = new Rect(0,0,0,0);
			drawnCount = 0;
			clipRect.set(0, 0, 0, 0);
			firstPass = true;
		}

		/**
		 * Makes the next draw project every point again; it does not clear screenPoints, so
		 * callers swap in a new list themselves.
		 */
		public void resetDrawState() {
			this.drawnCount = 0;
			this.clipRect.set(0, 0, 0, 0);
			this.firstPass = true;
		}

		/**
		 * Alpha 30 is set again after the color because Paint.setColor replaces the alpha with the
		 * color's own.
		 */
		public void setColor(int color) {
			this.color = color;
			linePaint.setColor(color);
			glowPaint.setColor(color);
			glowPaint.setAlpha(30);
		}
	}

	/**
	 * Callbacks for taps; returning true means the tap was handled and stops the search.
	 */
	public
	interface Listener<T> {

		boolean onTrackSelected(long id);

		boolean onPinSelected(List<Pin> pins, int pos);

		boolean onWaypointSelected(String name, String text);

	}
	
	/**
	 * Only ACTION_UP is handled, and only while at most one track is shown; the hit box is the
	 * point icon's size centered on the touch, e.g. a 32x32 icon touched at (100,200) gives
	 * (84,184)-(116,216).
	 */
	@Override
	public boolean  onTouch(MotionEvent me, MapFragmentBase pointTo) {

		if (MapFragmentBase.inputLocked )
			return false;

		// Nothing to hit: a route with no touch region and no waypoints, or tracks without pins.
		if (mode == 1 && touchRegion == null && waypoints.size() == 0) {
			return false;
		}
		if (mode == 0 && pins.size() == 0)
			return false;

		if (tracks.size() > 1) {
			return false;
		}
		final int cX = (int) me.getX();
		final int cY = (int) me.getY();
		int width = pointIcon.getWidth();
		int height = pointIcon.getHeight();
		Rect touchRect = new Rect();
		int xr = width / 2;
		int yr = height / 2;
		touchRect.set(cX - xr, cY - yr, cX + xr, cY + yr);

		if (me.getAction() == (MotionEvent.ACTION_UP )) {
			// In route mode the waypoints take precedence, and whenever any exist the route touch
			// region is not checked in the same event.
			if (mode == 1 && waypoints.size() > 0) {
				for (Waypoint p : waypoints) {
					if (p.screenPoint != null && touchRect.contains(p.screenPoint.x, p.screenPoint.y)) {
						String name = p.name;
						String text = p.text;
						if (null != listener ? listener.onWaypointSelected(name, text) : false) {
							return true;
						}
					}
				}
				return false;
			} else if (mode == 1 && touchRegion.contains(cX, cY)) {
				if (null != listener) {
					// The route is reported with id -1 rather than a track id.
					listener.onTrackSelected(-1);
				}
				return true;
			} else if (mode == 0) {
				// i follows the pin's index, which is what the listener receives together with the
				// list.
				int i = 0;
				for (Pin pin : pins) {
					if (pin.screenPoint != null && touchRect.contains(pin.screenPoint.x, pin.screenPoint.y)) {
						if (null != listener ? listener.onPinSelected(pins, i) : false) {
							return true;
						}
					}
					i++;
				}
			}
		}

		return false;

	}

	/**
	 * Called on zoom changes: drops every layer's screen cache so drawOverlay projects all points
	 * again, while stored points and colors stay.
	 */
	@Override
	public void setOffset(int zoomLevel) {
		this.zoomLevel = zoomLevel;
		Iterator<TrackLayer> trackI = tracks.values().iterator();
		while (trackI.hasNext()) {
			TrackLayer layer = trackI.next();
			layer.screenPoints = new ArrayList<Point>();
			layer.drawnCount = 0;
			layer.lastSlope = 0;
			layer.segmentState = 0;
			
			layer.segments.clear();
		}
	}

	/**
	 * Add a new point to the given track.
	 */
	public void addPoint(long trackId, TrackPoint geoPoint, IntHolder lastColor) {
		// A layer is created on the first point for its id, so every layer in tracks holds at
		// least one point.
		TrackLayer currentTrack = tracks.get(trackId);
		if (currentTrack == null) {
			currentTrack = new TrackLayer();
			tracks.put(trackId, currentTrack);
			if (mode == 0) {
				TrackLayer layer = tracks.get(trackId);
				
				// check that first item in group is active track (or current one not in group)
				boolean firstOfGroup = TrackManager.trackGroups == null || TrackManager.trackGroups.size() == 0 || (TrackManager.trackGroups.get(trackId) != null && TrackManager.trackGroups.get(trackId) == trackId);
						
				layer.firstPass = firstOfGroup;
				// -1 means take the next color: with two colors and this being the third track,
				// num=2 and 2%2=0 picks entry 0; the color is handed back so the caller can reuse
				// it for tracks of the same group.
				if (lastColor.value == -1) {
					// next color
					int num = tracks.size() - 1;
					num = num % colorList.size();
					tracks.get(trackId).setColor(colorList.get(num));
					lastColor.value = tracks.get(trackId).color;
				} else {
					tracks.get(trackId).setColor(lastColor.value);
				}
			} else {
				if (lastColor.value == -1) {
					//next color
					int num = tracks.size() - 1;
					num = num % colorList.size();
					tracks.get(trackId).setColor(colorList.get(num));
					lastColor.value = tracks.get(trackId).color;
				} else {
					tracks.get(trackId).setColor(lastColor.value);
				}
			}
		}
		
		currentTrack 
			= tracks.get(trackId);
		
		// Stored as degrees times 1E6 truncated to int, e.g. 52.5123456 becomes 52512345; altitude
		// is truncated to whole units.
		currentTrack.points.add(new app.geo.TrackPoint(
				(int) (geoPoint.latitude * 1E6),
				(int) (geoPoint.longitude * 1E6), 
				(int) geoPoint.altitude));
		
		currentTrack.sourcePoints.add(geoPoint);
		// Every tag of the point becomes its own pin at the point's position.
		if (geoPoint.tags != null) {
			for (String text : geoPoint.tags) {
				Pin pin = new Pin();
				pin.id = geoPoint.sequence;
				pin.latitude = geoPoint.latitude;
				pin.longitude = geoPoint.longitude;
				pin.label = text;
				pins.add(pin);
			}
		}
		
		// The note is parsed as JSON with defaults "no name" and "no text"; if parsing fails the
		// waypoint is still added with a null name, and drawOverlay then skips it.
		if (geoPoint.note != null ) {
			Waypoint way = new Waypoint();
			way.latitude = geoPoint.latitude;
			way.longitude = geoPoint.longitude;
			try {
				way.name = (new JSONObject(geoPoint.note)).optString("name", "no name").toString();
				(new JSONObject(geoPoint.note)).optString("label", "");
				way.text = (new JSONObject(geoPoint.note)).optString("text", "no text").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			waypoints.add(way);
		}
	}

	/**
	 * Load settings from prefs. Call in onResume().
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void getPrefs() {
		// Reads the preferences of the current mode, refills the color list, restyles every layer
		// and rebuilds the dashed arrow effect; the constructor calls it after mode and tracks are
		// set.
		final Context ctx = SynoVia.getAppContext();
		if (mode == 1) {
			lineWidth = AppSettings.getRouteLineSize(ctx);
			AppSettings.getRouteProximity(ctx);

			showLineAsArrows = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean(
	                "showlineasarrows",
	                false);
	
			try {
				trackColor = AppSettings.getRouteColor(ctx);
			} catch (Exception e) {
				trackColor = -16711936;
			}
			drawEnabled = AppSettings.isRouteVisible(ctx);
			// The old flag is kept so a change can be detected and the cached segments dropped.
			boolean ux = upDownHill;
			
			upDownHill  = PreferenceManager.getDefaultSharedPreferences(
					SynoVia.getAppContext()).getBoolean(
			                "routeupdownhill",
			                false);
			// Segments built with the old slope rule don't match the new one, so every track is
			// cleared.
			if (ux != upDownHill)
				this.clearTracks();
			
			showSlope = AppSettings.isWindRouting(ctx);
			
			showNames = AppSettings.isShowRouteHints(ctx);
			showRouteMarkers = PreferenceManager.getDefaultSharedPreferences(
                    SynoVia.getAppContext()).getBoolean(
                    "showroutemarkers",
                    true);
			showCurrentPosition = true;
			
		} else if (mode == 0) {
			lineWidth = AppSettings.getTrackLineSize(ctx);
			showLineAsPoints = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean(
	                "showlineaspoints",
	                false);
			try {
				trackColor = AppSettings.getTrackColor(ctx);
			} catch (Exception e) {
				trackColor = -65536;
			}
			drawEnabled = AppSettings.isTrackVisible(ctx);
			boolean ux = upDownHill;

			// this will wipe out recording line.
			upDownHill  = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean(
	                "trackupdownhill",
	                false);
			if (ux != upDownHill)
				this.clearTracks();
			// When the log mode is 2 (boat), slope colouring is turned off after the comparison above.
			// No clearing happens for this change.
			if (GPSPrefs.getLogMode(ctx) != 2)
				upDownHill  = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean(
		                "trackupdownhill",
		                false);
			else 
				upDownHill = false;
		}
		// The first call seeds the list with trackColor and starts a thread that appends the
		// file's colors; later calls only replace entry 0.
		if (colorList.size() == 0) {
			colorList.add(trackColor);
			Thread thread = new Thread() {
				@Override
				public void run() {
					String color;

					final File fc = new File(StoragePaths.confDir
							+ "trackcolors.txt");
					// On first use the bundled asset is copied to the config directory, and the
					// copy is read from then on.
					if (!fc.exists()) { // copy

						String dst = fc.getAbsolutePath();
						InputStream is;
						try {
							is = SynoVia.getAppContext().getAssets()
									.open("trackcolors.txt");

							final File jd = new File(StoragePaths.confDir);
							if (!jd.exists()) {
								// If the directory can't be created the thread ends and the list
								// keeps only trackColor.
								if (!jd.mkdirs()) {
									return;
								}
							}

							OutputStream os = new FileOutputStream(dst);
							byte[] buffer = new byte[1024];
							int length;

							while ((length = is.read(buffer)) > 0) {
								os.write(buffer, 0, length);
							}
							os.flush();
							os.close();
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						FileInputStream cs = new FileInputStream(fc);
						InputStreamReader ir = new InputStreamReader(cs);
						BufferedReader br = new BufferedReader(ir);
						while ((color = br.readLine()) != null) {
							try {
								// Integer.decode accepts decimal or hex lines; a value without
								// alpha, such as 0x336699, is above Color.BLACK as an int, so
								// adding Color.BLACK gives the opaque 0xFF336699; lines that do
								// not parse are skipped.
								int rgbVal = Integer.decode(color);
								if (Color.BLACK < rgbVal)
									rgbVal = rgbVal + Color.BLACK;
									
								colorList.add(rgbVal);
							} catch (NumberFormatException e) {

							}
						}
						cs.close();
					} catch (FileNotFoundException e) {
						// can happen.
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			};
			thread.start();
		} else {
			colorList.set(0, trackColor);
		}
		// Only the first layer in iteration order is recolored to entry 0; the others keep their
		// colors.
		int cn = 0;
		Iterator<TrackLayer> it = tracks.values().iterator();
		while (it.hasNext()) {
			TrackLayer track = it.next();
			// In track mode the projection restarts from the first point on the next draw.
			if (mode == 0)
				track.drawnCount = 0;
			track.linePaint.setStrokeWidth(lineWidth);
			track.glowPaint.setStrokeWidth(strokeWidth);
			track.glowPaint.setAlpha(0x1E);
			if (cn == 0)
				track.setColor(colorList.get(0));
			cn++;
		}

		showLocation = AppSettings.isShowBearing(ctx);
		zoomLevel = AppSettings.getZoomLevel(ctx);
		minZoom = 12;
		
		showBearingArrows = AppSettings.isShowLayLineOnWpt(ctx);

		bluePaint.setStrokeWidth(lineWidth);
		redLinePaint.setStrokeWidth(lineWidth);
		trackPaint.setStrokeWidth(lineWidth);
		trackPaint.setColor(trackColor);
		dashedPaint.setStrokeWidth(lineWidth);
		dashedPaint.setColor(trackColor);
		outlinePaint.setAlpha(0x1E);
		redPaint.setStrokeWidth(lineWidth);

		// aa is half the line width, at least 4; dashes are 5aa on and aa off, with an arrow every
		// 3aa; lineWidth 12 gives aa 6, dashes of 30 and 6 and an arrow every 18 pixels.
		int aa = lineWidth / 2;
		if (aa <= 4)
			aa = 4;
			
	    DashPathEffect dash_effect = new DashPathEffect(new float[]{5*aa, aa},0);
	    float k = 3*aa;
			   
	    PathDashPathEffect arrow_effect = new PathDashPathEffect(
		  buildArrow(lineWidth), k , 0,
		  PathDashPathEffect.Style.ROTATE);
		ComposePathEffect combo_effect = new ComposePathEffect(
		            arrow_effect, dash_effect);
		dashedPaint.setPathEffect(combo_effect);
	    
		// This outline width holds only until drawOverlay sets its own corridor width.
		outlinePaint.setStrokeWidth(lineWidth*5);
	}

	/**
	 * clear all layers.
	 */
	public void clearTracks() {
		
		// Every layer's lists are emptied before the map is dropped; pins, waypoints and
		// dateLineCrossing are reset too, so setDateLineCrossing can set it again.
		Iterator<TrackLayer> it = tracks.values().iterator();
		while (it.hasNext()) {
			TrackLayer track = it.next();
			track.sourcePoints.clear();
			if (track.markers != null)
				track.markers.clear();
			track.points.clear();
			track.segments.clear();
			track.screenPoints.clear();
		}
		
		tracks.clear();
		
		pins.clear();
		waypoints.clear();
		dateLineCrossing = false;
	}


	/**
	 * Create a new overlay.
	 * 
	 * @param ctx
	 *            the used context
	 * @param mode_
	 *            if 0 draws track. If 1 draws route.
	 * 
	 */
	public RouteOverlay( final Context ctx, int mode_, Listener listener_ ) {
		// The icon loader runs alongside construction, so icons can still be null when drawing
		// starts.
		super(ctx);
		Thread t3 = new IconLoader3(this, ctx);
		t3.start();
		
		// mode and listener are set before getPrefs, which branches on mode; tracks is created
		// first because getPrefs iterates it and may clear it.
		this.mode = mode_;
	
		listener = listener_;

		tracks = new ConcurrentHashMap<Long, TrackLayer>();
		getPrefs();
		
		trackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		trackPaint.setAlpha(128);
		trackPaint.setStrokeJoin(Paint.Join.ROUND);
		trackPaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAlpha(0x21);
		outlinePaint.setStrokeJoin(Paint.Join.ROUND);
		outlinePaint.setAntiAlias(true);
		redPaint.setColor(Color.RED);
	
		basePaint.setColor(Color.RED);
		basePaint.setAlpha(0x1E);
		basePaint.setAntiAlias(true);
		
		shadowPaint = PaintStrokeUtils.withStrokeWidth(basePaint, 2);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		shadowPaint.setStrokeWidth(2);
		shadowPaint.setColor(0xAAFFFFFF);
	
		borderPaint = new Paint(basePaint);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(3);
		
		redLinePaint.setStyle(Paint.Style.STROKE);
		redLinePaint.setAlpha(0x80);
		redLinePaint.setStrokeJoin(Paint.Join.ROUND);
		redLinePaint.setColor(Color.RED);

		bluePaint.setStyle(Paint.Style.STROKE);
		bluePaint.setAlpha(0x80);
		bluePaint.setStrokeJoin(Paint.Join.ROUND);
		bluePaint.setColor(Color.BLUE);

		dashedPaint.setAlpha(0x80);
		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setStrokeJoin(Paint.Join.ROUND);
		dashedPaint.setStrokeCap(Paint.Cap.ROUND);
		redFillPaint = new Paint();
		redFillPaint.setColor(Color.RED);
		redFillPaint.setAntiAlias(true);
		redFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		redFillPaint.setStrokeWidth(3);
		
		blackArrowPaint = new Paint();
		blackArrowPaint.setColor(Color.BLACK);
		blackArrowPaint.setAntiAlias(true);
		blackArrowPaint.setStyle(Paint.Style.STROKE);
		
		blackArrowPaint.setStrokeJoin(Paint.Join.ROUND);
		blackArrowPaint.setStrokeCap(Paint.Cap.BUTT);
		blackArrowPaint.setStrokeWidth(lineWidth*2);
		
		blackArrowPaint.setPathEffect(new CornerPathEffect(10));
		
		// The constructor's dash and arrow effect replaces the one getPrefs just built, so fixed
		// 25/5 dashes with an arrow every 12 pixels apply until getPrefs runs again.
		DashPathEffect dash_effect = new DashPathEffect(new float[]{25,5},0);
		new DashPathEffect(new float[]{15,5},0);
		
	    PathDashPathEffect arrow_effect = new PathDashPathEffect(
	      buildArrow(lineWidth) , 12 , 0,
	      PathDashPathEffect.Style.ROTATE);
	    ComposePathEffect combo_effect = new ComposePathEffect(
	                arrow_effect, dash_effect);
	    dashedPaint.setPathEffect(combo_effect);
		
	    dashedRedPaint.setColor(Color.RED);
	    dashedRedPaint.setAntiAlias(true);
	    dashedRedPaint.setStyle(Paint.Style.STROKE);
	    dashedRedPaint.setPathEffect(new DashPathEffect(new float[] {
	            5, 5, 5, 5 }, 2));
	    dashedRedPaint.setStrokeWidth(3);
	    blackPaint.setColor(Color.BLACK);
		   
	    blackPaint.setAntiAlias(true);

	    dashedBlackPaint.setColor(Color.BLACK);
	    dashedBlackPaint.setAntiAlias(true);
	    dashedBlackPaint.setStyle(Paint.Style.STROKE);
	    dashedBlackPaint.setPathEffect(new DashPathEffect(new float[] {
	            5, 5, 5, 5 }, 2));
	    dashedBlackPaint.setStrokeWidth(2);
	    
		// Starts with an empty map and no pins or waypoints.
		clearTracks();

		arrowPath = new Path();
		arrowPath.moveTo(0, 16);
		arrowPath.lineTo(-8, -8);
		arrowPath.lineTo(8, -8);
		arrowPath.close();
	}
	
	/**
	 * Arrow stamp for PathDashPathEffect with ROTATE, so it turns with the line; it runs from
	 * (aa,0) through (0,-aa), (2aa,-aa), the tip (3aa,0), (2aa,aa) and (0,aa); aa is half the
	 * width and at least 4, so lineWidth 5 gives aa 4 and an arrow 12 pixels long.
	 */
	public static  Path buildArrow( int lineWidth ) {
		int aa = lineWidth / 2;
		if (aa <= 4)
			aa = 4;
	Path p = new Path();
	p.moveTo(aa, 0);
	p.lineTo(0, -aa);
	p.lineTo(2*aa, -aa);
	p.lineTo(3*aa, 0);
	p.lineTo(2*aa, aa);
	p.lineTo(0, aa);
	return p;
	}

	@Override
	public void reset() {
		// Resetting the overlay removes all tracks, pins and waypoints.
		clearTracks();
	}
	
	@Override
	public void drawOverlay(Canvas canvas , View pointTo) {
		// Drawing happens only while enabled, in map mode 0, with some layer holding two or more
		// points.
		if (!drawEnabled)
			return;

		MapFragmentBase activity = SynoVia.mapFragment;
		if (MapFragmentBase.getMapMode() != 0)
			return;

		if (!getDrawablePoints())
			return;

		// The buffer is made on the first draw and kept until the view is detached.
		if (buffer == null) {
			final int w = Math.max(pointTo.getWidth(),
					pointTo.getHeight());
			final int h = Math.max(pointTo.getWidth(),
					pointTo.getHeight());

			buffer = Bitmap.createBitmap(w * 2, h * 2,
					Bitmap.Config.ARGB_8888);
			bufferOffsetX = (buffer.getWidth() - pointTo.getWidth()) / 2;
			bufferOffsetY = (buffer.getHeight() - pointTo.getHeight()) / 2;
			
			bufferCanvas = new Canvas(buffer);
		}

		// The buffer is cleared each frame so last frame's paths don't show through.
		bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		System.currentTimeMillis();

		// projection changed: all screen coordinates have to be recalculated
		if (projection != activity.getProjection()) {
			Iterator<TrackLayer> trackI = tracks.values().iterator();
			while (trackI.hasNext()) {
				TrackLayer layer = trackI.next();
				layer.screenPoints = new ArrayList<Point>();
				layer.drawnCount = 0;
				layer.lastSlope = 0;
				layer.segmentState = 0;
				layer.resetDrawState();
				
				for (Segment seg : layer.segments) {
					seg.path.reset();
				}
				
				layer.segments.clear();
			}
			clipRect = null;
		}

		final Point screenCoords = activity.getScreenCoords();
		// Screen coordinates of (0,0) mean they are not known yet, and the frame is skipped.
		if (screenCoords.x == 0 && screenCoords.y == 0) {
			// ignore if we dont know our screen coords
			return;
		}
		projection = activity.getProjection();
		if (projection == null)
			return;
		
		if (projection.getHeight() == 0)
			return;
		
		// Sized from the projection so it covers twice the larger dimension.
		if (clipRect == null) {
			final int w = Math.max(projection.getWidth(),
					projection.getHeight());
			final int h = Math.max(projection.getWidth(),
					projection.getHeight());
			clipRect = new Rect(0, 0, w * 2, h * 2);
		}

		Rect vp = canvas.getClipBounds();
		
		// Corridor width in pixels: with 0.5 metersPerPixel and an alarm distance of 50 this is
		// 25, doubled to 50.
		strokeWidth = projection.getMetersPerPixel() * RouteManager.getAlarmDistance();
				
		strokeWidth = strokeWidth * 2f;
		
		outlinePaint.setStrokeWidth(strokeWidth);
		for (TrackLayer layer : tracks.values()) {
			layer.glowPaint.setStrokeWidth(strokeWidth);

			final int geoPointCount = layer.points.size();

			//anchor point needs to be relocated when date line crossing
			app.geo.TrackPoint point1 = layer.points.get(0);
			// The point is changed in place, so the shift happens once; afterwards its longitude
			// is no longer negative.
			if (dateLineCrossing) {
				if (point1.longitudeE6 < 0)
					point1.longitudeE6 += 360000000;
			}
			currentPoint = projection.latLonToPoint(
							CoordUtil.divide(point1.latitudeE6, point1.latitudeE6, point1.latitudeE6, 1E6),
							CoordUtil.divide(point1.longitudeE6, point1.longitudeE6, point1.longitudeE6, 1E6),
							zoomLevel, screenCoords, currentPoint);
			if (currentPoint == null)
				return;
			// Shift of the first point since the anchor was taken: anchor (100,100) and now
			// (130,90) gives (30,-10).
			Point currentLonLatPoint = new Point(currentPoint.x - layer.anchor.x, currentPoint.y
						- layer.anchor.y);
			// Only when new points remain are the cached points, box and paths moved to the new
			// anchor, so new and old points share one frame; otherwise the shift is added at draw
			// time.
			if (layer.drawnCount < geoPointCount && layer.screenPoints.size() > 0) {
				for (int i = 0; i < layer.drawnCount; i++) {
					layer.screenPoints.get(i).offset(currentLonLatPoint.x, currentLonLatPoint.y);
				}
				layer.anchor.set(currentPoint.x, currentPoint.y);
				layer.clipRect.offset(currentLonLatPoint.x, currentLonLatPoint.y);
				for (Segment seg : layer.segments) {
					seg.path.offset(currentLonLatPoint.x, currentLonLatPoint.y);
				}
			}

			int labelCount = 0;
			// Only points from drawnCount on are projected, so each frame costs as much as the
			// points added since the last one.
			for (int i = layer.drawnCount; i < geoPointCount; i++) {
				app.geo.TrackPoint geoPoint = layer.points.get(i);
				if (dateLineCrossing && geoPoint.longitudeE6 < 0)
					geoPoint.longitudeE6 += 360000000;

				lastPoint = projection.latLonToPoint(
						CoordUtil.divide(geoPoint.latitudeE6, geoPoint.latitudeE6, geoPoint.latitudeE6, 1E6),
						CoordUtil.divide(geoPoint.longitudeE6, geoPoint.longitudeE6, geoPoint.longitudeE6, 1E6),
						zoomLevel, screenCoords, null);
				// The first point starts the bounding box, and later points widen it.
				if (layer.drawnCount == 0) {
					layer.clipRect.set(lastPoint.x, lastPoint.y, lastPoint.x, lastPoint.y);
				} else {
					layer.clipRect.set(Math.min(lastPoint.x, layer.clipRect.left), Math.min(lastPoint.y, layer.clipRect.top), Math.max(lastPoint.x, layer.clipRect.right), Math.max(lastPoint.y,
							layer.clipRect.bottom));
				}
				layer.screenPoints.add(lastPoint);
				// sourcePoints is indexed by drawnCount, which equals i here; only labels
				// projected in this frame are counted.
				if (layer.sourcePoints.get(layer.drawnCount).label != null)
					labelCount++;
					
				// Altitudes 10, 12, 15, 13 give: point 2 makes the first segment type 1, point 3
				// extends it, point 4 closes it and opens a type 2 segment starting there; a zero
				// previous and current altitude gives type 0, and equal altitudes give type 2.
				if (upDownHill ) {
					if (layer.drawnCount == 0) {
						layer.anchor.set(lastPoint.x, lastPoint.y);
						layer.segments.add(new Segment(layer.segmentState, new Path()));
						layer.segments.get(layer.segments.size() -1).path.moveTo(lastPoint.x, lastPoint.y);
					} else if (layer.drawnCount == 1) {
						if ((layer.lastSlope == 0 && geoPoint.altitude == 0)) {
							layer.segmentState = 0;
							layer.segments.get(layer.segments.size() - 1).type = layer.segmentState;
						} else if (geoPoint.altitude > layer.lastSlope ) {
							layer.segmentState = 1;
							layer.segments.get(layer.segments.size() - 1).type = layer.segmentState;
						} else if (geoPoint.altitude <= layer.lastSlope) {
							layer.segmentState = 2;
							layer.segments.get(layer.segments.size() - 1).type = layer.segmentState;
						}
						layer.segments.get(layer.segments.size() - 1).path.lineTo(lastPoint.x, lastPoint.y);
						
					} else {
						// A new segment opens only on a flip between 1 and 2; a layer in state 0
						// keeps one segment for good.
						if (geoPoint.altitude > layer.lastSlope && layer.segmentState == 2) {
							layer.segments.get(layer.segments.size() -1).path.lineTo(lastPoint.x, lastPoint.y);
							layer.segments.add(new Segment(1, new Path()));
							layer.segments.get(layer.segments.size() -1).path.moveTo(lastPoint.x, lastPoint.y);
							layer.segmentState = 1;
						} else if (geoPoint.altitude < layer.lastSlope && layer.segmentState == 1) {
							layer.segments.get(layer.segments.size() -1).path.lineTo(lastPoint.x, lastPoint.y);
							layer.segments.add(new Segment(2, new Path()));
							layer.segments.get(layer.segments.size() - 1).path.moveTo(lastPoint.x, lastPoint.y);
							layer.segmentState = 2;
						} else if (layer.segments.size() > 0) { 
							layer.segments.get(layer.segments.size() -1).path.lineTo(lastPoint.x, lastPoint.y);
						} 
					}
				} else {
					// Without slope coloring each layer has a single segment of type segmentState.
					if (layer.drawnCount == 0) {
						layer.anchor.set(lastPoint.x, lastPoint.y);
						layer.segments.add(new Segment(layer.segmentState, new Path()));
						layer.segments.get(layer.segments.size() - 1).path.moveTo(lastPoint.x, lastPoint.y);
					} else  {
						int sl = layer.segments.size();
						if (sl > 0)						
							layer.segments.get(layer.segments.size() - 1).path.lineTo(lastPoint.x, lastPoint.y);
					} 
				}
				
				// The altitude is kept for the comparison with the next point.
				layer.lastSlope = geoPoint.altitude;
				
				if (layer.lastScreenPoint == null)
					layer.lastScreenPoint = new Point();
				layer.lastScreenPoint.set(lastPoint.x, lastPoint.y);
				layer.drawnCount++;
			}

			// Markers are rebuilt from scratch, but only in frames that projected new labelled
			// points.
			if (showNames) {
				if (labelCount > 0) {
					if (layer.markers == null) {
						layer.markers = new HashMap<Point, MapItem>();
					} else {
						layer.markers.clear();
					}
					int i = 0;
					for (TrackPoint trackPoint: layer.sourcePoints ) {
						String label;
						if ((label = trackPoint.label) != null) {
							TileMath.loadIcon(label.split(";")[0]);
							MapItem poi = new MapItem();

							Point screenPoint = layer.screenPoints.get(i);
							Rect rect = new Rect(screenPoint.x - 50, screenPoint.y - 50, screenPoint.x + 50, screenPoint.y + 50);
							// the last two route points near the marker give the arrow direction
							Point first = null;
							Point last = null;
							
							poi.outline = new Path();
							
							int iClip;
							// The window covers ten indices on each side, e.g. i=25 scans g from
							// 15 up to 34.
							if (i > 10)
								iClip = i - 10;
							else
								iClip = 0;
							int iClipEnd = i + 10;
							if (iClipEnd >= layer.sourcePoints.size())
								iClipEnd = layer.sourcePoints.size();
							for (int g = iClip; g < iClipEnd; g++) {
								Point point2 = layer.screenPoints.get(g);
								// A point joins the outline if it lies within 50 pixels of the
								// marker or is its direct neighbour.
								if (rect.contains(point2.x, point2.y) || g == i - 1 || g == i + 1) {
									// first and last follow the two most recent outline points;
									// anchor becomes the last one and offset the one before, both
									// relative to the marker, giving the arrow's direction.
									if (poi.outline.isEmpty()) {
										poi.outline.moveTo(point2.x, point2.y);
										last = first;
									} else {
										poi.outline.lineTo(point2.x, point2.y);
									}
									first = last;
									last = point2;
								} 	
							}
							
							if (last != null) {
								poi.anchor = new Point(last);
								poi.anchor.offset(-screenPoint.x, -screenPoint.y);
							}
							
							if (first != null) {
								poi.offset = new Point(first);
								poi.offset.offset(-screenPoint.x, -screenPoint.y);
							}
							// The outline is moved into a 100x100 box centered on the marker;
							// drawing subtracts 50 again.
							poi.outline.offset(-screenPoint.x + 50, -screenPoint.y + 50);
				
							final RectF rr = new RectF(5, 5, 100 - 5, 100 - 5);
							final Path r = new Path();
							r.addRoundRect(rr, 10, 10,
									Path.Direction.CW);
							
							layer.markers.put(screenPoint, poi);
						}
						i++;
					}
				}
			}

			// The first point is projected again, now as a GeoPoint; after rebasing the shift is
			// zero, otherwise it is the pan since the anchor was taken.
			point1 = layer.points.get(0);
			if (dateLineCrossing) {
				if (point1.longitudeE6 < 0)
					point1.longitudeE6 += 360000000;
			}
			currentPoint = projection.locationToPoint(new GeoPoint(point1.latitudeE6, point1.longitudeE6), zoomLevel, screenCoords, currentPoint);
			currentLonLatPoint = new Point(currentPoint.x - layer.anchor.x,
					currentPoint.y - layer.anchor.y);
			// Point mode draws a radius-4 dot per projected point and no segments.
			if (showLineAsPoints) {
				for (int i = 0; i < layer.drawnCount; i++) {
					Point screenPoint = layer.screenPoints.get(i);
					canvas.drawCircle(screenPoint.x + currentLonLatPoint.x, screenPoint.y + currentLonLatPoint.y, 4, trackPaint);
				}
			} else {
				Point navPoint = new Point();
				final Rect lineRect = new Rect(layer.clipRect);

				lineRect.offset(currentLonLatPoint.x, currentLonLatPoint.y);

				for (Segment segment : layer.segments) {
					this.drawPath.set(segment.path);
					drawPath.offset(currentLonLatPoint.x, currentLonLatPoint.y);
					// connect the end of the recording track with the current position
					if (mode == 0 && SynoVia.trackRecording && !SynoVia.autoStart && layer.firstPass
							&& layer.segments.get(layer.segments.size() - 1) == segment) {
						navPoint = projection.latLonToPoint(SynoVia.getNavData().getLatitude(),
								SynoVia.getNavData().getLongitude(),
								zoomLevel, screenCoords, navPoint);
						
						canvas.drawLine(layer.lastScreenPoint.x + currentLonLatPoint.x,
								layer.lastScreenPoint.y + currentLonLatPoint.y,
								navPoint.x, navPoint.y,
								layer.linePaint);
					}

					// Only the layer-colored branch is skipped when outside the view and sent
					// through the buffer when large; red and blue segments are always drawn
					// directly.
					if (segment.type == 1) {
						if (!showLineAsArrows) {
							canvas.drawPath(drawPath, redLinePaint);
						} else {
							dashedPaint.setColor(this.redLinePaint.getColor());
							canvas.drawPath(drawPath, dashedPaint);
						}
					} else if (segment.type != 2) {
						if (!Rect.intersects(vp, lineRect)) {
							continue;
						}
						// A box over 2048 pixels on either side is drawn into the buffer shifted
						// by the offsets, and the buffer is then drawn at the negative offsets, so
						// the line ends up where direct drawing would put it.
						if (lineRect.width() > 2048 || lineRect.height() > 2048) {
							// large paths are drawn through the offscreen buffer
							drawPath.offset(bufferOffsetX, bufferOffsetY);
							
							if (showLineAsArrows) {
								if (mode == 1 && SynoVia.useRouteCorridor) {
									bufferCanvas.drawPath(drawPath, layer.glowPaint);
								}
								bufferCanvas.drawPath(drawPath, dashedPaint);
							} else {
								if (mode == 1 && SynoVia.useRouteCorridor) {
									bufferCanvas.drawPath(drawPath, layer.glowPaint);
								}
								bufferCanvas.drawPath(drawPath, layer.linePaint);
							}
							
							canvas.drawBitmap(buffer, -bufferOffsetX, -bufferOffsetY, null);
							continue;
						}
						if (showLineAsArrows) {
							if (mode == 1 && SynoVia.useRouteCorridor) {
								canvas.drawPath(drawPath, layer.glowPaint);
							}
							canvas.drawPath(drawPath, dashedPaint);
						} else {
							// The glow corridor takes precedence; the black casing only shows when
							// there is no corridor but a route is active.
							if (mode == 1 && SynoVia.useRouteCorridor) {
								canvas.drawPath(drawPath, layer.glowPaint);
							} else if (mode == 1 && SynoVia.routeActive) {
								canvas.drawPath(drawPath, layer.casingPaint);
							}
							canvas.drawPath(drawPath, layer.linePaint);
						}
					} else {
						if (!showLineAsArrows) {
							canvas.drawPath(drawPath, bluePaint);
						} else {
							dashedPaint.setColor(bluePaint.getColor());
							canvas.drawPath(drawPath, dashedPaint);
						}
					}
				}
			}

			// Navigation aids for a single active route with bearing display on: the layline path,
			// the wind sector and the alarm circle.
			if (mode == 1 && SynoVia.routeActive && showLocation && tracks.size() == 1) {
				Point mypos = projection.latLonToPoint(
						SynoVia.getNavData().getLatitude(), SynoVia.getNavData().getLongitude(),
						zoomLevel, screenCoords, new Point());
				Point cpos = projection.latLonToPoint(RouteManager.getCurrentPosition().latitude,
						RouteManager.getCurrentPosition().longitude,
						zoomLevel, screenCoords, new Point());
			
				double[] layline = new double[2];

				// windSpeed holds the result of getUpwindAngle and is used below as an angle
				// offset in degrees.
				double windSpeed = LaylineCalculator.getUpwindAngle( (float )GeoFormat.toKnots( SynoVia.getNavData().speedMs ));
				TrackPoint calPos = new TrackPoint();
				calPos.copyFrom(RouteManager.getCurrentPosition());
				TrackPoint route = LaylineCalculator.findLaylineFromBoat(SynoVia.getNavData(), calPos, windSpeed, layline);

				if (showSlope && !SynoVia.getActiveGpsSource().simulated && route != null && layline[1] > 0) {
			
					double laylineAngle = TrackManager.bearingFromLocation(SynoVia.getNavData(),
							route);
					double trackLength = TrackManager.distanceFromLocation(SynoVia.getNavData(),
							route);

					Point a = new Point(0, 0);
					float mpp = projection.getMetersPerPixel();
					double length = mpp * trackLength;
					
					// Screen y grows downward, so a bearing of 0 moves up and 90 moves right:
					// angle 90 with length 100 puts a 100 pixels right of mypos.
					a.x = (int) (mypos.x + (Math.sin(laylineAngle / 180 * Math.PI) * length));
					a.y = (int) (mypos.y - (Math.cos(laylineAngle / 180 * Math.PI) * length));
					canvas.drawLine(mypos.x, mypos.y, a.x, a.y, dashedRedPaint);
					canvas.drawLine(a.x, a.y, cpos.x, cpos.y, dashedRedPaint);

					if (showBearingArrows && windSpeed != 0) {
						double bearing = SynoVia.getNavData().bearingDeg;
						double oppositeHead = GeoFormat.angleDifference(0,
								bearing - laylineAngle);

						TrackManager.distanceFromLocation(SynoVia.getNavData(),
								RouteManager.getCurrentPosition());

						double heading = bearing;
						// If the bearing is within 90 degrees of the layline, the line is drawn
						// the opposite way.
						if (Math.abs(oppositeHead) < 90)
							heading = bearing + 180;
							
						a.x = (int) (cpos.x + (Math.sin(heading / 180 * Math.PI) * length));
						a.y = (int) (cpos.y - (Math.cos(heading / 180 * Math.PI) * length));
						canvas.drawLine(cpos.x, cpos.y, a.x, a.y, dashedBlackPaint);

						// Two solid lines sit at windward ± windSpeed, and a dashed triangle is
						// closed at windward ± fut at three quarters of the length; with bearing 0
						// and windSpeed 45 the lines point at 225 and 135 degrees.
						double windward = bearing + 180;
						a.x = (int) (cpos.x + (Math.sin((windward + windSpeed) / 180 * Math.PI) * length));
						a.y = (int) (cpos.y - (Math.cos((windward + windSpeed) / 180 * Math.PI) * length));
						canvas.drawLine(cpos.x, cpos.y, a.x, a.y, blackPaint);
						a.x = (int) (cpos.x + (Math.sin((windward - windSpeed) / 180 * Math.PI) * length));
						a.y = (int) (cpos.y - (Math.cos((windward - windSpeed) / 180 * Math.PI) * length));
						canvas.drawLine(cpos.x, cpos.y, a.x, a.y, blackPaint);
						double fut = CoordUtil.divide(windSpeed, windSpeed, windSpeed, 2.0);
						double arrowLength = length * 3.0 / 4.0;
						a.x = (int) (cpos.x + (Math.sin((windward + fut) / 180 * Math.PI) * arrowLength));
						a.y = (int) (cpos.y - (Math.cos((windward + fut) / 180 * Math.PI) * arrowLength));
						Path windPath = new Path();
						windPath.moveTo(cpos.x, cpos.y);
						windPath.lineTo(a.x, a.y);
						a.x = (int) (cpos.x + (Math.sin((windward - fut) / 180 * Math.PI) * arrowLength));
						a.y = (int) (cpos.y - (Math.cos((windward - fut) / 180 * Math.PI) * arrowLength));
						windPath.lineTo(a.x, a.y);
						windPath.lineTo(cpos.x, cpos.y);
						canvas.drawPath(windPath, dashedBlackPaint);
					}
				
				} else {
					// Without a layline, the boat is joined to the current route position by a
					// dashed line.
					canvas.drawLine(cpos.x, cpos.y, mypos.x, mypos.y, dashedRedPaint );
				}
				// Alarm distance converted to pixels, drawn as a faint red disc around the current
				// route position.
				float r = projection.getMetersPerPixel() * RouteManager.getAlarmDistance();
			
				canvas.drawCircle(cpos.x, cpos.y, r, basePaint);
			}  

			// The bubble shows the bitmap for the next route position; nextPosition is used as an
			// index into this layer's screenPoints.
			if (showCurrentPosition && RouteManager.nextPosition != -1 && (SynoVia.routeActive || SynoVia.connectivityFlag) && mode == 1) {
				canvas.save();
				float az = getRotation();
				int[] coords = RouteManager.findSegment(RouteManager.nextPosition).coords;
				Bitmap target = TileMath.getBitmap(coords[0], coords[1], true);
				positionPoint.set(layer.screenPoints.get(RouteManager.nextPosition).x, layer.screenPoints.get(RouteManager.nextPosition).y);
				
				positionPoint.offset(currentLonLatPoint.x, currentLonLatPoint.y);
				
				// The canvas is turned against the map rotation so the bubble stays upright; a
				// radius-64 circle sits 64 pixels up and right of the point, with a 96-pixel image
				// box.
				canvas.rotate(360.0f - az, positionPoint.x, positionPoint.y);
				int SHADOWOFFSET = 16;
				int BOXSIZE = 96;
				canvas.drawCircle(positionPoint.x + (BOXSIZE / 2) + SHADOWOFFSET, positionPoint.y - (BOXSIZE / 2) - SHADOWOFFSET, 64, shadowPaint);
				canvas.drawCircle(positionPoint.x + (BOXSIZE / 2) + SHADOWOFFSET, positionPoint.y - (BOXSIZE / 2) - SHADOWOFFSET, 64, borderPaint);
				canvas.drawLine(positionPoint.x + 18, positionPoint.y - 18, positionPoint.x, positionPoint.y, borderPaint);
				canvas.drawBitmap(target, null, new Rect(positionPoint.x + SHADOWOFFSET, positionPoint.y - BOXSIZE - SHADOWOFFSET, 
						positionPoint.x + BOXSIZE + SHADOWOFFSET, positionPoint.y - SHADOWOFFSET), trackPaint);
			
				canvas.restore();
			}

			// The position icon sits on the route's last point; while no route is active a 50x50
			// touch region around it is kept for onTouch.
			if (mode == 1 && showPositionIcon && (zoomLevel > minZoom) && tracks.size() == 1
						&& positionIcon != null) {
				positionPoint.set(layer.lastScreenPoint.x, layer.lastScreenPoint.y);
				positionPoint.offset(currentLonLatPoint.x, currentLonLatPoint.y);
				
				canvas.drawBitmap(positionIcon, positionPoint.x - positionIconOffset.x,
						positionPoint.y - positionIconOffset.y, trackPaint);
				if (!SynoVia.routeActive) {
					if (touchRegion == null)
						touchRegion = new Region();
					touchRegion.set(positionPoint.x - 25, positionPoint.y - 25, positionPoint.x + 25, positionPoint.y + 25);
				}
			}

			if (mode == 1 && (zoomLevel > minZoom)
					&& showNames) {
				if (layer.markers != null ) {
					Point pointc = new Point();	
					Iterator<Map.Entry<Point, MapItem>> it = layer.markers.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<Point, MapItem> entry = it.next();
						pointc.set(entry.getKey().x, entry.getKey().y);
						pointc.offset(currentLonLatPoint.x, currentLonLatPoint.y);
						
						MapItem item = entry.getValue();

						// arrowPath points along +y, which is 90 degrees in screen atan2 terms, so
						// 90 is taken off: a direction straight to the right gives -90 and turns
						// the tip (0,16) into (16,0).
						double rot = -90  + Math.toDegrees(Math.atan2( 
							  (item.anchor.y -   item.offset.y), (item.anchor.x -   item.offset.x) ));
						
						Path fooArrow = new Path(this.arrowPath);
						fooArrow.offset(pointc.x + item.anchor.x, pointc.y + item.anchor.y);
						
						canvas.save();
						canvas.rotate( (float) rot  , pointc.x + item.anchor.x, pointc.y + item.anchor.y);
						// Each arrow and outline is drawn black and wide, then white and narrow,
						// so a dark edge is left around it.
						redFillPaint.setColor(Color.BLACK);
						redFillPaint.setStrokeWidth(lineWidth * 2);
						canvas.drawPath(fooArrow, redFillPaint);
						redFillPaint.setColor(Color.WHITE);
						redFillPaint.setStrokeWidth(lineWidth);
						canvas.drawPath(fooArrow, redFillPaint);
				
						canvas.restore();
						
						Path fooPath = new Path(item.outline);
						fooPath.offset(pointc.x -50 , pointc.y - 50);
						blackArrowPaint.setColor(Color.BLACK);
						blackArrowPaint.setStrokeWidth(lineWidth * 2);
						canvas.drawPath(fooPath, blackArrowPaint);
						blackArrowPaint.setColor(Color.WHITE);
						blackArrowPaint.setStrokeWidth(lineWidth );
						canvas.drawPath(fooPath, blackArrowPaint);
					}
				}
			}
		}

		// Pin screen points are refreshed here, and onTouch relies on them.
		if (mode == 0 && pins.size() != 0) {
			if (zoomLevel > minZoom) {
				for (Pin pin : pins) {
					pin.screenPoint = projection
							.latLonToPoint(pin.latitude, pin.longitude,
									zoomLevel, screenCoords, pin.screenPoint);
					canvas.drawBitmap(pointIcon, pin.screenPoint.x
							- positionIconOffset.x, pin.screenPoint.y
							- positionIconOffset.y, trackPaint);
				}
			}
		}
		
		if (mode == 1 && waypoints.size() != 0) {
			if (zoomLevel > minZoom && showRouteMarkers) {
				for (Waypoint p : waypoints) {
					p.screenPoint = projection
							.latLonToPoint(p.latitude, p.longitude,
									zoomLevel, screenCoords, p.screenPoint);
					Bitmap icon;
					if (p.name == null)
						continue;
					// Names are matched case-insensitively, Ford and Cable share one icon, and
					// other names are skipped after their screen point has been updated, so they
					// still respond to taps.
					if (p.name.equalsIgnoreCase("Bridge opened"))
						icon = bridgeOpenedIcon ;
					else if (p.name.equalsIgnoreCase("Bridge fixed"))
						icon =  bridgeFixedIcon;
					else if (p.name.equalsIgnoreCase("Lock"))
						icon =  lockIcon;
					else if (p.name.equalsIgnoreCase("Weir"))
						icon =  weirIcon;
					else if (p.name.equalsIgnoreCase("Portage"))
						icon =  portageIcon;
					else if (p.name.equalsIgnoreCase("Ford") || p.name.equalsIgnoreCase("Cable") )
						icon = fordIcon ;
					else {
						continue;
					}
					
					canvas.drawBitmap(icon, p.screenPoint.x
							- bridgeIconOffset.x, p.screenPoint.y
							- bridgeIconOffset.y, trackPaint);
				}
			}
		}
	}

	@Override
	public void drawExtras(Canvas c, View pointTo) {
		// ignore
	}

	/**
	 * True when any layer has at least two points, enough for a line.
	 */
	public boolean getDrawablePoints() {
		for (TrackLayer layer : tracks.values()) {
			if (layer.points.size() >= 2)
				return true; 
		}
		
		return false;
	}

	/**
	 * Total stored points over all layers, whether projected or not.
	 */
	public int getNumberOfPoints() {
		int count = 0;
		
		for (TrackLayer layer : tracks.values()) {
			count+=layer.points.size();
		}
		
		return count;
	}

	@Override
	public void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
		// The buffer's pixels are released, and the next draw creates a new buffer.
		if (buffer != null) {
			buffer.recycle();
			buffer = null;
			bufferCanvas = null;
		}
	}
	
	/**
	 * Sets the overlay-wide color and entry 0 of colorList, which must not be empty; getPrefs
	 * fills it during construction.
	 */
	public void setColor(int color) {
		trackColor = color;
		
		trackPaint.setColor(color);
		outlinePaint.setColor(trackColor);
		outlinePaint.setAlpha(0x1E);
		colorList.set(0, trackColor);
		dashedPaint.setColor(trackColor);
	}

	public void setDateLineCrossing(boolean b) {
		// Latching: once true it stays true until clearTracks resets it.
		if (dateLineCrossing)
			return;
		dateLineCrossing = b;
		
	}

}
