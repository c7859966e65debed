/*
 * Draws the vessel's position marker and its navigation aids on top of the map: the position, an
 * accuracy disc, a viewing arc, range rings, a ten-minute run line, lines and laylines to the
 * active waypoint, the recent GPS trail, a selectable pointer or compass rose, and a wind barb.
 * getPrefs copies stored settings into the public flags, and setOffset and the setters supply
 * zoom, bearing and location. drawOverlay reads those flags and shared navigation state on each
 * frame, converting lat/lon to screen pixels through the map projection. drawPointer and the
 * static wind helpers build the shapes, most of them using x + r·sin(b), y − r·cos(b), so that
 * bearing 0 points straight up. Paints, paths and Point buffers are fields reused across frames,
 * and several steps change a shared paint's stroke width just before they use it.
 */
package app.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;

import app.track.ExtendedLocation;
import app.track.GpsState;
import app.track.LaylineCalculator;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.WaypointManager;

import app.settings.AppSettings;

import app.geo.GeoFormat;
import app.geo.GeoPoint;

import app.files.StoragePaths;

import geo.projection.Projection;

import app.geo2.TileMath;

import app.util.CoordUtil;

/**
 * Draws the direction pointer on the map. Also draws info lines to the next
 * waypoint
 */
public class PointerOverlay2 extends BaseOverlay {
    public GeoPoint location; /* current position */
    public float bearing; /* heading or bearing */
    /**
     * Copied into trackPaint and pointerFillPaint in the constructor; later changes to this field
     * do not reach those paints.
     */
    public int color = Color.RED;
    /**
     * Selects the drawPointer branch, 0 to 5; type 5 also suppresses the separate wind indicator
     * in drawOverlay.
     */
    public int pointerType = 0;

    /**
     * Multiplier used by scaleDp, toScreenX and toScreenY; it is assigned when the compass of
     * pointer type 5 is first drawn.
     */
    public float scale;
    /**
     * Pixels per density-independent unit, read from the system display metrics in the
     * constructor.
     */
    public float density;
    public float compassRadius = 210.0f;
    /**
     * Zero means the compass sizes have not been computed yet; drawPointer uses it as a first-use
     * flag.
     */
    public int compassRadiusInt = 0;

    /**
     * showTarget enables the waypoint line or layline legs; showTargets enables the layline and
     * course-line variants.
     */
    public boolean showTarget;
    public boolean showTargets;

    /**
     * Zoom level passed to every projection call; it is set both by setOffset and by getPrefs.
     */
    public int zoom;
    /**
     * Output buffers handed to the projection on each frame and replaced by its results;
     * startPoint serves both the start-bearing leg and the first trail point.
     */
    public Point currentPoint = null;
    public Point startPoint;
    public Point endPoint;
    public Point trackPoint;

    /**
     * Left with default Paint settings, so it draws opaque black fills: the layline target dots
     * and the type 4 bitmap.
     */
    public final Paint dotPaint = new Paint();
    public final Paint accuracyPaint = new Paint();
    public final Paint trackPaint = new Paint();
    public final Paint pointerFillPaint = new Paint();
    public final Paint pointerOutlinePaint = new Paint();
    public final Paint redDashedPaint = new Paint();
    public final Paint greenDashedPaint = new Paint();
    public final Paint speedLinePaint = new Paint();
    public final Paint bearingArcPaint = new Paint();
    public final Paint startLinePaint = new Paint();
    public final Paint blackFillPaint = new Paint();
    public final Paint blackDashedPaint = new Paint();
    public Paint textPaintN;
    public Paint textPaintE;
    public Paint tickPaint;
    public Paint majorTickPaint;
    public final Paint historyPaint = new Paint();

    public boolean showViewDirection = true;
    public final Matrix rotationMatrix = new Matrix();
    /**
     * Size and centre of the pointer image, written by the loader thread before pointerBitmap is
     * published.
     */
    public int bitmapWidth = 0;
    public int bitmapHeight = 0;
    /**
     * Volatile so that a drawing thread reading it non-null also sees the size fields written
     * before it.
     */
    public volatile Bitmap pointerBitmap = null;
    public float bitmapCenterX;
    public float bitmapCenterY;

    public boolean nightMode;
    public boolean useGpsHistory;
    public boolean showStartBearing;

    public boolean showRangeRings = false;
    /**
     * ringCount rings are drawn, ringSpacing apart; getPrefs converts the spacing to meters when
     * the setting is in feet.
     */
    public int ringCount = 3;
    public int ringSpacing = 500;

    public boolean showWindIndicator;
    public boolean showCourseLine;
    public boolean show10MinDistance;

    /**
     * Overwritten by pointer type 3 with the length of its forward line.
     */
    public int historyLength = 1000;
    /**
     * Last direction used for the wind shaft, set in drawOverlay and in the compass branch of
     * drawPointer.
     */
    public float windBearing;

    /**
     * A crosshair is drawn at the screen center when this is greater than 0
     */
    public int showCrosshair = 0;

    /**
     * Paths kept as fields and reset before each use, so drawing allocates none of them.
     */
    public Path pointerPath = new Path();
    public Path historyPath = new Path();
    public Path startPath = new Path();

    /**
     * Starts loading the pointer image on a background thread, reads the display density,
     * configures the paints with fixed colours, alphas, dash patterns and widths, and builds the
     * default arrow path.
     */
    public PointerOverlay2(Context context) {
        super(context);
        new ExtendedLocation("tmp");
        useGpsHistory = true;

        /* Load the pointer */
        new Thread() {
            @Override
            public void run() {
                Bitmap loaded = BitmapFactory.decodeFile(StoragePaths.confDir + "pointer.png");
                if (loaded == null) {
                    loaded = BitmapFactory.decodeResource(context.getResources(),
                                                                 de.dortetia.synovia.sailtimer.R.drawable.direction_arrow);
                }
                // The centre is found with integer division and then shifted half a pixel; a
                // 64-px-wide image gives 32 − 0.5 = 31.5. This is the pivot that pointer type 4
                // rotates around.
                bitmapCenterX = loaded.getWidth() / 2 - 0.5f;
                bitmapCenterY = loaded.getHeight() / 2 - 0.5f;
                bitmapHeight = loaded.getHeight();
                bitmapWidth = loaded.getWidth();
                // The image is published last, after its size and centre are set. Until then,
                // pointer type 4 draws nothing.
                pointerBitmap = loaded;
            }
        }.start();

        // Arrow, circle and wind sizes scale by this value; for example, 12 * 2.0 = 24 px on a
        // density-2 screen.
        density = Resources.getSystem().getDisplayMetrics().density;

        int innerAlpha = 30;

        // Translucent red (alpha 30 of 255) in the default fill style, shared by the GPS accuracy
        // disc and the waypoint radius disc.
        accuracyPaint.setColor(Color.RED);
        accuracyPaint.setAlpha(innerAlpha);
        accuracyPaint.setAntiAlias(true);
        accuracyPaint.setStrokeWidth(2.0f);

        // Half-transparent red dashes, 5 px on and 5 px off, used for the GPS history path; round
        // joins smooth the corners between trail points.
        startLinePaint.setColor(Color.RED);
        startLinePaint.setAlpha(128);
        startLinePaint.setAntiAlias(true);
        startLinePaint.setStrokeWidth(density * 3 / 2);
        startLinePaint.setStrokeJoin(Paint.Join.ROUND);
        startLinePaint.setStyle(Paint.Style.STROKE);
        startLinePaint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));

        trackPaint.setColor(color);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(5.0f);

        // Pointer type 1 fills with this paint and then strokes pointerOutlinePaint over the same
        // path, which gives a black-edged arrow.
        pointerFillPaint.setColor(color);
        pointerFillPaint.setAntiAlias(true);
        pointerFillPaint.setStyle(Paint.Style.FILL);

        pointerOutlinePaint.setColor(Color.BLACK);
        pointerOutlinePaint.setAntiAlias(true);
        pointerOutlinePaint.setStyle(Paint.Style.STROKE);
        pointerOutlinePaint.setStrokeWidth(3.0f);

        // The red and green dashed paints draw the legs through LaylineCalculator.lastPosition and
        // pendingPosition; the red one also draws the plain line to the waypoint.
        redDashedPaint.setColor(Color.RED);
        redDashedPaint.setAntiAlias(true);
        redDashedPaint.setStyle(Paint.Style.STROKE);
        redDashedPaint.setPathEffect(new DashPathEffect(new float[] {5, 5, 5, 5}, 2.0f));
        redDashedPaint.setStrokeWidth(3.0f);

        greenDashedPaint.setColor(Color.GREEN);
        greenDashedPaint.setAntiAlias(true);
        greenDashedPaint.setStyle(Paint.Style.STROKE);
        greenDashedPaint.setPathEffect(new DashPathEffect(new float[] {5, 5, 5, 5}, 2.0f));
        greenDashedPaint.setStrokeWidth(3.0f);

        // speedLinePaint draws the start-bearing legs. bearingArcPaint, in the default fill style,
        // draws the viewing-direction wedge.
        speedLinePaint.setColor(Color.MAGENTA);
        speedLinePaint.setAlpha(128);
        speedLinePaint.setAntiAlias(true);
        speedLinePaint.setStyle(Paint.Style.STROKE);
        speedLinePaint.setStrokeWidth(3.0f);

        bearingArcPaint.setColor(Color.MAGENTA);
        bearingArcPaint.setAlpha(60);
        bearingArcPaint.setAntiAlias(true);
        bearingArcPaint.setStrokeWidth(2.0f);

        // Arrow outline with its tip 2*arrowSize above the origin, wings arrowSize to each side
        // and arrowSize/2 below, and a notch at the origin. At density 2, arrowSize is 24, the tip
        // is at y = −48 and the wings are at (±24, 12).
        int arrowSize = (int) (12 * density);
        pointerPath.moveTo(0, -2 * arrowSize);
        pointerPath.lineTo(arrowSize, arrowSize / 2); // upper right spoke
        pointerPath.lineTo(0, 0);
        pointerPath.lineTo(-arrowSize, arrowSize / 2);
        pointerPath.close();

        blackFillPaint.setColor(Color.BLACK);
        blackFillPaint.setAntiAlias(true);

        // Course-line paints: dashed black for the reference line and the inner triangle, and
        // solid blackFillPaint for the two angled lines.
        blackDashedPaint.setColor(Color.BLACK);
        blackDashedPaint.setAntiAlias(true);
        blackDashedPaint.setStyle(Paint.Style.STROKE);
        blackDashedPaint.setPathEffect(new DashPathEffect(new float[] {5, 5, 5, 5}, 2.0f));
        blackDashedPaint.setStrokeWidth(2.0f);

        // The sizes set here go through scaleDp, which reads scale; the compass branch of
        // drawPointer sets them again once scale is known.
        this.textPaintE = new Paint();
        this.textPaintE.setAntiAlias(true);
        this.textPaintE.setColor(Color.BLACK);
        this.textPaintE.setTextSize(scaleDp(30));

        this.textPaintN = new Paint();
        this.textPaintN.setAntiAlias(true);
        this.textPaintN.setColor(Color.RED);
        this.textPaintN.setTextSize(scaleDp(30));

        this.tickPaint = new Paint();
        this.tickPaint.setAntiAlias(true);
        this.tickPaint.setColor(Color.BLACK);
        this.tickPaint.setStrokeWidth(3f);
        this.tickPaint.setStyle(Paint.Style.STROKE);
        this.tickPaint.setTextSize(scaleDp(24));

        this.majorTickPaint = new Paint();
        this.majorTickPaint.setAntiAlias(true);
        this.majorTickPaint.setColor(Color.BLACK);
        this.majorTickPaint.setStrokeWidth(scaleDp(2));

        // Translucent magenta stroke for the route corridor band; its width is set at draw time
        // from the alarm distance.
        historyPaint.setStyle(Paint.Style.STROKE);
        historyPaint.setAlpha(33);
        historyPaint.setStrokeJoin(Paint.Join.ROUND);
        historyPaint.setAntiAlias(true);
        historyPaint.setColor(Color.MAGENTA);
        // setColor replaces the alpha channel as well, so the alpha that takes effect is the one
        // applied after it.
        historyPaint.setAlpha(30);
    }

    @Override
    public void setOffset(int zoom) {
        // Every latLonToPoint and locationToPoint call in drawOverlay passes this zoom on.
        this.zoom = zoom;
    }

    public Path textPath = new Path();
    public static int[] GRADIENT_COLORS = new int[] {
        0xFFA000C8, 0xFF9D00CB, 0xFF1E3CFF, 0xFF00A0FF, 0xFF00C8C8, 0xFF00D28C, 0xFF00DC00,
        0xFFA0E632, 0xFFE6E632, 0xFFE6AF2D, 0xFFF08228, 0xFFFA3C3C, 0xFFFF0000, 0xFFFF0000, };

    /**
     * Scratch GeoPoint refilled before each projection call, so the conversions allocate nothing;
     * its content holds only until the next setLatLon.
     */
    public GeoPoint tmpGeoPoint = new GeoPoint(0, 0);

    @Override
    public void drawOverlay(Canvas canvas, View mapView) {
        // Draws the layers in a fixed order, each painting over the previous ones: crosshair,
        // accuracy disc, view arc, range rings, ten-minute line, waypoint aids, GPS trail, pointer
        // or standstill circle, wind barb, and finally the night tint.
        MapFragmentBase mapFragment = SynoVia.mapFragment;

        // location only gates drawing; every position drawn below comes from SynoVia.getNavData().
        if (location != null) {
            Projection projection = mapFragment.getProjection();
            // Together with the height and screen-size checks below, this return skips the whole
            // frame, including the night tint at the end.
            if (projection == null) {
                return;
            }

            int heightPixels = projection.getHeight();

            if (heightPixels == 0) {
                return;
            }

            Point screenCoords = mapFragment.getScreenCoords();
            if (screenCoords.x == 0 && screenCoords.y == 0) {
                return;
            }

            // Two 10-px lines cross at half the screen size, found by integer division; a 1080 x
            // 1920 screen centres them at (540, 960).
            if (showCrosshair > 0) {
                canvas.drawLine(screenCoords.x / 2, (screenCoords.y / 2) - 5, screenCoords.x / 2,
                        (screenCoords.y / 2) + 5, trackPaint);
                canvas.drawLine((screenCoords.x / 2) - 5, screenCoords.y / 2, (screenCoords.x / 2) + 5,
                        screenCoords.y / 2, trackPaint);
            }

            // currentPoint is passed back as the output buffer and replaced by the result. A null
            // result stops all further drawing for this frame.
            currentPoint = projection.latLonToPoint(SynoVia.getNavData().getLatitude(),
                                                    SynoVia.getNavData().getLongitude(), zoom, screenCoords,
                                                    currentPoint);
            if (currentPoint == null) {
                return;
            }

            // if there's an accuracy circle, draw that, then the pointer over top

            float accuracy = SynoVia.getNavData().getAccuracy();
            // An accuracy of 0 skips the disc. Otherwise the radius is getMetersPerPixel() times
            // accuracy; a factor of 0.5 and an accuracy of 20 give 10 px.
            if (accuracy != 0) {
                float radius = projection.getMetersPerPixel() * accuracy;
                canvas.drawCircle(currentPoint.x, currentPoint.y, radius, accuracyPaint);
            }

            // drawArc angles start at 3 o'clock and run clockwise. trueHeading − 90 moves a
            // compass heading into that system, and −30 with a 60-degree sweep centres the wedge
            // on it. Heading 0 gives −120 to −60, centred straight up. With useCenter set to true,
            // the result is a pie slice of radius 80 px.
            if (showViewDirection) {
                canvas.drawArc(new RectF(currentPoint.x - 80, currentPoint.y - 80, currentPoint.x + 80,
                        currentPoint.y + 80), (float) ((SynoVia.getActiveGpsSource().trueHeading - 90) - 30), 60, true,
                               bearingArcPaint);
            }

            if (showRangeRings) {
                float meterPerPixel = projection.getMetersPerPixel();

                // i is incremented before drawing, so the radii run from one to ringCount
                // spacings, with no zero-radius ring. A factor of 0.5, a spacing of 500 and 3
                // rings give 250, 500 and 750 px.
                for (int i = 0; i < ringCount;) {
                    float ringRadius = meterPerPixel * ringSpacing;
                    i++;
                    canvas.drawCircle(currentPoint.x, currentPoint.y, ringRadius * i,
                                      trackPaint);
                }
            }

            if (show10MinDistance) {
                float meterPerPixel = projection.getMetersPerPixel();

                // 600 is ten minutes in seconds. The length is speed times the projection factor
                // times 600; a speed of 2 and a factor of 0.5 give 600 px.
                float tenMinuteLength = SynoVia.getNavData().getSpeed() * meterPerPixel * 600;

                trackPaint.setStrokeWidth(2.0f);

                // With x + r·sin(b) and y − r·cos(b), 0 degrees points straight up and 90 degrees
                // points right; bearing 90 with 600 px gives (x + 600, y).
                float targetX = (float) (currentPoint.x
                        + (tenMinuteLength * Math.sin(bearing / 180.0 * Math.PI)));
                float targetY = (float) (currentPoint.y
                        - (tenMinuteLength * Math.cos(bearing / 180.0 * Math.PI)));
                canvas.drawLine(currentPoint.x, currentPoint.y, targetX, targetY, trackPaint);

                canvas.drawCircle(targetX, targetY, 5, trackPaint);
            }

            // If there is a waypoint being tracked draw a line from
            // current position to waypoint
            if (SynoVia.gotoState == 2 && WaypointManager.currentWpt != null) {

                // Draws the leg from lastPoint to panOffset and on to the waypoint's
                // pixelPosition. Both fields are read as lat/lon pairs through x and y.
                if (showStartBearing && SynoVia.lastPoint != null && SynoVia.panOffset != null) {
                    tmpGeoPoint.setLatLon(SynoVia.lastPoint.x, SynoVia.lastPoint.y);
                    startPoint=projection.locationToPoint(tmpGeoPoint, zoom, screenCoords, startPoint);

                    tmpGeoPoint.setLatLon(SynoVia.panOffset.x, SynoVia.panOffset.y);
                    endPoint=projection.locationToPoint(tmpGeoPoint, zoom, screenCoords, endPoint);

                    canvas.drawLine(endPoint.x, endPoint.y, startPoint.x, startPoint.y,
                            speedLinePaint);

                    canvas.drawLine(WaypointManager.currentWpt.pixelPosition.x, WaypointManager.currentWpt.pixelPosition.y,
                            endPoint.x, endPoint.y, speedLinePaint);

                    // With both corridor flags set, the same three-point path is stroked as a band
                    // twice alarmDistance wide, converted by the projection factor. An
                    // alarmDistance of 50 and a factor of 0.5 give a width of 100 * 0.5 = 50 px.
                    // historyPaint keeps that width afterwards.
                    if ((SynoVia.corridorAlarmSingle)) {
                        if (SynoVia.useRouteCorridor) {

                            float alpha = RouteManager.alarmDistance * 2;

                            float meterPerPixel = projection.getMetersPerPixel();

                            float m2px = meterPerPixel * alpha;

                            historyPaint.setStrokeWidth(m2px);

                            Point p2 = WaypointManager.currentWpt.pixelPosition;

                            startPath.reset();
                            startPath.moveTo(startPoint.x, startPoint.y);
                            startPath.lineTo(endPoint.x, endPoint.y);
                            startPath.lineTo(p2.x, p2.y);

                            canvas.drawPath(startPath, historyPaint);
                        }
                    }
                }

                // Runs only when the GPS source is stationary and both flags are on. wpDirNext and
                // wpDistNext are the bearing and distance from the current fix to the waypoint,
                // and an is what GeoFormat.angleDifference returns for windDirection minus that
                // bearing.
                if (showCourseLine && showTargets && !SynoVia.getActiveGpsSource().isMoving()) {
                    Point p2 = WaypointManager.currentWpt.pixelPosition;
                    double wpDirNext = TrackManager.bearingFromLocation(SynoVia.getNavData(), WaypointManager.currentWpt.toTrackPoint());
                    double wpDistNext = TrackManager.distanceFromLocation(SynoVia.getNavData(), WaypointManager.currentWpt.toTrackPoint());
                    double windDirection = SynoVia.getNavData().bearingDeg;
                    double an = GeoFormat.angleDifference(0, windDirection - wpDirNext);

                    double windSpeed = SynoVia.getNavData().speedMs;
                    double twsM = CoordUtil.convert(windSpeed, windSpeed, windSpeed, 0.51444);
                    double myTwa = 0.0;
                    // Under 90 degrees, myTwa comes from LaylineCalculator.getUpwindAngle and the
                    // reference direction flips to windDirection + 180. Otherwise myTwa stays 0
                    // and nothing below is drawn.
                    if (Math.abs(an) < 90.0) {
                        myTwa = LaylineCalculator.getUpwindAngle((float)twsM);
                        wpDirNext= windDirection + 180.0;
                    }

                    // All lines start at the waypoint pixel, with length getMetersPerPixel() times
                    // wpDistNext. They are a dashed line along the reference direction, solid
                    // lines at plus and minus myTwa, and a dashed triangle whose far corners sit
                    // at 3/4 length and plus and minus myTwa/2. With reference 180 and myTwa 40,
                    // the solid lines point to 220 and 140 and the triangle corners to 200 and
                    // 160.
                    if (myTwa != 0) {
                        float meterPerPixel = projection.getMetersPerPixel();
                        double m2pxNext = meterPerPixel * wpDistNext;
                        // One Point is reused for each endpoint; every line is drawn before the
                        // next endpoint overwrites it.
                        Point p4 = new Point(0, 0);
                        p4.x = (int) (p2.x + m2pxNext * Math.sin(wpDirNext / 180 * Math.PI));
                        p4.y = (int) (p2.y - m2pxNext * Math.cos(wpDirNext / 180 * Math.PI));

                        canvas.drawLine(p2.x, p2.y, p4.x, p4.y, blackDashedPaint);

                        p4.x = (int) (p2.x + m2pxNext
                                * Math.sin((wpDirNext + myTwa) / 180 * Math.PI));
                        p4.y = (int) (p2.y - m2pxNext
                                * Math.cos((wpDirNext + myTwa) / 180 * Math.PI));

                        canvas.drawLine(p2.x, p2.y, p4.x, p4.y, blackFillPaint);

                        p4.x = (int) (p2.x + m2pxNext
                                * Math.sin((wpDirNext - myTwa) / 180 * Math.PI));
                        p4.y = (int) (p2.y - m2pxNext
                                * Math.cos((wpDirNext - myTwa) / 180 * Math.PI));

                        canvas.drawLine(p2.x, p2.y, p4.x, p4.y, blackFillPaint);

                        p4.x = (int) (p2.x + m2pxNext * 3 / 4
                                * Math.sin((wpDirNext + myTwa / 2) / 180 * Math.PI));
                        p4.y = (int) (p2.y - m2pxNext * 3 / 4
                                * Math.cos((wpDirNext + myTwa / 2) / 180 * Math.PI));

                        Path path = new Path();
                        path.moveTo(p2.x, p2.y);
                        path.lineTo(p4.x, p4.y);

                        p4.x = (int) (p2.x + m2pxNext * 3 / 4
                                * Math.sin((wpDirNext - myTwa / 2) / 180 * Math.PI));
                        p4.y = (int) (p2.y - m2pxNext * 3 / 4
                                * Math.cos((wpDirNext - myTwa / 2) / 180 * Math.PI));
                        path.lineTo(p4.x, p4.y);

                        path.lineTo(p2.x, p2.y);

                        canvas.drawPath(path, blackDashedPaint);
                    }
                }

                // Draw distance and lay line
                if (showTarget) {

                    // getPrefs also clears lastPosition when the layline setting is off, which
                    // sends drawing to the plain red line in the else branch.
                    TrackPoint wp = LaylineCalculator.lastPosition;
                    if(showTargets && !SynoVia.getActiveGpsSource().isMoving() && wp!=null) {
                        double wpDir = TrackManager.bearingFromLocation(SynoVia.getNavData(),wp);
                        double wpDist = TrackManager.distanceFromLocation(SynoVia.getNavData(),wp);

                        Point p3 = new Point(0, 0);
                        // The target is placed from the fix by bearing and distance, not through
                        // the projection. wpDir 90, wpDist 100 and a factor of 0.5 put p3 50 px to
                        // the right of the pointer.
                        p3.x = (int) (currentPoint.x + projection.getMetersPerPixel() * wpDist * Math
                                .sin(wpDir / 180 * Math.PI));
                        p3.y = (int) (currentPoint.y - projection.getMetersPerPixel() * wpDist * Math
                                .cos(wpDir / 180 * Math.PI));
                        canvas.drawLine(currentPoint.x, currentPoint.y, p3.x, p3.y, redDashedPaint);
                        canvas.drawLine(p3.x, p3.y, WaypointManager.currentWpt.pixelPosition.x,
                                WaypointManager.currentWpt.pixelPosition.y, redDashedPaint);
                        // The 4-px marker is drawn with dotPaint's defaults, so it is an opaque
                        // black filled dot.
                        canvas.drawCircle(p3.x, p3.y, 4, dotPaint);

                        // wp is reused for the pending target, which is drawn in green only when
                        // LaylineCalculator has one.
                        wp=LaylineCalculator.pendingPosition;

                        if(wp!=null) {
                            double wpDir2 = TrackManager.bearingFromLocation(SynoVia.getNavData(),wp);
                            double wpDist2 = TrackManager.distanceFromLocation(SynoVia.getNavData(),wp);

                            Point p4 = new Point(0, 0);
                            p4.x = (int) (currentPoint.x + projection.getMetersPerPixel() * wpDist2
                                    * Math.sin(wpDir2 / 180 * Math.PI));
                            p4.y = (int) (currentPoint.y - projection.getMetersPerPixel() * wpDist2
                                    * Math.cos(wpDir2 / 180 * Math.PI));

                            canvas.drawLine(currentPoint.x, currentPoint.y, p4.x, p4.y, greenDashedPaint);
                            canvas.drawLine(p4.x, p4.y, WaypointManager.currentWpt.pixelPosition.x,
                                    WaypointManager.currentWpt.pixelPosition.y, greenDashedPaint);
                            canvas.drawCircle(p4.x, p4.y, 4, dotPaint);
                        }
                    }
                    else
                        canvas.drawLine(WaypointManager.currentWpt.pixelPosition.x, WaypointManager.currentWpt.pixelPosition.y,
                            currentPoint.x, currentPoint.y, redDashedPaint);
                }

                // Draw a circle around the waypoint when its radius is set
                if ((float) WaypointManager.currentWpt.radius != 0.0) {
                    // A waypoint radius of 0 skips this step. Otherwise the circle is drawn with
                    // the translucent accuracy paint around the waypoint pixel.
                    float radius = projection.getMetersPerPixel() * (float) WaypointManager.currentWpt.radius;
                    canvas.drawCircle(WaypointManager.currentWpt.pixelPosition.x, WaypointManager.currentWpt.pixelPosition.y,
                                      radius, accuracyPaint);
                }
            }

            int trailSize = SynoVia.getActiveGpsSource().trail.size();
            // The GPS history is drawn only while trackRecording is off. The path starts at the first
            // trail point, which the loop visits again, then passes every point in order. It ends
            // at the current position so the trail joins the pointer.
            if (!SynoVia.trackRecording && useGpsHistory && trailSize > 0) {

                // The first trail point seeds moveTo; startPoint is reused here as its output
                // buffer.
                Location l = SynoVia.getActiveGpsSource().trail.get(0);

                tmpGeoPoint.setLatLon(l.getLatitude(), l.getLongitude());
                startPoint= projection.locationToPoint(tmpGeoPoint, zoom, screenCoords, startPoint);

                historyPath.reset();
                historyPath.moveTo(startPoint.x, startPoint.y);

                /* draw the GPS history */
                for ( Location loc : SynoVia.getActiveGpsSource().trail) {
                        tmpGeoPoint.setLatLon(loc.getLatitude(), loc.getLongitude());
                        trackPoint = projection.locationToPoint(tmpGeoPoint, zoom,screenCoords, trackPoint);
                        historyPath.lineTo(trackPoint.x, trackPoint.y);
                }
                historyPath.lineTo(currentPoint.x, currentPoint.y);

                canvas.drawPath(historyPath, startLinePaint);
            }

            // Below GpsState.minSpeed, a 12-dp circle is drawn instead of a pointer. Above it, the
            // bearing comes from the GPS heading or the nav bearing, depending on
            // MapFragmentBase.useHeading.
            int circleRadius=(int) (12 * density);
            if (SynoVia.getNavData().getSpeed() < GpsState.minSpeed) {
                trackPaint.setStrokeWidth(5.0f);
                canvas.drawCircle(currentPoint.x, currentPoint.y, circleRadius, trackPaint);
            } else {
                trackPaint.setStrokeWidth(5.0f);
                // The bearing is kept in the field as well, because pointer types 0 and 1 rotate
                // by this.bearing rather than by the parameter.
                bearing = MapFragmentBase.useHeading ? (float) SynoVia.getActiveGpsSource().getHeading() : SynoVia.getNavData().getBearing();
                drawPointer(canvas, bearing, currentPoint, screenCoords, pointerType);
            }

            if (showWindIndicator) {
                // Skipped for pointer type 5, whose compass draws its own line when the source is
                // simulated. windBearing is assigned inside the call and reused for the line drawn
                // after it. The radius is 36 dp, which is 72 px at density 2.
                if (SynoVia.getNavData().speedMs >= 0 && pointerType != 5) {
                    trackPaint.setStrokeWidth(4.0f);
                    int windIndicatorRadius = (int) (36 * density);
                    drawWindIndicator(canvas, currentPoint.x, currentPoint.y, windIndicatorRadius, windBearing=SynoVia.getNavData().bearingDeg, SynoVia.getNavData().speedMs, trackPaint);

                    float end1X = (float) (currentPoint.x + (windIndicatorRadius * 1 * Math
                            .sin(windBearing / 180.0 * Math.PI)));
                    float end1Y = (float) (currentPoint.y - (windIndicatorRadius * 1 * Math
                            .cos(windBearing / 180.0 * Math.PI)));
                    canvas.drawLine(currentPoint.x, currentPoint.y, end1X, end1Y, trackPaint);
                }
            }
        }

        if (nightMode) {
            // DARKEN with a half-transparent red roughly keeps the darker value per channel,
            // pulling green and blue down over everything already on this canvas.
            canvas.drawColor(0x88FF0000, PorterDuff.Mode.DARKEN);
        }
    }

    @Override
    public void getPrefs() {
        // Copies stored settings into the drawing flags, which drawOverlay reads on its next
        // frame. mappointer is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException.
        showViewDirection = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("showviewdirection", false);
        zoom = AppSettings.getZoomLevel(SynoVia.getAppContext());
        pointerType = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getString("mappointer", "0"));
        nightMode = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("nightmode", false);
        Context context = SynoVia.getAppContext();
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("usegpsdirection", true);
        useGpsHistory = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("usegpshistory", false);
        showTarget = AppSettings.isShowTarget(SynoVia.getAppContext());
        showStartBearing = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("showstartbearing_toggle", true);
        showRangeRings = AppSettings.isShowDistanceRing(SynoVia.getAppContext());
        ringCount = AppSettings.getDistanceRingSize(SynoVia.getAppContext());
        ringSpacing = AppSettings.getDistanceRingDistance(SynoVia.getAppContext());
        // Unit 1 converts feet to meters with truncation; 1640 ft becomes 499.
        if (AppSettings.getDistanceRingUnit(SynoVia.getAppContext()) == 1) {
            // feet to meters
            ringSpacing = (int) (ringSpacing / 3.280839895);
        }
        showWindIndicator = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("showwindindicator", false);
        // showTargets is assigned inside the condition. When it is off, lastPosition is cleared so
        // the layline branch cannot pick up an old target later.
        if (!(showTargets = AppSettings.isShowLayLineOnWpt(SynoVia.getAppContext()))) {
            LaylineCalculator.lastPosition = null;
        }
        show10MinDistance = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getBoolean("show10MinDistance", false);
        showCourseLine = AppSettings.isShowBearing(SynoVia.getAppContext());
        showCrosshair = AppSettings.getCrosshairMode(SynoVia.getAppContext());
    }

    /**
     * Draws one barb. The start moves offset px back along the shaft (bearing − 180), then a
     * stroke of length/4 runs at bearing − 60. A length of 72 gives an 18-px barb, and an offset
     * of 5 moves the start 5 px towards the centre.
     */
    public static void drawWindFeather(Canvas c, float x, float y, int length, float bearing,
            int offset, Paint p) {
        if (offset > 0) {
            x += offset * Math.sin((bearing - 180) / 180.0 * Math.PI);
            y -= offset * Math.cos((bearing - 180) / 180.0 * Math.PI);
        }

        float end1X = (float) (x + (length * Math.sin((bearing - 60) / 180.0 * Math.PI) / 4));
        float end1Y = (float) (y - (length * Math.cos((bearing - 60) / 180.0 * Math.PI) / 4));

        c.drawLine(x, y, end1X, end1Y, p);
    }

    /**
     * Works like drawWindFeather at half the length, length/8, which is 9 px for a length of 72.
     */
    public static void drawWindHalfFeather(Canvas c, float x, float y, int length, float bearing,
            int offset, Paint p) {
        if (offset > 0) {
            x += offset * Math.sin((bearing - 180) / 180.0 * Math.PI);
            y -= offset * Math.cos((bearing - 180) / 180.0 * Math.PI);
        }

        float end1X = (float) (x + (length * Math.sin((bearing - 60) / 180.0 * Math.PI) / 8));
        float end1Y = (float) (y - (length * Math.cos((bearing - 60) / 180.0 * Math.PI) / 8));
        c.drawLine(x, y, end1X, end1Y, p);
    }

    /**
     * Draws the shaft from the centre towards windBearing, then barbs at its far end chosen by
     * windSpeed in bands of about 2.57 (5 kt in m/s at 0.51444 m/s per knot). Bands that end in
     * return draw only full feathers or flags. The other bands fall through to a half feather at
     * the next offset. For example, 6.0 lands in the band below 7.71: one full feather at offset
     * 0, then a half feather at offset 5.
     */
    public static void drawWindIndicator(Canvas c, int center_x, int center_y, int irdRadius,
            float windBearing, double windSpeed, Paint p) {
        float end1X = (float) (center_x + (irdRadius * 1 * Math.sin(windBearing / 180.0 * Math.PI)));
        float end1Y = (float) (center_y - (irdRadius * 1 * Math.cos(windBearing / 180.0 * Math.PI)));
        c.drawLine(center_x, center_y, end1X, end1Y, p);

        int offset=0;

        // Below 2.57, the fall-through draws a single half feather at the tip.
        if (windSpeed < 2.57) { // < 5 kts
            offset=0;
        } else if (windSpeed < 5.14) { // < 10 kts
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            return;
        } else if (windSpeed < 7.71) { // < 15 kts
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            offset = 5;
        } else if (windSpeed < 10.28) { // < 20 kts
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 5, p);
            return;
        } else if (windSpeed < 12.86) { // < 25 kts
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 5, p);
            offset = 10;
        } else if (windSpeed < 15.43) { // < 30 kts
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 5, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 10, p);
            return;
        } else if (windSpeed < 18.0) { // < 35 kts
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 5, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 10, p);
            offset = 15;
        } else if (windSpeed < 20.57) { // < 40 kts
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 5, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 10, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 15, p);
            return;
        } else if (windSpeed < 23.15) { // < 45 kts
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 5, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 10, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 15, p);
            offset = 20;
        } else if (windSpeed < 25.72) { // < 50 kts
            // From 23.15 up, a flag replaces the four feathers. Feathers after a flag start at
            // offset 20, clear of the flag's 15-px base.
            drawWindFlag(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            return;
        } else if (windSpeed < 28.29) { // < 55 kts
            drawWindFlag(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            offset = 20;
        } else if (windSpeed < 30.86) { // < 60 kts
            drawWindFlag(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 20, p);
            return;
        } else if (windSpeed < 33.43) { // < 65 kts
            drawWindFlag(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 20, p);
            offset = 25;
        } else if (windSpeed < 36.01) { // < 70 kts
            drawWindFlag(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 20, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 25, p);
            return;
        } else if (windSpeed < 38.58) { // < 75 kts
            drawWindFlag(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 20, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 25, p);
            offset = 30;
        } else if (windSpeed < 41.15) { // < 80 kts
            drawWindFlag(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 20, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 25, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 30, p);
            return;
        } else if (windSpeed < 43.72) { // < 85 kts
            drawWindFlag(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 20, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 25, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 30, p);
            offset = 35;
        } else if (windSpeed < 46.3) { // < 90 kts
            drawWindFlag(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 20, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 25, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 30, p);
            drawWindFeather(c, end1X, end1Y, irdRadius, windBearing, 35, p);
            return;
        } else { // 90 kts and more
            // The top band draws two flags, the second one 15 px further in.
            drawWindFlag(c, end1X, end1Y, irdRadius, windBearing, 0, p);
            drawWindFlag(c, end1X, end1Y, irdRadius, windBearing, 15, p);
            return;
        }

        drawWindHalfFeather(c, end1X, end1Y, irdRadius, windBearing, offset, p);
    }

    /**
     * Draws two strokes from the shifted start: one of length/4 at bearing − 100, and one of
     * length/4 at bearing − 60 that begins 15 px back along the shaft. A length of 72 gives two
     * 18-px strokes.
     */
    public static void drawWindFlag(Canvas c, float x, float y, int length, float bearing,
            int offset, Paint p) {
        if (offset > 0) {
            x += offset * Math.sin((bearing - 180) / 180.0 * Math.PI);
            y -= offset * Math.cos((bearing - 180) / 180.0 * Math.PI);
        }

        float end1X = (float) (x + (length * Math.sin((bearing - 100) / 180.0 * Math.PI) / 4));
        float end1Y = (float) (y - (length * Math.cos((bearing - 100) / 180.0 * Math.PI) / 4));

        c.drawLine(x, y, end1X, end1Y, p);

        float off = 15f;

        float end2X = (float) (x + (off * Math.sin((bearing - 180) / 180.0 * Math.PI)));
        float end2Y = (float) (y - (off * Math.cos((bearing - 180) / 180.0 * Math.PI)));

        float end3X = (float) (end2X + (length * Math.sin((bearing - 60) / 180.0 * Math.PI) / 4));
        float end3Y = (float) (end2Y - (length * Math.cos((bearing - 60) / 180.0 * Math.PI) / 4));

        c.drawLine(end2X, end2Y, end3X, end3Y, p);
    }

    @Override
    public void drawExtras(Canvas canvas, View mapView) {
        return;
    }

    public final float scaleDp(double value) {
        // scale is set by the compass branch of drawPointer; with scale 190/210, an input of 14
        // becomes about 12.67.
        return (float) (value * this.scale);
    }

    public final float toScreenX(int center_x, double v) {
        // Scales a compass coordinate and offsets it from the centre; toScreenY does the same for
        // y, where screen y grows downward.
        return center_x + (float) (v * scale);
    }

    public final float toScreenY(int center_y, double v) {
        return center_y + (float) (v * scale);
    }

    /**
     * Ring radii in compass units before scaling; these defaults are replaced the first time the
     * compass is drawn.
     */
    public float northTickInner = 124.0f;
    public float northTickOuter = 125.0f;
    public float tickInner = 133.0f;
    public float tickOuter = 136.0f;

    /**
     * Draws the pointer at p in the style chosen by pointerType 0 to 5. Any other value, or type 4
     * before the bitmap has loaded, draws nothing. Types 2 and 3 build lines with sin and cos from
     * p, and the other types use path or bitmap rotation.
     */
    public final void drawPointer(Canvas c, float bearing, Point p, Point screenCoords,
            int pointerType) {

        float left;
        float right;

        int arrowSize = (int) (12 * density);

        if (pointerType == 0) {
            trackPaint.setStrokeWidth(3.0f);

            // The path is rebuilt on each call because offset moves its stored coordinates in
            // place; without the reset it would shift further every frame. save and restore limit
            // the rotation to this arrow.
            pointerPath.reset();
            pointerPath.moveTo(0, -2 * arrowSize);
            pointerPath.lineTo(arrowSize, arrowSize / 2);
            pointerPath.lineTo(0, 0);
            pointerPath.lineTo(-arrowSize, arrowSize / 2);
            pointerPath.close();
            c.save();
            pointerPath.offset(currentPoint.x, currentPoint.y);
            c.rotate(this.bearing, currentPoint.x, currentPoint.y);

            c.drawPath(pointerPath, trackPaint);
            c.restore();
        }
        else if(pointerType==1) {
            pointerPath.reset();
            pointerPath.moveTo(0, -2 * arrowSize);
            pointerPath.lineTo(arrowSize, arrowSize / 2);
            pointerPath.lineTo(0, 0);
            pointerPath.lineTo(-arrowSize, arrowSize / 2);
            pointerPath.close();
            c.save();
            pointerPath.offset(currentPoint.x, currentPoint.y);
            c.rotate(this.bearing, currentPoint.x, currentPoint.y);
            c.drawPath(pointerPath, pointerFillPaint);
            c.drawPath(pointerPath, pointerOutlinePaint);
            c.restore();
        }
        else if (pointerType == 2) {
            /* arrow and feathers */
            trackPaint.setStrokeWidth(4.0f);

            // the arrow
            left = (float) (p.x + (2 * arrowSize * Math
                    .sin(bearing * Math.PI / 180) * 2));
            // left and right hold the tip's x and y, 4 arrowSize along the bearing. The tails sit
            // 2 arrowSize out at bearing ± 120, and the lines from the centre and from the tip to
            // each tail form an open dart. With arrowSize 24 and bearing 0, the tip is 96 px
            // straight up.
            right = (float) (p.y - (2 * arrowSize * Math
                    .cos(bearing * Math.PI / 180) * 2));

            double b1 = bearing + 120.0; // top feather
            float t1x = (float) (p.x + (2 * arrowSize * Math
                    .sin(b1 / 180 * Math.PI)));
            float t1y = (float) (p.y - (2 * arrowSize * Math
                    .cos(b1 / 180 * Math.PI)));
            double b2 = bearing - 120.0; // bot feather
            float t2x = (float) (p.x + (2 * arrowSize * Math
                    .sin(b2 / 180 * Math.PI)));
            float t2y = (float) (p.y - (2 * arrowSize * Math
                    .cos(b2 / 180 * Math.PI)));

            // draw the feathers
            c.drawLine(p.x, p.y, t1x, t1y,
                    trackPaint);
            c.drawLine(p.x, p.y, t2x, t2y,
                    trackPaint);
            c.drawLine(left, right, t1x, t1y, trackPaint);
            c.drawLine(left, right, t2x, t2y, trackPaint);
        } else if(pointerType==3) {
            // The type 3 line length is the distance from p to the screen centre plus twice the
            // larger screen side, so it reaches past the screen edge from any position. A 1080 x
            // 1920 screen with p at the centre gives 0 + 3840.
            Point center = new Point(screenCoords.x / 2, screenCoords.y / 2);
            center.offset(-p.x,-p.y);
            historyLength=(int) Math.sqrt(center.y*center.y+center.x*center.x)+Math.max(screenCoords.x,screenCoords.y)*2;

            trackPaint.setStrokeWidth(1.0f);
            float centerx = (float) (p.x + (historyLength * Math.sin(bearing / 180.0 * Math.PI)));
            float centery = (float) (p.y - (historyLength * Math.cos(bearing / 180.0 * Math.PI)));
            c.drawLine(p.x, p.y, centerx, centery, trackPaint);
            // Two 500-px lines at bearing ± 90 form a cross line through the pointer.
            float centerx_wind2 = (float) (p.x + (500 * Math.sin((bearing + 90.0) / 180 * Math.PI)));
            float centery_wind2 = (float) (p.y - (500 * Math.cos((bearing + 90.0) / 180 * Math.PI)));
            c.drawLine(p.x, p.y, centerx_wind2, centery_wind2, trackPaint);
            float centerx_wind3 = (float) (p.x + (500 * Math.sin((bearing - 90.0) / 180 * Math.PI)));
            float centery_wind3 = (float) (p.y - (500 * Math.cos((bearing - 90.0) / 180 * Math.PI)));
            c.drawLine(p.x, p.y, centerx_wind3, centery_wind3, trackPaint);

            trackPaint.setStrokeWidth(2.0f);
            // the arrow
            left = (float) (p.x + (2 * arrowSize * Math
                    .sin(bearing * Math.PI / 180)));
            // A smaller dart than type 2: the tip is 2 arrowSize out and the tails are 1 arrowSize
            // out.
            right = (float) (p.y - (2 * arrowSize * Math
                    .cos(bearing * Math.PI / 180)));

            double b1 = bearing + 120.0; // top feather
            float t1x = (float) (p.x + (1 * arrowSize * Math
                    .sin(b1 / 180 * Math.PI)));
            float t1y = (float) (p.y - (1 * arrowSize * Math
                    .cos(b1 / 180 * Math.PI)));
            double b2 = bearing - 120.0; // bot feather
            float t2x = (float) (p.x + (1 * arrowSize * Math
                    .sin(b2 / 180 * Math.PI)));
            float t2y = (float) (p.y - (1 * arrowSize * Math
                    .cos(b2 / 180 * Math.PI)));

            // draw the feathers
            c.drawLine(p.x, p.y, t1x, t1y,
                    trackPaint);
            c.drawLine(p.x, p.y, t2x, t2y,
                    trackPaint);
            c.drawLine(left, right, t1x, t1y, trackPaint);
            c.drawLine(left, right, t2x, t2y, trackPaint);
        } else if (pointerType == 4 && pointerBitmap != null) {
            // The matrix rotates the image around its centre. createBitmap returns a new bitmap
            // sized to the rotated bounds, so the centring uses that bitmap's own size; a 100 x
            // 100 image at 45 degrees becomes about 141 x 141.
            rotationMatrix.setRotate(bearing, bitmapCenterX, bitmapCenterY);
            Bitmap rotatedPointerBitmap = Bitmap.createBitmap(pointerBitmap, 0, 0,
                                                              bitmapWidth, bitmapHeight, rotationMatrix,
                                                              false);
            c.drawBitmap(rotatedPointerBitmap, p.x
                    - rotatedPointerBitmap.getWidth() / 2, p.y
                    - rotatedPointerBitmap.getHeight() / 2, dotPaint);
        } else if (pointerType == 5) {
            // The same arrow as type 0, but rotated by the bearing parameter around p, with the
            // compass rose drawn around it.
            trackPaint.setStrokeWidth(3.0f);
            pointerPath.reset();
            pointerPath.moveTo(0, -2 * arrowSize);
            pointerPath.lineTo(arrowSize, arrowSize / 2);
            pointerPath.lineTo(0, 0);
            pointerPath.lineTo(-arrowSize, arrowSize / 2);
            pointerPath.close();
            c.save();
            pointerPath.offset(p.x, p.y);
            c.rotate(bearing, p.x, p.y);

            c.drawPath(pointerPath, trackPaint);
            c.restore();

            int cx = p.x;
            int cy = p.y;
            // compass sizes are computed once on first use
            if (this.compassRadiusInt == 0) {
                // With a radius of 210, scale is 190/210 ≈ 0.905, northTickInner ≈ 199.1,
                // northTickOuter ≈ 200.0, tickInner ≈ 207.3 and tickOuter is 210.
                this.compassRadiusInt = (int) this.compassRadius;
                this.scale = (float) (this.compassRadiusInt - 20) / this.compassRadius;
                majorTickPaint.setStrokeWidth(scaleDp(2));
                tickPaint.setStrokeWidth(scaleDp(1.5));
                textPaintE.setTextSize(scaleDp(14));
                textPaintN.setTextSize(scaleDp(14));

                northTickInner = this.compassRadiusInt - scaleDp(12);
                northTickOuter = this.compassRadiusInt - scaleDp(11);

                tickInner = this.compassRadiusInt - scaleDp(3);
                tickOuter = this.compassRadiusInt - 0.0f;
            }

            // --- Tick marks ---
            for (int i = 0; i < 360; i += 5) {
                // Multiples of 30, which include the four cardinals, are skipped, leaving 60 minor
                // ticks. Each runs from northTickInner to tickInner and is scaled again by
                // toScreenX and toScreenY, which places it about 180 to 188 px from the centre.
                if (i == 0 || i == 90 || i == 180 || i == 270) continue;
                if (i % 30 == 0) continue;

                float angle = (float) TileMath.cosDeg(i + 0);
                float sx1 = northTickInner * angle;
                float sy1 = northTickInner * (float) TileMath.sinDeg(i + 0);
                float ex1 = tickInner * angle;
                float ey1 = tickInner * (float) TileMath.sinDeg(i + 0);
                c.drawLine(toScreenX(cx, sx1), toScreenY(cy, sy1), toScreenX(cx, ex1),
                        toScreenY(cy, ey1), tickPaint);
            }


            // --- Major tick marks ---
            for (int i = 0; i < 360; i += 30) {
                // Every 30 degrees except the four cardinal angles, 8 ticks in all, each running
                // out to tickOuter, about 190 px after scaling.
                if (i == 0 || i == 90 || i == 180 || i == 270) continue;

                float angle = (float) TileMath.cosDeg(i + 0);
                float sx1 = northTickInner * angle;
                float sy1 = northTickInner * (float) TileMath.sinDeg(i + 0);
                float ex1 = tickOuter * angle;
                float ey1 = tickOuter * (float) TileMath.sinDeg(i + 0);
                c.drawLine(toScreenX(cx, sx1), toScreenY(cy, sy1), toScreenX(cx, ex1),
                        toScreenY(cy, ey1), majorTickPaint);
            }

            // --- Compass labels ---
            double rN = northTickOuter;
            // Each letter sits on a short straight path that starts at rN and a few degrees before
            // its angle (−2, 88, 177, 268), with x from cosDeg and y from sinDeg. The path then
            // runs rN along the sinDeg/cosDeg pair, so each label follows the ring.
            double eastX = (float) (rN * TileMath.cosDeg(-2));
            double eastY = (float) (rN * TileMath.sinDeg(-2));

            textPath.reset();
            textPath.moveTo(toScreenX(cx, eastX), toScreenY(cy, eastY));
            textPath.lineTo(toScreenX(cx, (float) (rN * TileMath.sinDeg(0) + eastX)),
                    toScreenY(cy, (float) (rN * TileMath.cosDeg(0) + eastY)));
            c.drawTextOnPath("E", textPath, 0, 0, textPaintE);

            rN = northTickOuter;
            double southX = (float) (rN * TileMath.cosDeg(88));
            double southY = (float) (rN * TileMath.sinDeg(88));

            textPath.reset();
            textPath.moveTo(toScreenX(cx, southX), toScreenY(cy, southY));
            textPath.lineTo(toScreenX(cx, (float) (rN * TileMath.sinDeg(-90) + southX)),
                    toScreenY(cy, (float) (rN * TileMath.cosDeg(-90) + southY)));
            c.drawTextOnPath("S", textPath, 0, 0, textPaintE);

            rN = northTickOuter;
            double westX = (float) (rN * TileMath.cosDeg(177));
            double westY = (float) (rN * TileMath.sinDeg(177));

            textPath.reset();
            textPath.moveTo(toScreenX(cx, westX), toScreenY(cy, westY));
            textPath.lineTo(toScreenX(cx, (float) (rN * TileMath.sinDeg(180) + westX)),
                    toScreenY(cy, (float) (rN * TileMath.cosDeg(180) + westY)));
            c.drawTextOnPath("W", textPath, 0, 0, textPaintE);

            rN = northTickOuter;
            double northX = (float) (rN * TileMath.cosDeg(268));
            double northY = (float) (rN * TileMath.sinDeg(268));

            textPath.reset();
            textPath.moveTo(toScreenX(cx, northX), toScreenY(cy, northY));
            textPath.lineTo(toScreenX(cx, (float) (rN * TileMath.sinDeg(-270) + northX)),
                    toScreenY(cy, (float) (rN * TileMath.cosDeg(-270) + northY)));

            c.drawTextOnPath("N", textPath, 0, 0, this.textPaintN);


            // The ring radius is scaleDp(tickOuter), about 190 px, matching the scaled outer end
            // of the major ticks.
            c.drawCircle(toScreenX(cx, 0), toScreenY(cy, 0), scaleDp(tickOuter), this.tickPaint);


             // For a simulated source, a line from the centre along bearingDeg reaches the scaled
             // inner tick radius, about 180 px. windBearing is refreshed here because the wind
             // indicator step skips type 5.
             if(SynoVia.getActiveGpsSource().wasSimulated) {
                windBearing=SynoVia.getNavData().bearingDeg;
                float end1X = (float) (currentPoint.x + (scaleDp(northTickInner) * Math.sin(windBearing / 180.0 * Math.PI)));
                float end1Y = (float) (currentPoint.y - (scaleDp(northTickInner) * Math.cos(windBearing / 180.0 * Math.PI)));
                c.drawLine(cx, cy, end1X, end1Y, trackPaint);

            }
        }
    }

    public void setBearing(float bearing) {
        // Pointer types 0 and 1 rotate by this value until drawOverlay replaces it while moving.
        this.bearing = bearing;
    }

    public void setColor(int color) {
        // Only the field changes; the paints keep the colour given at construction.
        this.color = color;
    }

    public void setLocation(GeoPoint location) {
        // A non-null location is what lets drawOverlay draw anything except the night tint.
        this.location = location;
    }

    public void setNightMode(boolean nightMode) {
        // Turns the red DARKEN tint at the end of drawOverlay on or off; getPrefs overwrites it
        // from the nightmode setting.
        this.nightMode = nightMode;
    }

    public void setPointerTyp(int pointerType) {
        // Selects the drawPointer branch, 0 to 5; getPrefs also sets it from the mappointer
        // setting.
        this.pointerType = pointerType;
    }
}
