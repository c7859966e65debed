/*
 * Draws the current track as a chain of dots and lines over the map, and lets the user pick a
 * point by touching it. A panel with close, share and edit buttons shows a readout of area or
 * summed distance. Track points are copied once into TrackData and projected to screen coordinates
 * incrementally into a cache. Each frame re-projects only the first point and shifts the whole
 * cache by the difference, and the cache is dropped when the projection, zoom scale or scale
 * changes. The constructor sets up the paints and panel views that drawMarker and updateReadout
 * read.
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
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.track.TrackManager2;
import app.track.TrackPoint;
import app.settings.AppSettings;
import app.ui.FileDialogFactory;
import app.geo.GeoFix;
import app.geo.GeoFormat;
import app.geo.GeoMath;
import app.geo.GeoPoint;
import geo.projection.Projection;

public class RouteOverlay2 extends AbstractMapOverlay {

    /**
     * Touch and dot size in dp. The constructor scales it by display density, e.g. 6 at density
     * 2.0 becomes 12 pixels.
     */
    public int radius = 6;
    public boolean dragging = false;
    /**
     * Index of the highlighted dot: -1 until the track is loaded, then 0 or the last touched
     * point.
     */
    public int selectedIndex = -1;
    public GeoFix firstPoint;



    /**
     * points holds positions in millionths of a degree, waypoints the matching original track
     * points, and screenPoints their cached projections. All three are filled in the same order,
     * so index i refers to the same fix in each.
     */
    public static class TrackData {
        public ArrayList<GeoFix> points;

        public ArrayList<TrackPoint> waypoints;
        public ArrayList<Point> screenPoints;
        ArrayList<Float> speeds;
        Path fillPath;
        /**
         * Set to the same Point object as screenPoints.get(0), so shifting the cache in place also
         * moves the origin.
         */
        public Point origin;
        public float strokeWidth;
        public int color;
        public Paint paint;

        public TrackData() {
            points = new ArrayList<>();
            waypoints = new ArrayList<>();
            screenPoints = new ArrayList<>();
            speeds = new ArrayList<>();
            fillPath = new Path();
            origin = new Point();
            strokeWidth = 3;
            color = Color.RED;
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(128);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
        }
    }


    public Paint linePaint;
    public Paint pointPaint;
    public Paint selectedPaint;
    public Paint dashPaint;
    public Paint fillPaint;
    public TextView distanceText;
    public MapFragmentBase mapFragment;
    public Path arrowPath;
    public View panel;
    public Point firstScreenPoint;
    public Projection projection;
    public MapFragmentBase mapController;
    public Point lastScreenPoint = new Point();
    public int mapOrientation = 0;
    public double zoom;
    public Point offset;
    public TextView areaLabel;
    public boolean showDistance=true;
    public int drawnCount;

    public TrackData track=new TrackData();

    @Override
    public void drawMarker(Canvas canvas, View view) {
        int transX;
        int transY;
        // A different projection object makes every cached screen point invalid, so projection
        // restarts from the first point.
        if (projection!=mapController.getProjection()) {
            drawnCount=0;
            track.screenPoints.clear();
            projection = mapController.getProjection();
        }

        // cached screen points are stale after a zoom or scale change
        if (track!=null && (mapOrientation != mapController.getZoomScale()
                  || zoom!=projection.getScale()) ) {
            drawnCount=0;
            track.screenPoints.clear();
            float offsetX = ((float)(mapController.getProjection().getWidth() / 2));
            float offsetY = ((float)(mapController.getProjection().getHeight() / 2));

            float fviewOffsetX = ((float)(view.getWidth() / 2));
            float fviewOffsetY = ((float)(view.getHeight() / 2));
            transX = (int)(offsetX - fviewOffsetX);
            transY = (int)(offsetY - fviewOffsetY);

        }
        // Recorded after the checks, so the next frame resets the cache only if zoom scale or
        // scale changed again.
        mapOrientation = mapController.getZoomScale();
        zoom=projection.getScale();
        Point viewCoords = mapController.getScreenCoords();
        // The track is loaded only while the local copy is empty, so later changes to the current
        // track are not picked up here.
        if (track.points.size()==0 && TrackManager2.getCurrentTrack()!=null) {
            float offsetX = ((float)(mapController.getProjection().getWidth() / 2));
            float offsetY = ((float)(mapController.getProjection().getHeight() / 2));

            float fviewOffsetX = ((float)(view.getWidth() / 2));
            float fviewOffsetY = ((float)(view.getHeight() / 2));
            transX = (int)(offsetX - fviewOffsetX);
            transY = (int)(offsetY - fviewOffsetY);

            if (TrackManager2.getCurrentTrack()==null)
                return;
            for (TrackPoint t : TrackManager2.getCurrentTrack().points) {
                // Degrees become integer millionths, e.g. 54.123456 becomes 54123456, and altitude
                // is truncated to a whole number.
                track.points.add(new GeoFix((int) (t.latitude * 1e6),
                  (int) (t.longitude * 1e6), (int) t.altitude));
                track.waypoints.add(t);
            }
            // The first point is selected and the readout refreshed once, right after loading.
            if (track.points.size() > 0) {
                selectedIndex=0;
                updateReadout();
            }
        }
        // With fewer than three points nothing is projected or drawn, and onMapTouch then finds no
        // screen points.
        if (track.points.size() < 3) {
            return;
        }


        // Projects only the points added since the last reset, because drawnCount counts cached
        // entries; after a reset the very first projected point becomes the origin.
        for (int i=drawnCount; i < track.points.size(); i++) {
            GeoFix t = track.points.get(i);
            Point screenCoords = projection.locationToPoint(
                    new GeoPoint(t.latitudeE6, t.longitudeE6),
                    mapOrientation, viewCoords, null);
            if (drawnCount == 0) {
                track.origin=screenCoords;
            }
            track.screenPoints.add(screenCoords);
            drawnCount++;
        }
        firstPoint = track.points.get(0);

        // The first point is projected anew every frame into the reused firstScreenPoint, giving
        // its position under the current pan.
        firstScreenPoint = projection.locationToPoint(
                new GeoPoint(firstPoint.latitudeE6,firstPoint.longitudeE6),
                mapOrientation, viewCoords, firstScreenPoint);

        // shift of the map since the cached screen points were projected
        offset = new Point(firstScreenPoint.x - track.origin.x, firstScreenPoint.y - track.origin.y);

        // Example: the origin is cached at (100,100) and the map pans so the first point now
        // projects to (110,95). The offset is (10,-5) and every cached point moves by it. The
        // origin is the first cached point, so it moves too, and the next frame's offset is (0,0)
        // unless the map moves again.
        int n = track.screenPoints.size();
        mapController.getViewCenter();
        for (int i = 0; i < n; i++) {
            Point point = track.screenPoints.get(i);
            point.offset(offset.x, offset.y);

            // Integer division: with radius 12 the selected dot has radius 8 and the others 4.
            if (i == selectedIndex) {
                canvas.drawCircle(point.x, point.y,radius/3 * 2, selectedPaint);
            } else {
                canvas.drawCircle(point.x, point.y,radius/3, pointPaint);
            }
            // lastScreenPoint still holds the previous point here, so each line joins point i-1 to
            // point i.
            if (i>0) {
                canvas.drawLine(lastScreenPoint.x, lastScreenPoint.y,
                        point.x, point.y,
                        pointPaint);
                // In distance mode an arrow marks the direction of the first segment only.
                if (!showDistance && i==1) {
                    // atan2 gives the segment's angle from the x axis. The arrow shape points
                    // along +y, so 90 degrees are subtracted to line it up with the segment.
                    double angle = Math.toDegrees(Math.atan2(point.y - lastScreenPoint.y,
                            point.x - lastScreenPoint.x));
                    angle-=90;
                    // Taking the midpoint, then the midpoint between it and the end point, places
                    // the arrow three quarters of the way along: from (0,0) to (40,0) it sits at
                    // (30,0).
                    Point pt2=new Point((point.x+lastScreenPoint.x)/2,(point.y+lastScreenPoint.y)/2);
                    pt2.set((point.x+pt2.x)/2,(point.y+pt2.y)/2);
                    Path p=new Path(arrowPath);
                    p.offset(pt2.x,pt2.y);
                    canvas.save();
                    canvas.rotate((float) angle , pt2.x, pt2.y);
                    canvas.drawPath(p, pointPaint);
                    canvas.restore();


                }
                // In area mode a dashed line from the last dot back to the first closes the
                // outline.
                if (showDistance && i==n-1) {
                    canvas.drawLine(firstScreenPoint.x, firstScreenPoint.y, point.x, point.y, dashPaint);
                }
            }
            lastScreenPoint.set(point.x, point.y);
        }
    }


    @Override
    public boolean onMapTouch(MotionEvent event, View v) {
        int action;
        int x = (int)event.getX();
        int y = (int)event.getY();
        // Until the track has been drawn with at least three points the cache is empty, and
        // touches pass through to the map.
        if (track.screenPoints.size()==0)
            return false;

        action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Squared distances are compared, so points about 1000 pixels or more from the
                // touch are never candidates.
                double minDist=999999;
                int idx=-1;
                for (int i=0;i<track.screenPoints.size();i++) {
                    double dist = Math.pow(track.screenPoints.get(i).x - x, 2)
                            + Math.pow(track.screenPoints.get(i).y - y, 2);
                    if (dist < minDist) {
                        minDist = dist;
                        idx=i;
                    }
                }
                if (idx!=-1) {
                    // only select when the touch is close enough to the nearest point
                    float dim = radius*3;
                    // A touch within radius*3 of the nearest point, e.g. 36 pixels for radius 12,
                    // selects it and is consumed; further away it falls through to the map.
                    if (Math.pow(x - track.screenPoints.get(idx).x, 2)
                            + Math.pow(y - track.screenPoints.get(idx).y, 2) <
                            Math.pow(dim, 2)) {
                        selectedIndex = idx;
                        dragging = true;
                        if (MapFragmentBase.mapView != null)
                            MapFragmentBase.mapView.invalidate();
                        return true;
                    }
                }
                return false;

            }
            // Releasing after a selection clears the pan offset and refreshes the readout.
            // ACTION_MOVE and other actions are not handled and return false.
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    dragging = false;
                    projection.setPanOffset(0,0);
                    updateReadout();
                    return true;
                }
                return false;
            }

        }
        return false;
    }


    @Override
    public void updateReadout() {
        if (distanceText==null)
            return;
        // With fewer than two points the previous readout text is left in place.
        if (track != null && track.points.size() > 1) {
            if (showDistance) {
                // The computed area is divided by a million before formatting, e.g. 2,500,000
                // becomes 2.5, and bearingUnit picks the unit.
                double area = GeoMath.computeArea(track.waypoints)
                        / 1e6;
                distanceText.setText(GeoFormat.formatScaledValue(area,
                        MapFragmentBase.bearingUnit));
                  } else {
                GeoPoint start = new GeoPoint(track.points.get(0));
                // Sums straight distances between consecutive points, then divides by 1000 before
                // formatting, e.g. 1500 becomes 1.5.
                double dist = 0;
                for (int i = 1; i < track.points.size(); i++) {
                    dist += start.distanceTo(new GeoPoint(track.points.get(i)));
                    start.setFromFix(track.points.get(i));
                }
                double scaledDist=dist/1000.0;
                distanceText.setText(GeoFormat.formatDistanceNumber(scaledDist, MapFragmentBase.distanceUnit));
            }
        }
    }


    @Override
    public void getPrefs() {

        AppSettings.isShowBearing(SynoVia.getAppContext());
        // bearingUnit indexes the area format array, so it has to stay within the array's length;
        // a superscript two is appended to the unit name.
        areaLabel.setText(SynoVia.getAppContext().getResources().getStringArray(
                    R.array.entryvalues_list_areaformat)[MapFragmentBase.bearingUnit]+"\u00b2");
         updateReadout();

    }



    /**
     * Order matters: distanceText and areaLabel are looked up before the final getPrefs call,
     * which writes the label and calls updateReadout.
     */
    public RouteOverlay2(Context context, MapFragmentBase mapFragment, ViewGroup mapFrame) {

        super(context);
        this.mapFragment = mapFragment;

        linePaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        pointPaint = new Paint(linePaint);
        pointPaint.setStrokeWidth(2);
        pointPaint.setColor(Color.RED);
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        selectedPaint = new Paint(pointPaint);
        selectedPaint.setStrokeWidth(3);
        selectedPaint.setColor(Color.MAGENTA);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // dashPaint starts as a copy of selectedPaint. Its later settings replace the colour,
        // style and width (finally 2), and the path effect draws 5-pixel dashes with 5-pixel gaps.
        dashPaint = new Paint(selectedPaint);
        dashPaint.setStrokeWidth(3);
        dashPaint.setColor(Color.RED);
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(2);
        dashPaint.setPathEffect(new DashPathEffect(new float[] {5, 5, 5, 5}, 2));
        fillPaint = new Paint();
        fillPaint.setColor(0x44FF0000);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(12);
        // A triangle with its tip at (0,16) and its base at y = -8, pointing along +y before
        // rotation.
        arrowPath = new Path();
        arrowPath.moveTo(0,+16);
        arrowPath.lineTo(-8,-8);
        arrowPath.lineTo(8,-8);
        arrowPath.close();
        // Uses the system display density, e.g. radius 6 at density 3.0 becomes 18.
        Resources resources = Resources.getSystem();
        radius=(int)(resources.getDisplayMetrics().density * radius);

        mapController = SynoVia.mapFragment;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        panel = inflater.inflate(R.layout.add_showarea_buttons, null);

        panel.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(0, 0, 0, 0);
        mParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ImageView cancelButton = panel.findViewById(R.id.closeArea);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SynoVia.gotoState=0;
                SynoVia.forwardToMap(0);

                panel.setVisibility(View.INVISIBLE);
                mapFragment.updateButtons();
            }
        });
        ImageView shareButton = panel.findViewById(R.id.shareArea);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TrackManager2.getCurrentTrack()==null)
                    return;
                String route=TrackManager2.getCurrentTrack().name;
                ArrayList<String> formats = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.format_to)));
                // Entries are removed from the highest index down, so earlier removals do not
                // shift later ones. The array needs at least six entries, and the three kept match
                // ExportListener's format cases 0 to 2.
                formats.remove(5);
                formats.remove(4);
                formats.remove(3);
                String title = (String)getResources().getText(R.string.save_file);
                // The chosen name, format and target come back through ExportListener.onConfirm,
                // which also removes this dialog.
                FileDialogFactory.createFileDialog(
                        mapFragment.getActivity(), title, "Select File", false, route, formats,
                                 new ExportListener(RouteOverlay2.this), "title", "xxx", 0, 0).show();
            }
        });

        ImageView editButton = panel.findViewById(R.id.editArea);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.setVisibility(View.INVISIBLE);
                mapFragment.updateButtons();
                SynoVia.forwardToMap(11);
            }
        });

        distanceText = panel.findViewById(R.id.add_wpt_dist);
        areaLabel =panel.findViewById(R.id.add_area_dist_label);


        mapFrame.addView(panel, mParams);
        panel.setVisibility(View.VISIBLE);
        getPrefs();
    }

    @Override
    public void setMode(int mode) {
        // The mode value is ignored; the readout and its label are simply made visible.
        if (distanceText!=null) {
            distanceText.setVisibility(View.VISIBLE); areaLabel.setVisibility(View.VISIBLE); }
    }

    @Override
    public void setVisibility(int visibility) {
        panel.setVisibility(visibility);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        drawMarker(canvas,this);
    }

}
