/*
 * Shows a map image centred on the screen so that calibration points can be placed on it, then
 * stores those points for the map. The constructor loads the map record chosen by
 * MapFragmentBase.savedMapMode and shares its point list. It also inflates a button bar that
 * toggles between the image and the live map, adds a point, saves or cancels. Each onDraw goes to
 * drawMarker, which loads the image on first use, draws it with its points while calibrating, and
 * always draws a red crosshair at the active map's view centre.
 */
package app.export;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;

import app.track.MapManager;
import app.track.MapPoint;
import app.track.RouteArea;
import app.geo.DestinationPoint;
import map.bitmap.FileBitmap;

public class CalibrationOverlay extends AbstractMapOverlay {

	public MapFragmentBase mapFragment, activeMap;
	/**
	 * The constructor replaces this with the map record's own points list, so points added or
	 * removed here change that record directly, even before save is pressed.
	 */
	public ArrayList<MapPoint> pointList = new ArrayList<MapPoint>();
	/**
	 * The half sizes come from the loaded bitmap and serve twice: to centre the image in the view
	 * and as the image-pixel position given to every new point.
	 */
	public int imageHalfWidth, imageHalfHeight, markerRadius;
	public Paint imagePaint, pointPaint;
	public FileBitmap mapImage;
	public View addLineButtons;
	/**
	 * True draws the image and its points; false leaves only the crosshair over the live map.
	 */
	public boolean calibrating;

	public class CalibrationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// remove the calibration point at index arg1
			case -3:
				pointList.remove(msg.arg1);
				mapFragment.updateButtons();
				break;
			}
		}
	}	

	public CalibrationOverlay(Context c, MapFragmentBase mapFragment, ViewGroup parent) {
		super(c);
		this.mapFragment = mapFragment;
		
		// With no map record for this id the constructor stops here, so paints, buttons and
		// markerRadius stay unset and setVisibility has to guard against null.
		long mapId = MapFragmentBase.savedMapMode;
		RouteArea mapInfo = MapManager.getMapById(mapId);
		if (mapInfo == null) return;
		MapManager.loadPoints(mapInfo);
		pointList = mapInfo.points;
		imagePaint = new Paint();
		pointPaint = new Paint(); 
		pointPaint.setColor(Color.YELLOW);
		pointPaint.setAntiAlias(true);
		pointPaint.setStyle(Paint.Style.FILL);
		pointPaint.setStrokeWidth(2);
		pointPaint.setAlpha(128);
		
		activeMap = SynoVia.mapFragment;
		
		addLineButtons = ((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_mapcalibration_buttons, null);
		addLineButtons.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0,0,0,0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		final ImageView showMap = (ImageView) addLineButtons.findViewById(R.id.addshowmap); 
		showMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button both toggles the mode and shows an icon for the mode now active.
				calibrating = !calibrating;
				showMap.setImageResource(calibrating?R.drawable.calib_points:R.drawable.calib_map);
			    mapFragment.updateButtons();
			}
		});
		
		ImageView addPoint = (ImageView) addLineButtons.findViewById(R.id.addpoint); 
		addPoint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The pixel side of the new point is always the image centre. In image mode its
				// latitude and longitude are 0,0; in map mode they are taken from the live map's
				// current centre. Either way the overlay then returns to image mode.
				pointList.add(calibrating?new MapPoint(new Point(imageHalfWidth,imageHalfHeight),new DestinationPoint(0,0),mapId) : 
											new MapPoint(new Point(imageHalfWidth,imageHalfHeight),new DestinationPoint(MapFragmentBase.getMapCenterLocation().getLatitude(),MapFragmentBase.getMapCenterLocation().getLongitude()),mapId));
				showMap.setImageResource(R.drawable.calib_points);
			    calibrating = true;
				mapFragment.updateButtons();
			}
		});	

		ImageView addEOC = (ImageView) addLineButtons.findViewById(R.id.addcalok);
		addEOC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList <MapPoint> points = pointList;
				RouteArea mapInfo = MapManager.getMapById(mapId);
				if (mapInfo != null) {
					mapInfo.count = 0;
					mapInfo.visibleCount = 0;
					mapInfo.points = points;
					mapInfo.pointCount = points.size();
					mapInfo.pointCount = points.size();
					// Every stored row for this map is deleted before the list is inserted again,
					// so points removed from the list do not stay in the database. The map counts
					// as enabled only with two or more points.
					MapManager.mapDatabase.database.database.delete(MapPoint.TABLE,"map_id="+mapId,null);
					for (int i=0; i<mapInfo.pointCount; i++)
						MapManager.mapDatabase.insertMapPoint(mapInfo.points.get(i));
					if (points.size() >= 2) {
						mapInfo.enabled = true;
					} else {
						mapInfo.enabled = false;
					}
					MapManager.mapDatabase.updateMap(mapInfo);
				}
				// Clearing the image makes the next calibration draw load the bitmap again from
				// the pending path.
				mapImage = null;
				addLineButtons.setVisibility(View.INVISIBLE);
				SynoVia.gotoState = 0;
				SynoVia.forwardToMap(0);				
				mapFragment.updateButtons();				
			}
		});	
		
		// button: Cancel button.
		ImageView addLineCancel = (ImageView) addLineButtons.findViewById(R.id.closecalibration); 
		addLineCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapImage = null;
				addLineButtons.setVisibility(View.INVISIBLE);
				SynoVia.gotoState = 0;
				SynoVia.forwardToMap(0);				
				mapFragment.updateButtons();				
			}
		});
				
		parent.addView(addLineButtons, params);
		addLineButtons.setVisibility(View.VISIBLE);
		calibrating = true;
		// The marker radius is 35 density-independent pixels; at density 2.0 this is 70 px, so the
		// point dots drawn with markerRadius/3 have a radius of 23 px.
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		markerRadius = (int)(35 * metrics.density);		
	}

	@Override
	public void updateReadout() { }

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
		drawMarker(canvas, this);
	}
	
	@Override
	public void drawMarker(Canvas canvas, View MarkerOverlay) {
		int screenWidth = MarkerOverlay.getWidth();
		int screenHeight = MarkerOverlay.getHeight();
		int offsetW = 0, offsetH = 0;
		if (activeMap == null) return;
		MapPoint p;
		
		if (calibrating) {
			// The bitmap is loaded on the first calibrating draw. If loading fails, this frame
			// draws nothing, not even the crosshair. The object is kept, so later frames skip the
			// load and rely on the hasBitmap check.
			if (mapImage == null) {
				mapImage = new FileBitmap();
				if (mapImage.loadBitmap(MapFragmentBase.pendingText)) {
					imageHalfWidth = mapImage.getBitmapWidth()/2;
					imageHalfHeight = mapImage.getBitmapHeight()/2;
				} else {
					return;
				}
			}
				
			// These offsets centre the image in the view. For a 1080x1920 view and a 2000x1000
			// image they are 540-1000 = -460 and 960-500 = 460, and a point stored at image pixel
			// (x,y) is drawn at (x-460, y+460).
			offsetW = screenWidth / 2 - imageHalfWidth;
			offsetH = screenHeight / 2 - imageHalfHeight;
			
			if (mapImage != null) {
				if (mapImage.hasBitmap()) {
					canvas.drawBitmap(mapImage.bitmap, offsetW, offsetH, imagePaint);
				}
			}
			
			for (int i=0; i<pointList.size(); i++) {
				p = pointList.get(i);
				// Draw
				canvas.drawCircle(offsetW + p.position.x, offsetH + p.position.y, markerRadius/3, pointPaint);
				// imagePaint still holds the red stroke set at the end of the previous draw, so
				// from the second frame on this gives each yellow dot a red outline.
				canvas.drawCircle(offsetW + p.position.x, offsetH + p.position.y, markerRadius/3, imagePaint);
			}
		}
		
		// The crosshair is drawn in both modes: a circle of markerRadius plus a cross 8 px wide
		// around the active map's view centre.
		imagePaint.setColor(Color.RED);
		imagePaint.setAntiAlias(true);
		imagePaint.setStyle(Paint.Style.STROKE);
		imagePaint.setStrokeWidth(2);
		Point point = activeMap.getViewCenter();
		
		canvas.drawCircle(point.x, point.y, markerRadius, imagePaint);
		canvas.drawLine(point.x-4, point.y, point.x+4, point.y, imagePaint);
		canvas.drawLine(point.x, point.y-4, point.x, point.y+4, imagePaint);
		
	}

	@Override
	public void setMode(int mode) {
		
	}

	@Override
	public void setVisibility(int visibility) {
		if (addLineButtons != null) addLineButtons.setVisibility(visibility);
	}
}
