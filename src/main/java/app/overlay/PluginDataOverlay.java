/*
 * Draws groups of plugin-supplied points on the map and opens a details dialog when one is tapped.
 * setPluginDataList parses a JSON message into a PluginData entry keyed by its name, filling a
 * list of Waypoint objects whose spare fields carry icon path, heading, wind direction and wind
 * speed. drawOverlay projects each entry's points to pixels once, caches them in the waypoints,
 * and on later frames shifts every cached position by how far the first point has moved. setOffset
 * stores the zoom level and resets that cache so the next draw re-projects, and setRotation
 * supplies the map angle that each icon is counter-rotated by. onTouch projects points itself and
 * does not use the cache.
 */
package app.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import track.AisTarget;
import app.track.TrackManager;
import app.track.Waypoint;

import app.ui.ButtonDismissListener;
import app.ui.IntentUrlWebViewClient;
import app.ui.LocationDialog;
import ui.NavigateClickListener;

import app.settings.AppSettings;

import app.geo.BitmapCache;
import app.geo.GeoFormat;
import app.geo.GeoPoint;

import app.files.Logger2;

import geo.projection.Projection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overlay for displaying plugin data, this is similar to a waypoint overlay,
 * because it displays a list of points.
 * @param <T> type of the displayed points
 */
public class PluginDataOverlay<T extends AisTarget> extends BaseOverlay {

    /**
     * Declares no methods; the listener field typed by it is only tested for null, and a null
     * listener makes touches on points fall through.
     */
    public interface Callback<T> {

    }

	public final Paint paint = new Paint();
	/**
	 * Points are drawn and tappable only when zoom is strictly greater than this, so at zoom 7
	 * nothing shows and at 8 everything does.
	 */
	public int minZoom = 7;
	/**
	 * Keyed by the plugin's "name" value; a new message with the same name replaces that entry's
	 * points instead of adding a second entry.
	 */
	public Map<String, PluginData> pluginDataMap;
	/**
	 * Only checked for null after projecting the navigation position; a null result skips the
	 * whole frame.
	 */
	public Point centerPoint = null;
	/**
	 * Reused as the output Point of each projection to avoid allocating per frame; holds the
	 * current pixel position of the first point of the entry being drawn.
	 */
	public Point anchorPoint = null;

	public Callback<Waypoint> listener;

    /**
     * Map rotation in whole degrees, subtracted from each point's heading when drawing.
     */
    public int rotation;

	public boolean enabled;

	public int zoom;

	/**
	 * Used by drawWaypoint when the icon cache has no bitmap for a point's icon path.
	 */
	public Bitmap defaultIcon;

	public int iconSize;
    public BitmapCache iconCache;

	public PluginDataOverlay( Context context,  Callback<Waypoint> listener) {
		super(context);
		this.listener = listener;
        pluginDataMap = new HashMap<>();
		paint.setStyle(Style.STROKE);
		paint.setStrokeJoin(Join.ROUND);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(3f);

        Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(18);

        // Loads zoom and enabled from the app settings before the first draw.
        getPrefs();
        new InfoBitmapLoader(this,context).start();
        iconCache = new BitmapCache(50);
        // 36 density-independent pixels converted to pixels, e.g. 72 at density 2.0; sizes the
        // wind indicator.
        iconSize = (int)(36*Resources.getSystem().getDisplayMetrics().density);
	}

	@Override
	public void drawOverlay( Canvas canvas,  View mapView) {
		if (!enabled)
			return;

		// only draw in the default map mode
		if (MapFragmentBase.getMapMode() != 0)
			return;

        if (pluginDataMap== null)
            return;

		if (pluginDataMap.size() == 0) // nothing to draw, exit as quick as possible
			return;

		if (zoom <= minZoom)
			return;
		long start = System.currentTimeMillis();

		Projection proj = SynoVia.mapFragment.getProjection();
		if (proj == null)
			return; // too early
		if (proj.getHeight() == 0)
			return; // too early

		Point screenCoords = SynoVia.mapFragment.getScreenCoords();
		// A (0,0) screen-coordinate origin is treated as a map that has not been laid out yet.
		if (screenCoords.x == 0 && screenCoords.y == 0)
			return;
		centerPoint = proj.locationToPoint(new GeoPoint(SynoVia.getNavData()), zoom, screenCoords, centerPoint);
		if (centerPoint == null)
			return;
        for (PluginData pd: pluginDataMap.values()) {
            if (pd.waypoints.size() == 0)
                continue;
            // visibleCount is reset to 0 by setPluginDataList and setOffset; when it differs from
            // the list size every point is re-projected and counted, so a later frame with the
            // same list and zoom skips this block.
            if (pd.visibleCount != pd.waypoints.size()) {
                try {
                    // positions not computed yet, or number changed
                    for (Waypoint wp : pd.waypoints) {
                        // update Point position in wpt
                        wp.pixelPosition = proj.locationToPoint(wp.geoPoint, zoom, screenCoords, wp.pixelPosition);

                        // The first point visited while the count is 0 is waypoints.get(0), the
                        // same point that anchorPoint is computed from below.
                        if (pd.visibleCount == 0) {
                            // this is the first visible waypoint
                            pd.firstWaypoint = wp;
                        }
                        pd.visibleCount++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A projection failure abandons the whole frame, including entries not yet
                    // drawn.
                    return;
                }
            }
            // current screen position of the first waypoint
            anchorPoint = proj.locationToPoint(pd.waypoints.get(0).geoPoint, zoom, screenCoords, anchorPoint);

            int offsetx, offsety;

            // offset between the current and the cached pixel position
            // of the first waypoint, applied to all cached positions
            offsetx = anchorPoint.x - pd.firstWaypoint.pixelPosition.x;
            // Example: a cached first point at (100,200) that now projects to (130,190) gives
            // offset (30,-10); every cached point moves by it, so the first point lands on the
            // anchor and the offset is 0 next frame if the map has not moved. This works for pure
            // shifts; zoom changes go through setOffset instead.
            offsety = anchorPoint.y - pd.firstWaypoint.pixelPosition.y;

            Point offset = new Point(offsetx,offsety);

            canvas.getClipBounds();
            try {
                for (Waypoint wp : pd.waypoints) {
                    wp.pixelPosition.offset(offset.x, offset.y);
                    Point p = wp.pixelPosition;
                    // trackName holds the icon file path from the JSON "icon" key; a point with a
                    // path gets an icon, falling back to defaultIcon if that bitmap is not in the
                    // cache.
                    if(wp.trackName != null){
                        drawWaypoint(canvas, iconCache.getBitmap(wp.trackName), p, (float) wp.bearing, wp.climb, wp.previousAltitude);
                    }else{
                        // no icon: draw only the wind indicator
                        float bearing = (float) wp.bearing;
                        // climb and previousAltitude carry the JSON "winddir" and "windspeed"
                        // values, set by parseWaypoints.
                        float winddir = (float) wp.climb;
                        double windspeed = wp.previousAltitude;
                        canvas.save();
                        // rotate by the heading, compensating the map rotation
                        canvas.rotate(bearing + 360 - rotation, p.x, p.y);
                        // -1.0 is the default parseWaypoints stores when "windspeed" is absent, so
                        // points without wind data get no indicator.
                        if(windspeed != -1.0) {
                            PointerOverlay2.drawWindIndicator(canvas, p.x, p.y, iconSize, winddir, windspeed, paint);
                        }
                        canvas.restore();
                    }
                }
            } catch (Exception e) {
                // A failure while drawing stops only the current entry; the outer loop goes on to
                // the next entry.
                e.printStackTrace();
            }
        }
        long elapsed = System.currentTimeMillis() - start;
	}

	@Override
	public void drawExtras(Canvas canvas, View mapView) {
	}

	@Override
	public boolean onTouch( MotionEvent event,
			 MapFragmentBase mapFragment) {
			// While input is locked, touches are passed on to other handlers.
			if (MapFragmentBase.inputLocked)
			return false;
        if (!enabled)
            return false;
        if (pluginDataMap== null)
            return false;
        if (pluginDataMap.size() == 0) // nothing to draw, exit as quick as possible
            return false;


        Projection proj = mapFragment.getProjection();

		int x = (int) event.getX();
		int y = (int) event.getY();

		Rect touchRect = new Rect();
		Point sc = mapFragment.getScreenCoords();

        for (PluginData pd : pluginDataMap.values()) {
            // test all waypoints to see
            for (int i = 0; i < pd.waypoints.size(); i++) {
                Waypoint b = pd.waypoints.get(i);
                // Projects into a fresh Point rather than the drawOverlay cache, so hit testing
                // does not depend on that cache being current.
                Point p = proj.locationToPoint(b.geoPoint, zoom, sc, null);
                int size = 40; // 40 = square of touchable area size in pixels
                // A 40 pixel square centered on the point: a point at (300,400) accepts touches
                // from x 280 to 319 and y 380 to 419, since Rect.contains excludes the right and
                // bottom edges.
                touchRect.set(p.x - size / 2, p.y - size / 2, p.x + size / 2, p.y + size / 2);
                if (touchRect.contains(x, y)) {
                    // Points with "clickable" false, and any point while zoom is not above
                    // minZoom, are skipped so a point beneath them can still be hit.
                    if (!b.visible)
                        continue;
                    if (zoom <= minZoom)
                        continue;
                    if (listener != null) {
                        // show the waypoint details dialog
                        if (mapFragment.getActivity() != null) {
                            new Message().what = 5;
                            Activity activity = mapFragment.getActivity();
                            MapFragmentBase.NavigateHandler navigateHandler = new MapFragmentBase.NavigateHandler(null);
                            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LocationDialog dialog = new LocationDialog(activity);
                            dialog.requestWindowFeature(1);
                            View view = inflater.inflate(R.layout.dialog_show_plugin_data, null);
                            view.setMinimumWidth(200);
                            LocationDialog.activity = activity;
                            int units = GPSPrefs.getDistFormat(activity);
                            // Bearing and distance are measured from the current navigation
                            // position to the tapped point.
                            double bearing = TrackManager.bearingFromLocation(SynoVia.getNavData(), b.toTrackPoint());
                            double distance = TrackManager.distanceFromLocation(SynoVia.getNavData(), b.toTrackPoint());
                            ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView1);
                            // The description is inserted into the HTML as is, followed by the
                            // distance (divided by 1000 before formatting) and the bearing, each
                            // on its own line.
                            String html = new StringBuilder("<html><body>").append(b.description)
                                    .append("<br/>\n")
                                    .append(activity.getResources().getText(R.string.wpt_dialog_dist))
                                    .append(": ").append(GeoFormat.formatDistance(distance / 1000.0, units)).append("<br/>\n")
                                    .append(activity.getResources().getText(R.string.wpt_dialog_bearing))
                                    .append(": ").append(GeoFormat.formatBearing(bearing)).append("</body></html>").toString();
                            WebView webView = new WebView(activity);
                            // Link taps inside the description are routed through
                            // IntentUrlWebViewClient.
                            webView.setWebViewClient(new IntentUrlWebViewClient(activity));
                            scrollView.addView(webView);
                            webView.loadData(html, "text/html; charset=UTF-8", null);
                            ((TextView) view.findViewById(R.id.nvname)).setText(b.name);
                            ((ImageView) view.findViewById(R.id.navigate)).setOnClickListener(new NavigateClickListener(b, navigateHandler, dialog));
                            ((ImageView) view.findViewById(R.id.cancel)).setOnClickListener(new ButtonDismissListener(mapFragment, dialog));
                            dialog.setContentView(view);
                            dialog.show();
                        }
                    } else
                        continue;

                    // Consumes the touch after the first hit, so overlapping points open only one
                    // dialog; this also happens when the fragment has no activity.
                    return true;
                }
            }
        }
			return false;
	}

    public void setPluginDataList(String data) {
        String name;
        JSONObject jsonObject;
        boolean hasWaypoints;
        boolean hasAreas;
        boolean hasPathes;

        try {
            jsonObject = new JSONObject(data);

            // Messages whose "class" is "openuv" are ignored entirely and leave the map unchanged.
            String pluginClass = jsonObject.optString("class",null);

            if (pluginClass != null && pluginClass.equals("openuv")) {
                return;
            }
            // A missing "name" or invalid JSON is logged and returns before any entry is created
            // or cleared.
            name = jsonObject.getString("name");
            hasWaypoints = jsonObject.has("wpt");
            hasAreas = jsonObject.has("area");
            hasPathes = jsonObject.has("path");
        } catch (JSONException e) {
            Logger2.logError("PluginDataOverlay", "data: " + data);
            return;
        }
        if (pluginDataMap.get(name) == null)
            pluginDataMap.put(name, new PluginData(name));

        PluginData pd = pluginDataMap.get(name);
        // Resets the projection cache together with the list so drawOverlay re-projects the new
        // points.
        pd.visibleCount = 0;
        pd.firstWaypoint = null;
        pd.waypoints.clear();

        if (hasWaypoints) {
            try {
                // The JSON is parsed a second time here; if one point fails, points parsed before
                // it stay in the list and are drawn.
                parseWaypoints(pd.waypoints, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	}

	@Override
	public void setOffset( int offset) {
		// The value passed in is stored as the zoom level; cached pixel positions depend on zoom,
		// so every entry is marked for re-projection.
		this.zoom = offset;
        for (PluginData pd : pluginDataMap.values()) {
            pd.visibleCount = 0; // full redraw
        }

	}

    /**
     * Per-plugin state: the points plus the projection cache used by drawOverlay. visibleCount
     * counts points projected since the last reset, not points on screen.
     */
    public static class PluginData {
        public int visibleCount = 0;
        public Waypoint firstWaypoint = null;
        public ArrayList<Waypoint> waypoints = new ArrayList<>();

        public PluginData(String s) {
        }
    }

    public final void parseWaypoints(ArrayList<Waypoint> waypoints, String json) throws JSONException {
        JSONObject data = new JSONObject(json);

        JSONArray wpta = data.getJSONArray("wpt");

        for (int i = 0; i < wpta.length(); i++) {
            JSONObject wptjo = wpta.getJSONObject(i);
            Waypoint wpt = new Waypoint();
            wpt.sourceId = 0;
            // "name" and "coordinates" are required and throw if missing; every other key has a
            // default.
            wpt.name = wptjo.getString("name");
            wpt.description = wptjo.optString("desc", "---");
            wpt.trackName = wptjo.optString("icon", null);
            // visible holds "clickable" and only affects tapping; non-clickable points are still
            // drawn.
            wpt.visible = wptjo.optBoolean("clickable", true);
            wpt.bearing = wptjo.optDouble("heading", 0.0);
            wpt.speed = wptjo.optDouble("speed", 0.0);
            wpt.climb = wptjo.optDouble("winddir", 0.0);
            wpt.previousAltitude = wptjo.optDouble("windspeed", -1.0);

            JSONArray coords = wptjo.getJSONArray("coordinates");
            // Coordinates are read as [latitude, longitude, altitude]; a missing element becomes
            // 0.0.
            wpt.setLatitude(coords.optDouble(0, 0.0));
            wpt.setLongitude(coords.optDouble(1, 0.0));
            wpt.altitude = coords.optDouble(2, 0.0);
            wpt.altitude = coords.optDouble(2, 0.0);

            // Each icon path is decoded once and cached; a path that fails to decode is not cached
            // and is tried again by the next message.
            if (wpt.trackName != null && !iconCache.containsKey(wpt.trackName)) {
                Bitmap b = BitmapFactory.decodeFile(wpt.trackName);
                if (b != null) {
                    iconCache.put(wpt.trackName, b);
                }
            }
            waypoints.add(wpt);
        }
    }

	@Override
	public void getPrefs() {
		zoom = AppSettings.getZoomLevel(SynoVia.getAppContext());
		enabled = AppSettings.isWptVisible(SynoVia.getAppContext());
	}

	public void drawWaypoint(Canvas canvas,  Bitmap awIcon, Point p, float bearing, double winddir, double windspeed){
		Bitmap icon;
		if(awIcon == null){
			icon = defaultIcon;
		}else {
			icon = awIcon;
		}
		// Centers the icon on p, e.g. a 36x36 icon at (100,100) is placed at (82,82), then rotates
		// it about p the same way as the wind-only case in drawOverlay.
		int offsetx = icon.getWidth()/2;
		int offsety = icon.getHeight()/2;
		int x = p.x-offsetx;
		int y = p.y-offsety;
		canvas.save();
		// rotate by the heading, compensating the map rotation
		canvas.rotate(bearing + 360 - rotation, p.x, p.y);
		canvas.drawBitmap(icon, x, y, paint);
		if(windspeed != -1.0) {
            PointerOverlay2.drawWindIndicator(canvas, p.x, p.y, iconSize, (float) winddir, windspeed, paint);
		}
		canvas.restore();
	}

	@Override
	public void setRotation(float angle) {
		// Truncates toward zero, so 45.7 degrees becomes 45.
		rotation = (int)angle;
	}
}
