/*
 * Draws areas on the map as closed, filled polygons, one per area id, coloured by area type.
 * addFix appends geographic fixes to an AreaTrack keyed by area id, and looks up that area's type
 * in TrackManager2.tracks the first time the id appears. drawOverlay projects only the fixes not
 * yet projected and extends each track's cached path and bounding box. It shifts that cache when
 * the first fix moves on screen. setOffset, or a new projection object, drops the cache so every
 * fix is projected again. getPrefs reads visibility, the selected area, transparency and zoom from
 * settings.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.geo.GeoPoint;
import geo.GeoPointE6;
import geo.projection.Projection;
import app.settings.AppSettings;
import app.track.Track;
import app.track.TrackManager2;
import app.track.TrackPoint;

public class TrackOverlay extends BaseOverlay {

	/**
	 * Per-area cache: the fixes in microdegrees, their projected screen points, the path built
	 * from them, and the box around those points. anchor records where the first fix was when the
	 * cache was built.
	 */
	public static class AreaTrack {
		public ArrayList<GeoPointE6> fixes;
		public ArrayList<Point> screenPoints;
		public ArrayList<Path> paths;
		public Point anchor;
		public Rect bounds;
		public long areaId;
		public int areaType;

		/**
		 * Number of fixes already projected into screenPoints, bounds and paths. Resetting it to 0
		 * forces a full reprojection.
		 */
		public int drawnCount;

		public AreaTrack(long pAreaId) {
			fixes = new ArrayList<GeoPointE6>();
			screenPoints = new ArrayList<Point>();
			paths = new ArrayList<Path>();
			anchor = new Point();
			areaId = pAreaId;
			bounds = new Rect(0,0,0,0);
			drawnCount = 0;
			bounds.set(0, 0, 0, 0);
		}
	}

	/**
	 * Keyed by area id. Filled by addFix and emptied by reset.
	 */
	public Map<Long, AreaTrack> tracks = new HashMap<Long, AreaTrack>();

	public interface Callback<T> {
	}

	public int zoom;

	public final Paint yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Projection projection;

	public int type = 2;
	public boolean showTracks = true;
	public boolean showSelected = false;

	public Path scratchPath = new Path();
	public RectF bounds;

	/**
	 * Area shown when showSelected is set. It is read from the "lastareaid" preference, and -1
	 * matches no area.
	 */
	public long selectedAreaId = -1;

	/**
	 * Stroke alpha for all paints. The fill uses half of it.
	 */
	public int alpha = 0x80;

	public Point anchorPoint = null;
	public Point tempPoint = null;

	public TrackOverlay(Context context, int type, Callback callback) {
		super(context);

		Bitmap end = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.endflag);
		Point pinAnchor = new Point();
		pinAnchor.set(end.getWidth() / 2, end.getHeight());

		this.type = type;

		// getPrefs runs before the paints are set up, so the setAlpha calls below use the alpha it
		// read. For any type other than 2, alpha stays at 0x80.
		getPrefs();

		yellowPaint.setStyle(Style.FILL_AND_STROKE);
		yellowPaint.setColor(0xffffff00);
		yellowPaint.setStrokeWidth(2);
		yellowPaint.setAlpha(alpha);
		yellowPaint.setStrokeJoin(Join.ROUND);

		redPaint.setColor(Color.RED);
		redPaint.setStyle(Style.FILL_AND_STROKE);
		redPaint.setAlpha(alpha);
		redPaint.setStrokeJoin(Join.ROUND);

		greenPaint.setColor(Color.GREEN);
		greenPaint.setStyle(Style.FILL_AND_STROKE);
		greenPaint.setAlpha(alpha);
		greenPaint.setStrokeJoin(Join.ROUND);

		tracks.clear();
	}

	/**
	 * Empties every track's fixes and paths before dropping all tracks.
	 */
	@Override
	public void reset() {
		for (AreaTrack t : tracks.values()) {
			t.fixes.clear();
			t.paths.clear();
			t.paths.clear();
		}
		tracks.clear();
	}

	public void setColor(int color) {
		yellowPaint.setColor(color);
	}

	@Override
	public void drawExtras(Canvas canvas, View parent) {
	}

	@Override
	public void drawOverlay(Canvas canvas, View parent) {

		// Nothing is drawn while the MapView's touchMode is 2.
		if (parent instanceof MapView) {
			if (((MapView) parent).touchMode == 2) {
				return;
			}
		}

		MapFragmentBase mapFragment = SynoVia.mapFragment;

		// Drawing needs either all areas or the selected area to be visible, and a fully loaded
		// TrackManager2.
		if (!(showTracks || showSelected)) { return; }
		if (!TrackManager2.isLoaded()) { return; }
		if (!TrackManager2.loadComplete) { return; }

		// Only map modes 0, 7 and 8 draw areas.
		if (MapFragmentBase.getMapMode() != 0
				&& MapFragmentBase.getMapMode() != 7
				&& MapFragmentBase.getMapMode() != 8) {
			return;
		}

		// Drawing needs at least one track with two or more fixes.
		if (!getDrawablePoints()) {
			return;
		}

		// In single-area mode, nothing is drawn unless the selected id has a track.
		if (showSelected) {
			if (tracks.get(selectedAreaId) == null) {
				return;
			}
		}

		Point screenCoords = mapFragment.getScreenCoords();
		if ((screenCoords.x == 0 && screenCoords.y == 0)) {
			return;
		}

		final long t1 = System.currentTimeMillis();
		Rect canvasRect=new Rect(0, 0, parent.getWidth(), parent.getHeight());

		// invalidate all cached screen points if the projection has changed
        if (projection != mapFragment.getProjection()) {
            	// The projection is compared by reference, so any new projection object throws
            	// away every projected point and path.
            	for (AreaTrack t : tracks.values()) {
            		t.screenPoints = new ArrayList<Point>();
            		t.drawnCount = 0;
            		for (Path p : t.paths) {
            			p.reset();
            		}
            		t.paths.clear();
            	}
        }

        // Stored only after the comparison above, so the next frame compares against this
        // projection.
        projection = mapFragment.getProjection();
        if (projection == null) {
        	return;
        }

        if (projection.getHeight() == 0) {
        	return;
        }

        // Any exception while projecting or drawing is printed, and the rest of this frame is
        // skipped.
        try {


        for (AreaTrack t : tracks.values()) {

           	if (showSelected) {
           		if (selectedAreaId != t.areaId) {continue;}
		   	}


        	int fixesCount = t.fixes.size();
        	if (fixesCount == 0) {continue; }

    	// The first fix is the reference point for the whole track.
    	GeoPointE6 fix = t.fixes.get(0);

		/*
		 * Test if any points have to be translated
		 */
		anchorPoint = projection.locationToPoint(new GeoPoint(fix.latitudeE6,
				fix.longitudeE6), zoom, screenCoords, anchorPoint);
		// A null projection here returns from drawOverlay entirely and skips all remaining tracks,
		// not only this one.
		if (anchorPoint == null) { return; }

        Point delta = new Point(anchorPoint.x - t.anchor.x, anchorPoint.y
					- t.anchor.y);

		/*
		 * shift the already translated points and paths to the new anchor
		 */
			if (t.drawnCount < fixesCount && t.screenPoints.size() > 0) {
				// Runs only when new fixes are pending and older points exist. The cached points,
				// bounds and paths move by the delta, so new points join them at the right place.
				// Example: anchor (100,100) with the first fix now at (110,95) gives a delta of
				// (10,-5).
				for (int cp = 0; cp < t.drawnCount; cp++) {
					t.screenPoints.get(cp).offset(delta.x, delta.y);
				}
				t.anchor.set(anchorPoint.x, anchorPoint.y);
				t.bounds.offset(delta.x, delta.y);
				for (Path p : t.paths) {
					p.offset(delta.x, delta.y);
				}
			}

			// Only fixes from drawnCount onward are projected. A track that gained two fixes since
			// the last frame costs two projections, not a full pass.
			for (int cp = t.drawnCount; cp < fixesCount; cp++) {
				fix = t.fixes.get(cp);

				tempPoint = projection.locationToPoint(new GeoPoint(
						fix.latitudeE6, fix.longitudeE6), zoom, screenCoords,
						tempPoint);
			    
				t.screenPoints.add(tempPoint);
				if (t.drawnCount == 0) {
					// The first point sets a zero-size box, and each later point widens it with
					// min and max.
					t.bounds.set(tempPoint.x, tempPoint.y, tempPoint.x,
						tempPoint.y);
				} else {
					t.bounds.set(Math.min(tempPoint.x, t.bounds.left),
						Math.min(tempPoint.y, t.bounds.top), Math.max(
						tempPoint.x, t.bounds.right), Math.max(tempPoint.y,
						t.bounds.bottom));
				}

				// The first projected point sets the anchor and starts a new path with moveTo.
				// Later points extend the last path with lineTo.
				if (t.drawnCount == 0) {
					t.anchor.set(tempPoint.x, tempPoint.y);
					t.paths.add(new Path());
					t.paths.get(t.paths.size() - 1).moveTo(tempPoint.x,
						tempPoint.y);
				} else {
					if (t.paths.size() > 0) {
						t.paths.get(t.paths.size() - 1).lineTo(tempPoint.x,
						tempPoint.y);
					}
				}

				t.drawnCount++;
			}

			// re-anchor on the first fix of this track
			fix = t.fixes.get(0);
			// The first fix is projected again so the cached path is drawn at the current screen
			// position, even when no fixes were added and the shift above was skipped.
			anchorPoint = projection.locationToPoint(new GeoPoint(fix.latitudeE6,
				fix.longitudeE6), zoom, screenCoords, anchorPoint);
								
			delta = new Point(anchorPoint.x - t.anchor.x,
				anchorPoint.y - t.anchor.y);

			for (Path p : t.paths) {
				
				// The cached path is copied, closed into a polygon and offset. The cached path
				// itself stays where it was.
				scratchPath.set(p);
				scratchPath.close();
				scratchPath.offset(delta.x, delta.y);

					// This local Rect shadows the RectF field. It is the shifted box used to test
					// whether the area is on screen.
					Rect bounds = new Rect(t.bounds);
					bounds.offset(delta.x, delta.y);
				
				// in sailtimer mode only areas of type 3 are drawn
				if ((MapFragmentBase.getMapMode() != 8 || t.areaType == 3)) {
					
					if (t.areaType == 3) {
						// The style and alpha are reset here because the fill pass below leaves
						// this paint set to FILL at half alpha.
						redPaint.setStyle(Paint.Style.STROKE);
						redPaint.setAlpha(alpha);
						if(Rect.intersects(canvasRect, bounds)) {
							// If the shifted box is over 4000 px wide or high, the path is first
							// drawn into a bitmap the size of the view, and that bitmap is copied
							// onto the canvas. Smaller areas are drawn straight to the canvas.
							if ( (bounds.width() > 4000) || (bounds.height() > 4000) )
							{
							Rect canvasBounds2=new Rect(0,0, parent.getWidth()-1, parent.getHeight()-1);
                            
                            Bitmap bm = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
							Canvas c2 = new Canvas(bm);
							c2.drawPath(scratchPath, redPaint);

							redPaint.setStyle(Paint.Style.FILL);
							// The fill uses half the stroke alpha. For example, alpha 127 gives a
							// 127 outline and a 63 fill.
							redPaint.setAlpha(alpha / 2);
							c2.drawPath(scratchPath, redPaint);

							canvas.drawBitmap(bm, canvasBounds2, canvasBounds2, null);
							}
							else
							{
							canvas.drawPath(scratchPath, redPaint);
							redPaint.setStyle(Paint.Style.FILL);
							redPaint.setAlpha(alpha / 2);
							canvas.drawPath(scratchPath, redPaint);
							}
						}
					}
					else if (t.areaType == 4) {
						// areaType 4 uses green, with the same stroke-then-fill steps as type 3.
						greenPaint.setStyle(Paint.Style.STROKE);
						greenPaint.setAlpha(alpha);
						if(Rect.intersects(canvasRect, bounds)) {
							if ( (bounds.width() > 4000) || (bounds.height() > 4000) )
							{
	                     
							Rect canvasBounds2=new Rect(0,0, parent.getWidth()-1, parent.getHeight()-1);
                            Bitmap bm = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
							Canvas c2 = new Canvas(bm);
							c2.drawPath(scratchPath, greenPaint);

							greenPaint.setStyle(Paint.Style.FILL);
							greenPaint.setAlpha(alpha / 2);
							c2.drawPath(scratchPath, greenPaint);

							canvas.drawBitmap(bm, canvasBounds2, canvasBounds2, null);
							}
							else
							{
							canvas.drawPath(scratchPath, greenPaint);
							greenPaint.setStyle(Paint.Style.FILL);
							greenPaint.setAlpha(alpha / 2);
							canvas.drawPath(scratchPath, greenPaint);
							}
						}
					} else {
						// Any other areaType uses yellow, whose colour setColor can change.
						yellowPaint.setStyle(Paint.Style.STROKE);
						yellowPaint.setAlpha(alpha);
						if(Rect.intersects(canvasRect, bounds)) {
							if ( (bounds.width() > 4000) || (bounds.height() > 4000) )
							{
                             
	                            Rect canvasBounds2=new Rect(0,0, parent.getWidth()-1, parent.getHeight()-1);
                            Bitmap bm = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
							Canvas c2 = new Canvas(bm);
						c2.drawPath(scratchPath, yellowPaint);

						yellowPaint.setStyle(Paint.Style.FILL);
						yellowPaint.setAlpha(alpha / 2);
						c2.drawPath(scratchPath, yellowPaint);

						canvas.drawBitmap(bm, canvasBounds2, canvasBounds2, null);
							}
							else
							{
							canvas.drawPath(scratchPath, yellowPaint);
							yellowPaint.setStyle(Paint.Style.FILL);
							yellowPaint.setAlpha(alpha / 2);
							canvas.drawPath(scratchPath, yellowPaint);
							}
						}
					}
				
				}
			}

			// The RectF field is created once and reused. computeBounds fills it from the last
			// path copied into scratchPath.
			if (bounds == null) {
			bounds = new RectF();
		}

		scratchPath.computeBounds(bounds, true);
		Region r = new Region();
		r.setPath(scratchPath, new Region((int) bounds.left, (int) bounds.top,
			(int) bounds.right, (int) bounds.bottom));
	}

       } catch (Exception e)
        {
    	   e.printStackTrace();
        }
	}

	@Override
	public boolean onTouch(MotionEvent event, MapFragmentBase mapView) {
		MapFragmentBase mapFragment = SynoVia.mapFragment;

		if (MapFragmentBase.inputLocked) {
			return false;
		}

		if (tracks.size() == 0) {
			return false;
		}

		return false;
	}

	@Override
	public void setOffset(int level) {
		zoom = level;

		// Zoom is always stored. The caches are dropped only after loading completes, so the next
		// drawOverlay projects every fix again at the new level.
		if (!TrackManager2.isLoaded()) {
			return;
		}
		if (!TrackManager2.loadComplete) {
			return;
		}

		for (AreaTrack t : tracks.values()) {
		t.screenPoints = new ArrayList<Point>();
		t.drawnCount = 0;
		t.paths.clear();
		}
	}
	
/**
 * A new area id creates its AreaTrack and copies the matching Track's state into areaType,
 * searching under a lock on TrackManager2.tracks. If no Track matches, reading t.state throws and
 * the catch drops this fix. The empty AreaTrack then stays in the map with areaType 0, and later
 * fixes for that id skip the lookup.
 */
public void addFix(long areaId, TrackPoint geoPoint) {

try {
		if (tracks.get(areaId) == null) {
			tracks.put(areaId, new AreaTrack(areaId));

			// to draw playground & excluded area differently
			AreaTrack aTrack = tracks.get(areaId);
			
			Track t = null;
			if (TrackManager2.tracks != null)
			{
			synchronized(TrackManager2.tracks) {
			   	for (Track tr : TrackManager2.tracks) {
			   		if (tr.id == areaId) {
			   			t = tr;
			   			break;
			   		}
			   	}
			}
			}
		   	
		   	aTrack.areaType = t.state;
		}

		// Degrees are scaled to integer microdegrees, so latitude 52.123456 becomes 52123456.
		// Altitude is truncated to whole units.
		tracks.get(areaId).fixes.add(new GeoPointE6((int) (geoPoint.latitude * 1e6),
				(int) (geoPoint.longitude * 1e6), (int) (geoPoint.altitude)));
	} catch (Exception e) {
		// Ignore
}
	}

	@Override
	public void getPrefs() {
		// Only type 2 overlays read the area visibility, selection and transparency settings.
		if (type == 2) {

			showTracks = AppSettings.isAreaVisible(SynoVia
					.getAppContext());
			showSelected = AppSettings.isAreaSingleVisible(SynoVia
					.getAppContext());

			selectedAreaId = PreferenceManager.getDefaultSharedPreferences(
					SynoVia.getAppContext()).getLong(
					"lastareaid", -1);

			// The "areatrans" percentage is scaled to 0 to 255 and truncated. The default of 50
			// gives an alpha of 127.
			alpha = (int) (PreferenceManager.getDefaultSharedPreferences(
					SynoVia.getAppContext()).getInt("areatrans", 50) * 2.55);
			yellowPaint.setAlpha(alpha);
			redPaint.setAlpha(alpha);
			greenPaint.setAlpha(alpha);
		}

		zoom = AppSettings.getZoomLevel(SynoVia.getAppContext());
		AppSettings.getZoomLevelLimit(SynoVia.getAppContext());
	}

	/**
	 * True as soon as any track has at least two fixes, which is enough for a line.
	 */
	public boolean getDrawablePoints() {
		for (AreaTrack areaTrack : tracks.values()) {
			if (areaTrack.fixes.size() >= 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Total number of fixes across all tracks.
	 */
	public int getNumberOfPoints() {
		int ret = 0;
		for (AreaTrack areaTrack : tracks.values()) {
			ret += areaTrack.fixes.size();
		}
		return ret;
	}
}
