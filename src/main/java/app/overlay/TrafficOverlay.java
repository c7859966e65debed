/*
 * Draws AIS traffic targets from a shared map onto the map canvas and hit-tests taps against them.
 * drawExtras projects each target and its position history to screen points and shifts them by a
 * common offset. It then filters out hidden or off-screen targets, picks an icon for each one and
 * passes it to drawAircraft. drawAircraft draws either a tinted bitmap or a scaled vector shape
 * turned to the heading, plus optional ten-minute and turn indicators. zoom is shared state
 * written by drawExtras, getPrefs and setOffset and read by onTouch.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;

import java.util.concurrent.ConcurrentSkipListMap;

import app.track.AisManager;
import track.AisTarget;
import app.track.GpsState;
import app.track.NvDataManager;
import app.track.OverlayItem;
import app.track.ShipTarget;
import app.gps.TargetRegistry;
import app.settings.AppSettings;
import app.geo.GeoPoint;
import geo.projection.Projection;

public class TrafficOverlay<T extends AisTarget> extends BaseOverlay {

    public int iconWidth = 0;
    /**
     * Metres per pixel from the projection, refreshed in drawAircraft and used to size vector
     * shapes and the ten-minute line.
     */
    public float scale;

    /**
     * Holds the AIS alarm distance; drawAircraft compares each target's cpa against it.
     */
    public float speedThreshold;

    public int iconX;
    public int iconY;
    public int zoom;
    /**
     * Evaluates to 7; drawing and tap selection need zoom above it.
     */
    public int minZoomLevel = 13-6;
    /**
     * Evaluates to 12; the ten-minute line and the wind indicator need zoom above it.
     */
    public int trailZoomLevel = 13-1;

	public boolean enabled;

	/**
	 * Shared target map keyed by string; iteration follows key order, and the first value visited
	 * becomes leader in drawExtras.
	 */
	public ConcurrentSkipListMap<String, AisTarget> tracks = null;

    public Listener<AisTarget> listener;
    
    public final Paint strokePaint = new Paint();
    public final Paint trailPaint = new Paint();
    public final Paint pathPaint = new Paint();
    public final Paint highlightPaint = new Paint();
    public final Paint alertPaint = new Paint();

    public int circleRadius;
    
    public Bitmap iconDefault;
    public Bitmap iconSecondary;
    public Bitmap iconSpecial;
    public Bitmap iconGlider;
    public Bitmap iconHighlight;
    public Bitmap iconAlert;

    public AisTarget leader = null;
    public int visibleCount = 0;

    public Projection projection;

    /**
     * Shape templates copied into rotatedPath in small-icon mode for message types 4, 8, 21 and 9.
     */
    public Path dotPath = new Path();
    public Path aircraftPath = new Path();
    public Path gliderPath = new Path();
    public Point lastPoint = null;
    public Point originPoint = null;
    public Point lastPathPoint = null;
    public Point offset = new Point();
    public Path rotatedPath = new Path();

    public boolean showPaths;
    public boolean showTenMinDistance;
    public boolean smallIcons;

    public double rotationDelta = 0;

	/**
	 * Creates a new AISOverlay
	 */
    public TrafficOverlay(Context context, ConcurrentSkipListMap<String, AisTarget> tracks, Listener<AisTarget> listener) {
        super(context);
        Paint paint_nmea_info_text = new Paint();

        visibleCount = 0;
        // Started before the paints and preferences are set up; drawExtras checks iconAlert and
        // onTouch checks iconDefault for null, so both tolerate icons that arrive later.
        new IconLoader2(this, context).start();

        this.listener = listener;

        this.tracks = tracks;

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(Color.RED);
        strokePaint.setStrokeWidth(1);

        paint_nmea_info_text.setColor(Color.BLACK);
        paint_nmea_info_text.setAntiAlias(true);
        paint_nmea_info_text.setTextSize(18);

        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeJoin(Paint.Join.ROUND);
        trailPaint.setColor(Color.BLUE);
        trailPaint.setStrokeWidth(2);

        highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setColor(Color.BLUE);
        highlightPaint.setStrokeWidth(2);
        // Alpha is set after the colour because setColor also replaces alpha.
        highlightPaint.setAlpha(128);

        alertPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        alertPaint.setStrokeJoin(Paint.Join.ROUND);
        alertPaint.setColor(Color.RED);
        alertPaint.setStrokeWidth(2);
        alertPaint.setAlpha(128);

        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        // ARGB with alpha 0x88, so history trails are half-transparent blue.
        pathPaint.setColor(0x880000ff);
        pathPaint.setStrokeWidth(2);


        // Get settings
        getPrefs();

        Handler handler = NvDataManager.handler;
	}

	@Override
	public void drawExtras(Canvas canvas, View mapView) {
        int leaderIndex = 0;

		// The guards return early if the overlay is disabled, the map mode is not 0, the alert
		// icon is missing, a MapView is in touch mode 2, or the map is empty.
		if (!enabled) return;
        MapFragmentBase m = SynoVia.mapFragment;
        if (MapFragmentBase.getMapMode() != 0) return;
		if (iconAlert == null) return;
        if (mapView instanceof MapView && ((MapView) mapView).touchMode == 2) return;
		if (tracks.size() == 0) return;

		// Return if the zoom level is too low
		if (zoom <= minZoomLevel) return;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

        }

        long val5 = System.currentTimeMillis();

        // Projection and screen origin come from the map fragment on every frame; a zero-height
        // projection ends the draw.
        projection = m.getProjection();
        if (projection == null) return;
        if (projection.getHeight() == 0) return;

        Point pixelXY = m.getScreenCoords();
        if (pixelXY.x == 0 && pixelXY.y == 0) {
            // No valid data
            return;
        }

        // zoom is refreshed only after the minZoomLevel test, so that test uses the value left by
        // the previous frame, getPrefs or setOffset.
        zoom = m.getZoomScale();
        // The own-ship position is projected first; a null result ends the draw before any target
        // is touched.
        lastPoint = projection.locationToPoint(new GeoPoint(SynoVia.getNavData()), zoom, pixelXY, lastPoint);
        if (lastPoint == null) return;

        visibleCount = 0;
        if (tracks.size() != 0) {
            // Each target's screenPoint is recomputed from its position; with leaderIndex 0 the
            // first target visited becomes leader. Any exception while projecting abandons the
            // whole frame.
            try {
                for (AisTarget target : tracks.values()) {
                    target.screenPoint = projection.locationToPoint(target.getPosition(), zoom, pixelXY, target.screenPoint);
                    if (visibleCount == leaderIndex) {
                        leader = target;
                    }
                    visibleCount++;
                }
            } catch (Exception e) {
                // Bad things can happen here...
                e.printStackTrace();
                return;
            }
        }

        // Update Track path
        for (AisTarget target : tracks.values()) {
                // Trails are rebuilt only when paths are on globally or the target is flagged
                // visible.
                if (showPaths || target.visible) {
                    if (target.positionHistory.size() > 1) {
                        // With trackId reset to 0 and more than one history entry, the test below
                        // always passes, so the trail is rebuilt from scratch on every draw.
                        target.trackId = 0;
                        // Rebuild the trail from the position history
                        if (target.positionHistory.size() != target.trackId) {
                            target.trackId = 0;
                            target.trail.reset();
                            while (target.trackId < target.positionHistory.size()) {

                                GeoPoint geoPoint = target.positionHistory.get(target.trackId);
                                lastPathPoint = projection.locationToPoint(geoPoint, zoom, pixelXY, lastPathPoint);
                                // The first history point starts the path and each later point
                                // adds a segment; three points give one moveTo and two lineTo
                                // calls.
                                if (target.trackId == 0) {
                                    target.trail.moveTo(lastPathPoint.x, lastPathPoint.y);
                                } else {
                                    target.trail.lineTo(lastPathPoint.x, lastPathPoint.y);
                                }
                                target.trackId++;
                            }
                        }
                    }
                }
        }


        // Re-projects the first map entry and measures how far it lies from leader's point; every
        // screen point and trail is then shifted by that amount. Example: origin (120, 80) and
        // leader at (118, 83) give offset (2, -3).
        originPoint = projection.locationToPoint(tracks.firstEntry().getValue().getPosition(), zoom, pixelXY, originPoint);
        offset.set(originPoint.x - leader.screenPoint.x, originPoint.y - leader.screenPoint.y);

        Rect screenRect = canvas.getClipBounds();

        try {
            for (AisTarget target : tracks.values()) {
                // The shift is applied in place, so screenPoint keeps the shifted position after
                // this frame; a target whose shifted point falls outside the clip bounds is
                // skipped, trail included.
                target.screenPoint.offset(offset.x, offset.y);
                if (!screenRect.contains(target.screenPoint.x, target.screenPoint.y)) continue;

                boolean showIcon = false;
                // A prefix of "97" is always shown. Otherwise, when dontShowMoored is on, any target
                // slower than GpsState.minSpeed is hidden, whatever its navStatus.
                if (target.mmsi.startsWith("97")) {
                    showIcon = true;
                } else if (AisManager.dontShowMoored && (target.navStatus == 5 || target.navStatus == 1 || target.navStatus == 2) && target.speed < GpsState.minSpeed) {
                    showIcon = false;
                } else if (AisManager.dontShowMoored && target.speed < GpsState.minSpeed) {
                    showIcon = false;
                } else {
                    showIcon = true;
                }
                if (!showIcon) continue;

                if (showPaths || target.visible) {

                    if (target.positionHistory.size() > 1) {
                        target.trail.offset(offset.x, offset.y);
                        canvas.drawPath(target.trail, pathPaint);
                    }
                }

                Point point = target.screenPoint;
                Bitmap icon;

                // Icon choice: type 4 gets the glider icon, type 9 the highlight icon, and type 21
                // or type 8 on channel 11 or 31 the special icon. Of the rest, a stopped target
                // with prefix 970, 972 or 974, or a moving one with 972, gets the alert icon, and
                // the others get secondary when flags is 1, else default.
                if (target.messageType == 4) {
                    icon = iconGlider;
                } else if (target.messageType == 9) {
                    icon = iconHighlight;
                } else if (target.messageType == 21) {
                    icon = iconSpecial;
                } else {
                    if (target.messageType == 8 && ( target.channel == 31 || target.channel == 11)) {
                        icon = iconSpecial;
                    } else if (target.speed == 0) {
                        if (target.mmsi.startsWith("970") || target.mmsi.startsWith("972") || target.mmsi.startsWith("974")) {
                            icon = iconAlert;
                        } else {
                            icon = target.flags == 1
                                    ? iconSecondary
                                    : iconDefault;
                        }
                    } else if (target.mmsi.startsWith("972")) {
                        icon = iconAlert;
                    } else {
                        icon = target.flags == 1
                                ? iconSecondary
                                : iconDefault;
                    }
                }
                drawAircraft(canvas, icon, point, target, projection);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        long endTime = System.currentTimeMillis();
	}

    @Override
	public boolean onTouch(MotionEvent event, MapFragmentBase mapView) {
        MapFragmentBase mapFragment = SynoVia.mapFragment;
        // Returns false without consuming the event when input is locked, the overlay is off, the
        // map is empty, or iconDefault has not loaded.
        if (MapFragmentBase.inputLocked) return false;
		if (!enabled) return false;
		if (tracks.size() == 0) return false;

        Projection projection = mapView.getProjection();
        int tapX = (int) event.getX();
		int tapY = (int) event.getY();
		if (iconDefault == null) return false;
		// The hit box is always sized from iconDefault, whatever icon the target was drawn with.
		int iconW = iconDefault.getWidth();
		int iconH = iconDefault.getHeight();
		Rect tappedRect = new Rect();
        Point pixelXY = mapView.getScreenCoords();

        for (AisTarget target : tracks.values()) {
            // Only targets heard within the last 600000 ms (ten minutes) can be tapped, except
            // message types 4 and 21, which can be tapped at any age.
            if (!(System.currentTimeMillis() - target.timestamp > 600000) || target.messageType == 4 || target.messageType == 21) {
                GeoPoint geoPoint = target.getPosition();
                // Projects with the zoom field as last stored and without the offset that
                // drawExtras applies.
                Point point = projection.locationToPoint(geoPoint, zoom, pixelXY, null);

                // The box is centred on the point: a 32 by 32 icon at (100, 200) gives left 84,
                // top 184, right 116, bottom 216.
                int left = point.x - (iconW / 2);
                int top = point.y - (iconH / 2);
                int right = left + iconW;
                int bottom = top + iconH;
                tappedRect.set(left, top, right, bottom);

                if (tappedRect.contains(tapX, tapY)) {
                    boolean handled = false;
                    // Selection needs zoom above minZoomLevel and a listener; otherwise the tap is
                    // not consumed and the search moves on to later targets, so the first match in
                    // map order wins.
                    if (zoom > minZoomLevel && this.listener != null) {
                        MapFragmentBase.setViewMode(7);
                        // A new ShipTarget labelled with the mmsi is published as the selected
                        // target before the info panel opens.
                        OverlayItem item = new ShipTarget();
                        item.label = target.mmsi;
                        TargetRegistry.selectedTarget = item;
                        MapFragmentBase.showTargetInfo(target, null);
                        handled = true;
                    }

                    if (handled) return true;
                }
            }
        }
		return false;
	}

    @Override
    public void getPrefs() {
        // Reloads the display settings; the three boolean keys default to false when unset.
        zoom = AppSettings.getZoomLevel(SynoVia.getAppContext());

        enabled = AppSettings.isAisVisible(SynoVia.getAppContext());
        showPaths = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("aispathvisible", false);
        showTenMinDistance = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("show10MinDistance", false);
        smallIcons = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("aissmallicons", false);
        AppSettings.isAisDontShowMooring(SynoVia.getAppContext());
        speedThreshold = AppSettings.getAisAlarmDistance(SynoVia.getAppContext());
    }

    /**
     * Sets trackId to 0 on every target, first taking AisManager.targets as the map if none was
     * given.
     */
    public void resetTrackIndices() {
        if (tracks == null) tracks = AisManager.targets;
        if (tracks != null) {
            for (AisTarget target : tracks.values()) {
                target.trackId = 0;
            }
        }
    }

    @Override
    public void drawOverlay(Canvas canvas, View mapView) {

    }

    /**
     * Draws one target at point, with the canvas turned to the heading between save and restore,
     * so shapes, bitmaps and the ten-minute line all turn together.
     */
    public void drawAircraft(Canvas aircraftGc, Bitmap icon, Point point, AisTarget target, Projection projection) {

        // A point at (0, 0) is treated as not projected: nothing is drawn and visibleCount is
        // reset to 0.
        if ((point.x == 0) && (point.y == 0)) {
            visibleCount = 0;
            return;
        }

        if (icon == null) {
            icon = iconDefault;
        }

        iconWidth = icon.getWidth();
        int iconHeight = icon.getHeight();

        // Top-left corner that centres the bitmap on the point; a 24 by 16 icon at (100, 50) is
        // placed at (88, 42).
        iconX = point.x - iconWidth / 2;
        iconY = point.y - iconHeight / 2;

        scale = projection.getMetersPerPixel();

        aircraftGc.save();
        // Small-icon mode draws a vector shape instead of the bitmap; rotatedPath is built
        // unrotated and then moved to the point.
        if (smallIcons) {
            highlightPaint.setColor(target.color);
            if (target.flags == 1) highlightPaint.setColor(0x880088ff);
            if (target.messageType == 4) {
                rotatedPath.set(aircraftPath);
            } else if ((target.messageType == 8) && ((target.channel == 11) || (target.channel == 31))) {
                rotatedPath.set(gliderPath);
            } else if (target.messageType == 21) {
                rotatedPath.set(gliderPath);
            } else if (target.messageType == 9) {
                rotatedPath.set(dotPath);
            } else {
                rotatedPath = new Path();
                // refX is the distance ahead, from positionAccuracy or half the length; refY is
                // the distance behind, from epfdType or half the length; refT is half the beam.
                // All three are scaled, and when refX plus refY is under 50 a fixed 40, 10, 10
                // shape is used. Example: length 20, both fields 0 and scale 1 give 10 plus 10, so
                // the fixed shape applies.
                float refX = target.positionAccuracy == 0 ? target.length / 2 : target.positionAccuracy;
                float refY = target.epfdType == 0 ? target.length / 2 : target.epfdType;
                float refT = target.beam / 2;
                refX = refX * scale;
                refY = refY * scale;
                refT = refT * scale;
                if (refX + refY < 50) {
                    refX = 40;
                    refY = 10;
                    refT = 10;
                }
                rotatedPath.reset();
                // This builds a triangle with its tip refX above the point and its base refY
                // below, 2 * refT wide; the canvas rotation then turns the tip toward the heading.
                rotatedPath.moveTo(0, -refX);
                rotatedPath.lineTo(refT, refY);
                rotatedPath.lineTo(-refT, refY);
                rotatedPath.close();
            }

            rotatedPath.offset(point.x, point.y);
        }

        // 511 is treated as no value: heading falls back to course and then to 0, and course falls
        // back to 0.
        double heading = target.heading;
        if (heading == 511.0) heading = target.course;
        if (heading == 511.0) heading = 0;

        double course = target.course;
        if (course == 511.0) course = 0;

        // 360 + heading rotates the same as heading, and the rotation pivots on the point.
        aircraftGc.rotate((float) (360.0 + heading), point.x, point.y);
        rotationDelta = 0;
        if (trailZoomLevel < zoom && showTenMinDistance) {
            if (target.speed > 0) {
                // The canvas is already turned to the heading, so the line is drawn at course
                // minus heading to point along the course. Example: heading 90 and course 100 give
                // 10 degrees, placing the end sin(10°) of the length to the right and cos(10°) of
                // it up.
                rotationDelta = course-heading;
                // Distance covered in ten minutes at the current speed (knots)
                double cogDist = (float) (target.speed * 0.51444 * scale * 600.0);
                // The length is speed times 0.51444 times 600 times scale: at 10 knots and scale 1
                // that is about 3087 pixels.
                float pointX = (float) (Math.sin(rotationDelta / 180 * Math.PI) * cogDist + point.x);
                float pointY = (float) (point.y - Math.cos(rotationDelta / 180 * Math.PI) * cogDist);
                aircraftGc.drawLine(point.x, point.y, pointX, pointY, trailPaint);
                aircraftGc.drawCircle(pointX, pointY, 5, trailPaint);
            }
        }

        if (smallIcons) {
            // Turn indicator, skipped when turnRate is 0 or -128: a 12-pixel stub from a point
            // refX ahead of the target, pointing right for a positive rate and left for a negative
            // one.
            if (target.turnRate != 0 && target.turnRate != -128) {
                float refX = target.positionAccuracy == 0 ? target.length / 2 : target.positionAccuracy;
                refX = refX * scale;
                // Falls back to 40 when the scaled full length is under 50.
                refX = target.length * scale < 50 ? 40 : refX;

                // Angle 0 gives sine 0 and cosine 1, so this point lies straight ahead along the
                // rotated heading.
                float tr1x = point.x + (refX * (float) Math.sin(Math.PI * 0));
                float tr1y = point.y - (refX * (float) Math.cos(Math.PI * 0));

                double opFactor;
                if (target.turnRate > 0) {
                    opFactor = Math.PI / 2;
                } else {
                    opFactor = -Math.PI / 2;
                }

                tr1x = tr1x + (12 * (float) Math.sin(opFactor));
                tr1y = tr1y - (12 * (float) Math.cos(opFactor));

                aircraftGc.drawLine((float) point.x + (refX * (float) Math.sin(Math.PI * 0)), (float) point.y - (refX * (float) Math.cos(Math.PI * 0)), tr1x, tr1y, trailPaint);
            }
        }

        if (smallIcons) {
            // Draw
            if (target.speed == 0 && (target.mmsi.startsWith("970") || target.mmsi.startsWith("972") || target.mmsi.startsWith("974")) || target.mmsi.startsWith("972")) {
                aircraftGc.drawCircle(point.x, point.y, 8, alertPaint);
            } else {
                // The colour is the warning colour when cpa is below the alarm distance, green for
                // a 199 prefix, and blue otherwise.
                if (target.cpa < speedThreshold) highlightPaint.setColor(0xfff78181);
                else if (target.mmsi.startsWith("199")) highlightPaint.setColor(0xff00ff00);
                else highlightPaint.setColor(Color.BLUE);
                aircraftGc.drawPath(rotatedPath, highlightPaint);
            }
        } else {
            if (target.cpa < speedThreshold) {
                // SRC_IN tints the bitmap's opaque pixels with the colour; the filter is cleared
                // in the other branch because strokePaint is shared by every target.
                strokePaint.setColorFilter(new PorterDuffColorFilter(0xfff78181, PorterDuff.Mode.SRC_IN));
            } else if (target.mmsi.startsWith("199")) {
                strokePaint.setColorFilter(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN));
            } else {
                strokePaint.setColorFilter(null);
            }

            aircraftGc.drawBitmap(icon, iconX, iconY, strokePaint);
        }
        // Restores the unrotated canvas, so the wind indicator below is drawn without the heading
        // rotation.
        aircraftGc.restore();

        if (trailZoomLevel < zoom) {
            if (target.offsetLongitude > 0) {
                // Drawn only above trailZoomLevel and when offsetLongitude is positive;
                // offsetLongitude is multiplied by 0.51444 before it is passed.
                PointerOverlay2.drawWindIndicator(aircraftGc, point.x, point.y, circleRadius, (float) target.offsetLatitude, 0.51444 * target.offsetLongitude, highlightPaint);
            }
        }
    }

    @Override
    public void setOffset(int offsetIn) {
        // The passed value is stored as zoom, and trackId values and visibleCount are cleared as
        // well.
        zoom = offsetIn;
        visibleCount = 0;

        if (tracks != null) {
            for (AisTarget target : tracks.values()) {
                target.trackId = 0;
            }
        }
    }

    @Override
    public void setRotation(float rotation) {

    }

    public interface Listener<T> {
    }


}
