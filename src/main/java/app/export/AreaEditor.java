/*
 * Lets the user edit the current track's vertices on the map as a closed area or an open line,
 * with buttons and a readout. AreaState keeps three lists indexed alike: E6 coordinates,
 * TrackPoint waypoints and cached screen points. drawMarker loads the current track's points on
 * the first draw and projects only uncached vertices. drawnPoints counts the cached entries, so
 * clearing screenPoints and zeroing drawnPoints forces a full re-projection on the next draw.
 * Touch handling and the inflated button bar select, add, remove, drag or move vertices through
 * activePoint, an index into all three lists. Saving writes the vertices back to the current track
 * through TrackManager2.
 */
package app.export;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;

import app.dock.PaintStrokeUtils;
import app.geo.GeoFormat;
import app.geo.GeoMath;
import app.geo.GeoPoint;
import app.geo.PointE6;
import app.settings.AppSettings;
import app.track.ProgressMathHigh;
import app.track.ProgressMathLow;
import app.track.RangeMapper;
import app.track.Track;
import app.track.TrackManager2;
import app.track.TrackPoint;
import app.track.TrackRecorder;
import geo.projection.Projection;

public class AreaEditor extends AbstractMapOverlay {
  /**
   * Index i of trackPoints, waypoints and screenPoints refers to the same vertex, so any insert or
   * remove must touch each list, or the screen cache must be cleared and rebuilt.
   */
  public static class AreaState {
    public ArrayList<PointE6>     trackPoints = new ArrayList<PointE6>();
    public ArrayList<TrackPoint>  waypoints = new ArrayList<TrackPoint>();
    public ArrayList<Point>       screenPoints = new ArrayList<Point>();
    public Point                  originScreen = new Point();
    public Paint                  paint;
    public float                  strokeWidth = 3.0f;
    /**
     * The color and strokeWidth initializers run before the constructor body, so the paint takes
     * these values; later assignments to the fields do not reach the paint.
     */
    public int color = Color.RED;
    
    public AreaState() {
      paint = new Paint();
      paint.setStyle(Paint.Style.STROKE);
      paint.setAlpha(128);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setColor(color);
      paint.setStrokeWidth(strokeWidth);
    }
    
    /**
     * Inserts at the same index in both coordinate lists and derives degrees from E6 by dividing
     * by 1e6, e.g. 53500000 becomes 53.5. screenPoints is not touched, so callers either clear the
     * cache or add the matching screen point themselves.
     */
    public void insertPoint(int insertBefore, GeoPoint geoPoint) {
      trackPoints.add(insertBefore, new PointE6(geoPoint.latitudeE6,geoPoint.longitudeE6,0) );
      TrackPoint tp = new TrackPoint();
      tp.latitude = (double) geoPoint.latitudeE6 / 1E6;
      tp.longitude = (double) geoPoint.longitudeE6 / 1E6;
      waypoints.add(insertBefore,tp);
    }
    /**
     * Updates both representations in place; the index must be valid in both lists.
     */
    public void movePoint(int index, GeoPoint geoPoint) {
      trackPoints.get(index).latitudeE6  = geoPoint.latitudeE6;
      trackPoints.get(index).longitudeE6 = geoPoint.longitudeE6;
      waypoints.get(index).latitude = (double) geoPoint.latitudeE6 / 1E6;
      waypoints.get(index).longitude = (double) geoPoint.longitudeE6 / 1E6;
    }
  }
  /**
   * Taken from SynoVia.mapFragment in the constructor, not from the mapFragment argument;
   * projection, zoom and screen coordinates are read from it.
   */
  public MapFragmentBase    mapView;
  public AreaState                         area = new AreaState();  
  /**
   * Given in density-independent units and scaled to pixels in the constructor; it is the hit
   * radius for touches, and ordinary vertices are drawn at a third of it.
   */
  public int                               pointRadius = 30;
  public Paint                             outlinePaint    ;
  public Paint                             pointPaint      ;
  public Paint                             dashedPaint     ;
  public Paint                             areaPaint       ;
  public boolean                           dragging = false;
  /**
   * Number of trackPoints already projected into screenPoints; drawMarker projects only from this
   * index onward.
   */
  public int                               drawnPoints;
  /**
   * Selected vertex index, shared by all three lists; -1 until the first draw loads the track and
   * sets it to 0.
   */
  public int                               activePoint = -1;
  public MapFragmentBase                         mapFragment;
  
  public double scale;
  public Projection projection;
  public Point previousPoint = new Point();
  public int zoom = 0;
  public View rootView;
  /**
   * centerX/centerY are half the projection size and viewCenterX/viewCenterY half the view size;
   * toScreen combines them to map view pixels into projection pixels.
   */
  public int centerX, centerY, viewCenterX, viewCenterY;
  public PointE6 firstPoint; 
  /**
   * firstScreenPoint is vertex 0 projected freshly each draw; screenOffset is its distance from
   * the cached originScreen and is added to every cached point so the cache follows panning.
   */
  public Point firstScreenPoint, screenOffset;
  /**
   * Track state value chosen in the spinner, stored into track.state on save.
   */
  public int pointType = 0;
  public TextView distanceText, labelText;
  /**
   * True draws a closed polygon with a dashed closing edge and shows area; false draws an open
   * line with a direction arrow and shows length.
   */
  public boolean showArea = true;
  /**
   * Set by the move button; while true the active vertex is drawn at the view center and
   * onMapTouch skips normal selection and dragging.
   */
  public boolean movingPoint = false;
  /**
   * Triangle around the origin pointing toward +y (tip at 0,16, base corners at ±8,-8), rotated
   * and shifted onto the first segment when drawing lines.
   */
  public Path arrowPath;
  public ImageView moveButton;

  @SuppressLint("NewApi")
  public AreaEditor(Context context, MapFragmentBase mapFragment, ViewGroup layout) {
    super(context);
    this.mapFragment = mapFragment;
    outlinePaint    = new Paint();
    outlinePaint.setColor(Color.RED);
    outlinePaint.setAntiAlias(true);
    outlinePaint.setStyle(Style.STROKE);
    
    pointPaint      = PaintStrokeUtils.withStrokeWidth(outlinePaint, 2f);
    pointPaint.setColor(Color.RED);
    pointPaint.setAntiAlias(true);
    pointPaint.setStyle(Style.FILL_AND_STROKE);

    dashedPaint     = PaintStrokeUtils.withStrokeWidth(pointPaint, 3f);
    dashedPaint.setColor(Color.RED);
    dashedPaint.setAntiAlias(true);
    dashedPaint.setStyle(Style.STROKE);
    dashedPaint.setStrokeWidth(2);
    
    // Dash pattern of 5 pixels on and 5 off, started 2 pixels into the pattern.
    PathEffect effect = new DashPathEffect(new float[]{5, 5, 5, 5}, 2);
    dashedPaint.setPathEffect(effect);
    
    areaPaint      = new Paint();
    // ARGB value with alpha 0x44, a mostly transparent red used for the ring around the selected
    // vertex.
    areaPaint.setColor(0x44ff0000);
    areaPaint.setAntiAlias(true);
    areaPaint.setStyle(Style.FILL_AND_STROKE);
    areaPaint.setStrokeWidth(12);
    
    final int radius = 8; 
    arrowPath = new Path();
   
    arrowPath.moveTo(0,  2 * radius);
    arrowPath.lineTo(-radius, -radius);
    arrowPath.lineTo( radius, -radius);
    arrowPath.close();
    float density = Resources.getSystem().getDisplayMetrics().density;
    // The int field is multiplied by a float and truncated, e.g. density 1.5 turns 30 into 45
    // pixels.
    pointRadius *= density;  
    
    mapView = SynoVia.mapFragment;
    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent, so its layout parameters come from viewParam when it is added to
    // layout.
    rootView = li.inflate(R.layout.add_editarea_buttons, null);
    rootView.setVisibility(View.INVISIBLE);
    
    RelativeLayout.LayoutParams viewParam;
    viewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    viewParam.setMargins(0, 0, 0, 0);
    viewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
   
    ImageView iconView = (ImageView) rootView.findViewById(R.id.addPnt);
    iconView.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v) {
        // Leaves move mode and inserts a new vertex computed by RangeMapper.mapRange from the
        // active vertex and a neighbor. The neighbor is the next vertex when the active one is
        // first and the previous one otherwise, so at least two vertices must exist.
        movingPoint = false;
        moveButton.setBackgroundColor(Color.TRANSPARENT);
        TrackPoint pnt = area.waypoints.get(activePoint);
        int idx = activePoint==0 ? activePoint+1 : activePoint-1;
        TrackPoint pnt2 = area.waypoints.get(idx);
        
        drawnPoints = 0;
        area.screenPoints.clear();
        double lat = pnt.latitude;
        double lat2 = pnt2.latitude;
        double lon = pnt.longitude;
        double lon2 = pnt2.longitude;
        final double binFac = 2.0;
        double newlat = RangeMapper.mapRange(lat2, lat, binFac, lat);
        double newlon = RangeMapper.mapRange(lon2, lon, binFac, lon);
        // Inserting at index activePoint pushes the old active vertex to activePoint+1, so
        // activePoint now selects the new vertex; the screen cache was cleared above so the next
        // draw reprojects every vertex.
        area.insertPoint(activePoint,new GeoPoint(newlat,newlon));
        if (MapFragmentBase.currentMapView != null) MapFragmentBase.currentMapView.invalidate();
        updateReadout();
      }
    });
    
    iconView = (ImageView) rootView.findViewById(R.id.savelinealwpt);
    iconView.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v) {
        // Replaces the stored points of the current track with the edited vertices and saves it,
        // only when TrackManager2 has a current holder, id and index. Each point also passes
        // through a TrackRecorder, whose stats fill the track's statistics fields.
        int type = AreaEditor.this.pointType;
        ArrayList<PointE6> list = area.trackPoints; 
        if (TrackManager2.currentTrackHolder!=null && TrackManager2.currentTrackId != -1 && TrackManager2.currentTrackIndex != -1) {
          TrackRecorder recorder = new TrackRecorder(System.currentTimeMillis());
          TrackManager2.currentTrackHolder.target = TrackManager2.tracks.get((int)TrackManager2.currentTrackIndex);
          Track track = TrackManager2.currentTrackHolder.target;
          int cnt = 0;
          track.pointCount = 0;
          track.points.clear();
          for (PointE6 tp: list) {
            TrackPoint p2 = new TrackPoint();
            p2.latitude  = tp.latitudeE6 / 1E6;
            p2.longitude = tp.longitudeE6 / 1E6;
            recorder.addLocation(p2,System.currentTimeMillis());
            TrackManager2.currentTrackHolder.target.addPoint(p2);
            cnt++;
          }
          track.state = type;
          track.pointCount = cnt;
          track.stats = recorder.getStats();
          
          int duration = recorder.getStats().getMaxLatitude();
          track.centerLat =
              ProgressMathLow
                  .computeProgress(recorder, recorder.getStats().getMaxLatitude(), 2, duration);
          int sumSpeed = recorder.getStats().getMinLongitude();
          track.centerLon =
              ProgressMathHigh.computeProgress(recorder, recorder.getStats().getMaxLongitude(),
                  2, sumSpeed);
          track.distance = recorder.getStats().distance;
          // Scaled by 1e6 in the same way as the area readout in updateReadout.
          track.area = GeoMath.computeArea(track.points) /1.e6 ;
          TrackManager2.database.updateTrack(track);   
          TrackManager2.database.saveTrackPoints(track);
          TrackManager2.loadComplete = false;
        }
        MapFragmentBase.mapMode = 0;
        SynoVia.forwardToMap(12);
        rootView.setVisibility(View.INVISIBLE);
        SynoVia.refreshDisplay();

        // drawMarker and onMapTouch read area without a null check, so after this the overlay must
        // not be drawn or touched again.
        area = null;
      }
    });
    
    iconView = (ImageView) rootView.findViewById(R.id.closelineal);
    iconView.setOnClickListener(new OnClickListener(){

      @Override
      public void onClick(View v) {
        // Closes without saving by reselecting the current track and returning to the normal map
        // mode.
        TrackManager2.selectTrack(TrackManager2.currentTrackIndex);
        MapFragmentBase.mapMode = 0;
        SynoVia.forwardToMap(12);
        rootView.setVisibility(View.INVISIBLE);
        SynoVia.refreshDisplay();
      }
    });
    
    iconView = (ImageView) rootView.findViewById(R.id.removePnt);
    iconView.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v) {
        // Runs only with more than two vertices, so at least two remain after removal.
        if (area.screenPoints.size() > 2) {
          movingPoint = false;
          moveButton.setBackgroundColor(Color.TRANSPARENT);
          
          AreaState area =  AreaEditor.this.area;
          area.screenPoints.remove(activePoint);
          area.trackPoints.remove(activePoint);
          area.waypoints.remove(activePoint);
          // If vertex 0 was removed, originScreen must point at the new first cached point, since
          // drawMarker measures the pan offset against it.
          if (activePoint == 0) area.originScreen = area.screenPoints.get(0);
          // Keeps the selection in range when the last vertex was removed, e.g. four vertices with
          // active 3 become three with active 2.
          if (activePoint == AreaEditor.this.area.screenPoints.size()) activePoint--;
            
          if (MapFragmentBase.currentMapView != null) MapFragmentBase.currentMapView.invalidate();
          updateReadout();
        }
      }
    });
    
    moveButton = (ImageView) rootView.findViewById(R.id.movePnt);
    moveButton.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v) {
        // First tap centers the map on the active vertex and enters move mode. The second tap
        // stores the map center as the vertex's new position, clears the screen cache and resets
        // the projection's pan offset.
        if (movingPoint == true) {
          movingPoint = false;
          v.setBackgroundColor(Color.TRANSPARENT);
          GeoPoint newcenter = mapFragment.getMapCenter();
          
          area.movePoint(activePoint, newcenter);
          area.screenPoints.clear();
          drawnPoints = 0;
          projection.setPanOffset(0, 0);
          if (MapFragmentBase.currentMapView != null) MapFragmentBase.currentMapView.invalidate();
        } else {
          movingPoint = true;
          v.setBackgroundColor(Color.BLACK);
          mapFragment.setMapCenterPoint(new GeoPoint(area.trackPoints.get(activePoint)));
          if (MapFragmentBase.currentMapView != null) MapFragmentBase.currentMapView.invalidate();
        }
        updateReadout();
      }
    });

    
    // Spinner position p maps to track state p + 2, and the current track's state minus 2
    // preselects the row, so states 2 to 4 match the three icons.
    Spinner typeSpinner = (Spinner) rootView.findViewById(R.id.spinnerType);
    IconAdapter typeAdapter = new IconAdapter(mapFragment.getActivity(), R.layout.spinner_icon_row,typeNames);
    typeSpinner.setAdapter(typeAdapter);
    typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
        pointType = pos + 2; // spinner position 0 is type 2
      }
      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });
    typeSpinner.setSelection(TrackManager2.getCurrentTrack().state-2);
    
    typeSpinner.setBackgroundColor(Color.BLACK);
    typeSpinner.setAlpha(0.5f);
    
    distanceText = (TextView) rootView.findViewById(R.id.add_area_dist);
    labelText = (TextView) rootView.findViewById(R.id.add_area_dist_label);
     
    layout.addView(rootView, viewParam); 
    rootView.setVisibility(View.VISIBLE);
    getPrefs();
  }  
  
  
  // drawable resource ids of the type icons
  public int[] typeIcons = new int[]{R.drawable.area_type_yellow, R.drawable.area_type_red, R.drawable.area_type_green};
  public String[] typeNames = new String[]{"0", "1", "2"};
  /**
   * Shows only an icon per row: the string items are ignored and the icon comes from typeIcons at
   * the same position, for both the closed spinner and its dropdown.
   */
  public class IconAdapter extends ArrayAdapter<String> {
    public LayoutInflater mInflater;

    public IconAdapter(Context ctx, int layoutId, String[] list) {
      super(ctx, layoutId, list);
      mInflater = (LayoutInflater) AreaEditor.this.mapFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return getIconView(position, convertView);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return getIconView(position, convertView);
    }

    /**
     * Reuses convertView when given and inflates a new row otherwise.
     */
    public View getIconView(int position, View convertView) {
      View rowView = convertView;
      if (rowView == null) {
        rowView = mInflater.inflate(R.layout.spinner_icon_row, null);
      }
      ImageView iconView = (ImageView) rowView.findViewById(R.id.type);
      if (iconView != null) { 
        iconView.setBackgroundResource(typeIcons[position]);
      }
      return rowView;
    }
  }
  
  /**
   * Compares squared distances with a strict bound, e.g. a point 3,4 away with radius 5 gives 25 <
   * 25, which is false.
   */
  public final boolean isWithinRadius(float x, float y, float centerX, float centerY, float radius) {
    double distance = Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2);
    return distance < Math.pow(radius, 2);
  }

  @Override
  public void drawMarker(Canvas canvas, View v) {
    Projection p = mapView.getProjection();
    if (this.projection != p) {
      drawnPoints = 0;
      area.screenPoints.clear();
      this.projection = mapView.getProjection();
    }
    // zoom or scale changed: all screen points are recomputed
    if (area != null && (zoom != mapView.getZoomScale() || scale != projection.getScale())){
      drawnPoints = 0;
      area.screenPoints.clear();
      centerX = mapView.getProjection().getWidth() / 2;
      centerY = mapView.getProjection().getHeight() / 2;
      viewCenterX = v.getWidth() / 2;
      viewCenterY = v.getHeight() / 2;
    }
    
    zoom = mapView.getZoomScale();
    scale = projection.getScale();
    
    Point screenpoint = mapView.getScreenCoords();
    // First draw: loads the current track, which must hold at least one point because vertex 0 is
    // read right after.
    if (area.trackPoints.size() == 0 ) {
      // first draw: load the points of the current track
      centerX = mapView.getProjection().getWidth() / 2;
      centerY = mapView.getProjection().getHeight() / 2;
      viewCenterX = v.getWidth() / 2;
      viewCenterY = v.getHeight() / 2;
      
      // copy from trackmanager
      for (TrackPoint pnt: TrackManager2.getCurrentTrack().points) {
        // Degrees are converted to E6 by truncating toward zero, e.g. 53.1234567 becomes 53123456.
        area.trackPoints.add(new PointE6((int)(pnt.latitude*1E6), (int)(pnt.longitude*1E6), (int)(pnt.altitude)));
        // The track's own TrackPoint objects are added, not copies, so movePoint changes them
        // directly.
        area.waypoints.add(pnt);
      }
      firstPoint = area.trackPoints.get(0); 
      activePoint = 0;
      
      updateReadout();
    }

    // convert GeoPoint to ScreenPoint
    for (int i=drawnPoints; i < area.trackPoints.size(); i++) {
      PointE6 pnt = area.trackPoints.get(i);
      GeoPoint gp = new GeoPoint(pnt.latitudeE6,pnt.longitudeE6);
      Point offset = projection.locationToPoint(gp, zoom, screenpoint, null);
      // originScreen is the same object as screenPoints[0], so shifting that point during drawing
      // also moves originScreen.
      if (drawnPoints == 0) area.originScreen = offset;
      area.screenPoints.add(offset);
      drawnPoints++;
    }

    // convert first GeoPoint in the line to ScreenPoint
    firstPoint = area.trackPoints.get(0); 
    GeoPoint gp = new GeoPoint(firstPoint.latitudeE6,firstPoint.longitudeE6);
    firstScreenPoint = 
        projection.locationToPoint(gp, zoom, screenpoint, firstScreenPoint);
    
    // Because the loop below shifts cached vertex 0 onto firstScreenPoint, the next frame's offset
    // covers only panning since this frame. For example, cached (100,100) and fresh (120,90) give
    // an offset of (20,-10), and an unmoved map then gives 0.
    if (screenOffset == null) {
      screenOffset = new Point(firstScreenPoint.x - area.originScreen.x,firstScreenPoint.y - area.originScreen.y);    
    } else {
      screenOffset.set(firstScreenPoint.x - area.originScreen.x,firstScreenPoint.y - area.originScreen.y);    
    }
    
    // draw the line
    
    Point editorCenter = mapView.getViewCenter();
    int id = 0;
    for (Point point: area.screenPoints) {
      point.offset(screenOffset.x, screenOffset.y);
      // The selected vertex is drawn as a crosshair ring at the view center while moving (its
      // cached point is set there), otherwise as a dot with a 2/3-radius translucent ring; integer
      // division gives 60/3*2 = 40.
      if (id == activePoint) {
        if (movingPoint) {
          point.set(editorCenter.x, editorCenter.y);
          canvas.drawCircle(point.x, point.y, pointRadius, outlinePaint);
          canvas.drawLine(editorCenter.x - 4,editorCenter.y,editorCenter.x + 4,editorCenter.y, outlinePaint);
          canvas.drawLine(editorCenter.x,editorCenter.y - 4,editorCenter.x,editorCenter.y + 4, outlinePaint);
        } else {
        canvas.drawCircle(point.x, point.y, pointRadius / 3, pointPaint);
        canvas.drawCircle(point.x, point.y, pointRadius / 3 * 2, areaPaint); 
        }
      } else  {
        canvas.drawCircle(point.x, point.y, pointRadius / 3, pointPaint);
      }
        
      if (id > 0 ) {
        canvas.drawLine(previousPoint.x, previousPoint.y, point.x, point.y, pointPaint);
        // Line mode only: an arrow is drawn three quarters along the first segment, pointing from
        // the previous vertex toward this one. Subtracting 90 degrees turns the arrow's +y tip
        // onto the segment, e.g. from (0,0) to (40,0) the arrow sits at (30,0) rotated by -90
        // degrees.
        if (showArea == false && id == 1) {
          double angle = Math.toDegrees(Math.atan2(point.y - previousPoint.y, point.x - previousPoint.x)) - 90;
          Point center = new Point((point.x + previousPoint.x)/2, (point.y + previousPoint.y)/2);
          center.set((center.x + point.x)/2, (center.y + point.y)/2);
          Path path = new Path(arrowPath);
          path.offset(center.x, center.y);
          canvas.save();
          canvas.rotate((float) angle, center.x, center.y);
          canvas.drawPath(path, pointPaint);
          canvas.restore();
        }
        // Area mode: after the last vertex, a dashed edge closes the polygon back to vertex 0.
        if (showArea == true && id == area.screenPoints.size()-1) {
          canvas.drawLine(firstScreenPoint.x, firstScreenPoint.y, point.x, point.y, dashedPaint); 
        }
      }
      previousPoint.set(point.x, point.y);
      id++;
    }
  }

  @Override
  public void updateReadout() {
    if (distanceText==null) return;
    double distance = 0.0f;
    if (area != null) {
      if (area.trackPoints.size() > 1) {
        if (showArea == false) { 
          GeoPoint prev = new GeoPoint(area.trackPoints.get(0));
          for (int i=1; i < area.trackPoints.size(); i++) {
            distance += prev.distanceTo(new GeoPoint(area.trackPoints.get(i)));
            // Reuses one GeoPoint as the previous vertex instead of creating one per step.
            prev.setFromFix(area.trackPoints.get(i));
          }
          distance /= 1e3f;
          distanceText.setText(GeoFormat.formatDistanceNumber(distance, MapFragmentBase.distanceUnit));
        } else {
          distance = GeoMath.computeArea(area.waypoints);
          distance /= 1e6;
          final String str = GeoFormat.formatScaledValue(distance, MapFragmentBase.bearingUnit);
          distanceText.setText(str);
        }
      }
    } 
  }
  
  @Override
  public void getPrefs() {
    AppSettings.isShowBearing(SynoVia.getAppContext());
    String[] strs = SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_areaformat);
    labelText.setText(strs[MapFragmentBase.bearingUnit]+"\u00B2");
    updateReadout();
  }

  
  /**
   * Maps a view pixel into projection pixel coordinates around the projection center. For example,
   * with centerX 500, viewCenterX 400, scale 2 and x 400, the result is 500 - 200 + 200 = 500, so
   * the view center lands on the projection center.
   */
  public final Point toScreen(Point pnt, Point dst) {
    Point screen = new Point();
    double x = centerX - viewCenterX/scale + pnt.x / scale;
    double y = centerY - viewCenterY/scale + pnt.y / scale;
    screen.x = (int) x;
    screen.y = (int) y;
    return screen;
  }
  
  @Override
  public boolean onMapTouch(MotionEvent e, View v) {
    int touchX = (int)e.getX();
    int touchY = (int)e.getY();
    GeoPoint gp;
    if(area.screenPoints.size() == 0) return false;
    
    if (movingPoint) {
      // In move mode, only when vertex 0 is active, each move or up sets it to the projection
      // center, and its cached screen point and originScreen are refreshed. The method still
      // returns false so the map keeps panning.
      if (activePoint == 0 && ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
          || (e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)) {
        Point screenpoint = mapView.getScreenCoords();
        gp = projection.screenToLatLon(centerX, centerY);
        area.movePoint(0, gp);  
        Point newpoint = projection.locationToPoint(gp, zoom, screenpoint, null);
        area.screenPoints.get(0).set(newpoint.x,newpoint.y);
        area.originScreen = area.screenPoints.get(0);
      }
      return false;
    }
    
    switch (e.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        // Check if the touch is within the active point
        
        if (isWithinRadius(touchX,touchY, area.screenPoints.get(activePoint).x, area.screenPoints.get(activePoint).y, pointRadius)) {
          dragging = true;
          return true;
        }
        // A touch near an end vertex (within twice the radius but outside the radius) extends the
        // line there. The new screen point is added directly, so drawnPoints is raised to keep the
        // cache count matching. Adding at index 0 leaves activePoint at 0, which then selects the
        // new vertex.
        if ((activePoint == 0 || activePoint == area.screenPoints.size()-1)
          && isWithinRadius(touchX,touchY, area.screenPoints.get(activePoint).x, area.screenPoints.get(activePoint).y, pointRadius*2)) {
          
          if (activePoint == 0) {
            area.screenPoints.add(0, new Point(touchX, touchY));
            area.originScreen = area.screenPoints.get(activePoint);
          } else if (activePoint == area.screenPoints.size()-1) {
            area.screenPoints.add(new Point(touchX, touchY));
            activePoint = area.screenPoints.size()-1;
          }
          drawnPoints++;
          Point screenpoint = toScreen(area.screenPoints.get(activePoint), null);
          GeoPoint geocoord = mapView.getProjection().screenToLatLon(screenpoint.x, screenpoint.y);
                
          if (activePoint == 0) {
            area.insertPoint(0,geocoord);
          } else {
            area.trackPoints.add(new PointE6(geocoord.latitudeE6,geocoord.longitudeE6,0));
            
            TrackPoint pnt = new TrackPoint();
            pnt.latitude = (double) geocoord.latitudeE6 / 1E6;
            pnt.longitude = (double) geocoord.longitudeE6 / 1E6;
            area.waypoints.add(pnt);
          }
          if (MapFragmentBase.currentMapView != null) MapFragmentBase.currentMapView.invalidate();
          dragging = true;
          return true;
        }
        
        // Otherwise the vertex nearest the touch by squared distance is selected, but only if it
        // lies within pointRadius.
        double minDist = 999999;
        int sel = -1;

        // find the point nearest to the touch
        for (int i=0; i < area.screenPoints.size(); i++) {
          double dist = 
              Math.pow(area.screenPoints.get(i).x - touchX, 2) + 
              Math.pow(area.screenPoints.get(i).y - touchY, 2);
          if (dist < minDist) {
            minDist = dist;
            sel = i; 
          }
        }
        
        if (sel != -1 && isWithinRadius(touchX,touchY, area.screenPoints.get(sel).x, area.screenPoints.get(sel).y, pointRadius)) {
          activePoint = sel;
          dragging = true;
          if (MapFragmentBase.currentMapView != null) MapFragmentBase.currentMapView.invalidate();
          return true;
        }
        break;

      case MotionEvent.ACTION_MOVE:
        // Dragging writes the touch position into the cached point, converts it back to
        // coordinates and stores them. For vertex 0 the cached point and originScreen are
        // re-projected so the next draw's pan offset does not shift every vertex.
        if (dragging) {
          // Update the position of the active point
          area.screenPoints.get(activePoint).set(touchX, touchY);
          
          Point screenpoint = toScreen(area.screenPoints.get(activePoint), null);
          projection.setPanOffset(0, 0);
          gp = projection.screenToLatLon(screenpoint.x, screenpoint.y);
          area.movePoint(activePoint, gp); 
          if (activePoint == 0) {
            Point newscreenpoint = mapView.getScreenCoords();
            Point newpoint = projection.locationToPoint(gp, zoom, newscreenpoint, null);
            area.screenPoints.get(0).set(newpoint.x,newpoint.y);
            area.originScreen = area.screenPoints.get(0);
          }
          if (MapFragmentBase.currentMapView != null) MapFragmentBase.currentMapView.invalidate();
          updateReadout();
          return true;
        }
        break;

      case MotionEvent.ACTION_UP:
        // Ends the drag, resets the pan offset and refreshes the readout once more.
        if (dragging) {
          dragging = false;
          projection.setPanOffset(0, 0);
          updateReadout();
          return true;
        }
        break;
    }
    
    return false;
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawMarker(canvas, this);
  }

  @Override
  public void setVisibility(int visible) {
    rootView.setVisibility(visible);
  }  
  
  @Override
  public void setMode(int mode) {
      distanceText.setVisibility(TextView.VISIBLE);
      labelText.setVisibility(TextView.VISIBLE);
  }
}
