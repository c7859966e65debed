/*
 * Draws the current route from RouteManager over the map as a line of markers with a direction
 * arrow, and shows its total distance and an estimated travel time. drawMarker copies the route
 * points into routeData once, projects them to screen points and caches those, then only shifts
 * the cache while the zoom and scale stay the same. A Timer-driven PlayRouteTask moves the
 * highlight one point per second on the UI thread. updateReadout reads that position back from
 * RouteManager and, during playback, re-centres the map. The inflated button bar starts and stops
 * playback, reloads the route, opens an export dialog, goes to editing or closes.
 */
package app.export;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimerTask;

import app.track.RouteManager;
import app.track.TrackPoint;
import app.settings.AppSettings;
import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.dock.PaintStrokeUtils;
import app.geo2.TileMath;
import app.ui.FileDialogFactory;
import geo.projection.Projection;

public class RouteOverlay extends AbstractMapOverlay {
	
	public MapFragmentBase mapFragment, activeMap;	
	public Paint paint64, paint128, paintSelected, paintImpact, paintPosition, paintShadow, paintHead, paintOutline;
	public TextView textView, labelView, timeText;
	public View addRoutesButtons;
	public boolean playflag;
	public Timer timer;
	public Projection projection;
	public Path headPath = new Path(); 
	/**
	 * pointsDrawn counts how many entries of routeData.points already have a projected screen
	 * point, so each draw projects only new points. highlight is the index of the point drawn as
	 * selected, with -1 before any route is loaded.
	 */
	public int pointsDrawn, pointCount, headSize = 6, highlight = -1;
	public int lastZoom = 0;
	public Point vector0 = new Point(), selectedPoint = new Point(), shift;
	public Point vector;
	public app.geo.TrackPoint vector1;
	public double lastScale;

	/**
	 * The lists are parallel: entry i of points, waypoints and pointsVector all describe the same
	 * route point, and drawMarker reads the waypoint label by the screen point's index.
	 */
	public static class RouteData extends Object {		
		public ArrayList<app.geo.TrackPoint> points = new ArrayList <app.geo.TrackPoint>();
		public ArrayList<TrackPoint> waypoints = new ArrayList <TrackPoint>();
		public ArrayList<Point> pointsVector = new ArrayList <Point>();
		/**
		 * pZero is the same Point object as pointsVector entry 0, so shifting the cached points
		 * also moves it.
		 */
		public Point pZero = new Point();
		public Paint paint; 
		public float width = 3;
		public int color = 0xFFFF0000;
		public RouteData() {
			paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setAlpha(128);
	        paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(color);
			paint.setStrokeWidth(width);
		}			
	}
	
	public RouteData routeData = new RouteData();
	
	public RouteOverlay(Context c, MapFragmentBase addRteFragment, ViewGroup parent) {
		super(c);
		mapFragment = addRteFragment;		
		
		paint128 = new Paint(); 
		paint128.setColor(0xFFFF0000);
		paint128.setAntiAlias(true);
		paint128.setStyle(Paint.Style.STROKE);

		paint64 = PaintStrokeUtils.withStrokeWidth(paint128, 2);
		paint64.setColor(0xFFFF0000);
		paint64.setAntiAlias(true);
		paint64.setStyle(Paint.Style.FILL_AND_STROKE);
		
		paintSelected = PaintStrokeUtils.withStrokeWidth(paint64, 5);
		paintSelected.setColor(0xFFFF00FF);		
		paintSelected.setAntiAlias(true);
		paintSelected.setStyle(Paint.Style.FILL_AND_STROKE);
		
		paintImpact = PaintStrokeUtils.withStrokeWidth(paintSelected, 3);
		paintImpact.setColor(0xFFFF0000);		
		paintImpact.setAntiAlias(true);
		paintImpact.setStyle(Paint.Style.STROKE);
		paintImpact.setStrokeWidth(2);
		paintImpact.setPathEffect(new DashPathEffect(new float[]{5,5,5,5}, 2));		
		
		paintShadow = new Paint();
		paintShadow.setColor(0x44FF0000);
		paintShadow.setAntiAlias(true);
		paintShadow.setStyle(Paint.Style.FILL_AND_STROKE);

		paintHead = PaintStrokeUtils.withStrokeWidth(paintShadow,12);
		paintHead.setAntiAlias(true);
		paintHead.setDither(true);
		paintHead.setStyle(Paint.Style.STROKE);
		paintHead.setAlpha(128);
		paintHead.setStrokeJoin(Paint.Join.ROUND);
		paintHead.setStrokeCap(Paint.Cap.ROUND);
		paintHead.setColor(0xFFFF0000);
		paintHead.setStrokeWidth(10);
		paintHead.setPathEffect(new CornerPathEffect(0xa));
		paintHead.setColor(0xFF000000);

		paintPosition = new Paint();
		paintPosition.setAntiAlias(true);
		paintPosition.setStyle(Paint.Style.FILL_AND_STROKE);
		paintPosition.setStrokeWidth(2);
		paintPosition.setColor(0xAAFFFFFF);

		paintOutline = new Paint();
		paintOutline.setColor(0xFF000000);
		paintOutline.setStyle(Paint.Style.STROKE);
		paintOutline.setStrokeWidth(3);

		// arrow head showing the direction of the route
	    headPath.moveTo(0, 16);
	    headPath.lineTo(-8, -8);
	    headPath.lineTo(8, -8);
	    headPath.close();
	    
	    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();	    
	    // The compound assignment truncates to int: 6 becomes 9 at density 1.5 and 12 at density
	    // 2.0.
	    headSize *= metrics.density;
	    	    
	    activeMap = SynoVia.mapFragment;
	    	    
		// Buttons and readouts for the displayed route
	    addRoutesButtons = ((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_showroute_buttons, null);
	    addRoutesButtons.setVisibility(View.INVISIBLE);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params.setMargins(0,0,0,0);
	    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    
		ImageView addRtClose = (ImageView) addRoutesButtons.findViewById(R.id.closelineal); 
		addRtClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SynoVia.gotoState = 0;
				SynoVia.forwardToMap(0);
				playflag = false;
				if (timer!=null){
					timer.cancel();
					timer.purge();
					timer = null;
				}
				addRoutesButtons.setVisibility(View.INVISIBLE);
				addRteFragment.updateButtons();
			}
		});
		
		playflag = false;
		final Context context = c;
		final ImageView play = (ImageView) addRoutesButtons.findViewById(R.id.playRoute);
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	// Playback needs at least three projected points. Starting it moves RouteManager
		    	// to the current highlight and schedules a step every 1000 ms with no first delay;
		    	// stopping it cancels and drops the timer.
		    	if(routeData.pointsVector.size()>2) {
		    		playflag = !playflag;
		    		MapFragmentBase.setMapModeState(10);
		    		if(playflag){
		    			MapFragmentBase.setCenterType(2);
		    			RouteManager.setRoutePosition(highlight);
		    			play.setImageDrawable(context.getResources().getDrawable(R.drawable.track_stop));
		    			timer = new Timer();
		    			timer.schedule(new PlayRouteTask(play), 0, 1 * 1000);
		    		}
		    		else{
		    			MapFragmentBase.setCenterType(7);
		    			play.setImageDrawable(context.getResources().getDrawable(R.drawable.track_play));
		    			timer.cancel();
		    			timer.purge();
		    			timer=null;
		    		}		    		
		    	}		    		
			}
		});	
		
		ImageView showRtReverse = (ImageView) addRoutesButtons.findViewById(R.id.reversRoute); 
		showRtReverse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	// Only when not playing: the route is loaded again and the cached points are
		    	// cleared, so the next draw rebuilds them from RouteManager.
		    	if(!playflag){
		    		RouteManager.loadRoute(RouteManager.currentRouteIndex);
		    		pointsDrawn = 0;
		    		routeData.points.clear();
		    		routeData.pointsVector.clear();
				}
			}
		});					
		
		ImageView addRtEdit = (ImageView) addRoutesButtons.findViewById(R.id.shareRoute); 
		addRtEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String filename = "";
				if((RouteManager.routes.size() > 0) && (RouteManager.currentRouteIndex != -1) )
					filename = RouteManager.routes.get((int)RouteManager.currentRouteIndex).name;
				else 
					filename = "None"; 	
				
				// The indexes are removed highest first, so removing index 4 does not move the
				// entry at index 3. On an ArrayList an int argument removes by position.
				ArrayList formats = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.format_to)));
				formats.remove(4);
				formats.remove(3);
				
				String title = (String) getResources().getText(R.string.save_file);
				FileDialogFactory.createFileDialog(mapFragment.getActivity(), title, "Select File", true, filename , formats, new ExportDialogHandler (RouteOverlay.this), "title", "xxx", 0, 0).show();
			}
		});	
		
		ImageView addRtEdit1 = (ImageView) addRoutesButtons.findViewById(R.id.editRoute); 
		addRtEdit1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	addRoutesButtons.setVisibility(View.INVISIBLE);
		    	addRteFragment.updateButtons();		    		
		    	SynoVia.forwardToMap(9);				
			}
		});	
		
		textView = (TextView)addRoutesButtons.findViewById(R.id.add_rte_dist);
		labelView = (TextView)addRoutesButtons.findViewById(R.id.add_rte_dist_label);
		timeText = (TextView)addRoutesButtons.findViewById(R.id.add_rte_time);
		parent.addView(addRoutesButtons, params);
		addRoutesButtons.setVisibility(View.VISIBLE);		
	    
	    getPrefs();
		
		timeText.setVisibility(View.VISIBLE);
		RouteManager.setRoutePosition(0);
		SynoVia.connectivityFlag = true;					
	}
	
	@Override
	public void onUpdate() {
		// Leaving the overlay clears the connectivity flag set at the end of the constructor,
		// which turns off the next-position icon in drawMarker unless a route is active, and stops
		// any running playback timer.
		SynoVia.connectivityFlag = false;
		if (timer!=null){
			timer.cancel();
			timer.purge();
		}
	}
	
	@Override
	public boolean onMapTouch(MotionEvent event, View parent) {	
		float xpos = event.getX();
		float ypos = event.getY();
		
		// The touch is never consumed. When a route is shown and playback is off, it puts the map
		// into state 10 with centre type 7, the same pair the play button sets when stopping.
		if(routeData.pointsVector.size() == 0) return false;
		if(playflag) return false;
		
		MapFragmentBase.setMapModeState(10);
		MapFragmentBase.setCenterType(7);
		
		return false;
	}
	
	@Override
	public void getPrefs() {
		AppSettings.isShowBearing(SynoVia.getAppContext());
		
		String[] labels = SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat);
		// distanceUnit indexes the unit labels, so it must stay within the bounds of that string
		// array.
		labelView.setText(labels[MapFragmentBase.distanceUnit]);
		
		updateReadout();
	}

	@Override
	public void onDraw(Canvas canvas) {	
		super.onDraw(canvas);	    		
		drawMarker(canvas, this);
	}	
		
	@Override
	public void drawMarker(Canvas canvas, View MarkerOverlay) {
		// A new projection object or a change of zoom or scale makes every cached screen point
		// invalid, so the cache is emptied and all points are projected again below.
		if (projection != activeMap.getProjection()) {
			pointsDrawn = 0;
		    routeData.pointsVector.clear();
			projection = activeMap.getProjection();
		}
		if (routeData != null) {
			if ((lastZoom != activeMap.getZoomScale() ) || (lastScale != projection.getScale())) {
				pointsDrawn = 0;
			    routeData.pointsVector.clear();
				int wi = activeMap.getProjection().getWidth() / 2;
				int he = activeMap.getProjection().getHeight() / 2;
				int width = MarkerOverlay.getWidth() / 2;
				int height = MarkerOverlay.getHeight() / 2;
			}
		}
		
		lastZoom = activeMap.getZoomScale();
		lastScale = projection.getScale();
	
		Point vCenter = activeMap.getScreenCoords();
		
		// On the first draw, or after a reload, the route is copied in with coordinates as
		// millionths of a degree, so 52.5 becomes 52500000. The highlight starts at the first
		// point.
		if(routeData.points.size() == 0){
			int wi = activeMap.getProjection().getWidth()/2;
			int he = activeMap.getProjection().getHeight()/2;	
			int width = MarkerOverlay.getWidth()/2;
			int height = MarkerOverlay.getHeight()/2;
			
			if(RouteManager.getCurrentRoute() == null) return;
			for(TrackPoint tp : RouteManager.getCurrentRoute().points){
				routeData.points.add(new app.geo.TrackPoint(
					(int)(tp.latitude*1e6), (int)(tp.longitude*1e6), (int)tp.altitude));
				routeData.waypoints.add(tp);
			}
						
			if (routeData.points.size() == 0) return;
			
			app.geo.TrackPoint point0 = routeData.points.get(0);		

			highlight = 0;
			updateReadout();
		}

		// project the points not yet converted to screen coordinates
		for (int i=pointsDrawn; i<routeData.points.size(); i++) {		
			app.geo.TrackPoint point = routeData.points.get(i);
			Point projected = projection.locationToPoint(
					new GeoPoint(point.latitudeE6, point.longitudeE6), lastZoom, vCenter, null);
			if (pointsDrawn == 0) {
				routeData.pZero = projected;
			}
			routeData.pointsVector.add(projected);
			pointsDrawn++;
		}
		pointCount = routeData.points.size();
		vector1 = routeData.points.get(0);		
		vector = projection.locationToPoint(
				new GeoPoint(vector1.latitudeE6, vector1.longitudeE6), lastZoom, vCenter, vector);
		
		// shift is how far point 0 has moved on screen since its cached position was set.
		// Offsetting every cached point by it, pZero included through the shared object, brings
		// the whole cache in line with the current view, so on the next frame shift only reflects
		// movement since this one. For example, point 0 was cached at (100,200) and now projects
		// to (130,190): every point moves by (30,-10).
		shift = new Point(vector.x - routeData.pZero.x, vector.y - routeData.pZero.y);

		int i = 0;
		int l = routeData.pointsVector.size();
		for (i = 0; i<l; i++){	

			Point vector = routeData.pointsVector.get(i);
			vector.offset(shift.x, shift.y);

			// The highlighted point uses headSize rounded down to a multiple of 3 (9 stays 9, 10
			// becomes 9). Waypoints with a label get the full headSize and the rest a third of it.
			if (i == highlight) {
				canvas.drawCircle(vector.x, vector.y, headSize/3*3, paintSelected);
			} else {				
				if (routeData.waypoints.get(i).label != null) {
					canvas.drawCircle(vector.x, vector.y, headSize, paint64);
				} else {
					canvas.drawCircle(vector.x, vector.y, headSize/3, paint64);
				}
			}
			if (i > 0) {
				canvas.drawLine(vector0.x, vector0.y, vector.x, vector.y, paint64);
				if (i==1) {	
					// The arrow sits three quarters along the first segment. From (0,0) to (100,0)
					// the midpoint is (50,0) and then (75,0). atan2 gives 0 degrees, minus 90 is
					// -90, and rotating the path's tip (0,16) by -90 degrees gives (16,0),
					// pointing along the segment.
					double alpha = Math.toDegrees(Math.atan2(vector.y - vector0.y, vector.x - vector0.x))-90;
					Point p = new Point((vector.x+vector0.x)/2,(vector.y+vector0.y)/2);
					p.set((vector.x+p.x)/2,(vector.y+p.y)/2);

					Path tmp = new Path(headPath);
			
					tmp.offset(p.x,p.y);
					
					canvas.save();
					canvas.rotate((float)(alpha), p.x,p.y);
					canvas.drawPath(tmp, paint64);
					canvas.restore();
				}
				// The icon for the next route position is drawn inside a bubble. The 96x96 icon
				// box runs from x+16 to x+112 and from y-96 to y, so its centre (x+64, y-48) is
				// also the centre of the 64 px circle.
				if ((RouteManager.nextPosition != -1) && (SynoVia.routeActive || SynoVia.connectivityFlag)) {
					
					int size[] = RouteManager.findSegment(RouteManager.nextPosition).coords;
					int iconType = size[0];
					int iconSubtype = size[1];
					int iconId = TileMath.getIconResource(iconType, true);
										
					Bitmap icon = BitmapFactory.decodeResource(SynoVia.getAppContext().getResources(), iconId);
					// get position
					selectedPoint.set(routeData.pointsVector.get(RouteManager.nextPosition).x,routeData.pointsVector.get(RouteManager.nextPosition).y);
					selectedPoint.offset(shift.x, shift.y);
					canvas.drawCircle(selectedPoint.x + 48 + 16, selectedPoint.y-48, 64, paintPosition);
					canvas.drawCircle(selectedPoint.x + 48 + 16, selectedPoint.y-48, 64, paintOutline);
					
					canvas.drawBitmap(icon, null , new Rect(selectedPoint.x + 16, selectedPoint.y -96, selectedPoint.x + 96 + 16, selectedPoint.y), paint128);
				}
			}
			// The current point becomes the start of the next segment; at i == 0 this sets it
			// without drawing a line.
			vector0.set(vector.x, vector.y);
		}
		
	
	}
	
	public class PlayRouteTask extends TimerTask {
		public ImageView icon;
		public PlayRouteTask(ImageView ic) {
			icon = ic;
		}
		@Override
		public void run() {
			try {
            if (mapFragment!=null)
            	mapFragment.getActivity().runOnUiThread(new Runnable() {
            		public void run() {
            			int i=highlight;
            			i++;
            			// Stepping past the last point wraps the highlight to 0 and ends playback
            			// by resetting the icon, clearing playflag and cancelling the timer.
            			if (i>=pointCount) {
            				i=0;
            				icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.track_play));
            				playflag = false;
            				RouteManager.routeUpdated = true;
            				if (timer!=null){
            					timer.cancel();
            					timer.purge();
            					timer = null;
            				}            				
            			}
            			highlight = i;
            			RouteManager.setRoutePosition(highlight);
            			updateReadout();
    					if (SynoVia.dockMode == 3) {
    						DockFragment.showDock();
    					} 
            		}
            	});
		} catch (NullPointerException e) {
			 e.printStackTrace();
		}

		}
	}	

	@Override
	public void updateReadout() {	
		if (textView == null)
			return;
		// The readout needs at least two points. highlight is then taken from RouteManager, so its
		// route position must be a valid index into routeData.points.
		if ((routeData == null) || (routeData.points.size() < 2))
		    return;

		double aproxSpeed = SynoVia.getActiveGpsSource().getSpeed();
			
		highlight = RouteManager.routePosition;
		app.geo.TrackPoint position = routeData.points.get(highlight);
		int latE6 = position.latitudeE6;
		int lngE6 = position.longitudeE6;
		if(playflag){
			mapFragment.setMapCenterE6(latE6,lngE6);
			
			MapView mapView = MapFragmentBase.mapView;
			if (mapView != null)
				mapView.invalidate();
		}
		
		GeoPoint last = new GeoPoint(routeData.points.get(0));
		double dist = 0;
		
		// The distance is the sum of the straight legs between consecutive points, then shown
		// divided by 1000.
		for (int i=1; i<routeData.points.size(); i++) {
			dist += last.distanceTo(new GeoPoint(routeData.points.get(i)));
			last.setFromFix(routeData.points.get(i));
		}
		
		textView.setText(GeoFormat.formatDistanceNumber(dist/1000, MapFragmentBase.distanceUnit));
		// The travel time in milliseconds is read back through a UTC calendar to split it into
		// hours and minutes. Days beyond the first are added as hours, so 30 h 5 min is day 2,
		// hour 6, minute 5, and becomes 6 + 24 = 30 hours.
		long time = (long)((dist/1000)/(aproxSpeed*1.85f) * 3600000 /*ms per hour*/);
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));
        calendar.setTimeInMillis(time);
        int hrs = calendar.get(Calendar.HOUR_OF_DAY);
        int dys = calendar.get(Calendar.DAY_OF_MONTH);
        int min = calendar.get(Calendar.MINUTE); 
        if(time > 1000*60*60*24){
        	hrs += (dys-1)*24;
        }
        
        // Prints hours:minutes, for example "30:05"; at rest no time is reached, so infinity is shown.
        timeText.setText(aproxSpeed > 0 ? String.format("%d:%02d", hrs, min) : "\u221E");
	}

	@Override
	public void setMode(int mode) {
		textView.setVisibility(View.VISIBLE);
		labelView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setVisibility(int visibility) {
		addRoutesButtons.setVisibility(visibility);		
	}
}
