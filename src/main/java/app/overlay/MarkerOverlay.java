/*
 * Draws point markers over the map and hit-tests taps on them. The constructor starts
 * MarkerIconLoader, which fills markerIcon, and drawOverlay and onTouch do nothing until it is
 * set. drawOverlay projects every item once into its cached screenPos. On later frames it only
 * shifts all cached positions by how far the first item has moved. setOffset, a new projection or
 * a change in list size forces a full reprojection by making referenceIndex differ from the item
 * count, and onTouch reprojects each item afresh and hands the first hit to the fragment reached
 * through the listener.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;

import java.util.concurrent.CopyOnWriteArrayList;

import app.track.MapManager;
import app.track.PointInfo;

import app.settings.AppSettings;
import app.geo.GeoPoint;
import geo.projection.Projection;

public class MarkerOverlay<T extends PointInfo> extends BaseOverlay {

    public interface MarkerClickListener<T> {
    }

    public int rotation;
    public int zoom;
    public boolean visible;

    /**
     * drawOverlay may swap this for MapManager.listeners when the two sizes differ.
     */
    public CopyOnWriteArrayList<PointInfo> items = null;
    
    /**
     * Written by MarkerIconLoader on its thread; it is the fallback icon in drawMarker and gives
     * the size of every hit box in onTouch.
     */
    public Bitmap markerIcon;
    
    public final Paint paint = new Paint();
    public MarkerClickListener<PointInfo> listener;

    /**
     * Markers are drawn and clickable only while zoom is above this; getPrefs lowers it to 10.
     */
    public int minZoom = 12;
    
    public Projection projection;
    
    /**
     * referenceItem is the first item of the last full projection pass, and its cached position is
     * compared with a fresh projection to get the per-frame shift.
     */
    public PointInfo referenceItem = null;
    /**
     * Counts items projected in the last full pass; while it equals items.size() the cached
     * screenPos values are reused.
     */
    public int referenceIndex = 0;
    public Point origin = null;
    public Point firstPoint = null;



    public MarkerOverlay(Context context, CopyOnWriteArrayList<PointInfo> data, MarkerClickListener<PointInfo> listener) {
        super(context);
        items = data;

        MarkerIconLoader iconLoader = new MarkerIconLoader(this, context);
        iconLoader.start();
        this.listener = listener;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xffff0000);
        paint.setStrokeWidth(1);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(18);


        getPrefs();

    }


    @Override
    public void drawOverlay(Canvas canvas, View mapView) {
        if (!visible) {
            return;
        }
        if (MapFragmentBase.getMapMode() != 19 && MapFragmentBase.getMapMode() != 20) {
            return;
        }
        if (markerIcon == null) {
            return;
        }
        // skip drawing while the map view is in touch mode 2
        if (mapView instanceof MapView) {
            if (((MapView) mapView).touchMode == 2) {
                return;
            }
        }
        if (MapManager.listeners==null) {
            return;
        }
        if (items==null) {
        	return;
        }
        // On a size mismatch the shared MapManager.listeners list is adopted; referenceIndex still
        // holds the old count, so the block below then reprojects everything.
        if (items.size()!=MapManager.listeners.size()) {
        	items = MapManager.listeners;
        }
        if (items.size()==0) {
        	return;
        }
        if (zoom <= minZoom) {
        	return;
        }
        
        long t1= System.currentTimeMillis();
		// A different projection object invalidates the cache; a null projection or one with zero
		// height ends the frame.
		if (projection != SynoVia.mapFragment.getProjection()) {
		    projection = SynoVia.mapFragment.getProjection();
			if (projection == null) {
			    return;
			}
			if (projection.getHeight() == 0) {
				return;
			}
			referenceIndex = 0;
		}
		
		Point sc = SynoVia.mapFragment.getScreenCoords();
		// Screen coords of (0,0) are treated as not yet known, and nothing is drawn.
		if (sc.x == 0 && sc.y == 0) {
			return;
		}

        origin = projection.locationToPoint(new GeoPoint(SynoVia.getNavData()), zoom, sc, origin);
        if (origin == null) {
            return;
        }

            // screen positions are recomputed after a projection, zoom or item count change
            if (referenceIndex != items.size()) {
                referenceIndex = 0;
                // An exception partway leaves referenceIndex below items.size(), so the next frame
                // retries the whole pass.
                try {
                   
                    for (PointInfo item : items) {
                        item.screenPos = projection.locationToPoint(item.toLatLng(), zoom, sc, item.screenPos);
                        if (referenceIndex == 0) {
                            referenceItem = item;
                        }
                        referenceIndex++;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            
            firstPoint = projection.locationToPoint(this.items.get(0).toLatLng(), zoom, sc, firstPoint);
        
            // shift every cached position by the movement of the first item
            Point diffP = new Point(firstPoint.x - referenceItem.screenPos.x, firstPoint.y - referenceItem.screenPos.y);

                try {
                    for (PointInfo item : this.items) {
                        item.screenPos.offset(diffP.x, diffP.y);
                        
                        // Items with a geoObject use its icon, and drawMarker swaps a null icon
                        // for markerIcon.
                        drawMarker(canvas, item.geoObject==null ? markerIcon : item.geoObject.getIcon(), item.screenPos);

                    }
                    
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                
        long t2= System.currentTimeMillis();
    }

     
    @Override
    public void drawExtras(Canvas canvas, View mapView) {
    }

    @Override
    public boolean onTouch(MotionEvent event, MapFragmentBase mapFragment) {

        // Returns false untouched when input is locked, the overlay is hidden or empty, markerIcon
        // is unset, or the map mode is neither 19 nor 20.
        if (MapFragmentBase.inputLocked || !visible || items==null || items.size()==0 || markerIcon == null
                || (MapFragmentBase.getMapMode() != 19 && MapFragmentBase.getMapMode() != 20)) {
            return false;
        }
        boolean clicked = false;
        Projection projection = mapFragment.getProjection();
        int x = (int) event.getX();
        int y = (int) event.getY();
        int width = markerIcon.getWidth();
        int height = markerIcon.getHeight();

        Rect r = new Rect();
        Point sc = mapFragment.getScreenCoords();
        for (PointInfo markerItem : items) {
            // Positions are projected here instead of read from screenPos; each hit box is
            // markerIcon-sized and centred on the projected point.
            Point p = projection.locationToPoint(markerItem.toLatLng(), zoom, sc, null);
            int left = p.x - width / 2;
            int top = p.y - height / 2;
            r.set(left, top, left + width, top + height);

            if (r.contains(x, y))  {
                if (zoom > minZoom) {
                	if (listener != null) {
						((MapFragmentBase.GeoObjectClickListener) listener).fragment.loadGeoObjectInfo(markerItem);
                    	clicked = true;
                	}
                }
                // Only the first handled hit stops the scan; a hit at or below minZoom or with no
                // listener keeps scanning and can end in false.
                if (clicked) {
                    break;
                }
            }
        }
        if (clicked) return true;
        return false;
    }

        
    @Override
    public void setOffset(int zoom) {
        this.zoom= zoom;
        // Forces the next draw to reproject every item at the new zoom.
        referenceIndex = 0;
    }

    

    

    // the icon is anchored at its bottom centre
    public void drawMarker(Canvas canvas, Bitmap icon, Point point) {
    	Bitmap use_icon = icon==null ? markerIcon : icon;
        int width =  use_icon.getWidth();
        int height = use_icon.getHeight();
        // Example: a 32x48 icon at (100,200) gets left 84 and top 152, so its bottom edge sits on
        // the point.
        int left = point.x - width / 2;
        int top = point.y - height;

        canvas.save();
        // The canvas turns 360 minus rotation degrees about the anchor, and restore keeps the turn
        // out of later drawing.
        canvas.rotate(360-( rotation), point.x, point.y);
        canvas.drawBitmap(use_icon, left, top, paint);
        canvas.restore();
    }

	@Override
	public void getPrefs() {
        // Overrides the field initialiser of 12; zoom is seeded from saved settings, and the
        // overlay is always made visible.
        minZoom = 10;
        int zoomLimit = AppSettings.getZoomLevelLimit(SynoVia.getAppContext());
        zoom = AppSettings.getZoomLevel(SynoVia.getAppContext());
        visible = true;

    }

    @Override
    public void setRotation(float r) {
        // Fractional degrees are truncated.
        rotation = (int) r;
    }


    
}
