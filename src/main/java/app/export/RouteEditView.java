/*
 * Provides an interactive route editor drawn as an overlay on the map. drawMarker converts the
 * edited waypoints and any computed candidate routes to screen coordinates, caches them, and
 * paints lines, handles, arrows and note markers. onMapTouch lets the user select, drag, extend or
 * insert points, and updateReadout recomputes distance, area, time and the leg readout after each
 * change. startRouting sends the points to a local or online router, and its Handler appends each
 * result to the candidate list shown by RouteAdapter. The editor, the adapters and the spinner
 * listeners all share the same fields: route, routes, selectedIndex and the drawnCount cache
 * counter.
 */
package app.export;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.prefs.RoutingPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import app.track.ForwardingHandler;
import app.track.LatitudeMath;
import app.track.LaylineCalculator;
import app.track.LongitudeMath;
import app.track.WaypointManager;
import app.track.RouteManager;
import app.track.Track;
import app.track.TrackDatabase;
import app.track.TrackManager;
import app.track.TrackManager2;
import app.track.TrackRecorder;
import app.track.TrackSegmentRef;
import app.track.TrackPoint;
import app.settings.AppSettings;
import app.geo.GeoFormat;
import app.geo.GeoMath;
import app.geo.GeoPoint;
import app.geo.FileUriUtil;
import app.files.StoragePaths;
import app.model.MapItem;
import app.dock.PaintStrokeUtils;
import app.routing.OnlineRouting;
import app.routing.OnlineRoutingThread;
import app.routing.RouteHelper;
import app.routing.RoutingThread;
import geo.projection.MapProjection;
import geo.projection.Projection;
import geo.projection.ProjectionView;

public class RouteEditView extends AbstractMapOverlay implements View.OnLongClickListener {

	/**
	 * Holds one polyline. The edited route and each computed candidate are both kept as instances
	 * of this class, together with their paints, cached screen points and path.
	 */
	public static class Route
	{
		public long routeId;
		/**
		 * Note preview icons keyed by the screen point of the annotated track point. The map is
		 * created lazily in drawMarker, so it stays null until a note is found.
		 */
		public HashMap<Point, MapItem> pointMarkers;
		/**
		 * Number of trackPoints already converted into screenPoints and appended to the path.
		 * Resetting it to 0 makes the next draw rebuild both from scratch.
		 */
		public int drawnPoints;
		/**
		 * Integer-degree (E6) copy of the points. AddPoint, InsertPoint and MovePoint keep it
		 * index-aligned with trackPoints.
		 */
		public ArrayList<app.geo.TrackPoint> waypoints = new ArrayList<app.geo.TrackPoint>();
		public ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
		/**
		 * Preview polyline that updateReadout builds from trackPoints plus any intermediate
		 * layline points. drawMarker paints it dashed.
		 */
		public ArrayList<TrackPoint> legPoints = new ArrayList<TrackPoint>();
		/**
		 * Cached screen coordinates, index-aligned with waypoints for the edited route and with
		 * trackPoints for candidates.
		 */
		public ArrayList<Point> screenPoints = new ArrayList<Point>();
		public ArrayList<Point> screenMarkers = new ArrayList<Point>();
		public String routeName = "";
		/**
		 * For the edited route this is the same Point object as screenPoints[0]. For candidates it
		 * is a copy of the first point's position at build time. The drift between this origin and
		 * the first point's current position is what lets cached coordinates be shifted rather
		 * than recomputed.
		 */
		public Point origin = new Point();
		public float lineWidth = 5;
		public int routeColor = 0xffff0000;
		public Paint routePaint;
		public PathHolder pathHolder;
		public Paint shadowPaint;

		public class PathHolder {
			public Path path;

			public PathHolder(int arg0, Path path) {
				this.path = path;
			}
		}

		/**
		 * Sets up two round-jointed stroke paints. The shadow is black and twice the line width,
		 * so when it is drawn underneath, the route gets a dark border.
		 */
		public Route()
		{
			routePaint = new Paint();
			routePaint.setStyle(Paint.Style.STROKE);
			routePaint.setAlpha(128);
			routePaint.setStrokeJoin(Paint.Join.ROUND);
			routePaint.setStrokeCap(Paint.Cap.ROUND);
			routePaint.setPathEffect(new CornerPathEffect(10));
			routePaint.setColor(routeColor);
			routePaint.setStrokeWidth(lineWidth);

			pathHolder = new PathHolder(0, new Path());

			shadowPaint = new Paint();
			shadowPaint.setStyle(Paint.Style.STROKE);
			shadowPaint.setAlpha(128);
			shadowPaint.setStrokeJoin(Paint.Join.ROUND);
			shadowPaint.setStrokeCap(Paint.Cap.ROUND);
			shadowPaint.setColor(routeColor);
			shadowPaint.setStrokeWidth(lineWidth*2);
			shadowPaint.setPathEffect(new CornerPathEffect(10));
			shadowPaint.setColor(0xff000000);

			Reset();

		}
		/**
		 * Clears only drawing caches (the path, the drawn counter and the markers). The point
		 * lists stay intact, so the next draw rebuilds the geometry from them.
		 */
		public void Reset()
		{
			drawnPoints = 0;
			pathHolder.path.reset();
			if (pointMarkers != null) pointMarkers.clear();
		}
		/**
		 * The colour also serves as the selection flag: RouteAdapter sets 0xffff0077 on the
		 * selected row, and drawMarker tests for that exact value.
		 */
		public void setColor(int color)
		{
			routeColor = color;
			routePaint.setColor(color);
		}
		/**
		 * Appends to both parallel lists. Example: latitudeE6 52500000 becomes latitude 52.5. The
		 * type goes only to the TrackPoint, and the E6 copy is created with type 0.
		 */
		public void AddPoint(GeoPoint p, int type)
		{
			waypoints.add(new app.geo.TrackPoint(p.latitudeE6, p.longitudeE6, 0));
			TrackPoint t = new TrackPoint();
			t.latitude = (double)p.latitudeE6 / 1E6;
			t.longitude = (double)p.longitudeE6 / 1E6;
			t.type = type;
			trackPoints.add(t);
		}
		/**
		 * Inserts at the same index in both lists so they stay aligned. No type is set, so the
		 * TrackPoint keeps its default.
		 */
		public void InsertPoint(int index, GeoPoint p)
		{
			waypoints.add(index, new app.geo.TrackPoint(p.latitudeE6, p.longitudeE6, 0));
			TrackPoint t = new TrackPoint();
			t.latitude = (double)p.latitudeE6 / 1E6;
			t.longitude = (double)p.longitudeE6 / 1E6;
			trackPoints.add(index, t);
		}
		/**
		 * Updates both copies in place. An index past the end of waypoints is ignored.
		 */
		public void MovePoint(int index, GeoPoint p)
		{
			if (index >= waypoints.size()) return;
			waypoints.get(index).latitudeE6 = p.latitudeE6;
			waypoints.get(index).longitudeE6 = p.longitudeE6;
			trackPoints.get(index).latitude = (double)p.latitudeE6 / 1E6;
			trackPoints.get(index).longitude = (double)p.longitudeE6 / 1E6;
		}
	}
	/**
	 * Lists computed candidate routes. It highlights the selected row and recolours its route so
	 * that drawMarker draws it with a shadow and its note markers.
	 */
	public class RouteAdapter extends ArrayAdapter<Route>
	{
		/**
		 * Index of the highlighted row. Clicks set it, and deletion or saving resets it to 0.
		 */
		public int selectedPosition = 0;
		public List<Route> routes;

	    class RouteLongClickListener implements View.OnLongClickListener
	    {
	    	int position;
	    	Route r;
			public RouteLongClickListener(int position, Route r) {
				this.position = position;
				this.r = r;
			}

			/**
			 * Deletes the stored route and removes its row by position, then reselects the first
			 * row and refreshes the list.
			 */
			@Override
			public boolean onLongClick(View arg0) {
				RouteManager.deleteRoute(r.routeId);
				RouteEditView.this.routes.remove(position);
                RouteAdapter.this.selectedPosition = 0;
                RouteAdapter.this.notifyDataSetChanged();
				return true;
			}
	    }
	    class RouteClickListener implements View.OnClickListener
	    {
	    	Route r;
	    	int position;

			public RouteClickListener(int position, Route r) {
				this.position = position;
				this.r = r;
			}

			/**
			 * Selects the row, makes its route the pending route in RouteManager and redraws both
			 * the list and the map.
			 */
			@Override
			public void onClick(View v) {
                selectedPosition = position;
				RouteManager.setPendingRoute(r.routeId);
                notifyDataSetChanged();
                SynoVia.refreshDisplay();
			}
	    }

	    class RouteSaveClickListener implements View.OnClickListener
	    {
	    	Route r;
	    	int position;

			public RouteSaveClickListener(int position, Route r) {
				this.position = position;
				this.r = r;
			}

			/**
			 * Promotes a candidate to a saved route. It marks the stored track as state 1, puts
			 * the displayed name into the description and renames the track with a timestamp. It
			 * then loads the track's points, makes it the current route in RouteManager and
			 * persists the selection. Finally it drops the row, returns to the map and hides the
			 * editor panel.
			 */
			@Override
			public void onClick(View v) {
				long h = r.routeId;
				String NewRouteName = r.routeName;
				boolean useJSONRequest = RouteManager.jsonExport;
				// Quoted literal R followed by two-digit year, month, day, hour and minute,
				// formatted in the default time zone.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("'R'yyMMddHHmm");
				Track orig = RouteManager.routeDatabase.findTrack(h);

				orig.state = 1;
				orig.description = NewRouteName;
				orig.name = simpleDateFormat.format(new Date(System.currentTimeMillis()));
				RouteManager.routeDatabase.updateTrack(orig);
				RouteManager.routeDatabase.loadTrackPoints(orig, orig.pointCount, false);

				// The segment reference is both stored as the current route and handed to the
				// asynchronous save.
				TrackSegmentRef trackSegmentRef = RouteManager.currentRoute = new TrackSegmentRef(orig, 0);
				RouteManager.currentRouteId = orig.id;
				RouteManager.saveRouteAsync(trackSegmentRef);
				RouteManager.routes.add(orig);
				AppSettings.setLastRouteId(SynoVia.getAppContext(), RouteManager.currentRouteId);
				// The index is taken after the add, so it points to the track just appended unless
				// an equal track already sits earlier in the list.
				RouteManager.currentRouteIndex = RouteManager.routes.indexOf(orig);
				AppSettings.setLastRouteSelection(SynoVia.getAppContext(), RouteManager.currentRouteIndex);
				long id = RouteManager.currentRouteId;
				RouteAdapter.this.routes.remove(position);
				RouteAdapter.this.selectedPosition = 0;
				RouteAdapter.this.notifyDataSetChanged();
				SynoVia.gotoState = 0;
				SynoVia.forwardToMap(0);
				panel.setVisibility(View.INVISIBLE);
				SynoVia.refreshDisplay();
			}
	    }

		public RouteAdapter(Context context, int textViewResourceId,
				List<Route> objects) {
			super(context, textViewResourceId, objects);
			this.routes = objects;
		}
	    /**
	     * Reuses convertView when the list supplies one. Listeners are rebound on every call, so
	     * each listener captures the row's current position and route.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
		    View v = convertView;
		    if (v == null) {
		        LayoutInflater vi =
		            LayoutInflater.from(getContext());
		        v = vi.inflate(R.layout.list_row_rte_icon2, null);
		    }
		    Route r = getItem(position);
		    if (r != null) {
		    	TextView text = (TextView)v.findViewById(R.id.textoben);
		        if (text != null) {
		        	text.setText(r.routeName);
		        	// Selected rows get a grey background and colour 0xffff0077, which triggers
		        	// the shadow and note drawing in drawMarker. All other rows get 0xffff7700.
		        	if (selectedPosition == position)
		        	{
		        		text.setBackgroundColor(0xffcccccc);
		        		r.setColor(0xffff0077);
		        	}
		        	else
		        	{
		        		text.setBackgroundColor(0xffffffff);
		        		r.setColor(0xffff7700);
		        	}
		        	text.setOnClickListener(new RouteClickListener(position, r));
		        	text.setOnLongClickListener(new RouteLongClickListener(position, r));
		        }
		        ImageView img = (ImageView)v.findViewById(R.id.saverte);
		        if (img != null)
		        {
		        	img.setOnClickListener(new RouteSaveClickListener(position, r));
		        }
		    }
		    return v;
	    }
	}

	/**
	 * Spinner adapter that shows only an icon per row. The icon comes from icons at the row
	 * position, so icons must be at least as long as the labels.
	 */
	public class IconSpinnerAdapter extends ArrayAdapter<String> {
		public LayoutInflater inflater = (LayoutInflater)owner.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public int[] icons;

		public IconSpinnerAdapter(Context context, int resource, String[] objects, int[] icons) {
			super(context, resource, objects);
			this.icons = icons;
		}
		/**
		 * Shared by the closed and drop-down views. A recycled row only has its icon background
		 * replaced.
		 */
		public View createRow(int position, View convertView) {
			View row = convertView;
			if (row == null)
				row = this.inflater.inflate(R.layout.spinner_icon_row, null);
			ImageView img = (ImageView)row.findViewById(R.id.type);
			if (img != null)
				img.setBackgroundResource(icons[position]);

			return row;
		}
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return createRow(position, convertView);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createRow(position, convertView);
		}
	}
	/**
	 * Adapter for the save dialog in area mode. Each row shows a label and takes its icon from
	 * typeIcons at the same position, so the labels passed in are expected to number no more than
	 * that array's three entries.
	 */
	public class DistanceSpinnerAdapter extends ArrayAdapter<String> {
		public LayoutInflater inflater = (LayoutInflater)owner.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public String[] labels;

		public DistanceSpinnerAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
			this.labels = objects;
		}
		public View createRow(int position, View convertView) {
			View row = convertView;
			if (row == null)
				row = this.inflater.inflate(R.layout.spinner_row, null);
			((TextView)row.findViewById(R.id.text)).setText(labels[position]);
			((ImageView)row.findViewById(R.id.type)).setImageResource(typeIcons[position]);

			return row;
		}
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return createRow(position, convertView);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createRow(position, convertView);
		}
	}

	public MapFragmentBase owner;
	public int lineWidth;
	public boolean showWaypoints;
	public int[] typeIcons = {R.drawable.area_type_yellow, R.drawable.area_type_red, R.drawable.area_type_green};
	/**
	 * Seven placeholder labels paired with the seven actionIcons. The selected type position
	 * decides the mode: 1 is area, 2 to 6 are routing, and 0 and 5 also show layline legs.
	 */
	public String[] typeLabels = {"1","2","3","4","5","6","7"};
	public int[] actionIcons = {R.drawable.route_type_line, R.drawable.route_type_area, R.drawable.route_type_2, R.drawable.route_type_3, R.drawable.route_type_4, R.drawable.route_type_5, R.drawable.route_type_6};
	/**
	 * Five placeholder labels paired with actionIconsAlt for the point actions that actionSpinner
	 * handles: 1 deletes, 2 moves, 3 toggles type and 4 reverses.
	 */
	public String[] actionLabels = {"1","2","3","4","5"};
	public int[] actionIconsAlt = {R.drawable.route_action_0, R.drawable.route_action_1, R.drawable.route_action_2, R.drawable.route_action_3, R.drawable.route_action_4};
	public View panel;

	public Paint routePaint;
	public Paint arrowPaint;
    public Paint highlightPaint;
    public Paint fillPaint;
    public Paint yellowPaint;
    public Paint outlinePaint;
    public Paint dashPaint;
    public Paint circlePaint;
	public Path arrowPath;
	public boolean directDraw;
	public Route route = new Route();
	public int pointRadius = 30; // touch radius in dp, scaled to pixels in the constructor
	public int distanceUnit;
	public int speedUnit;
	/**
	 * Scratch path that drawMarker fills with each candidate's shifted path in turn. After a draw
	 * it holds the last candidate drawn, and the long-press insertion in onMapTouch hit-tests
	 * against it.
	 */
	public Path routePath = new Path();
	public Point firstScreenPoint;
	public app.geo.TrackPoint firstWaypoint;
	/**
	 * True from a touch-down that grabbed a point until the matching ACTION_UP. Move events only
	 * reposition the point while it is set.
	 */
	public boolean dragging = false;
	public Canvas markerCanvas;
	public TextView distanceText;
	public TextView timeText;
	public TextView areaText;
	public Projection projection;
	public int centerX;
	public int centerY;
	public int halfViewWidth;
	public int halfViewHeight;
	/**
	 * Index into the edited route's lists of the highlighted point. Actions, drag and the
	 * direction readout all use it.
	 */
	public int selectedIndex = -1;
	public Point previousScreenPoint = new Point();
	/**
	 * Screen offset of the first waypoint from route.origin, recomputed each draw and added to
	 * every cached edited point and note marker.
	 */
	public Point dragOffset;
	public Path selectionPath;
	public double scale;
	/**
	 * Zoom used for the last conversion. A change in zoom or projection scale invalidates all
	 * cached screen points.
	 */
	public int zoomLevel = 0;
	public MapFragmentBase activeMap;
	/**
	 * How many edited waypoints already have cached screen points. Zero forces the edited route's
	 * screenPoints and screenMarkers to be rebuilt.
	 */
	public int drawnCount;
	public ListView routeList;
	public RouteAdapter routeAdapter;
	/**
	 * Candidate routes returned by the router. The list object is shared with routeAdapter, so
	 * removals through either are seen by both.
	 */
	public ArrayList<Route> routes;
    /**
     * Set when type position 1 is chosen. Area mode closes the polygon with a dashed line, shows
     * area instead of distance and hides the time readout.
     */
    public boolean areaMode = false;
    /**
     * While set, the selected point follows the view centre on every draw, and touch editing is
     * suspended.
     */
    public boolean moveMode = false;
    public final Spinner typeSpinner;
    public final Spinner actionSpinner;
	public int downX = 0;
	public int downY = 0;
	public RelativeLayout directionOverlay;
	public TextView directionText;
	public int touchDownY;
	public int touchDownX;
	public boolean touchMoved = false;

	/**
	 * Draws one frame. It first invalidates caches if zoom, scale or projection changed, and seeds
	 * two points if the route is empty. It then converts any not yet converted points, draws the
	 * candidates, and finally draws the edited route, its handles and its markers on top.
	 */
	@Override
	public void drawMarker(Canvas canvas, View view) {
		boolean isMercator;
		Point screenCoords;

		// A zoom or scale change means every cached screen point is stale. The view centres are
		// also refreshed here because toScreen depends on them.
		if (route != null)
			if ((zoomLevel != activeMap.getZoomScale()) || (scale != projection.getScale()))
			{
				drawnCount = 0;
				route.screenPoints.clear();
				centerX = activeMap.getProjection().getWidth()/2;
				centerY = activeMap.getProjection().getHeight()/2;
				halfViewWidth = view.getWidth()/2;
				halfViewHeight = view.getHeight()/2;
				if (routes.size() > 0)
				{
					for (Route tr : routes)
					{
						tr.Reset();
					}
				}
			}
		zoomLevel = activeMap.getZoomScale();
		// A new projection object invalidates candidate caches too. Fresh lists are created, so no
		// stale points survive.
		if (projection != activeMap.getProjection())
		{
			drawnCount = 0;
			route.screenPoints.clear();
			projection = activeMap.getProjection();
			for (Route tr : routes)
			{
				tr.screenPoints = new ArrayList<Point>();
				tr.drawnPoints = 0;
				if (tr.pathHolder != null) tr.pathHolder.path.reset();
			}
		}
		scale = projection.getScale();
		isMercator = projection instanceof MapProjection;
		screenCoords = activeMap.getScreenCoords();
		// An empty route is seeded with two points so there is always a segment to edit. The
		// source of the points depends on the map's request flags, and each flag is cleared after
		// use so the seeding happens only once.
		if (route.waypoints.size() == 0)
		{
			centerX = activeMap.getProjection().getWidth()/2;
			centerY = activeMap.getProjection().getHeight()/2;
			halfViewWidth = view.getWidth()/2;
			halfViewHeight = view.getHeight()/2;
			if (activeMap.ready)
			{
				GeoPoint position = GeoFormat.updateLocation(SynoVia.getNavData(), null);
				route.AddPoint(position, 1);
				route.AddPoint(MapFragmentBase.pivotPoint, 1);
				activeMap.ready = false;
			}
			else
			if (activeMap.waypointRouting)
			{
				GeoPoint startPoint = GeoFormat.updateLocation(SynoVia.getNavData(), null);
				route.AddPoint(startPoint, 1);
				route.AddPoint(WaypointManager.currentWpt.geoPoint, 1);
				activeMap.waypointRouting = false;
			}
			else
			if (projection instanceof ProjectionView)
			{
				// This projection works in scaled pixels. The centre is multiplied by scale and
				// the points are offset by twice the touch radius either side. Example: width
				// 1080, scale 2, pointRadius 60 gives x = 1080 − 120 and 1080 + 120.
				int centerX = ((ProjectionView) activeMap.getProjection()).width/2;
				int centerY = ((ProjectionView) activeMap.getProjection()).height/2;
				GeoPoint forwardPoint = projection.screenToLatLon((float)(centerX*scale-(pointRadius*2)), (float)(centerY*scale));
				route.AddPoint(forwardPoint, 1);
				GeoPoint backwardPoint = projection.screenToLatLon((float)(centerX*scale+(pointRadius*2)), (float)(centerY*scale));
				route.AddPoint(backwardPoint, 1);
			}
			else
			{
				// Places the points twice the touch radius left and right of the stored centre.
				// Example: centerX 540, pointRadius 60 gives x 420 and 660.
				GeoPoint backwardPoint = projection.screenToLatLon(centerX-(pointRadius*2), centerY);
				route.AddPoint(backwardPoint, 1);
				GeoPoint backwardPoint2 = projection.screenToLatLon(centerX+(pointRadius*2), centerY);
				route.AddPoint(backwardPoint2, 1);
			}
			app.geo.TrackPoint secondWaypoint = route.waypoints.get(1);
			// The second seeded point starts selected, and candidate caches are dropped because a
			// new route makes them irrelevant.
			selectedIndex = 1;
			for (Route tr : routes)
			{
				tr.screenPoints = new ArrayList<Point>();
				tr.drawnPoints = 0;
				if (tr.pathHolder != null) tr.pathHolder.path.reset();
			}
			updateReadout();
		}
		// A cleared counter also discards the dashed leg markers and all note markers, so they are
		// rebuilt together with the points.
		if (drawnCount == 0)
		{
			route.screenPoints.clear();
			route.screenMarkers.clear();
			for (Route tr : routes)
			{
				if (tr.pointMarkers != null) tr.pointMarkers.clear();
			}
		}
		// Leg markers are only needed for type positions 0 and 5, and they are rebuilt only when
		// updateReadout added intermediate points, which makes the counts differ.
		if ((typeSpinner.getSelectedItemPosition() == 0) || (typeSpinner.getSelectedItemPosition() == 5))
		if ((drawnCount == 0) && (route.waypoints.size() != route.legPoints.size()))
		{
			route.screenMarkers.clear();
			for (TrackPoint t : route.legPoints)
			{
				Point arrowPoint = projection.locationToPoint(new GeoPoint(t.latitude, t.longitude), zoomLevel, screenCoords, null);
				route.screenMarkers.add(arrowPoint);
			}
		}
		// Converts only the points not yet cached. After a drag or insert, setting drawnCount to 0
		// reconverts everything.
		while (drawnCount < route.waypoints.size())
		{
			app.geo.TrackPoint waypoint = route.waypoints.get(drawnCount);
			Point screenPoint = projection.locationToPoint(new GeoPoint(waypoint.latitudeE6, waypoint.longitudeE6), zoomLevel, screenCoords, null);
			if (drawnCount == 0)
				route.origin = screenPoint;
			route.screenPoints.add(screenPoint);
			drawnCount++;
		}
		firstWaypoint = route.waypoints.get(0);
		firstScreenPoint = projection.locationToPoint(new GeoPoint(firstWaypoint.latitudeE6, firstWaypoint.longitudeE6), zoomLevel, screenCoords, firstScreenPoint);
		// Example: the first waypoint now maps to (310,200) and origin sits at (300,200), so the
		// offset (10,0) shifts every cached point by 10 px after a pan.
		dragOffset = new Point(firstScreenPoint.x - route.origin.x, firstScreenPoint.y - route.origin.y);

		// Candidates are drawn first so the edited route and its handles stay on top.
		if (routes.size() > 0)
		{
			for (Route route2 : routes)
			{
				int pointCount = route2.trackPoints.size();

				if (pointCount == 0) continue;
				// A counter of zero means a full rebuild. The path is restarted with moveTo at the
				// first point, and every later point is appended with lineTo.
				if (route2.drawnPoints == 0)
					route2.screenPoints.clear();
				boolean needNote = false;
				while (route2.drawnPoints < pointCount)
				{
					TrackPoint zPoint = route2.trackPoints.get(route2.drawnPoints);
					Point screenPoint = projection.locationToPoint(new GeoPoint(zPoint.latitude, zPoint.longitude), zoomLevel, screenCoords, null);
					route2.screenPoints.add(screenPoint);
					if (route2.drawnPoints == 0)
					{
						// Copied rather than aliased. The cached path is never offset in place, so
						// the shift below stays relative to this build-time position.
						route2.origin.set(screenPoint.x, screenPoint.y);
						route2.pathHolder.path.moveTo(screenPoint.x, screenPoint.y);
					}
					else
					{
						route2.pathHolder.path.lineTo(screenPoint.x, screenPoint.y);
					}
					if (zPoint.note != null) needNote = true;
					route2.drawnPoints++;
				}
				// build a preview icon for each point that carries a note
				if (showWaypoints)
				if (needNote)
				{
					// Note markers are rebuilt from scratch whenever new points were converted and
					// at least one carries a note.
					if (route2.pointMarkers == null) route2.pointMarkers = new HashMap<Point, MapItem>();
					else route2.pointMarkers.clear();
					int index = 0;
					for (TrackPoint wpt : route2.trackPoints)
					{
						if (wpt.note != null)
						{
							MapItem mi = new MapItem();
							mi.icon = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
							RectF rect = new RectF(0, 0, 100, 100);
							markerCanvas = new Canvas(mi.icon);
							markerCanvas.drawColor(0xff000000);
							markerCanvas.drawRoundRect(rect, 25, 25, yellowPaint);
							Point aPoint = route2.screenPoints.get(index);
							Rect noteRect = new Rect(aPoint.x-50, aPoint.y-50, aPoint.x+50, aPoint.y+50);
							mi.outline = new Path();
							// Only the ten points on either side are examined. Example: a note at
							// index 15 scans indices 5 to 24, capped at the list size.
							int from = index > 10 ? index - 10 : 0;
							int to = index + 10;
							if (to >= route2.trackPoints.size()) to = route2.trackPoints.size();
							Point lastPoint = null, previousPoint = null;
							for (int k = from; k < to; k++)
							{
								Point tp2 = route2.screenPoints.get(k);
								// A point joins the outline if it lies within the 100-px box
								// around the note point or is directly adjacent to it. The outline
								// therefore always shows the neighbouring segment, even when
								// zoomed in.
								if (noteRect.contains(tp2.x, tp2.y) || (k == index-1) || (k == index+1))
								{
									// After the loop, lastPoint is the last point included and
									// previousPoint is the one included before it. drawMarker uses
									// the two to aim the direction arrow.
									if (mi.outline.isEmpty())
									{
										mi.outline.moveTo(tp2.x, tp2.y);
										lastPoint = previousPoint;
									}
									else mi.outline.lineTo(tp2.x, tp2.y);
									previousPoint = lastPoint;
									lastPoint = tp2;
								}
							}
							// Anchor and offset are stored relative to the note point, so they
							// stay valid when the marker's key point is shifted later.
							if (lastPoint != null)
							{
								mi.anchor = new Point(lastPoint);
								mi.anchor.offset(-aPoint.x,-aPoint.y);
							}
							if (previousPoint != null)
							{
								mi.offset = new Point(previousPoint);
								mi.offset.offset(-aPoint.x,-aPoint.y);
							}
							// Moves the outline from screen coordinates into the 100 × 100 icon,
							// with the note point at its centre (50,50).
							mi.outline.offset(-aPoint.x+50, -aPoint.y+50);
							Path rr = new Path();
							rr.addRoundRect(new RectF(5, 5, 100-5, 100-5), 10f, 10f, Path.Direction.CW);
							outlinePaint.setColor(0xff000000);
							outlinePaint.setStrokeWidth(lineWidth*2);
							markerCanvas.drawPath(mi.outline, outlinePaint);
							outlinePaint.setColor(0xffffffff);
							outlinePaint.setStrokeWidth(lineWidth);
							markerCanvas.drawPath(mi.outline, outlinePaint);
							route2.pointMarkers.put(aPoint, mi);
						}
						index++;
					}
				}
				// A copy is offset instead of the cached path, which keeps the cached geometry at
				// its build-time position. The shift is how far the first point has moved on
				// screen since then.
				routePath.set(route2.pathHolder.path);
				Point firstPoint = projection.locationToPoint(new GeoPoint(route2.trackPoints.get(0).latitude, route2.trackPoints.get(0).longitude), zoomLevel, screenCoords, null);
				Point shift = new Point(firstPoint.x - route2.origin.x, firstPoint.y - route2.origin.y);
				routePath.offset(shift.x, shift.y);
				// Only the route recoloured as selected by RouteAdapter gets the black shadow
				// underneath.
				if (route2.routeColor == 0xffff0077)
					canvas.drawPath(routePath, route2.shadowPaint);
				canvas.drawPath(routePath, route2.routePaint);
			}
		}

		Point locationCenter = activeMap.getViewCenter();
		int size = route.screenPoints.size();
		for (int pos = 0; pos < size; pos++)
		{
			Point trackPoint = route.screenPoints.get(pos);
			TrackPoint trPoint2 = route.trackPoints.get(pos);
			// Applies the pan in place on the cached point. Because origin is screenPoints[0],
			// this also updates the reference point for the next frame.
			trackPoint.offset(dragOffset.x, dragOffset.y);
			if (pos == selectedIndex)
			{
				// In move mode the selected point is pinned to the view centre and drawn as a
				// large ring with a small cross, which marks where it will drop.
				if (moveMode)
				{
					trackPoint.set(locationCenter.x, locationCenter.y);
					canvas.drawCircle(locationCenter.x, locationCenter.y, pointRadius, routePaint);
					int rX = locationCenter.x;
					int rY = locationCenter.y;
					canvas.drawLine(rX-4, rY, rX+4, rY, routePaint);
					canvas.drawLine(rX, rY-4, rX, rY+4, routePaint);
				}
				else
				{
					if (trPoint2.type == 0)
						canvas.drawCircle(trackPoint.x, trackPoint.y, pointRadius/3, fillPaint);
					else
						canvas.drawCircle(trackPoint.x, trackPoint.y, pointRadius/3, arrowPaint);
					canvas.drawCircle(trackPoint.x, trackPoint.y, pointRadius/3*2, circlePaint);
					// Only the first and last points get the outer ring, which marks the area
					// where a touch extends the route in onMapTouch.
					if ((selectedIndex == 0) || (selectedIndex == route.screenPoints.size()-1))
						canvas.drawCircle(trackPoint.x, trackPoint.y, pointRadius, routePaint);
				}
			}
			else
			if (trPoint2.type == 0)
				canvas.drawCircle(trackPoint.x, trackPoint.y, pointRadius/3, fillPaint);
			else
				canvas.drawCircle(trackPoint.x, trackPoint.y, pointRadius/3, arrowPaint);
			if (pos > 0)
			{
				canvas.drawLine(previousScreenPoint.x,previousScreenPoint.y,trackPoint.x,trackPoint.y,arrowPaint);
				if (!areaMode)
				if (pos == 1)
				{
					// Outside area mode a single arrow marks the direction of the first segment.
					// atan2 minus 90° turns arrowPath, whose tip points along +y, so that it faces
					// from point 0 toward point 1.
					double rotateRad = Math.atan2((trackPoint.y-previousScreenPoint.y), (trackPoint.x-previousScreenPoint.x));
					double rotateDeg = Math.toDegrees(rotateRad)-90;
					Point arrowPoint = new Point((trackPoint.x+previousScreenPoint.x)/2,(trackPoint.y+previousScreenPoint.y)/2);
					// The anchor is the midpoint of the segment, then the midpoint of that point
					// and the far end, so the arrow sits three quarters along. Example: (0,0) to
					// (100,0) gives (50,0), then (75,0).
					arrowPoint.set((trackPoint.x+arrowPoint.x)/2,(trackPoint.y+arrowPoint.y)/2);
					Path path = new Path(arrowPath);
					path.offset(arrowPoint.x, arrowPoint.y);
					canvas.save();
					canvas.rotate((float)rotateDeg, arrowPoint.x, arrowPoint.y);
					canvas.drawPath(path, arrowPaint);
					canvas.restore();
				}
				// In area mode a dashed line from the last point back to the first point closes
				// the polygon.
				if (areaMode)
				if (pos == size-1)
					canvas.drawLine(firstScreenPoint.x,firstScreenPoint.y,trackPoint.x,trackPoint.y,dashPaint);
			}
			previousScreenPoint.set(trackPoint.x, trackPoint.y);
		}
		// Note markers are only drawn while the hints preference is on, and only for the selected
		// candidate. Each marker's key point is shifted in place by the pan, the same way the
		// edited points are.
		for (Route r : routes)
		{
			if (!showWaypoints) continue;
			if (r.pointMarkers == null) continue;
			for (Map.Entry<Point, MapItem> pairs : r.pointMarkers.entrySet()) {
				Point key = pairs.getKey();
				key.offset(dragOffset.x, dragOffset.y);
				if (r.routeColor == 0xffff0077)
				{
					MapItem mi = pairs.getValue();
					// The arrow points from the marker's offset point toward its anchor and is
					// drawn twice: black at double width, then white at normal width, so it keeps
					// an outline.
					double rotateRad2 = Math.atan2((mi.anchor.y-mi.offset.y), (mi.anchor.x-mi.offset.x));
					double rotateDeg2 = Math.toDegrees(rotateRad2)-90;
					Path path = new Path(arrowPath);
					path.offset(key.x+mi.anchor.x, key.y+mi.anchor.y);
					canvas.save();
					canvas.rotate((float)rotateDeg2, key.x+mi.anchor.x, key.y+mi.anchor.y);
					highlightPaint.setColor(0xff000000);
					highlightPaint.setStrokeWidth(lineWidth*2);
					canvas.drawPath(path, highlightPaint);
					highlightPaint.setColor(0xffffffff);
					highlightPaint.setStrokeWidth(lineWidth);
					canvas.drawPath(path, highlightPaint);
					canvas.restore();
					path = new Path(mi.outline);
					path.offset(key.x-50, key.y-50);
					outlinePaint.setColor(0xff000000);
					outlinePaint.setStrokeWidth(lineWidth*2);
					canvas.drawPath(path, outlinePaint);
					outlinePaint.setColor(0xffffffff);
					outlinePaint.setStrokeWidth(lineWidth);
					canvas.drawPath(path, outlinePaint);
				}
			}
		}
		// The dashed leg preview is drawn only when updateReadout inserted intermediate points,
		// since equal counts mean it would just retrace the solid line.
		if ((typeSpinner.getSelectedItemPosition() == 0) || (typeSpinner.getSelectedItemPosition() == 5))
		if ((route.screenMarkers.size() > 0) && (size != route.screenMarkers.size()))
		{
		    int markerCount = route.screenMarkers.size();
			Path p = new Path();
			for (int pos = 0; pos < markerCount; pos++)
			{
				Point trackPoint2 = route.screenMarkers.get(pos);
				trackPoint2.offset(dragOffset.x, dragOffset.y);
				if (pos == 0) p.moveTo(trackPoint2.x, trackPoint2.y);
				else p.lineTo(trackPoint2.x, trackPoint2.y);
			}
			p.offset(dragOffset.x, dragOffset.y);
			canvas.drawPath(p, dashPaint);
		}
	}

	/**
	 * Handles touch editing of the edited route. It returns true when the event was used for
	 * editing, so the map does not pan. Example: with a route already drawn, a touch within
	 * pointRadius of a point selects it and starts a drag, while a touch elsewhere returns false
	 * and lets the map handle it.
	 */
	@Override
	public boolean onMapTouch(MotionEvent event, View view) {
		Point trackPoint;
		int pos;
		double maxDistance;
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();

		if (route.screenPoints.size() == 0) return false;
		// Move mode consumes no touch. Only when the first point is selected do move and up events
		// recentre it on the view centre and resync its screen point and origin.
		if (moveMode)
		{
			if ((selectedIndex == 0) && (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) || ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)))
			{
				GeoPoint center;
				Point screenCoords = activeMap.getScreenCoords();
				if (projection instanceof ProjectionView)
				{
					int centerX = ((ProjectionView) activeMap.getProjection()).width/2;
					int centerY = ((ProjectionView) activeMap.getProjection()).height/2;
					center = projection.screenToLatLon(centerX, centerY);
				}
				else
					center = projection.screenToLatLon(centerX, centerY);
				route.MovePoint(0, center);
				trackPoint = projection.locationToPoint(center, zoomLevel, screenCoords, null);
				route.screenPoints.get(0).set(trackPoint.x, trackPoint.y);
				route.origin = route.screenPoints.get(0);
			}
			return false;
		}
		// The action is masked so that pointer indices from multi-touch events do not prevent
		// matching.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			directionOverlay.setVisibility(View.VISIBLE);
			downX = eventX;
			downY = eventY;
			touchMoved = false;
			// Touching the already selected point is checked first, so it wins over any neighbour
			// that may lie closer.
			if (isWithinRadius(eventX, eventY, route.screenPoints.get(selectedIndex).x, route.screenPoints.get(selectedIndex).y, pointRadius)) {
				touchDownX = eventX;
				touchDownY = eventY;
				dragging = true;
				return true;
			}
			if (((selectedIndex == 0) || (selectedIndex == route.screenPoints.size()-1)) && isWithinRadius(eventX, eventY, route.screenPoints.get(selectedIndex).x, route.screenPoints.get(selectedIndex).y, pointRadius*2)) {
				// touching the ring around an end point extends the route
				touchDownX = eventX;
				touchDownY = eventY;
				event.getEventTime();
				if (selectedIndex == 0)
				{
					// A new screen point is placed at the touch position before the end point: at
					// the front when the first point is selected, at the back when the last is.
					// Its geographic position is then computed from that screen point.
					route.screenPoints.add(0, new Point(eventX, eventY));
					route.origin = route.screenPoints.get(selectedIndex);
				}
				else
				if (selectedIndex == route.screenPoints.size()-1)
				{
					route.screenPoints.add(new Point(eventX, eventY));
					selectedIndex = route.screenPoints.size()-1;
				}
				// The new screen point is already in the cache, so the counter moves up with it
				// and the next draw does not convert the same waypoint again.
				drawnCount++;
				// Converts the cached view coordinate back into the projection's pixel space
				// before screenToLatLon.
				Point screen = toScreen(route.screenPoints.get(selectedIndex), null);
				GeoPoint geoPoint = activeMap.getProjection().screenToLatLon(screen.x, screen.y);

				if (selectedIndex == 0)
					route.InsertPoint(0, geoPoint);
				else
					route.AddPoint(geoPoint, 1);

				if (MapFragmentBase.mapView != null) MapFragmentBase.mapView.invalidate();

				dragging = true;
				return true;
			}
			// Finds the nearest point by squared distance. It is selected only if it lies within
			// the touch radius. Example: a radius of 60 px needs a squared distance below 3600.
			maxDistance = 999999;
			pos = -1;
			for (int ii = 0; ii < route.screenPoints.size(); ++ii) {
				double distance = Math.pow(route.screenPoints.get(ii).x - eventX, 2) + Math.pow(route.screenPoints.get(ii).y - eventY, 2);
				if (distance < maxDistance) {
					maxDistance = distance;
					pos = ii;
				}
			}
			if ((pos != -1) && (isWithinRadius(eventX, eventY, route.screenPoints.get(pos).x, route.screenPoints.get(pos).y, pointRadius))) {
				touchDownX = eventX;
				touchDownY = eventY;
				selectedIndex = pos;
				dragging = true;
				if (MapFragmentBase.mapView != null) MapFragmentBase.mapView.invalidate();
				return true;
			}
			return false;
		// While dragging, the touched screen point follows the finger and its geographic position
		// is recomputed, so the lists and the readout stay current during the drag.
		case MotionEvent.ACTION_MOVE:
			if (dragging)
			{
				route.screenPoints.get(selectedIndex).set(eventX, eventY);
				Point screen = toScreen(route.screenPoints.get(selectedIndex), null);
				// The projection's pan offset is cleared before converting, so the position comes
				// only from the touch and the view centre.
				projection.setPanOffset(0,0);
				GeoPoint geoPoint = projection.screenToLatLon(screen.x, screen.y);
				route.MovePoint(selectedIndex, geoPoint);

				Point screenCenter = activeMap.getScreenCoords();
				trackPoint = projection.locationToPoint(geoPoint, zoomLevel, screenCenter, null);
				// Moving the first point changes the origin that every other cached point is
				// measured against, so all caches are invalidated and rebuilt.
				if (selectedIndex == 0)
				{
					projection.locationToPoint(geoPoint, zoomLevel, screenCenter, trackPoint);
					route.origin = route.screenPoints.get(0);
					drawnCount = 0;
					route.drawnPoints = 0;
				}
				if (MapFragmentBase.mapView != null) MapFragmentBase.mapView.invalidate();
		        updateReadout();
		        return true;
			}
			// a long press on the route line inserts a new point
			if (!touchMoved)
			if ((routePath != null) && (event.getEventTime() - event.getDownTime() > 200*2))
			if ((distance(downX, downY, eventX, eventY) < 10))
			{
				// A long press is a touch held more than 400 ms that drifted less than 10 px.
				distance(downX, downY, eventX, eventY);
				event.getEventTime();
				event.getDownTime();

				// A 20-px square around the touch-down position is intersected with routePath. A
				// non-empty result means the press landed on that path.
				selectionPath = new Path();
				selectionPath.moveTo(downX, downY);

				RectF r = new RectF(downX - 10, downY - 10, downX + 10, downY + 10);
				selectionPath.addRect(r, Path.Direction.CW);

				// routePath is empty until a candidate has been drawn, and in that case nothing is
				// inserted.
				selectionPath.op(routePath, Path.Op.INTERSECT);
				if (!selectionPath.isEmpty())
				{
					synchronized (selectionPath) {
						Point p = new Point(eventX, eventY);
						int s = route.screenPoints.size();
						// With only two points the new point always goes between them. Otherwise
						// the new point is inserted after the segment start, among points 0 to
						// s−2, closest to the touch. Example: s = 4 with point 1 nearest inserts
						// at index 2.
						if (s == 2)
						{
							selectedIndex = 1;
						}
						else
						{
							double nearestDistance = Double.MAX_VALUE;
							int nearestIndex = 0;
							for (int ii = 0; ii < s-1; ii++) {
								Point firstPoint = route.screenPoints.get(ii);
								double pointDistance = distance(firstPoint.x, firstPoint.y, eventX, eventY);
								if (pointDistance < nearestDistance)
								{
									nearestIndex = ii;
									nearestDistance = pointDistance;
								}
							}
							selectedIndex = nearestIndex + 1;
						}

						// The screen point is inserted first so that toScreen can read it back at
						// selectedIndex, and then the geographic point is inserted at the same
						// index.
						route.screenPoints.add(selectedIndex, p);
						Point screen = toScreen(route.screenPoints.get(selectedIndex), null);
						projection.setPanOffset(0,0);
						GeoPoint zm = projection.screenToLatLon(screen.x, screen.y);
						route.InsertPoint(selectedIndex, zm);
						drawnCount = 0;
						route.drawnPoints = 0;
					}
					if (MapFragmentBase.mapView != null) MapFragmentBase.mapView.invalidate();
					updateReadout();
				}
				touchMoved = true;
				return true;
			}
			return false;
		// Ends a drag. With direct drawing on and a routing type selected, a release more than 2
		// px from the touch-down immediately re-runs routing with the moved points.
		case MotionEvent.ACTION_UP:
			directionOverlay.setVisibility(View.INVISIBLE);
			if (dragging)
			{
				if (directDraw)
				if (typeSpinner.getSelectedItemPosition() > 1)
				if ((Math.abs(touchDownX - eventX) > 2) || (Math.abs(touchDownY - eventY) > 2))
				{
					startRouting(typeSpinner.getSelectedItemPosition());
				}
				dragging = false;
				projection.setPanOffset(0,0);
				touchDownX = 0;
				touchDownY = 0;
		        updateReadout();
				return true;
			}
		}
		return false;
	}

	/**
	 * Plain Euclidean distance in pixels. Example: (0,0) to (3,4) gives 5.
	 */
	public final double distance(float x1, float y1, float x2, float y2) {
		float x_diff = Math.abs(x1 - x2);
		float y_diff = Math.abs(y1 - y2);
		return Math.sqrt(y_diff*y_diff+x_diff*x_diff);
	}

	/**
	 * Strictly inside test on squared distances, so a point exactly on the circle does not count.
	 */
	public final boolean isWithinRadius(float eventX, float eventY, float centerX, float centerY, float radius) {
		return (Math.pow((eventY - centerY), 2) + Math.pow((eventX - centerX), 2))<Math.pow(radius, 2);
	}

	/**
	 * Discards all candidate routes, both stored and cached, and resets the edited route's drawing
	 * caches. The candidate Route objects themselves stay in routes with their lists emptied.
	 */
	@Override
	public void onUpdate()
	{
		for (Route r : routes)
		{
			RouteManager.deleteRoute(r.routeId);
			r.pathHolder.path.reset();
			if (r.pointMarkers != null) r.pointMarkers.clear();
			r.waypoints.clear();
			r.trackPoints.clear();
			r.screenPoints.clear();
			r.legPoints.clear();
			r.screenMarkers.clear();
		}

		route.Reset();
		RouteManager.setPendingRoute(-1);
	}

	/**
	 * Returns the live E6 list, not a copy, so the caller shares it with the editor.
	 */
	public ArrayList<app.geo.TrackPoint> getPoints() {
		return route.waypoints;
	}

	/**
	 * Builds the paints, inflates the control panel, wires the spinners and buttons, attaches the
	 * panel to parent and restores the saved type selection and preferences. owner must already
	 * have an activity, because the adapters and dialogs use it.
	 */
	public RouteEditView(Context context, final MapFragmentBase owner, ViewGroup parent) {
		super(context);
		new Rect();
		this.owner = owner;

		lineWidth = AppSettings.getRouteLineSize(context);
		distanceUnit = GPSPrefs.getDistFormat(SynoVia.getAppContext());
		speedUnit = GPSPrefs.getAltMeasure(SynoVia.getAppContext());
		showWaypoints = AppSettings.isShowRouteHints(SynoVia.getAppContext());
		routePaint = new Paint();
		routePaint.setColor(0xffff0000);
		routePaint.setAntiAlias(true);
		routePaint.setStyle(Paint.Style.STROKE);

		// Derived from routePaint and then made a filled stroke. The handles, the first-segment
		// arrow and the connecting lines are all drawn with it.
		arrowPaint = PaintStrokeUtils.withStrokeWidth(routePaint, 2.0f);
		arrowPaint.setColor(0xffff0000);
		arrowPaint.setAntiAlias(true);
		arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		arrowPaint.setStrokeWidth(3);

		highlightPaint = new Paint(arrowPaint);

		fillPaint = new Paint(arrowPaint);
		fillPaint.setColor(0xff9b25be);

		yellowPaint = new Paint();
		yellowPaint.setColor(0xffffff00);
		outlinePaint = new Paint();
		outlinePaint.setColor(0xff000000);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeJoin(Paint.Join.ROUND);
		outlinePaint.setStrokeCap(Paint.Cap.BUTT);
		outlinePaint.setStrokeWidth(lineWidth*2);
		outlinePaint.setPathEffect(new CornerPathEffect(10));

		dashPaint = new Paint();
		dashPaint.setColor(0xffff0000);
		dashPaint.setAntiAlias(true);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeWidth(3);
		// Five-on, five-off dashes with a phase of 3. Used for the leg preview and the area
		// closing line.
		dashPaint.setPathEffect(new DashPathEffect(new float[]{5,5,5,5}, 3));

		circlePaint = new Paint();
		circlePaint.setColor(0x44ff0000);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		circlePaint.setStrokeWidth(12);

		// A small triangle with its tip at (0,16) and base at y = −8, drawn around the origin.
		// Callers offset and rotate it into place.
		arrowPath = new Path();
		arrowPath.moveTo(0, 16);
		arrowPath.lineTo(-8, -8);
		arrowPath.lineTo(8, -8);
		arrowPath.close();

		// Converts the dp touch radius to pixels. Example: 30 at density 2.0 gives 60.
		pointRadius = (int) (pointRadius * Resources.getSystem().getDisplayMetrics().density);
		activeMap = SynoVia.mapFragment;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		panel = inflater.inflate(R.layout.add_lineal_buttons_neu, null);
		panel.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0,0,0,0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		distanceText = (TextView)panel.findViewById(R.id.add_wpt_dist);
		timeText = (TextView)panel.findViewById(R.id.add_wpt_time);
		areaText = (TextView)panel.findViewById(R.id.add_area_dist_label);
		ImageView quit = (ImageView)panel.findViewById(R.id.routeset);
		quit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				owner.getActivity().startActivity(new Intent(owner.getActivity(), RoutingPrefs.class));
			}
		});

		quit = (ImageView)panel.findViewById(R.id.closelineal);
		quit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SynoVia.gotoState = 0;
				SynoVia.forwardToMap(0);
				panel.setVisibility(View.INVISIBLE);
				owner.updateButtons();
			}
		});
		int layoutWidth = quit.getLayoutParams().width;
		int layoutHeight = quit.getLayoutParams().height;
		int minimumWidth = quit.getDrawable().getMinimumWidth();
		int minimumHeight = quit.getDrawable().getMinimumHeight();
		quit.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
		int measuredHeight = quit.getMeasuredHeight();
		int measuredWidth = quit.getMeasuredWidth();
		final LinearLayout layout = (LinearLayout)panel.findViewById(R.id.routingtype);
		final RadioButton routingFast = (RadioButton)panel.findViewById(R.id.routingfast);
		final RadioButton routingShort = (RadioButton)panel.findViewById(R.id.routingshort);
		// Any choice of routing preference hides the option row.
		RadioButton.OnClickListener listener = new RadioButton.OnClickListener() {

			@Override
			public void onClick(View view) {
				layout.setVisibility(View.INVISIBLE);
			}
		};
		routingFast.setOnClickListener(listener);
		routingShort.setOnClickListener(listener);
		routingFast.setChecked(false);
		routingShort.setChecked(true);

		typeSpinner = (Spinner)panel.findViewById(R.id.spinnerType);
		actionSpinner = (Spinner)panel.findViewById(R.id.spinnerAction);
		final ImageView saveButton = (ImageView)panel.findViewById(R.id.savelinealwpt);
		typeSpinner.setAdapter(new IconSpinnerAdapter(owner.getActivity(), R.layout.spinner_icon_row, typeLabels, actionIcons));
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Applies the chosen type. Position 1 switches to area units, positions 2 to 6 switch
			// the save button to a routing icon (and route at once under direct drawing), and the
			// choice is saved so the constructor can restore it.
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (position == 1) {
					areaMode = true;
					areaText.setText(SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_areaformat)[MapFragmentBase.bearingUnit]+"\u00B2");
				}
				else
				{
					areaMode = false;
					areaText.setText(SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat)[MapFragmentBase.distanceUnit]);
				}
				if ((position == 2) || (position == 3) || (position == 4) || (position == 5) || (position == 6))
				{
					saveButton.setImageResource(R.drawable.route_routing);
					if (directDraw) startRouting(position);
				}
				else
				{
					saveButton.setImageResource(R.drawable.delete_wpt);
				}

				AppSettings.setInt(SynoVia.getAppContext(), "routing_spinner_type", position);

				layout.setVisibility(View.INVISIBLE);
				if (areaMode) {
					timeText.setVisibility(View.GONE);
				}
				else
				{
					timeText.setVisibility(View.VISIBLE);
				}
				updateReadout();
				if (MapFragmentBase.mapView != null) MapFragmentBase.mapView.invalidate();

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				layout.setVisibility(View.INVISIBLE);
			}

		});

		typeSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				return false;
			}

		});

		typeSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				layout.setVisibility(View.INVISIBLE);
			}

		});
		// The saved position is restored here, and the area label is set directly because the
		// selection listener may not have run yet.
		int RoutingSpinnerType = AppSettings.getInt(SynoVia.getAppContext(),
						"routing_spinner_type", 0);
		typeSpinner.setSelection(RoutingSpinnerType);
		if (RoutingSpinnerType == 1) {
			areaMode = true;
			areaText.setText(SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_areaformat)[MapFragmentBase.bearingUnit]+"\u00B2");
		}
		else
		{
			areaMode = false;
			areaText.setText(SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat)[MapFragmentBase.distanceUnit]);
		}
		// The save button behaves according to mode. In area mode it opens a chooser dialog, for
		// routing types it starts routing, and for other types it stores the edited points as a
		// new route and returns to the map.
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				routingFast.isChecked();
				int position = typeSpinner.getSelectedItemPosition();
				if (RouteEditView.this.areaMode)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
					builder.setTitle(R.string.save);
					String[] values = getResources().getStringArray(R.array.list_area);
					builder.setAdapter(new DistanceSpinnerAdapter(owner.getActivity(), R.layout.spinner_row, values), new SaveClickListener(RouteEditView.this));
					builder.setNegativeButton(R.string.cancel, null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				else
				{
					if ((position == 2) || (position == 3) || (position == 4) || (position == 5) || (position == 6))
					{
						startRouting(position);
					}
					else
					{
						// The new route is titled with the same R-prefixed timestamp format used
						// when saving a candidate.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("'R'yyMMddHHmm");
						String currentRouteTitle = simpleDateFormat.format(new Date(System.currentTimeMillis()));
						RouteManager.createRoute(currentRouteTitle);
						ArrayList<app.geo.TrackPoint> rt = route.waypoints;
						// The points are copied only if createRoute produced a current route.
						// TrackRecorder supplies the stats, distance and centre that are stored
						// with it.
						if (RouteManager.currentRoute != null) {
							TrackRecorder trackRecorder = new TrackRecorder(System.currentTimeMillis());
							int ii = 0;
							for (app.geo.TrackPoint tp : rt)
							{
								TrackPoint t = new TrackPoint();
								t.latitude = (double)tp.latitudeE6 / 1E6;
								t.longitude = (double)tp.longitudeE6 / 1E6;
								trackRecorder.addLocation(t, System.currentTimeMillis());
								RouteManager.currentRoute.target.addPoint(t);
								ii++;
							}
							// ii counts the copied points, so pointCount matches the number of
							// added points.
							RouteManager.currentRoute.target.pointCount = ii;
							RouteManager.currentRoute.target.stats = trackRecorder.getStats();
							int maxLatitude = trackRecorder.getStats().getMaxLatitude();
							RouteManager.currentRoute.target.centerLat = LatitudeMath.center(trackRecorder, trackRecorder.getStats().getMaxLatitude(), 2, maxLatitude);
							int minLongitude = trackRecorder.getStats().getMinLongitude();
							RouteManager.currentRoute.target.centerLon = LongitudeMath.center(trackRecorder, trackRecorder.getStats().getMaxLongitude(), 2, minLongitude);
							RouteManager.currentRoute.target.distance = trackRecorder.getStats().distance;
							RouteManager.routeDatabase.updateTrack(RouteManager.currentRoute.target);
							RouteManager.routeDatabase.saveTrackPoints(RouteManager.currentRoute.target);
							RouteManager.needsRedraw = true;
						}
						SynoVia.gotoState = 0;
						SynoVia.forwardToMap(0);
						panel.setVisibility(View.INVISIBLE);
					}
					SynoVia.refreshDisplay();
				}
			}

		});
		actionSpinner.setAdapter(new IconSpinnerAdapter(owner.getActivity(), R.layout.spinner_icon_row, actionLabels, actionIconsAlt));
		// Each action ends by resetting the spinner to position 0, so that the same action can be
		// chosen again and fire another selection event.
		actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Deleting is refused when only two points remain, so the route always keeps a
				// segment. If the last point is deleted, the selection steps back one.
				if (position == 1) {
					if (route.screenPoints.size() > 2)
					{
						Route r = route;
						int pos = selectedIndex;
						r.screenPoints.remove(pos);
						r.waypoints.remove(pos);
						r.trackPoints.remove(pos);
						if (pos == 0) r.origin = r.screenPoints.get(0);
						if (selectedIndex == route.screenPoints.size())
							selectedIndex--;
					}
					actionSpinner.setSelection(0);
				}
				else
				if (position == 2)
				{
					// The first choice centres the map on the selected point and enters move mode.
					// The second drops the point at the map centre and forces a full redraw.
					if (!moveMode)
					{
						moveMode = true;
						view.setBackgroundColor(0xff000000);
						owner.setMapCenterPoint(new GeoPoint(route.waypoints.get(selectedIndex)));
					}
					else
					{
						moveMode = false;
						view.setBackgroundColor(0x00000000);
						route.MovePoint(selectedIndex, owner.getMapCenter());
						route.screenPoints.clear();
						drawnCount = 0;
						projection.setPanOffset(0,0);
						actionSpinner.setSelection(0);
					}
				}
				else
				if (position == 3)
				{
					// Toggles the point type between 0 and 1 in both parallel lists. drawMarker
					// paints type 0 with fillPaint and the others with arrowPaint.
					if (route.trackPoints.get(selectedIndex).type == 0)
					{
						route.trackPoints.get(selectedIndex).type = 1;
						route.waypoints.get(selectedIndex).type = 1;
					}
					else
					{
						route.trackPoints.get(selectedIndex).type = 0;
						route.waypoints.get(selectedIndex).type = 0;
					}
					actionSpinner.setSelection(0);
				}
				else
				if (position == 4)
				{
					// Reverses both point lists. The screen cache is rebuilt on the next draw
					// because drawnCount is cleared.
					synchronized (route)
					{
						int firstLat = route.waypoints.get(0).latitudeE6;
						int firstLon = route.waypoints.get(0).longitudeE6;
						Collections.reverse(route.waypoints);
						int lastLat = route.waypoints.get(0).latitudeE6;
						int lastLon = route.waypoints.get(0).longitudeE6;
						Collections.reverse(route.trackPoints);
						drawnCount = 0;
					}
					actionSpinner.setSelection(0);
				}
				updateReadout();
				if (MapFragmentBase.mapView != null) MapFragmentBase.mapView.invalidate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				layout.setVisibility(View.INVISIBLE);
			}

		});

		// While move mode is active, touching the action spinner ends it and drops the point at
		// the map centre. Returning true stops the drop-down from opening.
		actionSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch( event.getAction() )
				{
				case MotionEvent.ACTION_DOWN:
					if (moveMode)
					{
						moveMode = false;
						v.setBackgroundColor(0x00000000);
						route.MovePoint(selectedIndex, owner.getMapCenter());
						route.screenPoints.clear();
						drawnCount = 0;
						projection.setPanOffset(0,0);
						actionSpinner.setSelection(0);
						return true;
					}
				}
				return false;
			}
		});
		directionOverlay = (RelativeLayout)panel.findViewById(R.id.overlay_direction);
		directionText = (TextView)panel.findViewById(R.id.txt_direction);
		// The direction readout sits 48 dp below the top of its parent.
		int mDirectionOverlayShiftFromCenterY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, owner.getActivity().getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams directionParams = new RelativeLayout.LayoutParams(directionOverlay.getLayoutParams());
		directionParams.leftMargin = 0;
		directionParams.topMargin = mDirectionOverlayShiftFromCenterY;
		int mDirectionOverlayShiftCenterX = directionParams.width/2;
		int mDirectionOverlayShiftCenterY = directionParams.height/2;
		directionOverlay.setLayoutParams(directionParams);
		directionOverlay.setVisibility(View.INVISIBLE);

		// The same list object is shared by the adapter and the routing Handler, so additions from
		// startRouting appear in the list.
		this.routes = new ArrayList<Route>();
		routeAdapter = new RouteAdapter(context, R.layout.list_row_rte_icon2, this.routes);
		routeList = (ListView)panel.findViewById(R.id.rtelist);
		routeList.setAdapter(routeAdapter);
		routeList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}
		});

		// The panel is aligned to the right edge of parent and shown once wiring is complete.
		parent.addView(panel, layoutParams);

		int parentCenterX = parent.getWidth()/2;
		int parentCenterY = parent.getHeight()/2;

		panel.setVisibility(View.VISIBLE);
		getPrefs();
	}
	@Override
	public boolean onLongClick(View arg0) {
		return false;
	}

	@Override
	public void setMode(int mode) {
		if (areaMode) {
			timeText.setVisibility(View.GONE);
		}
		else
		{
			timeText.setVisibility(View.VISIBLE);
		}
		distanceText.setVisibility(View.VISIBLE);
		areaText.setVisibility(View.VISIBLE);
	}

	/**
	 * Reloads the unit label and the direct drawing preference. The direct drawing flag decides
	 * whether a finished drag or type change starts routing immediately.
	 */
	@Override
	public void getPrefs() {
		AppSettings.isShowBearing(SynoVia.getAppContext());
		areaText.setText(SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat)[MapFragmentBase.distanceUnit]);
		directDraw = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("routing_direct_draw", false);

		updateReadout();
	}

	/**
	 * Replaces the edited points, converting each E6 pair through GeoPoint. The list must be
	 * non-empty, because the last element is read. Candidate caches and drawnCount are cleared,
	 * and the second point ends selected.
	 */
	public void setPoints(ArrayList<app.geo.TrackPoint> list) {
		if (list != null)
		{
			route.waypoints.clear();
			if (projection == null) projection = activeMap.getProjection();
			for (app.geo.TrackPoint p : list)
			{
				GeoPoint p2 = new GeoPoint((float)(p.latitudeE6 /1E6), (float)(p.longitudeE6 /1E6));
				route.AddPoint(p2, p.type);
			}
			app.geo.TrackPoint pt = route.waypoints.get(list.size()-1);
			selectedIndex = list.size()-1;

			for (Route tr : routes)
			{
				tr.screenPoints = new ArrayList<Point>();
				tr.drawnPoints = 0;
				if (tr.pathHolder != null) tr.pathHolder.path.reset();
			}
			drawnCount = 0;
			selectedIndex = 1;
	        updateReadout();
		}
	}

	/**
	 * Ignores the requested visibility and hides the panel.
	 */
	@Override
	public void setVisibility(int visibility) {
		panel.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        drawMarker(canvas, this);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int halfWidth = right/2;
		int halfHeight = bottom/2;
	}

	/**
	 * Recomputes the readouts. In area mode it shows the polygon area. Otherwise it shows the
	 * selected leg's distance and bearing, the total length (plain, via laylines or from the
	 * router) and the estimated time.
	 */
	@Override
	public void updateReadout() {
		if (distanceText == null) return;
		if (timeText == null) return;
		if (route != null)
		if (route.waypoints.size() > 1)
		{
			if (areaMode) {
				// computeArea's result is divided by 1E6 before formatting.
				double area = GeoMath.computeArea(route.trackPoints)/1E6;
				distanceText.setText(GeoFormat.formatScaledValue(area, MapFragmentBase.bearingUnit));
			}
			else
			{
				double speed = SynoVia.getActiveGpsSource().getSpeed();
				if (typeSpinner.getSelectedItemPosition()==5)
					speed = AppSettings.getBoatBestSpeed(SynoVia.getAppContext());
				// Uses the live GPS speed, except for type 5, where the configured boat speed is
				// used instead.
				GeoPoint startPoint = new GeoPoint(route.waypoints.get(0));

				if (directionText != null)
				{
					// The leg starts at the selected point, and selecting the last point shows the
					// final leg. Labels are 1-based. Example: with 4 points and selectedIndex 3,
					// from is 2 and the text reads 3 -> 4.
					int from = selectedIndex;
					if (from == route.waypoints.size()-1) from--;
					GeoPoint p1 = new GeoPoint(route.waypoints.get(from));
					int to = from + 1;
					GeoPoint p2 = new GeoPoint(route.waypoints.get(to));
					double d = p1.distanceTo(p2);
					double bearing = p1.bearingTo(p2);
					directionText.setText(""+ to +" -> "+ (from+2)+"\n"+GeoFormat.formatDistanceWithUnit(d/1000.0, MapFragmentBase.distanceUnit)+"\n"+(int)bearing+"\u00B0");
				}
				// The straight-line total, computed by walking the points and summing each hop.
				double totalLength = 0;
				for (int i = 1; i < route.waypoints.size(); ++i) {
					double length = startPoint.distanceTo(new GeoPoint(route.waypoints.get(i)));
					totalLength = totalLength + length;
					startPoint.setFromFix(route.waypoints.get(i));
				}
				route.legPoints.clear();
				route.screenMarkers.clear();
				// Type 0 replaces each straight leg with layline legs. If the second layline
				// distance is non-zero, the intermediate point c is inserted into legPoints and
				// drawnCount is cleared so the dashed markers are rebuilt.
				if (typeSpinner.getSelectedItemPosition()==0)
				{
					route.legPoints.add(route.trackPoints.get(0));
					double[] laylineDistance = new double[2];
					totalLength = 0;
					for (int i = 1; i < route.trackPoints.size(); i++)
					{
						TrackPoint pt1 = route.trackPoints.get(i-1);
						TrackPoint pt2 = route.trackPoints.get(i);

						double navSpeed = SynoVia.getNavData().speedMs;
				        // The speed in m/s is divided by 0.51444 before it is passed to
				        // getUpwindAngle.
				        TrackPoint c = LaylineCalculator.findLaylinePoint(pt1, pt2, LaylineCalculator.getUpwindAngle((float)(navSpeed/0.51444)), laylineDistance);

				    	totalLength += laylineDistance[0] + laylineDistance[1];
				    	if (laylineDistance[1] != 0)
				    	{
				    		route.legPoints.add(c);
				    		drawnCount = 0;
				    	}
				        route.legPoints.add(route.trackPoints.get(i));
					}
				}
				else
				if (typeSpinner.getSelectedItemPosition()==5)
				{
					// Type 5 starts from the router's total when a pending route exists. For each
					// point of type 0 that has a successor, the straight hop is swapped for the
					// two layline distances.
					Track newRouteData = RouteManager.getPendingRouteData();
					totalLength = newRouteData != null ? newRouteData.totalDistance : totalLength;
					double[] laylineDistance = new double[2];
					int pointCount = route.trackPoints.size();
					int i = 0;
					while (i < pointCount) {
						TrackPoint tpt = route.trackPoints.get(i);
						// i is advanced before the test, so tpt2 is always the next point, and the
						// final point never starts a leg.
						if (++i < pointCount && tpt.type == 0) {
							route.legPoints.add(tpt);
							TrackPoint tpt2 = route.trackPoints.get(i);

							double navSpeed = SynoVia.getNavData().speedMs;
					        TrackPoint c = LaylineCalculator.findLaylinePoint(tpt, tpt2, LaylineCalculator.getUpwindAngle((float)(navSpeed/0.51444)), laylineDistance);

					        // Subtract direct distance between control points, add layline distances
					        totalLength = totalLength - TrackManager.distanceBetween(tpt, route.trackPoints.get(i)) + (laylineDistance[0] + laylineDistance[1]);

					    	// Intermediate points are only added for legs where the second layline
					    	// distance is non-zero.
					    	if (laylineDistance[1] != 0)
					    	{
					    	    route.legPoints.add(c);
					    	    drawnCount = 0;
					    	}
					        route.legPoints.add(route.trackPoints.get(i));
						}
					}
				}
				else
				if (typeSpinner.getSelectedItemPosition() > 1)
				{
					// For other routing types the router's distance replaces the straight-line
					// total, if a pending route exists.
					Track newRouteData = RouteManager.getPendingRouteData();
					if (newRouteData!=null)
					totalLength = newRouteData.totalDistance;
				}

				distanceText.setText(GeoFormat.formatDistanceNumber(totalLength/1000.0, MapFragmentBase.distanceUnit));

				// Milliseconds from kilometres divided by speed × 1.85, times 3.6E6. Example:
				// 18500 m at speed 5 gives 18.5 / 9.25 = 2, which is 7,200,000 ms and is shown as
				// 2:00.
				long time = (long)(totalLength / 1000.0 / (speed * 1.85f) * 3.6E06);
				Calendar utcCal = new GregorianCalendar();
				utcCal.setTimeZone(new SimpleTimeZone(0, "UTC"));
				utcCal.setTimeInMillis(time);
				int hours = utcCal.get(Calendar.HOUR_OF_DAY);
				// The duration is read as a UTC time past the epoch, so DAY_OF_MONTH − 1 counts
				// whole days. Example: 26.5 h gives day 2, hour 2, minute 30, which becomes 26:30.
				int days = utcCal.get(Calendar.DAY_OF_MONTH)-1;
				int minutes = utcCal.get(Calendar.MINUTE);
				if (time > 1000*60*60*24)
					hours = hours + 24 * days;

				timeText.setText(String.format("%d:%02d", hours, minutes));
			}
		}
	}

	/**
	 * Maps a cached view point back into the projection's pixel space by shifting by the
	 * difference between the projection centre and the view centre. Example without scaling:
	 * centerX 540, halfViewWidth 360, x 100 gives 280. With ProjectionView and scale 2 the same
	 * values give (50 + 540 − 180) × 2 = 820.
	 */
	public final Point toScreen(
			Point screenPoine,
			Point recycle) {
		Point out = new Point();
		if (projection instanceof ProjectionView)
		{
			int centerX = ((ProjectionView) activeMap.getProjection()).width/2;
			int centerY = ((ProjectionView) activeMap.getProjection()).height/2;
			out.x = (int) ((screenPoine.x/scale + ((double)centerX - ((double)halfViewWidth /scale))) * scale);
			out.y = (int) ((screenPoine.y/scale + ((double)centerY - ((double)halfViewHeight/scale))) * scale);
		}
		else
		{
			out.x = (int) (screenPoine.x/scale + ((double)centerX - ((double)halfViewWidth /scale)));
			out.y = (int) (screenPoine.y/scale + ((double)centerY - ((double)halfViewHeight/scale)));
		}
		return out;
	}

	/**
	 * Starts routing the edited points with the given type position. The result arrives
	 * asynchronously in the Handler below, which adds it as a candidate route.
	 */
	public final void startRouting(final int position) {
		ArrayList<TrackPoint> pt = new ArrayList<TrackPoint>();
		pt.addAll(route.trackPoints);
        // The plain average of the points' coordinates, used only to choose the nearest stored
        // reference track.
        double[] sumLatLon = new double[]{0,0};
        for(int i = 0; i < pt.size(); i++)
        {
    		sumLatLon[0] += pt.get(i).latitude;
    		sumLatLon[1] += pt.get(i).longitude;
        }
        int totalPoints = pt.size();

        TrackPoint centroid = new TrackPoint();
        centroid.latitude = sumLatLon[0]/totalPoints;
        centroid.longitude = sumLatLon[1]/totalPoints;

		// the nearest stored track of state 3 is handed to the router
		double nearestDistance = Double.MAX_VALUE;
        ArrayList<TrackPoint> loadedTrack = null;
		// Among stored tracks of state 3, the one whose stored centre lies nearest the centroid is
		// picked, and its points are handed to the router.
		if ((TrackManager2.tracks != null) && (TrackManager2.tracks.size() > 0))
		{
			for (Track t : TrackManager2.tracks)
			{
				if (t.state == 3)
				{
					TrackPoint trackCenter = new TrackPoint();
					trackCenter.latitude = t.centerLat / 1E6;
					trackCenter.longitude = t.centerLon / 1E6;
					double h0 = TrackManager.distanceBetween(trackCenter, centroid);
					if (h0 < nearestDistance)
					{
						loadedTrack = t.points;
						nearestDistance = h0;
					}
				}
			}
		}

		// Under direct drawing, earlier candidates are deleted from storage before routing again.
		// The Handler then also clears them from the list.
		if (directDraw)
		{
			for (Route r : routes)
			{
				RouteManager.deleteRoute(r.routeId);
			}
			RouteManager.setPendingRoute(-1);
		}

		// Routing needs at least two points.
		if (pt.size() < 2) return;

		// Created on the calling thread, so results posted by the routing threads are processed on
		// that thread. Only a positive what value counts as a result.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message message) {
				if (message.what > 0) {
					Track newRoute = RouteManager.getPendingRouteData();
					if (newRoute != null) {
						distanceUnit = GPSPrefs.getDistFormat(SynoVia.getAppContext());
						// The name is R, the route id and the formatted distance. Types 5 and 6
						// append the description, and the other types append the minimum and
						// maximum depth.
						newRoute.name = "R" + newRoute.id + " " + GeoFormat.formatDistanceWithUnit(newRoute.totalDistance / 1000.0D, distanceUnit);
						if ((position != 5) && (position != 6))
							newRoute.name = newRoute.name + " /" + GeoFormat.formatHeightWithUnit(newRoute.minDepth, speedUnit) + " \\" + GeoFormat.formatHeightWithUnit(newRoute.maxDepth, speedUnit);
						else
							newRoute.name = newRoute.name + " - " + newRoute.description;
						// The new candidate gets the orange unselected colour and the current line
						// width, and is then selected in the list and scrolled into view.
						if (routes != null) {
							if (directDraw)
							{
								routes.clear();
							}
							routes.add(new Route());
							routes.get(routes.size()-1).trackPoints = newRoute.points;
							routes.get(routes.size()-1).setColor(0xffff7700);
							Route added = routes.get(routes.size()-1);
							added.lineWidth = lineWidth;
							added.routePaint.setStrokeWidth(added.lineWidth);
							added.shadowPaint.setStrokeWidth(added.lineWidth * 2.0f);
							routes.get(routes.size()-1).routeName = newRoute.name;
							routes.get(routes.size()-1).routeId = newRoute.id;
							routeAdapter.selectedPosition = routes.size()-1;
							routeAdapter.notifyDataSetChanged();
							routeList.smoothScrollToPosition(routes.size()-1);
						}
					}
					updateReadout();
				}
			}

		};
		// No routing source has been chosen yet, so the routing settings screen opens instead.
		int routingSite = AppSettings.getInt(owner.getActivity().getApplicationContext(), "routing_site", -1);
		if (routingSite == -1) {
			owner.getActivity().startActivity(new Intent(owner.getActivity(), RoutingPrefs.class));
			return;
		}
		int routingMode = AppSettings.getInt(owner.getActivity().getApplicationContext(), "routing_mode", 0);
		// Site 0 goes straight to requestRouting. Site 2 starts the local routing thread, site 3
		// starts the online thread, and any other value except 1 does nothing. Site 1 continues
		// below.
		if (routingSite != 0) {
			if (routingSite != 1) {
				boolean jsonOut = RouteManager.jsonExport;
				ForwardingHandler handler2 = new ForwardingHandler(handler);
				RouteManager.pendingRoute = null;
				// Each thread is started only when no run of the same kind is active. Its running
				// flag is set before start, and the result goes through a ForwardingHandler to the
				// Handler above.
				if (routingSite == 2) {
					TrackDatabase database = RouteManager.routeDatabase;
					if (RouteHelper.routingInProgress || RouteHelper.running) return;
					RouteHelper.running = true;
					RouteHelper.trackHost = database;
					RouteHelper.RouteStats stats = new RouteHelper.RouteStats();
					RoutingThread routeHelperThread = new RoutingThread(pt, null, null, loadedTrack, position, stats, handler2);
					routeHelperThread.start();
				} else if (routingSite == 3) {
					TrackDatabase database = RouteManager.routeDatabase;
					if (OnlineRouting.active || OnlineRouting.running) return;
					OnlineRouting.running = true;
					OnlineRouting.database = database;
					OnlineRoutingThread localOpenRouteServiceThread = new OnlineRoutingThread(position, pt, database, handler2);
					localOpenRouteServiceThread.start();
				}
				return;
			}
	        // For types 5 and 6 on site 1, the output format follows the export preference, and
	        // the profile is read from the canoe or boat setting.
	        if ((position == 5) || (position == 6)) {
	        	if (RouteManager.routingOptions == null) RouteManager.routingOptions = new RouteManager.RoutingOptions();
	        	RouteManager.routingOptions.format = RouteManager.jsonExport ? "json":"gpx";
	        	RouteManager.routingOptions.profile = null;
	        	RouteManager.routingOptions.profile = (position==6) ? AppSettings.getString(SynoVia.getAppContext(), "routing_profile_canoe_internal", StoragePaths.riverCanoeProfile) : AppSettings.getString(SynoVia.getAppContext(), "routing_profile_boat_internal", StoragePaths.waterwayProfile);
	        	String profile = RouteManager.routingOptions.profile;
	        	if (profile != null && (!profile.equals(StoragePaths.waterwayProfile) || !RouteManager.routingOptions.profile.equals(StoragePaths.riverCanoeProfile)))
	        	{
	        		// copy the selected profile to the location the router reads from
	        		if (RouteManager.routingOptions.profile.startsWith("content:")) {
	        			DocumentFile source = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(RouteManager.routingOptions.profile));
	        			Uri uri = source.getUri();
						if (uri != null)
							uri.toString();
	        			source.getName();
	        			source.canRead();
	        			source.canWrite();
	        			source.getType();

	        			// A content URI profile is copied into the file at remoteProfile, and
	        			// routing stops if the copy fails or the platform is older than API level
	        			// N.
	        			File f = new File(StoragePaths.remoteProfile);
	        			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !FileUriUtil.copyDocumentToFile(SynoVia.getAppContext(), source, f)) return;
	        			RouteManager.routingOptions.profile = f.getAbsolutePath();
	        		}
	        		else
	        		{
	        			File p = new File(RouteManager.routingOptions.profile);
	        			File f = new File(StoragePaths.remoteProfile);
	        			// A file-path profile is copied the same way. Below API level KITKAT, or
	        			// on an I/O error, routing stops without starting.
	        			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
	        			try {
							FileUriUtil.copyFile(p, f);
	    					RouteManager.routingOptions.profile = f.getAbsolutePath();
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}
	        		}
	        	}
	        	RouteManager.RoutingOptions routingOptions = RouteManager.routingOptions;
	        	// Passes the prepared format and profile along with the points, reference track
	        	// and Handler to the route thread.
	        	RouteHelper.startRouteThread(pt, null, null, loadedTrack, position, routingMode, -1, 0, routingOptions.format, routingOptions.profile, handler, RouteManager.routeDatabase, null);
	        	return;
	        }
		}
		// The fallback for site 0 and for site 1 with types other than 5 and 6.
		RouteManager.requestRouting(pt, null, null, loadedTrack, position, routingMode, -1, 0, handler);
	}

}
