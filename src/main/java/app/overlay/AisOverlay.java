/*
 * Draws one bitmap per tracked target on the map and lets a tap on an icon select that target. The
 * constructor starts an IconLoader thread, stores the shared target map and listener, and reads
 * zoom and visibility from the settings. drawOverlay projects every target into its stored
 * screenPoint only when the target count changes. Between those, it shifts the stored points by
 * how far the first target's projection has moved. It also drops targets not updated for a minute.
 * setOffset changes the zoom and forces a full projection again, while onTouch hit-tests freshly
 * projected icon rectangles.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.MapFragmentBase.MapFragmentListener;
import de.dortetia.synovia.display.views.MapView;

import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;

import app.geo.GeoPoint;
import app.gps.TargetRegistry;
import geo.projection.Projection;
import app.settings.AppSettings;
import app.track.AircraftInfo;
import app.track.NvDataManager;
import app.track.TrackingHub;
import app.track.TrafficTarget;

// Draws the icons of the tracked targets on a map overlay.
public class AisOverlay<T extends AircraftInfo> extends BaseOverlay {

	public interface TargetListener<T> {}

	public final Paint _paint = new Paint();
	/**
	 * Map keyed by String, supplied by the caller and iterated by both drawing and touch handling;
	 * its size is compared with _projTargetsNum to decide when every target must be projected
	 * again.
	 */
	public ConcurrentSkipListMap<String, AircraftInfo> _targets = null;

	/**
	 * Targets are drawn and selectable only while _zoom is strictly greater than this, so with the
	 * default 5 a zoom of 5 hides them and 6 shows them.
	 */
	public int _minZoom = 5;
	public TargetListener<AircraftInfo> _listener;
	public int _zoom;
	public int _rotationDegrees;
	public boolean _enabled;
	
	public int _iconWidth;
	public int _iconHeight;
	public Bitmap _icon;
	public Projection _projection;

	/**
	 * _firstTarget and _projTargetsNum hold the first target and the count from the last full
	 * projection; a count of 0 forces the next draw to project every target again.
	 */
	public AircraftInfo _firstTarget = null;
	public int _projTargetsNum = 0;
	/**
	 * Both points are passed back into locationToPoint as reusable output points from one frame to
	 * the next.
	 */
	public Point _ptCanvasCenter = null;
	public Point _ptCanvasOrigin = null;
	
	public AisOverlay(Context context, ConcurrentSkipListMap<String, AircraftInfo> targets, TargetListener<AircraftInfo> listener) {
		super(context);

		// launch an icon loader thread
		IconLoader loader = new IconLoader(this, context);
		loader.start();
		
		_listener = listener;
		_targets = targets;
		
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeJoin(Paint.Join.ROUND);
		_paint.setColor(Color.RED);
		_paint.setStrokeWidth(1.0f);
		
		Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(18.f);
		
		getPrefs();
		Handler handler = NvDataManager.handler;
	}

	@Override
	public void setRotation (float fDegrees) {
		// The fractional part is dropped, so 45.9 degrees is stored as 45.
		_rotationDegrees = (int) fDegrees;
	}	

	// draws the target icons, projecting the targets again when their number has changed
	@Override
	public void drawOverlay(Canvas canvas, View view) {
		if (!_enabled) return;

		MapFragmentBase mapFragment = SynoVia.mapFragment;
		
		// only drawn in the normal map mode
		if (mapFragment.getMapMode() != 0) return;
		if (_icon==null) return;
		if (_targets==null || _targets.size()==0) return;
		
		// don't draw targets at low zoom levels or while the map is touched with two fingers
		if (_zoom<= _minZoom) {
			return;
		}
		if ((view instanceof MapView) && ((MapView) view).touchMode == 2) {
			return;
		}
		
		long msStart = System.currentTimeMillis();
		
		// The projection is fetched anew each frame; the checks below abandon the frame when it is
		// absent or has zero height.
		_projection = mapFragment.getProjection();
		
		if (_projection == null) return;
		if (_projection.getHeight()==0) return;
		
		Point canvasOrigin = mapFragment.getScreenCoords();
		// A screen origin of exactly (0,0) is treated as not yet available, so nothing is drawn.
		if (canvasOrigin.x ==0 && canvasOrigin.y==0) return;

		GeoPoint navDataLtg = new GeoPoint(SynoVia.getNavData());
		// The navigation position is projected here, but its result only serves the null check
		// below that abandons the frame.
		_ptCanvasCenter = _projection.locationToPoint(navDataLtg, _zoom, canvasOrigin, _ptCanvasCenter); 
		
		if (_ptCanvasCenter==null) {
			return;
		}
		
		// A full projection happens only when the target count differs from the last projected
		// count, writing each result into the target's screenPoint; otherwise the stored points
		// are moved by one shared offset further down.
		if (_projTargetsNum != _targets.size()) {
			_projTargetsNum = 0;
			try {
				for (AircraftInfo aircraft : _targets.values()) {
					aircraft.screenPoint = _projection.locationToPoint(aircraft.toLatLng(), _zoom, canvasOrigin, aircraft.screenPoint);

					if (_projTargetsNum == 0) {
						_firstTarget = aircraft; // reference point
					}
					_projTargetsNum++;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		Iterator<AircraftInfo> targetIterator = _targets.values().iterator();
		// The first target in the map's key order is projected anew to measure how far the map has
		// moved since the stored points were computed.
		AircraftInfo refObject = targetIterator.hasNext() ? targetIterator.next() : null;

		// Example: a stored first point of (100,200) and a new projection of (130,190) give an
		// offset of (30,-10), added to every drawn point; because offset writes into screenPoint,
		// the next frame measures only the movement since this one.
		_ptCanvasOrigin = _projection.locationToPoint(refObject.toLatLng(), _zoom, canvasOrigin, _ptCanvasOrigin);

		// offset between the current projection of the reference target and the stored target points
		Point refOffset = new Point(_ptCanvasOrigin.x - _firstTarget.screenPoint.x, _ptCanvasOrigin.y - _firstTarget.screenPoint.y);

		canvas.getClipBounds();

		try {
			for (AircraftInfo aircraft : _targets.values()) {
				// Targets with a timestamp of 0 are neither drawn nor removed; those older than
				// 60000 ms are removed from TrackingHub.targets and the TargetRegistry instead of
				// being drawn.
				if (aircraft.timestamp == 0) continue;
				else if ((System.currentTimeMillis() - aircraft.timestamp) > 60000) { 
					// remove targets not updated for a minute
					if (TargetRegistry.selectedTarget!=null && aircraft.icao==TargetRegistry.selectedTarget.label) TargetRegistry.selectedTarget = null;
					String icao = aircraft.icao;
					TrackingHub.targets.remove(icao);
					TargetRegistry.removeTarget(TrackingHub.context, icao);
				}
				else {
					aircraft.screenPoint.offset(refOffset.x, refOffset.y);
					drawIcon (canvas, _icon, aircraft.screenPoint, aircraft.heading);
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		long msEnd = System.currentTimeMillis();
	}

	@Override
	public void drawExtras(Canvas canvas, View view) {
	}

	@Override
	public boolean onTouch(MotionEvent event, MapFragmentBase mapFragment) {
		// Touches are not handled, and false is returned, while map input is locked, the overlay
		// is hidden, there are no targets or the icon bitmap has not been set.
		if (SynoVia.mapFragment.inputLocked) return false;
		if (!_enabled) return false;
		if (_targets.size()==0) return false;
		if (_icon==null) return false;
			
		boolean actionTaken = false;
		Projection projection = mapFragment.getProjection();
		int touchX = (int) event.getX();
		int touchY = (int) event.getY();
		final int iconWidth = _icon.getWidth();
		final int iconHeight = _icon.getHeight();

		Rect r = new Rect();
		Point canvasOrigin = mapFragment.getScreenCoords();

		Iterator<AircraftInfo> it = _targets.values().iterator();

		while (it.hasNext()) {
			AircraftInfo aircraft = it.next();
			// Each target is projected afresh into a new point, so hit-testing does not rely on
			// the screenPoint values that drawing shifts.
			Point ptIcon = projection.locationToPoint(aircraft.toLatLng(), _zoom, canvasOrigin, null);
			int left = ptIcon.x - iconWidth/2;
			int top = ptIcon.y - iconHeight/2;
			int right = left + iconWidth;
			int bottom = top + iconHeight;
			// The hit box is the icon's size centred on the target; a 32x32 icon at (200,150)
			// covers x 184 to 216 and y 134 to 166.
			r.set(left, top, right, bottom);

			if (!r.contains(touchX, touchY)) {
				continue;
			}

			// Only the first hit is acted on, and only above the minimum zoom with a listener set:
			// it sets the map's centre type to 7, stores a new TrafficTarget labelled with the
			// target's icao as the selected target, opens the info dialog and ends the search.
			if (_zoom > _minZoom && _listener!=null) {
				TargetListener<AircraftInfo> fragmentListener = (MapFragmentListener) _listener;
				MapFragmentBase.setCenterType(7);
				TrafficTarget target = new TrafficTarget();
				target.label = aircraft.icao;
				TargetRegistry.selectedTarget = target;
				MapFragmentBase.showNavInfoDialog(aircraft);
				
				actionTaken = true;
				break;
			}
		}
		
		return actionTaken;
	}

	// draws the icon centered on the point, rotated by the heading against the map rotation
	public void drawIcon(Canvas canvas, Bitmap bitmap, Point point, float heading) {
		// A null bitmap falls back to _icon, while centring uses _iconWidth and _iconHeight rather
		// than the drawn bitmap's own size.
		Bitmap icon = bitmap == null ? _icon : bitmap;
		int left = point.x - _iconWidth / 2;
		int top = point.y - _iconHeight / 2;
		canvas.save();
		// The canvas turns around the icon centre by heading minus map rotation; heading 90 with
		// map rotation 30 gives 420, the same as 60 degrees, and save/restore keep this rotation
		// from reaching later drawing.
		canvas.rotate(heading + 360.0f - _rotationDegrees, point.x, point.y);
		canvas.drawBitmap(icon, left, top, _paint);
		canvas.restore();
	}

	@Override
	public void setOffset(int offset) {
		// The passed value becomes the zoom level, and resetting the count makes the next draw
		// project every target again.
		_zoom = offset;
		_projTargetsNum = 0;
	}

	@Override
	public void getPrefs() {
		// Reads zoom and visibility from the app settings; the constructor calls this once.
		_zoom = AppSettings.getZoomLevel(SynoVia.getAppContext());
		_enabled = AppSettings.isAisVisible(SynoVia.getAppContext());
	}

}
