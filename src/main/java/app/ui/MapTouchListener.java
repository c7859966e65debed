/*
 * Turns raw touches on the map into pan, pinch-scale and two-finger rotation.
 * MapFragmentBase.mapPanState carries the gesture from one event to the next. ACTION_DOWN sets it
 * to 1 (pan), a second pointer more than 10 px from the first sets 2 (scale), and ACTION_UP resets
 * it to 0 and commits the new center to the map engine. Events not consumed earlier go to the
 * overlay handler and then to the fragment's gestureDetector.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

import app.dock.DockView;
import app.geo.GeoPoint;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;

public class MapTouchListener implements View.OnTouchListener {
	public final BrinotorMapFragment mapFragment;
	public final NMSMapView mapView;

	public MapTouchListener(BrinotorMapFragment mapFragment, NMSMapView nmsMapView) {
		this.mapFragment = mapFragment;
		this.mapView = nmsMapView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		// Drag
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			MapFragmentBase.mapPanState = 1;
			// touchStart holds the down X and savedZoom holds the down Y; pan offsets are measured
			// from these two values.
			mapFragment.touchStart = (int) motionEvent.getX();

			mapFragment.savedZoom = (int) motionEvent.getY();
		}
		// Second finger down: start of a pinch or rotate gesture
		if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {

			// Both pointers are needed to measure the start distance. POINTER_DOWN is tested with
			// getActionMasked because getAction also carries the pointer index for that event.
			if (motionEvent.getPointerCount() < 2) {
				return false;
			}
			mapFragment.startX0 = motionEvent.getX(0);
			mapFragment.startY0 = motionEvent.getY(0);
			mapFragment.startX1 = motionEvent.getX(1);
			mapFragment.startY1 = motionEvent.getY(1);
			float dist = (float) Math.sqrt((mapFragment.startX0 - mapFragment.startX1)
					* (mapFragment.startX0 - mapFragment.startX1) + (mapFragment.startY0 - mapFragment.startY1)
					* (mapFragment.startY0 - mapFragment.startY1));
			mapFragment.startDistance = dist;
			// Fingers 10 px apart or closer leave the state unchanged, so scaling starts only from
			// a measurable distance.
			if (dist > 10) {
				MapFragmentBase.mapPanState = 2;
			}
			mapFragment.startRotation = MapFragmentBase.rotationAngle;

			return true;
		}
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (MapFragmentBase.mapPanState == 1) // pan
			{
				NMSLocationCoordinate2D loc = mapView.getCamera().getTarget();
				// With the fixed 0 degree angle, sin is 0 and cos is 1, so panX = x - touchStart
				// and panY = y - savedZoom. A touch down at (100,200) that moves to (130,190)
				// gives panX 30 and panY -10.
				mapFragment.panX = (int) (Math.sin(Math.toRadians(0.0)) * (motionEvent.getY() - mapFragment.savedZoom)) + (int) (Math.cos(Math.toRadians(0.0))
						* (motionEvent.getX() - mapFragment.touchStart));
				mapFragment.panY = (int) (Math.cos(Math.toRadians(0.0)) * (motionEvent.getY() - mapFragment.savedZoom)) - (int) (Math.sin(Math.toRadians(0.0))
						* (motionEvent.getX() - mapFragment.touchStart));
				// In map mode 0, a move under 4 dp on both axes counts as finger jitter and goes
				// to the gesture detector instead of panning.
				if ((MapFragmentBase.getMapMode() == 0) && (Math.abs(mapFragment.panX) < 4 * Resources.getSystem().getDisplayMetrics().density)
						&& (Math.abs(mapFragment.panY) < 4 * Resources.getSystem().getDisplayMetrics().density)) {
					return mapFragment.gestureDetector.onTouchEvent(motionEvent);
				}
				if (MapFragmentBase.getCenterType() != 7) {
					MapFragmentBase.setCenterType(7); // map enters drag mode
					MapFragmentBase.setModeIcon(MapFragmentBase.getCenterType());
				}

				Point pt = mapFragment.getViewCenter();
				NMSLocationCoordinate2D coord = mapView.coordinateForPoint(pt);

				mapFragment.mapEngine.setPanOffset(mapFragment.panX, mapFragment.panY);
				GeoPoint currentCenter = mapFragment.getProjection().screenToLatLon(pt.x, pt.y);
				// Longitudes past 180 degrees are wrapped back into range: 190000000 micro-degrees
				// becomes -170000000.
				if (currentCenter.longitudeE6 > 180000000) {
					currentCenter.latitudeE6 = currentCenter.latitudeE6;
					currentCenter.longitudeE6 = currentCenter.longitudeE6 - 360000000;
				}
				int test = mapFragment.panX;
				if(coord!=null)
				{
					coord.toString();
				}
				currentCenter.toString();
				DockView.updatePosition(currentCenter);
				MapFragmentBase.resetRotation();
			} else if (MapFragmentBase.mapPanState == 2) // scale
			{
				if (motionEvent.getPointerCount() > 1) {
					mapFragment.moveX0 = motionEvent.getX(0);
					mapFragment.moveY0 = motionEvent.getY(0);
					mapFragment.moveX1 = motionEvent.getX(1);
					mapFragment.moveY1 = motionEvent.getY(1);
					float dist = (float) Math.sqrt((mapFragment.moveX0 - mapFragment.moveX1)
							* (mapFragment.moveX0 - mapFragment.moveX1) + (mapFragment.moveY0 - mapFragment.moveY1)
							* (mapFragment.moveY0 - mapFragment.moveY1));
					if (dist > 10) {
						// The scale is the current finger distance over the starting distance.
						// Outside 0.5 to 2 the move is consumed without rotating.
						mapFragment.mapScale = dist / mapFragment.startDistance;
						if ((mapFragment.mapScale < 0.5) || (mapFragment.mapScale > 2)) {
							return true;
						}
						if (SynoVia.mapFragment.compassMode == 3) {
							// In compass mode 3 the rotation is the start angle of the finger line
							// minus the current one, in degrees, folded into -180 to 180. If the
							// line turns from 0 to 30 degrees, the map angle becomes startRotation
							// - 30.
							float current_angle = (float) Math.toDegrees((float) Math.atan2(mapFragment.startY1 - mapFragment.startY0,
									mapFragment.startX1 - mapFragment.startX0)
									- (float) Math.atan2(mapFragment.moveY1 - mapFragment.moveY0, mapFragment.moveX1 - mapFragment.moveX0))
									% 360;
							if (current_angle < -180.f) {
								current_angle += 360.f;
							}
							if (current_angle > 180.f) {
								current_angle -= 360.f;
							}
							MapFragmentBase.rotationAngle = mapFragment.startRotation + current_angle;
						}
					}
					return true;
				}
			}
		} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			// The map point now under the view center becomes the committed center, stored in
			// micro-degrees: 52.5 becomes 52500000.
			NMSLocationCoordinate2D coord = mapView.coordinateForPoint(mapFragment.getViewCenter());
			MapFragmentBase.mapPanState = 0;
			mapFragment.panX = 0;
			mapFragment.panY = 0;
			mapFragment.mapEngine.setPanOffset(0, 0);
			MapFragmentBase.mapLatE6 = (int) (1e6 * coord.getLatitude());
			MapFragmentBase.mapLonE6 = (int) (1e6 * coord.getLongitude());
			mapFragment.center.setLatitude(coord.getLatitude());
			mapFragment.center.setLongitude(coord.getLongitude());
			mapFragment.mapEngine.setCenterAndZoom(MapFragmentBase.mapLatE6, MapFragmentBase.mapLonE6, mapFragment.zoomLevel);
		}

		// If the overlay consumes the touch, the pan state and offset are cleared and the event
		// goes no further.
		if (mapFragment.overlayHandler != null) {
			boolean handled = mapFragment.overlayHandler.onMapTouch(motionEvent, null);
			if (handled) {
				MapFragmentBase.mapPanState = 0;
				mapFragment.panX = 0;
				mapFragment.panY = 0;
				mapFragment.mapEngine.setPanOffset(0, 0);
				return true;
			}
		}

		return mapFragment.gestureDetector.onTouchEvent(motionEvent);

	}

}
