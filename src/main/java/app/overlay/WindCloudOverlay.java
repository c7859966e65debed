/*
 * Draws wind data on the map view in up to three passes. When grib is enabled, it projects the
 * markers from a map shared with WindDataManager and draws a wind indicator and a dot at each one.
 * When the overlay is visible, it thins the type 10 grid to samples at least 120 px apart, fills
 * in direction and speed, and draws indicators; a second pass does the same at 100 px for type 11,
 * 12 or 15 data, drawing arrows or barb shapes into an offscreen bitmap. A sample count of zero
 * forces resampling, and getPrefs must run before drawing because drawOverlay dereferences
 * markers.
 */
package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.overlay.plugin.grib.PluginWindData;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.sailtimer.R;

import app.util.CoordUtil;

import app.files.Logger2;
import app.geo.GeoBounds2;
import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.geo.WindInterpolator;
import app.track.WindDataManager;
import app.track.Waypoint2;
import geo.projection.Projection;
import navdata.SailTimerService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Keeps projected pixel positions between frames and shifts them by an anchor's movement, so full
 * reprojection only happens when a count is reset.
 */
public class WindCloudOverlay extends BaseOverlay {

    /**
     * Master switch tested first in drawOverlay; getPrefs sets it to overlayVisible OR
     * gribEnabled.
     */
    public boolean enabled = true;
    public boolean gribEnabled = false;
    public boolean overlayVisible = false;
    public boolean colored;
    public boolean rebuild;
    /**
     * Milliseconds, compared against System.currentTimeMillis differences; 300000 ms is five
     * minutes.
     */
    public long refreshInterval = 300000L;
    /**
     * WindDataManager.currentTime taken when the samples were last filled; it is passed as the
     * time argument to the interpolators.
     */
    public long lastUpdate;
    /**
     * Keyed by string; the entry returned by firstEntry is used as the pixel anchor for the marker
     * pass.
     */
    public ConcurrentSkipListMap<String, Waypoint2> markers;
    public final Paint outlinePaint = new Paint();
    public final Paint arrowPaint = new Paint();
    public GeoPoint location;
    public GeoPoint previousLocation;
    public Point origin;
    public Point anchor;
    /**
     * Zoom of the previous frame, compared each frame to detect a zoom change.
     */
    public int lastZoom;
    public int iconSize;
    public int zoom;
    /**
     * Zero means the barb grid must be resampled; otherwise it holds the number of barb samples
     * that got a value.
     */
    public int barbSampleCount;
    public Waypoint2 anchorMarker;
    /**
     * Same meaning as barbSampleCount, but for the cloud grid.
     */
    public int cloudSampleCount;
    /**
     * Number of markers projected last time; when it differs from markers.size(), every marker is
     * reprojected.
     */
    public int markerCountCache;
    /**
     * First sample added during a rebuild, therefore the same object as cloudSamples.get(0); its
     * stored pixel is the reference for the per-frame shift.
     */
    public CloudSample cloudAnchor;
    public CloudSample barbAnchor;
    public ArrayList<CloudSample> cloudSamples;
    public ArrayList<CloudSample> barbSamples;
    /**
     * Buffer reused across interpolator calls; index 0 holds direction and index 1 holds speed,
     * and a null result means no value.
     */
    public float[] windVector;
    /**
     * Triangle with its tip at the origin and a 16 px wide base at y=16, used as the head of type
     * 11 arrows.
     */
    public Path arrowPath;
    /**
     * Fixed shape 30 px wide and 60 px tall: a head down to y=30, then a 16 px wide shaft down to
     * y=60.
     */
    public Path barbPath;
    /**
     * Reused by drawBarb on every call, so drawBarb is not reentrant across threads.
     */
    public Path scratchPath;
    /**
     * Receives a copy of the map view bounds on each wind pass, reusing the existing object where
     * copyTo allows.
     */
    public GeoBounds2 cache;

    /**
     * Sets up paints and the two template paths, then reads preferences so that markers is
     * assigned before the first draw.
     */
    public WindCloudOverlay(Context context, WindCloudOverlay.Provider<Long> provider) {
        super(context);
        Paint textPaint = new Paint();
        new ArrayList<>();
        new RectF();
        this.outlinePaint.setColor(Color.BLACK);
        this.outlinePaint.setAlpha(200);
        this.outlinePaint.setAntiAlias(true);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setStrokeWidth(2.0F);
        this.outlinePaint.setTextSize(12.0F);
        textPaint.setColor(Color.RED);
        textPaint.setStrokeWidth(2.0F);
        textPaint.setTextSize((float)context.getResources().getDimensionPixelSize(R.dimen.windFontSize));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.arrowPaint.setStyle(Paint.Style.STROKE);
        this.arrowPaint.setColor(Color.RED);
        this.arrowPaint.setAlpha(80);
        this.arrowPaint.setStrokeWidth(4.0F);
        this.location = new GeoPoint(0, 0);
        this.previousLocation = new GeoPoint(0, 0);
        // Icon size is 30 density-independent pixels converted to pixels; at density 2.0 that is
        // 60 px.
        this.iconSize = (int)(Resources.getSystem().getDisplayMetrics().density * 30.0F);
        this.lastZoom = 0;
        this.cloudSamples = new ArrayList<>();
        this.barbSamples = new ArrayList<>();
        this.markerCountCache = 0;
        this.cloudSampleCount = 0;
        this.barbSampleCount = 0;
        this.arrowPath = new Path();
        // The arrow path is closed back to the origin, so the triangle outline has its tip at
        // (0,0).
        this.arrowPath.moveTo(0.0F, 0.0F);
        this.arrowPath.lineTo(8.0F, 16.0F);
        this.arrowPath.lineTo(-8.0F, 16.0F);
        this.arrowPath.lineTo(0.0F, 0.0F);
        this.barbPath = new Path();
        // The barb path starts and ends at the tip (0,0), so it is a closed outline.
        this.barbPath.moveTo(0.0F, 0.0F);
        this.barbPath.lineTo(15.0F, 30.0F);
        this.barbPath.lineTo(8.0F, 30.0F);
        this.barbPath.lineTo(8.0F, 60.0F);
        this.barbPath.lineTo(-8.0F, 60.0F);
        this.barbPath.lineTo(-8.0F, 30.0F);
        this.barbPath.lineTo(-15.0F, 30.0F);
        this.barbPath.lineTo(0.0F, 0.0F);
        this.scratchPath = new Path();
        // Must run last, because it overwrites enabled, colored and the markers reference.
        this.getPrefs();
    }

    /**
     * Rotation is ignored; positions come only from the projection.
     */
    @Override
    public void setRotation(float angle) {

    }

    /**
     * Zeroing all three counts makes the next draw reproject every marker and resample both grids.
     */
    @Override
    public void setOffset(int offset) {
        this.markerCountCache = 0;
        this.cloudSampleCount = 0;
        this.barbSampleCount = 0;
    }

    /**
     * Copies into the existing location object instead of keeping the caller's reference;
     * drawOverlay overwrites it with the map center anyway.
     */
    public void setLocation(GeoPoint loc) {
        this.location.copyFrom(loc);
    }

    @Override
    public void drawExtras(Canvas canvas, View view) {
    }

    @Override
    public void drawOverlay(Canvas canvas, View view) {
        if (!this.enabled) {
            return;
        }
        MapFragmentBase mapFragment = SynoVia.mapFragment;
        // While the map is panning nothing is drawn, and the grid counts are zeroed so both grids
        // are rebuilt once panning stops.
        if (MapFragmentBase.mapPanState != 0) {
            this.cloudSampleCount = 0;
            this.barbSampleCount = 0;
            return;
        }
        // Only map modes 0 and 17 draw. Other modes also skip the flag reset at the end of this
        // method.
        if (MapFragmentBase.getMapMode() == 0 || MapFragmentBase.getMapMode() == 17) {
            if (view instanceof MapView) {
                MapView map = (MapView)view;
                // Touch mode 2 skips the frame without resetting any counts.
                if (map.touchMode == 2) {
                    return;
                }
            }

            Projection proj = mapFragment.getProjection();
            if (proj == null) {
                return;
            }
            // A zero-height projection or screen coordinates of (0,0) are treated as a map that is
            // not laid out yet.
            if (proj.getHeight() == 0) {
                return;
            }
            Point mapC = mapFragment.getScreenCoords();
            if (mapC.x == 0 && mapC.y == 0) {
                return;
            }
            this.zoom = mapFragment.getZoomScale();
            // lastZoom holds the previous frame's zoom. A zoom change makes stored cloud
            // pixel positions stale, so the cloud grid is resampled.
            if (this.zoom != this.lastZoom) {
                this.cloudSampleCount = 0;
                this.lastZoom = this.zoom;
            }

            this.location.copyFrom(mapFragment.getMapCenter());
            // The origin is projected from the navigation data position into the reused origin
            // Point; a null result stops the frame.
            this.origin = proj.locationToPoint(new GeoPoint(SynoVia.getNavData()), this.zoom, mapC, this.origin);
            if (this.origin == null) {
                return;
            }
            if (this.gribEnabled) {
                PluginWindData currentData = WindDataManager.currentData;
                // only update the service position when the map center moved noticeably
                if (SailTimerService.hashLoaded
                        && (this.location == null
                        || this.location.latitudeE6 / 10 != this.previousLocation.latitudeE6 / 10
                        || this.location.longitudeE6 / 10 != this.previousLocation.longitudeE6 / 10)) {
                    // previousLocation is updated before the values are pushed, so the next frame
                    // compares against this position. Dividing E6 values by 10 ignores small
                    // moves; for example, 52123456 and 52123459 both give 5212345, so no update
                    // happens.
                    this.previousLocation.copyFrom(this.location);
                    GeoPoint loc = this.location;
                    // The same E6 value is passed for all three coordinate arguments, with 1.0E6
                    // as the last argument.
                    double latLocation = CoordUtil.toDegrees(((double)loc.latitudeE6), ((double)loc.latitudeE6), ((double)loc.latitudeE6), 1.0E6D);
                    double lonLocation = CoordUtil.toDegrees(((double)loc.longitudeE6), ((double)loc.longitudeE6), ((double)loc.longitudeE6), 1.0E6D);
                    if (SailTimerService.hashLoaded) {
                        SailTimerService.latitude = latLocation;
                        SailTimerService.longitude = lonLocation;
                    }
                }
            }

            // The marker pass runs only when neither stepMode nor showCloudOverlay is set in
            // WindDataManager.
            if (this.gribEnabled && !WindDataManager.stepMode && !WindDataManager.showCloudOverlay) {
                this.outlinePaint.setColor(Color.BLACK);
                this.colored = WindDataManager.useCloudColor;
                // All markers are projected only when their count has changed; the first value met
                // in iteration becomes anchorMarker. A ConcurrentSkipListMap iterates keys in
                // ascending order, so this is the same entry that firstEntry returns.
                if (this.markerCountCache != this.markers.size()) {
                    this.markerCountCache = 0;

                    for (Waypoint2 wp : this.markers.values()) {
                        wp.pixel = proj.latLonToPoint(wp.lon, wp.lat, this.zoom, mapC, wp.pixel);
                        if (this.markerCountCache == 0) {
                            this.anchorMarker = wp;
                        }
                        ++this.markerCountCache;
                    }
                }

                // An empty map, or no marker projected, ends the frame here.
                if (this.markerCountCache == 0 || this.markers.size() == 0) {
                    return;
                }

                // The shift is the anchor's new pixel minus its stored pixel; for example, stored
                // (100,200) and now (130,190) give delta (30,-10). Because every pixel is offset
                // in place, anchorMarker then matches the anchor, so the next frame's delta covers
                // only further movement.
                this.anchor = proj.latLonToPoint((this.markers.firstEntry().getValue()).lon, (this.markers.firstEntry().getValue()).lat, this.zoom, mapC, this.anchor);
                Point delta = new Point(this.anchor.x - this.anchorMarker.pixel.x, this.anchor.y - this.anchorMarker.pixel.y);

                for (Waypoint2 wp : this.markers.values()) {
                    // A marker without a pixel stops the rest of the markers from drawing and also
                    // skips the later passes and the flag reset.
                    if (wp.pixel == null) {
                        return;
                    }

                    wp.pixel.offset(delta.x, delta.y);
                    if (this.colored) {
                        // Speed converted with unit code 4 is truncated to an index into
                        // PointerOverlay2.GRADIENT_COLORS.
                        int index = (int)GeoFormat.convertWindSpeed(wp.speed, 4);
                        this.outlinePaint.setColor(PointerOverlay2.GRADIENT_COLORS[index]);
                    }

                    // The marker's altitude value is passed in the indicator's direction position,
                    // and the speed is scaled by 0.51444 before drawing.
                    if (wp.speed > 0.0D) {
                        SimpleDateFormat dateFormat = GeoFormat.dateFormat;
                        PointerOverlay2.drawWindIndicator(canvas, wp.pixel.x, wp.pixel.y, this.iconSize, (float)wp.altitude, 0.51444 * wp.speed, this.outlinePaint);
                    }

                    // A dot is drawn for every marker, including markers with zero speed.
                    canvas.drawCircle((float)wp.pixel.x, (float)wp.pixel.y, 3.0F, this.outlinePaint);
                }
            }

            // The cloud pass needs the overlay visible, dirtyWind set, and either step mode or
            // animation.
            if (this.overlayVisible && WindDataManager.dirtyWind && (WindDataManager.stepMode || WindDataManager.animating)) {
                this.outlinePaint.setColor(Color.BLACK);
                this.colored = WindDataManager.cloudVisible;
                this.cache = mapFragment.getViewBounds().copyTo(this.cache);
                PluginWindData wind = WindDataManager.getDataByType(10);
                if (wind == null) {
                    return;
                }
                GeoBounds2 viewBounds = wind.bounds;
                Rect clipRect = canvas.getClipBounds();
                int numParamsX = wind.sizeX;
                int numParamsY = wind.sizeY;
                // Rebuild when the count is zero or a grib file was just loaded. Rows are visited
                // with lat = scaleX + x * longitudeStep. A row is skipped when its start pixel
                // lies under 120 px from the last accepted row start. A point is kept when it is
                // inside the clip and the data bounds, and at least 120 px from the previous kept
                // point. The start points of (-1000,-1000) normally let the first point pass.
                if (this.cloudSampleCount == 0 || WindDataManager.gribLoaded) {
                    this.cloudSamples.clear();
                    this.cloudSampleCount = 0;
                    this.rebuild = true;
                    Point pointCoord = new Point(-1000, -1000);
                    Point prev = new Point(-1000, -1000);
                    Point p = null;
                    // samples closer than minThreshold pixels to the previous one are skipped
                    byte minThreshold = 120;
                    // Squared distances are compared so no square root is needed; 120 * 120 =
                    // 14400, so dx=100 and dy=80 give 16400 and the point is kept.
                    int threshold = minThreshold * minThreshold;

                    for (int x = 0; x < numParamsY; ++x) {
                        double lat = wind.scaleX + (double)x * wind.longitudeStep;
                        double rowLon = wind.bounds.minX;
                        // Only the row test wraps longitude into the -180..180 range, for example
                        // 200 becomes -160; the inner loop uses minX as it is.
                        if (rowLon > 180.0D) {
                            rowLon -= 360.0D;
                        }
                        p = proj.latLonToPoint(lat, rowLon, this.zoom, mapC, p);
                        int dx = p.x - pointCoord.x;
                        int dy = p.y - pointCoord.y;
                        if (dx * dx + dy * dy >= threshold) {
                            pointCoord.set(p.x, p.y);

                            for (int ii = 0; ii < numParamsX; ++ii) {
                                double lon = wind.bounds.minX + (double)ii * wind.latitudeStep;
                                p = proj.latLonToPoint(lat, lon, this.zoom, mapC, p);
                                if (clipRect.contains(p.x, p.y) && viewBounds.contains(lat, lon)) {
                                    dx = p.x - prev.x;
                                    dy = p.y - prev.y;
                                    if (dx * dx + dy * dy >= threshold) {
                                        prev.set(p.x, p.y);
                                        CloudSample record = new CloudSample();
                                        record.lat = lat;
                                        record.lon = lon;
                                        record.screen = new Point(p.x, p.y);
                                        this.cloudSamples.add(record);
                                        if (this.cloudSampleCount == 0) {
                                            this.cloudAnchor = record;
                                        }

                                        ++this.cloudSampleCount;
                                    }
                                }
                            }
                        }
                    }

                    // Zeroed after placement; rebuild is now true, so the fill loop below recounts
                    // only the samples that receive a value.
                    this.cloudSampleCount = 0;
                }

                // Values are refilled after a rebuild or when WindDataManager asks for a refresh,
                // provided dirtyWind is still set.
                if (this.rebuild || WindDataManager.needsRefresh) {
                    if (WindDataManager.dirtyWind) {
                        this.rebuild = false;
                        this.cloudSampleCount = 0;
                        this.lastUpdate = WindDataManager.currentTime;

                        for (CloudSample sample : this.cloudSamples) {
                            try {
                                if (WindDataManager.animating) {
                                    // Animation uses gridSpeedDirection; otherwise
                                    // interpolateSpeedDirection is used. Both write into the
                                    // reused windVector.
                                    this.windVector = WindInterpolator.gridSpeedDirection(wind, this.lastUpdate, sample.lat, sample.lon, this.windVector);
                                } else {
                                    this.windVector = WindInterpolator.interpolateSpeedDirection(wind, this.lastUpdate, sample.lat, sample.lon, this.windVector);
                                }

                                if (this.windVector == null) {
                                    // This value marks a sample without data, and the drawing loop
                                    // skips any sample that carries it.
                                    sample.direction = 9.9999E24F;
                                    continue;
                                }

                                sample.direction = this.windVector[0];
                                sample.speed = this.windVector[1];
                                ++this.cloudSampleCount;
                            } catch (Exception ex) {
                                Logger2.logError("WndCloudOverlay", "Error: " + ex);
                                break;
                            }
                        }
                    }
                }

                if (this.cloudSamples.size() == 0) {
                    return;
                }

                // The same incremental anchor shift as in the marker pass, using cloudAnchor's
                // stored pixel.
                this.anchor = proj.latLonToPoint(this.cloudSamples.get(0).lat, (this.cloudSamples.get(0)).lon, this.zoom, mapC, this.anchor);
                Point delta = new Point(this.anchor.x - this.cloudAnchor.screen.x, this.anchor.y - this.cloudAnchor.screen.y);

                int rendered = 0;
                for (CloudSample sample : this.cloudSamples) {
                    sample.screen.offset(delta.x, delta.y);
                    // Samples shifted outside the clip, or without data, are neither drawn nor
                    // counted.
                    if (!clipRect.contains(sample.screen.x, sample.screen.y) || sample.direction == 9.9999E24F) {
                        continue;
                    }

                    if (this.colored) {
                        // The speed index selects a colour from WindInterpolator.windPalette
                        // instead of the marker gradient.
                        int index = (int)GeoFormat.convertWindSpeed(sample.speed, 4);
                        this.outlinePaint.setColor(WindInterpolator.windPalette[index]);
                    }

                    // Samples with a positive speed get an indicator; zero-speed samples get a 3
                    // px dot.
                    if (sample.speed > 0.0D) {
                        PointerOverlay2.drawWindIndicator(canvas, sample.screen.x, sample.screen.y, this.iconSize, sample.direction, sample.speed, this.outlinePaint);
                    } else {
                        canvas.drawCircle((float)sample.screen.x, (float)sample.screen.y, 3.0F, this.outlinePaint);
                    }

                    ++rendered;
                }

                // If fewer samples were drawn than were filled, for example because some moved out
                // of the clip, the count is zeroed and the grid is resampled next frame.
                if (rendered != this.cloudSampleCount) {
                    this.cloudSampleCount = 0;
                }

                // During live animation, once more than refreshInterval has passed since
                // lastUpdate, the data time is advanced to the current wall-clock time.
                if (!WindDataManager.stepMode && WindDataManager.animating && System.currentTimeMillis() - this.lastUpdate > this.refreshInterval) {
                    WindDataManager.setTime(System.currentTimeMillis());
                }
            }

            // The data type follows WindDataManager state in this order: paused selects 11,
            // loading selects 12, valid selects 15, and anything else stops the frame.
            if (this.overlayVisible && WindDataManager.dirtyWave && (WindDataManager.stepMode || WindDataManager.animating)) {
                this.cache = mapFragment.getViewBounds().copyTo(this.cache);
                PluginWindData wind;
                if (WindDataManager.paused) {
                    wind = WindDataManager.getDataByType(11);
                } else if (WindDataManager.gribLoading) {
                    wind = WindDataManager.getDataByType(12);
                } else if (WindDataManager.valid) {
                    wind = WindDataManager.getDataByType(15);
                } else {
                    wind = null;
                }

                if (wind == null) {
                    return;
                }
                GeoBounds2 viewBounds = wind.bounds;
                Rect clipRect = canvas.getClipBounds();
                int numParamsX = wind.sizeX;
                int numParamsY = wind.sizeY;
                // Rebuilt by the same thinning as the cloud grid, but with 100 px spacing, which
                // gives a squared threshold of 10000.
                if (this.barbSampleCount == 0 || WindDataManager.gribLoaded) {
                    this.barbSamples.clear();
                    this.barbSampleCount = 0;
                    this.rebuild = true;
                    Point pointCoord = new Point(-1000, -1000);
                    Point prev = new Point(-1000, -1000);
                    Point p = null;
                    // samples closer than minThreshold pixels to the previous one are skipped
                    byte minThreshold = 100;
                    int threshold = minThreshold * minThreshold;

                    for (int x = 0; x < numParamsY; ++x) {
                        double lat = wind.scaleX + (double) x * wind.longitudeStep;
                        // Unlike the cloud pass, the row start uses minX without wrapping.
                        p = proj.latLonToPoint(lat, wind.bounds.minX, this.zoom, mapC, p);
                        int dx = p.x - pointCoord.x;
                        int dy = p.y - pointCoord.y;
                        if (dx * dx + dy * dy >= threshold) {
                            pointCoord.set(p.x, p.y);

                            for (int ii = 0; ii < numParamsX; ++ii) {
                                double lon = (double) ii * wind.latitudeStep + wind.bounds.minX;
                                p = proj.latLonToPoint(lat, lon, this.zoom, mapC, p);
                                if (clipRect.contains(p.x, p.y) && viewBounds.contains(lat, lon)) {
                                    dx = p.x - prev.x;
                                    dy = p.y - prev.y;
                                    if (dx * dx + dy * dy >= threshold) {
                                        prev.set(p.x, p.y);
                                        CloudSample record = new CloudSample();
                                        record.lat = lat;
                                        record.lon = lon;
                                        record.screen = new Point(p.x, p.y);
                                        this.barbSamples.add(record);
                                        if (this.barbSampleCount == 0) {
                                            this.barbAnchor = record;
                                        }

                                        ++this.barbSampleCount;
                                    }
                                }
                            }
                        }
                    }

                    this.barbSampleCount = 0;
                }

                if (this.rebuild || WindDataManager.needsRefresh) {
                    if (WindDataManager.dirtyWave) {
                        this.rebuild = false;
                        this.barbSampleCount = 0;
                        this.lastUpdate = WindDataManager.currentTime;

                        for (CloudSample sample : this.barbSamples) {
                            try {
                                // Subtype 11 fills direction and speed from a vector. Subtypes 12
                                // and 15 store a single scalar in direction and zero the speed.
                                // Any other subtype is counted without setting values.
                                int isSpeed = wind.subtype;
                                if (isSpeed == 11) {
                                    if (WindDataManager.animating) {
                                        this.windVector = WindInterpolator.gridSpeedDirection(wind, this.lastUpdate, sample.lat, sample.lon, this.windVector);
                                    } else {
                                        this.windVector = WindInterpolator.interpolateSpeedDirection(wind, this.lastUpdate, sample.lat, sample.lon, this.windVector);
                                    }

                                    if (this.windVector == null) {
                                        // Unlike the cloud pass, a missing vector leaves the
                                        // sample's previous values in place and it is not counted.
                                        continue;
                                    }

                                    sample.direction = this.windVector[0];
                                    sample.speed = this.windVector[1];
                                } else if (isSpeed == 12 || isSpeed == 15) {
                                    if (WindDataManager.animating) {
                                        // The double result is stored as a float in the direction
                                        // field.
                                        sample.direction = (float) (double) WindInterpolator.interpolateValueAt(wind, this.lastUpdate, sample.lat, sample.lon);
                                    } else {
                                        sample.direction = (float) (double) WindInterpolator.interpolateSpeed(wind, this.lastUpdate, sample.lat, sample.lon);
                                    }

                                    sample.speed = 0.0D;
                                }
                                ++this.barbSampleCount;
                            } catch (Exception ex) {
                                Logger2.logError("WindCloudOverlay", "Error: " + ex);
                                break;
                            }
                        }
                    }
                }

                if (this.barbSamples.size() == 0) {
                    return;
                }

                this.anchor = proj.latLonToPoint(this.barbSamples.get(0).lat, this.barbSamples.get(0).lon, this.zoom, mapC, this.anchor);
                Point delta = new Point(this.anchor.x - this.barbAnchor.screen.x, this.anchor.y - this.barbAnchor.screen.y);
                // A new full-view bitmap is allocated every frame, and the barbs are drawn into it
                // first.
                Rect fullRect = new Rect(0, 0, view.getWidth() - 1, view.getHeight() - 1);
                Bitmap pocketSynoVia = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas pointCanvas = new Canvas(pocketSynoVia);
                int rendered = 0;

                for (CloudSample pt : this.barbSamples) {
                    pt.screen.offset(delta.x, delta.y);
                    if (!clipRect.contains(pt.screen.x, pt.screen.y) || pt.direction == 9.9999E24F) {
                        continue;
                    }

                    // outlinePaint takes its colour only for subtype 11, and only the dots use
                    // that paint; barbs are drawn with arrowPaint.
                    if (this.colored && wind.subtype == 11) {
                        int index = (int) GeoFormat.convertWindSpeed(pt.speed, 4);
                        this.outlinePaint.setColor(WindInterpolator.windPalette[index]);
                    }

                    int typeSpeed = wind.subtype;
                    // For subtype 11, positive speed draws a length-scaled arrow and zero speed
                    // draws a dot. Other subtypes always draw the fixed barb shape.
                    if (typeSpeed == 11) {
                        if (pt.speed > 0.0D) {
                            this.drawBarb(pointCanvas, pt.screen, pt.direction, (float) pt.speed, typeSpeed);
                        } else {
                            pointCanvas.drawCircle((float) pt.screen.x, (float) pt.screen.y, 3.0F, this.outlinePaint);
                        }
                    } else {
                        this.drawBarb(pointCanvas, pt.screen, pt.direction, (float) pt.speed, typeSpeed);
                    }

                    ++rendered;
                }

                // Source and destination rects are identical, so the bitmap is copied onto the
                // canvas without scaling.
                canvas.drawBitmap(pocketSynoVia, fullRect, fullRect, null);
                // Same rule as in the cloud pass: a shortfall in drawn samples forces resampling
                // on the next frame.
                if (rendered != this.barbSampleCount) {
                    this.barbSampleCount = 0;
                }
            }

            // These one-shot triggers are cleared only when the method reaches this point. An
            // early return leaves them set for the next frame.
            WindDataManager.needsRefresh = false;
            WindDataManager.gribLoaded = false;
        }
    }

    @Override
    public void getPrefs() {
        Context ctx = SynoVia.getAppContext();
        String gribDir = MapPrefs.gribDir;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        this.overlayVisible = prefs.getBoolean("windgriboverlayvisible", true);
        this.gribEnabled = MapPrefs.isWindCloudOverlayVisible(SynoVia.getAppContext());
        // Drawing stays enabled if either source is on.
        this.enabled = this.overlayVisible || this.gribEnabled;
        MapPrefs.getWindSpeedUnit(SynoVia.getAppContext());
        this.colored = WindDataManager.cloudVisible;
        // The wind cloud's boats, as WindDataManager receives them.
        this.markers = WindDataManager.cloudTargets;
    }

    /**
     * Type 11 extends the arrow head with a shaft from the tip to y = speed * 10 + 30; speed 2
     * ends at y=50, giving bounds x -8..8 and y 0..50 with center (0,25). Other types copy the
     * fixed barb shape, whose center is (0,30). The path is rotated by direction + 180 about its
     * bounds center, which keeps that center in place, and is then offset so the center lands on
     * p.
     */
    public final void drawBarb(Canvas canvas, Point p, float direction, float speed, int type) {
        Matrix matrix = new Matrix();
        if (type == 11) {
            this.scratchPath.set(this.arrowPath);
            this.scratchPath.lineTo(0.0F, speed * 10.0F + 30.0F);
        } else {
            this.scratchPath.set(this.barbPath);
        }

        RectF rectf = new RectF();
        this.scratchPath.computeBounds(rectf, true);
        matrix.postRotate(direction + 180.0F, rectf.centerX(), rectf.centerY());
        this.scratchPath.transform(matrix);
        this.scratchPath.offset((float)p.x - rectf.centerX(), (float)p.y - rectf.centerY());
        canvas.drawPath(this.scratchPath, this.arrowPaint);
    }

    /**
     * One grid point: its coordinates, and a screen pixel that is shifted in place each frame. For
     * subtypes 12 and 15, direction holds a scalar value instead of an angle.
     */
    public static class CloudSample {
        public double lon;
        public double lat;
        public Point screen;
        public float direction;
        public double speed;
    }

    public interface Provider<T> {
    }
}
