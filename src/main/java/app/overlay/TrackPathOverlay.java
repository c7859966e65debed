package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import app.geo.TrackPoint;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An overlay that collects the recorded locations of tracks.
 */
public class TrackPathOverlay extends BaseOverlay {
	/**
	 * The points of each track, keyed by track id
	 */
	public Map<Long, TrackSegment> tracks = new HashMap<Long, TrackSegment>();
	public final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TrackPathOverlay(int color, Context context) {
		super(context);
		Paint dPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Path path = new Path();

		getPrefs();

		pathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		pathPaint.setColor(Color.YELLOW);
		pathPaint.setStrokeWidth(2);
		pathPaint.setAlpha(64);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);

		redPaint.setColor(Color.RED);
		redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		redPaint.setAlpha(128);
		redPaint.setStrokeJoin(Paint.Join.ROUND);

		greenPaint.setColor(Color.GREEN);
		greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		greenPaint.setAlpha(128);
		greenPaint.setStrokeJoin(Paint.Join.ROUND);

		tracks.clear();
	}

	/**
	 * Stores the points and paths of one track.
	 */
	public static class TrackSegment {
		public ArrayList<TrackPoint> points = new ArrayList<>();		//trackpoints of the track
		public Point origin = new Point();
		public ArrayList<Path> paths = new ArrayList<>();
	}

	@Override
	public void setOffset(int offset) {

		// Zooming drops the cached paths of every track; the recorded points are kept.
		for (TrackSegment n : tracks.values()) {
			ArrayList<TrackPoint> template = new ArrayList<>();
			n.paths.clear();
		}
	}

	@Override
	public void drawOverlay(Canvas canvas, View clientView) {
	}

	@Override
	public void drawExtras(Canvas canvas, View v) {
		
	}

	/**
	 * Report the actual number of points.
	 * @return the number of track points.
	 */
	public int getNumberOfPoints() {

		int n = 0;
		for (TrackSegment s : tracks.values())
			n += s.points.size();

		return n;
	}

	/**
	 * Tells whether the overlay contains enough points to draw.
	 *
	 * @return true if a track contains at least two points
	 */
	public boolean getDrawablePoints() {

		for (TrackSegment tp : tracks.values()) {
			if (tp.points.size() >= 2)  // minimum for a line is 2
				return true;
		}

		return false;
	}

	@Override
	public void getPrefs() {
		AppSettings.getZoomLevel(SynoVia.getAppContext());
	}

	public void setColor(int color) {
		// setColor also replaces the alpha of 64 set in the constructor with the alpha of the
		// given colour.
		pathPaint.setColor(color);
	}

	public void addLocation(long gpid, Location location) {

		// The first location for a track id creates its segment.
		if (tracks.get(gpid) == null) tracks.put(gpid, new TrackSegment());   		// add a new empty sequence for this new Track id
		// Latitude and longitude are stored as whole microdegrees, e.g. 52.520008 becomes
		// 52520008; the casts truncate toward zero, and altitude keeps whole units only.
		tracks.get(gpid).points.add(new TrackPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6), (int)location.getAltitude()));
	}
}
