/*
 * Lets the user edit the current route over the map. The route's points are loaded into a model
 * that keeps geographic and screen copies of each point in parallel lists, projects them to pixels
 * and draws them with a selection marker and a direction arrow. Touches select, drag or extend the
 * route at either end. Overlay buttons insert, delete, move (via the map center), save or close.
 * drawnCount and screenPoints cache the projection and must be reset whenever the lists lose index
 * alignment or the projection changes; anchor is the cached first point used to shift that cache
 * each frame.
 */
package app.export;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.sailtimer.R;

import app.dock.PaintStrokeUtils;
import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.settings.AppSettings;
import app.track.ProgressMathHigh;
import app.track.ProgressMathLow;
import app.track.RangeMapper;
import app.track.RouteManager;
import app.track.Track;
import app.track.TrackPoint;
import app.track.TrackRecorder;
import app.track.TrackSegmentRef;
import geo.projection.Projection;

import java.util.ArrayList;

/**
 * A map overlay that draws the route itself in onDraw and also owns a separate inflated button
 * panel, whose visibility setVisibility controls.
 */
public class RouteEditor extends AbstractMapOverlay {

    /**
     * Three index-aligned lists describe the same route: index i in trackPoints, waypoints and
     * screenPoints must refer to the same point, so every edit has to touch all of them or reset
     * the screen cache.
     */
    public static class RouteModel {
        /**
         * Coordinates stored as integer microdegrees; these are the values that are projected,
         * measured and saved.
         */
        public ArrayList<app.geo.TrackPoint> trackPoints = new ArrayList<>();
        public ArrayList<TrackPoint> waypoints = new ArrayList<>();
        /**
         * Pixel positions cached by drawMarker. They are shifted in place each frame rather than
         * reprojected.
         */
        public ArrayList<Point> screenPoints = new ArrayList<>();
        /**
         * Normally the same Point object as screenPoints.get(0), so shifting the list also moves
         * the anchor.
         */
        public Point anchor = new Point();
        public float strokeWidth = 3;
        public int color = Color.RED;
        public Paint paint = new Paint();

        public RouteModel() {
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(128);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
        }

        /**
         * Writes the location into both geographic lists; dividing by 1E6 turns microdegrees into
         * degrees, e.g. 52500000 becomes 52.5. The index must be valid in both lists.
         */
        public void movePoint(int selectedIndex, GeoPoint location) {
            trackPoints.get(selectedIndex).latitudeE6 = location.latitudeE6;
            trackPoints.get(selectedIndex).longitudeE6 = location.longitudeE6;
            waypoints.get(selectedIndex).latitude = location.latitudeE6 / 1E6;
            waypoints.get(selectedIndex).longitude = location.longitudeE6 / 1E6;
        }

        /**
         * Adds the point to both geographic lists with altitude 0 but not to screenPoints. Callers
         * either add a screen point themselves or clear the screen cache and drawnCount so that
         * the next draw reprojects everything.
         */
        public void insertPoint(int selectedIndex, GeoPoint location) {
            trackPoints.add(selectedIndex, new app.geo.TrackPoint(location.latitudeE6, location.longitudeE6, 0));
            TrackPoint npoint = new TrackPoint();
            npoint.latitude = location.latitudeE6 / 1E6;
            npoint.longitude = location.longitudeE6 / 1E6;
            waypoints.add(selectedIndex, npoint);

        }
    }

    /**
     * Half of the projection's width and height, set in drawMarker and used by toScreen and by the
     * add-mode center lookup.
     */
    public int originX;
    public int originY;
    public MapFragmentBase mapFragment;

    public View overlayView;

    public TextView distanceText;
    public TextView areaText;

    public RouteModel route = new RouteModel();
    public Paint pointPaint;
    public Paint linePaint;
    public Paint dashPaint;
    public Paint circlePaint;
    public Path arrowPath = new Path();
    /**
     * Half of this view's width and height, refreshed together with the origin whenever zoom or
     * scale changes.
     */
    public int halfWidth;
    public int halfHeight;
    /**
     * Base radius in dp, multiplied by the display density in the constructor; a density of 2.0
     * gives 60 pixels.
     */
    public int touchRadius = 30;
    public double scale;
    public Projection projection;
    public Point screenOffset;
    public Point firstScreen;
    public app.geo.TrackPoint currentPoint;
    /**
     * Number of trackPoints already projected into screenPoints; drawMarker only projects indices
     * from here on, and 0 forces a full reprojection.
     */
    public int drawnCount;
    public boolean dragging = false;
    /**
     * Stays -1 until drawMarker loads a route and selects point 0; the touch and button handlers
     * index the lists with it.
     */
    public int selectedIndex = -1;
    public Point prevScreen = new Point();
    public int zoom = 0;
    /**
     * Move mode: the selected point is pinned to the view center while the map is panned
     * underneath, and it is committed when the move button is pressed again.
     */
    public boolean addMode = false;

    public ImageView moveButton;
    public MapFragmentBase mapView;


    /**
     * Compares squared distances, so no square root is needed; a point exactly on the circle
     * counts as outside.
     */
    public final boolean isWithin(float x, float y, float x_center, float y_center, float circleRadius) {
        return Math.pow(x - x_center, 2) + Math.pow(y - y_center, 2) < Math.pow(circleRadius, 2);
    }

    /**
     * Maps a view pixel into projection pixels around the origin: x = originX - halfWidth/scale +
     * p.x/scale. With originX 500, halfWidth 500, scale 2 and p.x 300 this gives 500 - 250 + 150 =
     * 400, truncated to int.
     */
    public final Point toScreen(Point p, Point reuse) {
        Point r = new Point();

        final double a = originX, b = halfWidth, s = scale;
        r.x = (int) (a - b / s + p.x / s);

        final double c = originY, d = halfHeight;
        r.y = (int) (c - d / s + p.y / s);
        return r;
    }

    /**
     * Sets the area label to the distance-format entry at the current unit index and refreshes the
     * distance readout; areaText must already be bound.
     */
    @Override
    public void getPrefs() {
        AppSettings.isShowBearing(SynoVia.getAppContext());
        areaText.setText(SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat)[MapFragmentBase.distanceUnit]);
        updateReadout();

    }

    public int[] buttonIds = new int[]{R.id.addPnt, R.id.savelinealwpt, R.id.removePnt};

    /**
     * Builds the paints and arrow shape, inflates the button panel, wires its handlers and adds it
     * to the parent. The text views are bound before getPrefs runs because getPrefs writes to
     * them.
     */
    public RouteEditor(Context context, MapFragmentBase mapFragment, ViewGroup parent) {
        super(context);
        this.mapFragment = mapFragment;
        pointPaint = new Paint();
        pointPaint.setColor(Color.RED);
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.STROKE);

        linePaint = PaintStrokeUtils.withStrokeWidth(pointPaint, 2f);
        linePaint.setColor(Color.RED);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        dashPaint = PaintStrokeUtils.withStrokeWidth(linePaint, 3f);
        dashPaint.setColor(Color.RED);
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(2);
        // Dash pattern of 5 pixels on and 5 off, starting 2 pixels into the pattern.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 2));

        circlePaint = new Paint();
        // ARGB colour: translucent red, used for the halo around the selected point.
        circlePaint.setColor(0x44ff0000);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circlePaint.setStrokeWidth(12);

        // Triangle with its tip at (0,16) and its base at y = -8, so it points along +y;
        // drawMarker rotates it by the segment angle minus 90 degrees so that the tip follows the
        // route direction.
        arrowPath.moveTo(0, 16);
        arrowPath.lineTo(-8, -8);
        arrowPath.lineTo(8, -8);
        arrowPath.close();

        Resources r = Resources.getSystem();
        // The compound assignment truncates the scaled value back to int.
        touchRadius *= r.getDisplayMetrics().density;
        mapView = SynoVia.mapFragment;

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.add_editroute_buttons, null);
        overlayView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rel_btn.setMargins(0, 0, 0, 0);
        rel_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ((ImageView) overlayView.findViewById(R.id.addPnt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves move mode first so the inserted point is not pinned to the view center.
                addMode = false;
                moveButton.setBackgroundColor(0);
                TrackPoint wp1 = route.waypoints.get(selectedIndex);
                // The neighbour is the next waypoint when the first point is selected and the
                // previous one otherwise, so the route needs at least two waypoints here.
                TrackPoint wp2 = (selectedIndex == 0) ? route.waypoints.get(selectedIndex + 1) : route.waypoints.get(selectedIndex - 1);

                // insertPoint leaves screenPoints alone, so the cache is dropped and the next draw
                // reprojects every point in the new order.
                drawnCount = 0;
                route.screenPoints.clear();

                // Each coordinate of the new point is derived from the two waypoints by
                // RangeMapper.mapRange.
                double myLat = RangeMapper.mapRange(wp2.latitude, wp1.latitude, 2.0, wp1.latitude);
                double myLon = RangeMapper.mapRange(wp2.longitude,wp1.longitude, 2.0, wp1.longitude);
                // Inserting at selectedIndex, or at 1 for the first point, places the new point
                // between the neighbour and the selected point. With selectedIndex 3 the new point
                // takes index 3 and becomes the selection; with 0 it lands at index 1 and point 0
                // stays selected.
                route.insertPoint((selectedIndex != 0) ? selectedIndex : 1, new GeoPoint(myLat, myLon));

                MapView view = MapFragmentBase.mapView;
                if (view != null) view.invalidate();
                updateReadout();
            }
        });
        ((ImageView) overlayView.findViewById(R.id.savelinealwpt)).setOnClickListener(new View.OnClickListener() {
                                                                                          @Override
                                                                                          public void onClick(View v) {

                                                                                              long trkid = (RouteManager.getCurrentRoute() != null) ? RouteManager.getCurrentRoute().id : -1L;
                                                                                              ArrayList<app.geo.TrackPoint> rtpoints = route.trackPoints;

                                                                                              // Only writes back when a current route with an id
                                                                                              // exists; the closing navigation below runs either
                                                                                              // way.
                                                                                              if (RouteManager.currentRoute != null && trkid != -1L) {
                                                                                                  // Copy the edited points into the current track
                                                                                                  TrackRecorder routeRecorder = new TrackRecorder(System.currentTimeMillis());
                                                                                                  // The track to overwrite is taken from the route
                                                                                                  // list by currentRouteIndex, and its old points are
                                                                                                  // cleared before the edited ones are added.
                                                                                                  Track t = RouteManager.routes.get((int) RouteManager.currentRouteIndex);
                                                                                                  t.points.clear();
                                                                                                  t.pointCount = 0;
                                                                                                  int tcnt = 0;
                                                                                                  // Each edited point is converted back to degrees and
                                                                                                  // fed both to the track and to a fresh recorder,
                                                                                                  // whose stats then supply distance and bounds.
                                                                                                  for (app.geo.TrackPoint tpnt : rtpoints) {
                                                                                                      TrackPoint piece = new TrackPoint();

                                                                                                      piece.latitude = tpnt.latitudeE6 / 1000000.0;
                                                                                                      piece.longitude = tpnt.longitudeE6 / 1000000.0;
                                                                                                      piece.altitude = tpnt.altitude;
                                                                                                      piece.altitudeValid = true;
                                                                                                      routeRecorder.addLocation(piece, System.currentTimeMillis());
                                                                                                      t.addPoint(piece);
                                                                                                      tcnt++;
                                                                                                  }
                                                                                                  // pointCount is set from the loop counter so it
                                                                                                  // equals the number of points just added.
                                                                                                  t.pointCount = tcnt;
                                                                                                  t.stats = routeRecorder.getStats();

                                                                                                  int idxlow = routeRecorder.getStats().getMaxLatitude();
                                                                                                  t.centerLat = ProgressMathLow.computeProgress(routeRecorder, routeRecorder.getStats().getMaxLatitude(), 2, idxlow);

                                                                                                  int idxhigh = routeRecorder.getStats().getMinLongitude();
                                                                                                  t.centerLon = ProgressMathHigh.computeProgress(routeRecorder, routeRecorder.getStats().getMaxLongitude(), 2, idxhigh);
                                                                                                  t.distance = routeRecorder.getStats().distance;

                                                                                                  // Points are saved before the track row is updated
                                                                                                  // with the new stats.
                                                                                                  RouteManager.routeDatabase.saveTrackPoints(t);
                                                                                                  RouteManager.routeDatabase.updateTrack(t);

                                                                                                  // Replaces the current route reference with the
                                                                                                  // rewritten track from its first segment and flags
                                                                                                  // the route display for a redraw.
                                                                                                  RouteManager.currentRoute = new TrackSegmentRef(t, 0);
                                                                                                  RouteManager.needsRedraw = true;
                                                                                                  RouteManager.routeUpdated = true;
                                                                                              }
                                                                                              // Resets the pending state and returns to the map,
                                                                                              // then hides the button panel.
                                                                                              SynoVia.gotoState = 0;
                                                                                              SynoVia.forwardToMap(10);
                                                                                              overlayView.setVisibility(View.INVISIBLE);
                                                                                              SynoVia.refreshDisplay();
                                                                                          }
                                                                                      }

        );
        ((ImageView) overlayView.findViewById(R.id.closelineal)).setOnClickListener(new View.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(View v) {
                                                                                            // Reopens the current route without writing the
                                                                                            // edited points back, then returns to the map and
                                                                                            // refreshes the map buttons.
                                                                                            RouteManager.openRoute(RouteManager.currentRouteIndex);
                                                                                            SynoVia.gotoState = 0;
                                                                                            SynoVia.forwardToMap(10);
                                                                                            overlayView.setVisibility(View.INVISIBLE);
                                                                                            mapFragment.updateButtons();

                                                                                        }
                                                                                    }

        );


        ((ImageView) overlayView.findViewById(R.id.removePnt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion only runs while more than two points remain, so the route never drops
                // below two points.
                if (route.screenPoints.size() > 2) {
                    addMode = false;
                    moveButton.setBackgroundColor(0x0);
                    // Removes the same index from all three lists to keep them aligned.
                    route.screenPoints.remove(selectedIndex);
                    route.trackPoints.remove(selectedIndex);
                    route.waypoints.remove(selectedIndex);

                    // After the first point is removed, the anchor must follow the new first
                    // screen point or the next frame would shift every point wrongly.
                    if (selectedIndex == 0) {
                        route.anchor = route.screenPoints.get(0);
                    }
                    // When the last point was removed, the selection steps back to stay in range;
                    // e.g. with 5 points and index 4 selected, the size becomes 4 and the
                    // selection becomes 3.
                    if (selectedIndex == route.screenPoints.size()) selectedIndex--;
                    MapView view = MapFragmentBase.mapView;
                    if (view != null) view.invalidate();
                    updateReadout();
                }
            }
        });
        moveButton = (ImageView) overlayView.findViewById(R.id.movePnt);
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Second press: commits the map center as the new position of the selected point
                // and ends move mode.
                if (addMode) {
                    addMode = false;
                    v.setBackgroundColor(0x0);
                    GeoPoint mapcenter = mapFragment.getMapCenter();
                    route.movePoint(selectedIndex, mapcenter);
                    // The geographic point changed, so the screen cache is dropped for a full
                    // reprojection, and the pan offset is reset.
                    route.screenPoints.clear();
                    drawnCount = 0;
                    projection.setPanOffset(0, 0);
                    MapView view = MapFragmentBase.mapView;
                    if (view != null) view.invalidate();
                } else {
                    // First press: highlights the button and centers the map on the selected point
                    // so the crosshair starts exactly on it.
                    addMode = true;
                    v.setBackgroundColor(0xff000000);
                    mapFragment.setMapCenterPoint(new GeoPoint(route.trackPoints.get(selectedIndex)));
                    MapView view = MapFragmentBase.mapView;
                    if (view != null) view.invalidate();
                }
                updateReadout();
            }
        }

        );

        distanceText = (TextView) overlayView.findViewById(R.id.add_wpt_dist);
        areaText = (TextView) overlayView.findViewById(R.id.add_area_dist_label);
        // The panel is placed at the right edge of the parent at its wrapped size.
        parent.addView(overlayView, rel_btn);
        overlayView.setVisibility(View.VISIBLE);
        getPrefs();
    }

    /**
     * Sums distanceTo over each consecutive pair and divides by 1000 before formatting in the
     * current unit. With fewer than two points the text is left unchanged.
     */
    @Override
    public void updateReadout() {
        // Guards calls that arrive before the constructor has bound the text views.
        if (distanceText == null) return;
        if (route != null && route.trackPoints.size() > 1) {
            double length = 0;
            GeoPoint p1 = new GeoPoint(route.trackPoints.get(0));
            for (int i = 1; i < route.trackPoints.size(); ++i) {
                GeoPoint p2 = new GeoPoint(route.trackPoints.get(i));
                length += p1.distanceTo(p2);
                // p1 is reused and moved to the current point, so each step measures one segment.
                p1.setFromFix(route.trackPoints.get(i));
            }
            distanceText.setText(GeoFormat.formatDistanceNumber((length / 1000), MapFragmentBase.distanceUnit));
        }
    }

    /**
     * Loads the route on first use, projects any uncached points, shifts the cache so that it
     * follows the map, then draws the points, the connecting lines and a direction arrow on the
     * first segment.
     */
    @Override
    public void drawMarker(Canvas canvas, View v) {
        // A new projection object invalidates every cached pixel position.
        if (projection != mapView.getProjection()) {
            drawnCount = 0;
            route.screenPoints.clear();
            projection = mapView.getProjection();
        }
        if (route != null) {
            // A zoom or scale change also invalidates the cache and refreshes the origin and
            // half-view sizes used by toScreen.
            if (zoom != mapView.getZoomScale() || scale != projection.getScale()) {
                drawnCount = 0;
                route.screenPoints.clear();
                originX = mapView.getProjection().getWidth() / 2;
                originY = mapView.getProjection().getHeight() / 2;
                halfWidth = v.getWidth() / 2;
                halfHeight = v.getHeight() / 2;
            }
        }

        // Stored after the comparison so that the next frame detects the next change.
        zoom = mapView.getZoomScale();
        scale = projection.getScale();
        Point coords = mapView.getScreenCoords();
        // check if we need to fetch the newest route points
        if (route.trackPoints.size() == 0 &&  RouteManager.getCurrentRoute() != null) {
            originX = mapView.getProjection().getWidth() / 2;
            originY = mapView.getProjection().getHeight() / 2;
            halfWidth = v.getWidth() / 2;
            halfHeight = v.getHeight() / 2;
            if (RouteManager.getCurrentRoute() == null)
                return;
            // Degrees are converted to microdegrees by truncation, e.g. 52.5 becomes 52500000. The
            // waypoints list holds the route's own point objects, not copies.
            for (TrackPoint rtpnt : RouteManager.getCurrentRoute().points) {
                app.geo.TrackPoint pnt = new app.geo.TrackPoint((int) (rtpnt.latitude * 1E6), (int) (rtpnt.longitude * 1E6), (int) rtpnt.altitude);
                route.trackPoints.add(pnt);
                route.waypoints.add(rtpnt);
            }
            // A freshly loaded route starts with its first point selected.
            if (route.trackPoints.size() > 0) {
                currentPoint = route.trackPoints.get(0);
                selectedIndex = 0;
                updateReadout();
            }
        }
        int routeLength = route.trackPoints.size();

        // only calculate the points we need to draw
        for (int i = drawnCount; i < routeLength; i++) {
            app.geo.TrackPoint point = route.trackPoints.get(i);

            Point p = projection.locationToPoint(new GeoPoint(point.latitudeE6, point.longitudeE6), zoom, coords, null);
            // The first projected point becomes the anchor, the same object as
            // screenPoints.get(0).
            if (drawnCount == 0)
                route.anchor = p;
            route.screenPoints.add(p);
            drawnCount++;
        }

        currentPoint = route.trackPoints.get(0);
        // The first point is reprojected every frame to see where it lies now.
        firstScreen = projection.locationToPoint(new GeoPoint(currentPoint.latitudeE6, currentPoint.longitudeE6), zoom, coords, firstScreen);

        // The difference between the first point's current projection and its cached anchor. With
        // the anchor at (100,100) and firstScreen at (110,95) the offset is (10,-5); because the
        // anchor is shifted in place together with the list, the next frame only sees movement
        // made after this one.
        screenOffset = new Point(firstScreen.x - route.anchor.x, firstScreen.y - route.anchor.y);

        Point mc = mapView.getViewCenter();
        for (int i = 0; i < route.screenPoints.size(); i++) {
            Point p = route.screenPoints.get(i);
            // Shifts the cached point in place, so the cache keeps tracking map pans without
            // reprojecting.
            p.offset(screenOffset.x, screenOffset.y);

            if (i == selectedIndex) {
                if (addMode) {
                    // In move mode the selected point is forced to the view center, and a circle
                    // with a crosshair marks it.
                    p.set(mc.x, mc.y);
                    canvas.drawCircle(mc.x,mc.y, touchRadius, pointPaint);
                    canvas.drawLine(mc.x - 4, mc.y, mc.x + 4, mc.y, pointPaint);
                    canvas.drawLine(mc.x, mc.y - 4, mc.x, mc.y + 4, pointPaint);
                } else {
                    // Integer division: with touchRadius 60 the dot has radius 20 and the halo 40.
                    canvas.drawCircle(p.x, p.y, touchRadius / 3, linePaint);
                    canvas.drawCircle(p.x, p.y, 2 * (touchRadius / 3), circlePaint);
                    // Endpoints get an outer ring of touchRadius. onMapTouch extends the route from
                    // a touch within twice that radius.
                    if (selectedIndex == 0 || selectedIndex == route.screenPoints.size() - 1) {
                        canvas.drawCircle(p.x, p.y, touchRadius, pointPaint);
                    }
                }

            } else {
                canvas.drawCircle(p.x, p.y, touchRadius / 3, linePaint);
            }

            if (i > 0) {
                // prevScreen holds the previous point after its shift, so each line joins two
                // consecutive shifted points.
                canvas.drawLine(prevScreen.x, prevScreen.y, p.x, p.y, linePaint);
                if (i == 1) {                                                        // draw a direction arrow on the first segment
                    double a = Math.atan2(p.y - prevScreen.y, p.x - prevScreen.x);
                    a = Math.toDegrees(a) - 90d;
                    // r is first the segment midpoint and then the point halfway from there to p,
                    // i.e. three quarters of the way along. From (0,0) to (100,0) that gives
                    // (50,0) and then (75,0); the angle atan2(0,100) = 0 becomes a rotation of -90
                    // degrees.
                    Point r = new Point((p.x + prevScreen.x) / 2, (p.y + prevScreen.y) / 2);
                    r.set((p.x + r.x) / 2, (p.y + r.y) / 2);
                    Path arrow = new Path(arrowPath);
                    arrow.offset(r.x, r.y);
                    canvas.save();
                    canvas.rotate((float) a, r.x, r.y);
                    canvas.drawPath(arrow, linePaint);
                    canvas.restore();
                }
            }
            prevScreen.set(p.x, p.y);
        }
    }

    /**
     * Returns true when the touch edits the route, and false to let the map pan.
     */
    @Override
    public boolean onMapTouch(MotionEvent ev, View v) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        Point t;
        // Nothing can be hit before drawMarker has projected the route.
        if (route.screenPoints.size() == 0) return false;
        // In move mode the map keeps every touch. Only the first point is updated here, moved to
        // the location under the projection origin while panning; other points are committed by
        // the move button.
        if (addMode) {
            if (selectedIndex == 0) {
                final int actionMask = ev.getAction() & MotionEvent.ACTION_MASK;
                if (actionMask == MotionEvent.ACTION_UP || actionMask == MotionEvent.ACTION_MOVE) {
                    Point coords = mapView.getScreenCoords();
                    // originX and originY are the projection's center, i.e. where the crosshair
                    // sits.
                    GeoPoint gc = projection.screenToLatLon(originX, originY);

                    route.movePoint(0,gc);
                    Point sc = projection.locationToPoint(gc, zoom, coords, null);

                    int pointOldX = route.screenPoints.get(0).x;
                    int pointOldY = route.screenPoints.get(0).y;
                    int deltaX = sc.x;

                    route.screenPoints.get(0).set(sc.x, sc.y);
                    // Screen point 0 and the anchor are set to the reprojected position so that
                    // drawMarker's offset stays consistent.
                    route.anchor = route.screenPoints.get(0);
                }
            }
            return false;
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A touch within touchRadius of the selected point starts dragging it.
                if (isWithin(x, y, route.screenPoints.get(selectedIndex).x, route.screenPoints.get(selectedIndex).y, touchRadius)) {
                    dragging = true;
                    return true;
                } else if ((selectedIndex == 0 || selectedIndex == route.screenPoints.size() - 1) && isWithin(x, y, route.screenPoints.get(selectedIndex).x, route.screenPoints.get(selectedIndex).y, touchRadius * 2)) {
                    // A touch in the ring between one and two radii around a selected endpoint
                    // extends the route: a new point is prepended or appended at the finger and
                    // becomes the selection.
                    if (selectedIndex == 0) {
                        route.screenPoints.add(0, new Point(x, y));
                        route.anchor = route.screenPoints.get(selectedIndex);
                    } else if (selectedIndex == route.screenPoints.size() - 1) {
                        route.screenPoints.add(new Point(x, y));
                        selectedIndex = route.screenPoints.size() - 1;
                    }
                    // The new screen point is already in the cache, so drawnCount grows with it
                    // and drawMarker does not project it a second time.
                    drawnCount++;


                    // The new pixel is turned into a geographic point through toScreen and the
                    // projection, then added at the same end of both geographic lists to keep all
                    // three aligned.
                    t = toScreen(route.screenPoints.get(selectedIndex), null);
                    GeoPoint gc = mapView.getProjection().screenToLatLon(t.x, t.y);

                    if (selectedIndex == 0) {
                        route.insertPoint(0,gc);
                    } else {
                        route.trackPoints.add(new app.geo.TrackPoint(gc.latitudeE6, gc.longitudeE6, 0));
                        TrackPoint npoint = new TrackPoint();
                        npoint.latitude = gc.latitudeE6 / 1E6;
                        npoint.longitude = gc.longitudeE6 / 1E6;
                        route.waypoints.add(npoint);
                    }
                    MapView view = MapFragmentBase.mapView;
                    if (view != null) view.invalidate();
                    // Dragging starts at once, so the new point follows the finger.
                    dragging = true;
                    return true;
                } else {
                    // check if any point is touched
                    double dist;
                    // Squared pixel distance, so only points within about 1000 pixels are
                    // candidates; the final touchRadius test decides the selection.
                    double lowdist = 999999;
                    int lowid = -1;
                    for (int i = 0; i < route.screenPoints.size(); i++) {
                        dist = Math.pow(route.screenPoints.get(i).x - x, 2) + Math.pow(route.screenPoints.get(i).y - y, 2);
                        if (dist < lowdist) {
                            lowdist = dist;
                            lowid = i;
                        }
                    }
                    // Selects the nearest point only when the touch is within touchRadius of it;
                    // otherwise the event goes on to the map.
                    if (lowid != -1 && isWithin(x, y, route.screenPoints.get(lowid).x, route.screenPoints.get(lowid).y, touchRadius)) {
                        selectedIndex = lowid;
                        dragging = true;
                        MapView view = MapFragmentBase.mapView;
                        if (view != null) view.invalidate();
                        return true;
                    } else return false;
                }
            case MotionEvent.ACTION_MOVE:
                // Moves the cached pixel to the finger, converts it back to a geographic point and
                // stores it in both geographic lists.
                if (dragging) {
                    route.screenPoints.get(selectedIndex).set(x, y);
                    Point sc = toScreen(route.screenPoints.get(selectedIndex), null);
                    projection.setPanOffset(0, 0);
                    GeoPoint gc = projection.screenToLatLon(sc.x, sc.y);
                    route.movePoint(selectedIndex,gc);
                    // For the first point, screen point and anchor are reprojected from the stored
                    // location so the next frame's anchor offset matches what drawMarker will
                    // compute.
                    if (selectedIndex == 0) {
                        Point coords = mapView.getScreenCoords();
                        sc = projection.locationToPoint(gc, zoom, coords, null);
                        route.screenPoints.get(0).set(sc.x,sc.y);
                        route.anchor = route.screenPoints.get(0);
                    }
                    MapView view = MapFragmentBase.mapView;
                    if (view != null) view.invalidate();
                    updateReadout();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                // Ends the drag, resets the pan offset and refreshes the distance.
                if (dragging) {
                    dragging = false;
                    projection.setPanOffset(0, 0);
                    updateReadout();
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * The route is drawn with this view as the size reference for halfWidth and halfHeight.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMarker(canvas, this);
    }

    /**
     * Whatever the mode, both readout labels are made visible.
     */
    @Override
    public void setMode(int mode) {
        distanceText.setVisibility(View.VISIBLE);
        areaText.setVisibility(View.VISIBLE);

    }

    /**
     * Only the button panel's visibility changes; the view that draws the route is not affected.
     */
    @Override
    public void setVisibility(int state) {
        overlayView.setVisibility(state);
    }
}
