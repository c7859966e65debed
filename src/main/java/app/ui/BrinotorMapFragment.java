/*
 * Keeps a child NMS map view in step with the app's shared map state. Every centre change goes
 * through setMapCenterE6, which writes the local coordinate, the static E6 fields of
 * MapFragmentBase, the native projection and, when present, the child map view. Zoom changes go
 * through setZoomLevel, which also sets the offset of each overlay. updateCameraForMode picks a
 * target for the current center type and feeds it to those setters. onCreate must run before any
 * centering, since it creates the coordinate and projection that setMapCenterE6 dereferences;
 * onViewCreated attaches the gesture, layout, camera and touch listeners to the child map.
 */
package app.ui;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSMapSettings;
import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.NMSSettings;
import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;
import com.brinotor.android.nms.ui.NMSMapFragment;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.settings.AppSettings;
import app.export.AbstractMapOverlay;
import app.overlay.BaseOverlay;
import app.gps.TargetRegistry;
import app.track.AircraftInfo;
import app.track.AisManager;
import track.AisTarget;
import app.track.ExtendedLocation;
import app.track.RangeMapper;
import app.track.ShipTarget;
import app.track.TrackManager;
import app.track.TrackManager2;
import app.track.TrackingHub;
import app.track.TrafficTarget;
import app.track.Track;
import app.track.RouteManager;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.track.MapManager;
import geo2.CourseSpeed;
import geo.projection.NativeMapProjection;
import app.geo2.TileMath;

public class BrinotorMapFragment extends MapFragmentBase {

    /**
     * Holds the map centre read back at the end of each updateCameraForMode run.
     */
    public GeoPoint smoothedCenter = new GeoPoint(0, 0);
    /**
     * Reused as the destination in overview mode; its latitude and longitude are overwritten on
     * every overview pass.
     */
    public GeoPoint boundsCenter = new GeoPoint(0, 0);
    /**
     * Latitude range for overview mode, reset and then extended point by point; its course and
     * speed fields hold the two ends of the range.
     */
    public CourseSpeed latBounds = new CourseSpeed();
    public CourseSpeed lonBounds = new CourseSpeed();
    /**
     * When true, overview mode also adds the current navigation position to the bounds.
     */
    public boolean followLocation = true;
    /**
     * Read from the virtual position radius setting; overview mode compares it with the distance
     * from the bounds centre to the top-left corner.
     */
    public int touchSlop;
    public String depthUnitLabel = "";
    public NMSMapFragment mapFragment;
    /**
     * Coordinate handed to the child map view by setMapCenterE6; created in onCreate.
     */
    public NMSLocationCoordinate2D center;
    /**
     * Float copy of the zoom level that is passed to the child map view.
     */
    public float zoom;
    /**
     * Gets the first chance to consume taps and scrolls, ahead of the overlays.
     */
    public AbstractMapOverlay overlayHandler;
    /**
     * Scale factors used in onLongPress to turn a touch position into a screen position; both
     * start at 1.
     */
    public float scaleX = 1f;
    public float scaleY = 1f;
    /**
     * Created in onCreate at the zoomLevel of that moment; receives centre, zoom and pan offset
     * updates.
     */
    public NativeMapProjection mapEngine;
    /**
     * Reused buffer for TileMath results in computeTargetPoint; null until the first call.
     */
    public PointF scratchPoint;
    public GestureDetectorCompat gestureDetector;
    public int spareInt;
    /**
     * Compared with the x position of a long press to reject presses that have drifted.
     */
    public int touchStart;
    public ProgressBar progressBar;
    /**
     * Posts progress updates from the loader thread to the thread this handler was created on.
     */
    public Handler uiHandler = new Handler();
    /**
     * Counter from 0 to 100 raised by the loader thread started in onCreateView.
     */
    public int loadProgress = 0;

    /**
     * Pan offset that is reset to zero whenever an overlay consumes a touch.
     */
    public int panX;
    public int panY;

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Map size in pixels; a width of 0 makes computeTargetPoint return the plain position.
     */
    public int viewWidth;
    public int viewHeight;

    public float mapScale = 1.0f;
    public float startDistance;
    public float startX1;
    public float startY1;
    public float startX0;
    public float startY0;
    public float moveX1;
    public float moveY1;
    public float moveX0;
    public float moveY0;
    public float startRotation;
    /**
     * Reused output points for the projection in overview mode; each starts as null and is filled
     * by locationToPoint.
     */
    public Point centerPoint2 = null;
    public Point minPoint = null;
    public Point maxPoint = null;

    /**
     * E6 values are degrees times one million, so latE6 12345678 becomes 12.345678. The centre is
     * written in this order: local coordinate, MapFragmentBase fields and centre point, projection
     * at the current zoomLevel, then the child map view, which is skipped while the child fragment
     * or its view is missing.
     */
    @Override
    public void setMapCenterE6(int latE6, int lonE6) {
        center.setLongitude(lonE6 / 1E6);
        center.setLatitude(latE6 / 1E6);
        MapFragmentBase.mapLatE6 = latE6;
        MapFragmentBase.mapLonE6 = lonE6;
        MapFragmentBase.centerPoint.latitudeE6 = MapFragmentBase.mapLatE6;
        MapFragmentBase.centerPoint.longitudeE6 = MapFragmentBase.mapLonE6;
        mapEngine.setCenterAndZoom(latE6, lonE6, zoomLevel);
        if (getMapView() != null) {
            getMapView().moveToLocation(center, zoom, false);
        }
    }

    /**
     * Goes through the E6 form so that all copies of the centre are updated together.
     */
    @Override
    public void setMapCenterPoint(GeoPoint geopoint) {
        setMapCenterE6(geopoint.latitudeE6, geopoint.longitudeE6);
    }

    /**
     * The base class updates zoomLevel first, and the return value is that field rather than
     * level, so it can differ if the base changed it. zoom copies the requested level unchanged,
     * and each overlay of the shared map fragment then gets zoomLevel as its offset.
     */
    @Override
    public int setZoomLevel(int level) {
        super.setZoomLevel(level);
        zoom = level;
        if (getMapView() != null) {
            getMapView().moveToZoom(zoom, false);
        }
        for (BaseOverlay l : SynoVia.mapFragment.overlays) {
            l.setOffset(zoomLevel);
        }
        return zoomLevel;
    }

    /**
     * Find drawing-position for current location.
     *
     * @param loc         the location object containing course, latitude and
     *                    longitude
     * @param destination reuse this GeoPoint object to avoid extra allocations (optional,
     *                    may be null)
     * @return the created GeoPoint containing the position-data or the object
     * passed as parameter
     */
    public GeoPoint computeTargetPoint(ExtendedLocation loc, GeoPoint destination) {
        // The map's visible corners are converted to coordinates, and TileMath.measure turns them
        // into a span held in scratchPoint.x. An eighth of that span goes with the position and
        // normalised bearing into TileMath.project, whose result y and x become the latitude and
        // longitude.
        GeoPoint result = destination;
        if (result == null) {
            result = new GeoPoint(0, 0);
        }
        // With stretch 8, a measured span of 4000 becomes a distance of 500.
        final float stretch = 8;
        if (viewWidth == 0) {
            result.setFromLocation(loc);
            return result;
        }
        double course = GeoFormat.normalizeDegrees(loc.getBearing());
        NMSLocationCoordinate2D topLeft = getMapView().coordinateForPoint(new Point(0, 0));
        NMSLocationCoordinate2D bottomRight = getMapView().coordinateForPoint(new Point(viewWidth, viewHeight));
        // scratchPoint is passed in and taken back, so the same PointF is reused across calls.
        scratchPoint = TileMath.measure(topLeft.getLatitude(), topLeft.getLongitude(), bottomRight.getLatitude(), bottomRight.getLongitude(), scratchPoint);
        float distance = scratchPoint.x;
        distance = distance / stretch;
        PointF pnt = TileMath.project(loc.getLatitude(), loc.getLongitude(), course, distance, scratchPoint);
        scratchPoint = pnt;
        // The projected y is the latitude and x the longitude; the third argument is 0.
        result.setPosition(scratchPoint.y, scratchPoint.x, 0);
        return result;
    }

    /**
     * Returns false and moves nothing while the app is not resumed; otherwise it centres the map
     * for the current center type and returns true. After the switch, map type 3 is changed to
     * user-chosen type 7, so the map target is applied only once and later runs keep the stored
     * centre. Type 8 also sets view mode 12.
     */
    public boolean updateCameraForMode() {
        if (!SynoVia.resumed) {
            return false;
        }
        GeoPoint destination = null;
        int lat;
        int lon;

        // get target point according to mode
        switch (MapFragmentBase.getCenterType()) {
            // With the tide dialog flag set and a speed above 0.3, the map centres on
            // computeTargetPoint's result, which reuses anchorPoint. At 0.3 or below, centerPoint
            // is refreshed from the position instead. Without the flag, the map centres directly
            // on the position.
            case 0: // location
                if (MapFragmentBase.tideDialogShown) {
                    final double speedToSwitchDown = 0.3;
                    if (SynoVia.getNavData().getSpeed() > speedToSwitchDown) {
                        destination = computeTargetPoint(SynoVia.getNavData(), MapFragmentBase.anchorPoint);
                    } else {
                        destination = GeoFormat.updateLocation(SynoVia.getNavData(), MapFragmentBase.centerPoint);
                    }
                    setMapCenterPoint(destination);
                } else {
                    moveMapTo(SynoVia.getNavData().getLatitude(), SynoVia.getNavData().getLongitude());
                }
            break;
            case 1: // active track
                {
                    int latE6;
                    int lonE6 = 0;
                    // With route centering on, the map centers on the track's last point;
                    // otherwise it centers on the track's centre. A missing track gives 0
                    // for both coordinates.
                    if (AppSettings.isRouteCenter(SynoVia.getAppContext())) {
                        Track track = TrackManager.getCurrentTrack();
                        latE6 = track != null ? track.getLastLatE6() : 0;
                        track = TrackManager.getCurrentTrack();
                        if (track != null) {
                            lonE6 = track.getLastLonE6();
                        }
                    } else {
                        Track track = TrackManager.getCurrentTrack();
                        latE6 = track != null ? track.centerLat : 0;
                        track = TrackManager.getCurrentTrack();
                        if (track != null) {
                            lonE6 = track.centerLon;
                        }
                    }
                    setMapCenterE6(latE6, lonE6);
                    // While recording with smsLogMode 2, the type switches to 7 after this single
                    // centering, so later runs keep this centre instead of re-reading the track.
                    if ((SynoVia.trackRecording) && (SynoVia.smsLogMode == 2)) {
                        MapFragmentBase.setCenterType(7);
                        MapFragmentBase.setModeIcon(MapFragmentBase.getCenterType());
                    }
                }
            break;
            // Same rule as the track case, applied to the current route: its last point when route
            // centering is on, otherwise its centre. A missing route gives 0 for both coordinates.
            case 2: // active route
                {
                    // Either coordinate left unset stays 0.
                    lon = 0;
                    if (AppSettings.isRouteCenter(SynoVia.getAppContext())) {
                        Track route = RouteManager.getCurrentRoute();
                        lat = route != null ? route.getLastLatE6() : 0;
                        route = RouteManager.getCurrentRoute();
                        if (route != null) {
                            lon = route.getLastLonE6();
                        }
                        setMapCenterE6(lat, lon);
                    } else {
                        Track route = RouteManager.getCurrentRoute();
                        lat = route != null ? route.centerLat : 0;
                        route = RouteManager.getCurrentRoute();
                        if (route != null) {
                            lon = route.centerLon;
                        }
                        setMapCenterE6(lat, lon);
                    }
                }
            break;
            // Passes the current map's count and visibleCount as the E6 latitude and longitude.
            // Nothing moves when no map is loaded.
            case 3: // map
                if (MapManager.currentMap != null) {
                    int mapX = MapManager.currentMap.count;
                    int mapY = MapManager.currentMap.visibleCount;
                    setMapCenterE6(mapX, mapY);
                }
                break;
            // A null current waypoint leaves the map where it is.
            case 5: // current waypoint
                {
                    Waypoint waypoint = WaypointManager.currentWpt;
                    if (waypoint != null) {
                        destination = waypoint.geoPoint;
                        setMapCenterPoint(destination);
                    }
                }
                break;
            // getPendingWaypoint is read twice; the map moves only when the first read is
            // non-null.
            case 6: // pending waypoint
                if (WaypointManager.getPendingWaypoint() != null) {
                    destination = WaypointManager.getPendingWaypoint().geoPoint;
                    setMapCenterPoint(destination);
                }
                break;
            // Re-applies the centre last stored in MapFragmentBase, so the projection and the
            // child map view follow it again.
            case 7: // user chosen center
                {
                    lat = MapFragmentBase.mapLatE6;
                    lon = MapFragmentBase.mapLonE6;
                    setMapCenterE6(lat, lon);
                }
                break;
            // Bounds come from the waypoints found by track group ids, or from the current
            // waypoint when there are no tracks. The current position is added when followLocation
            // is set. The longitude centre is the midpoint of the two ends, e.g. 10 and 12 give
            // 11; the latitude centre comes from RangeMapper with factor 2.
            case 8: // overview
                {
                    final double aspectRangeFactor = 2;
                    destination = boundsCenter;
                    latBounds.reset();
                    lonBounds.reset();
                    if (TrackManager.getTrackIds().size() > 0) {
                        for (Long id : TrackManager.trackGroups.keySet()) {
                            // The -1 key is skipped; findWaypointById is called for every other
                            // key and its result is dereferenced.
                            if (id == -1L) continue;

                            latBounds.extendRange(WaypointManager.findWaypointById(id).latitude);
                            lonBounds.extendRange(WaypointManager.findWaypointById(id).longitude);
                        }
                    } else {
                        final Waypoint currentWaypoint = WaypointManager.currentWpt;
                        if (currentWaypoint != null) {
                            latBounds.extendRange(currentWaypoint.latitude);
                            lonBounds.extendRange(WaypointManager.currentWpt.longitude);
                        }
                    }
                    if (followLocation) {
                        latBounds.extendRange(SynoVia.getNavData().getLatitude());
                        lonBounds.extendRange(SynoVia.getNavData().getLongitude());
                    }
                    double componentLat = RangeMapper.mapRange(latBounds.speed, latBounds.course, aspectRangeFactor, latBounds.course);
                    destination.setLatLon(componentLat, lonBounds.course + (lonBounds.speed - lonBounds.course) / 2);

                    final GeoPoint topLeft = new GeoPoint(latBounds.speed, lonBounds.course);
                    final GeoPoint bottomRight = new GeoPoint(latBounds.course, lonBounds.speed);
                    final int zoomLevel = this.zoomLevel;

                    // The centre and both corners are projected to screen points at the current
                    // zoom. The corner rectangle is then shifted by the gap between the screen
                    // middle and the projected centre. If the rectangle does not fit inside the
                    // screen rectangle, newZoomLevel is one step lower.
                    final Point screenCoords = getScreenCoords();
                    centerPoint2 = getProjection().locationToPoint(destination, zoomLevel, screenCoords, centerPoint2);
                    minPoint = getProjection().locationToPoint(topLeft, zoomLevel, screenCoords, minPoint);
                    maxPoint = getProjection().locationToPoint(bottomRight, zoomLevel, screenCoords, maxPoint);
                    final Point minScreenCoords = new Point(screenCoords.x / 2 - centerPoint2.x, screenCoords.y / 2 - centerPoint2.y);
                    final Rect displayVirtualRect = new Rect();
                    displayVirtualRect.set(minPoint.x, minPoint.y, maxPoint.x, maxPoint.y);
                    displayVirtualRect.offset(minScreenCoords.x, minScreenCoords.y);
                    final Rect displayRect = new Rect();
                    displayRect.set(0, 0, screenCoords.x, screenCoords.y);
                    final int newZoomLevel = !displayRect.contains(displayVirtualRect) ? zoomLevel - 1 : zoomLevel;
                    // When the centre is closer than touchSlop to the top-left corner, the map
                    // zooms out one step, but only if the box did not fit; e.g. touchSlop 50 and
                    // distance 30 with a box that is too wide calls moveDown. At touchSlop or
                    // more, the bounds centre is replaced by centerPoint refreshed from the
                    // position.
                    double distance = destination.distanceTo(topLeft);
                    if (distance < touchSlop) {
                        if (zoomLevel != newZoomLevel) {
                            moveDown();
                        }
                    } else {
                        destination = GeoFormat.updateLocation(SynoVia.getNavData(), MapFragmentBase.centerPoint);
                    }
                    setMapCenterPoint(destination);
                }
                break;
            // Uses a fresh GeoPoint each time, because null is passed as the destination.
            case 9: // location, looking ahead along the course
                destination = computeTargetPoint(SynoVia.getNavData(), null);
                setMapCenterPoint(destination);
                break;
            // Centres on the first point of TrackManager2's current track, if there is one.
            case 10: // current track
                if (TrackManager2.getCurrentTrack() != null) {
                    lat = TrackManager2.getCurrentTrack().firstLatE6;
                    lon = TrackManager2.getCurrentTrack().firstLonE6;
                    setMapCenterE6(lat, lon);
                }
                break;
            // The live position is looked up by the target's label: ship targets through
            // AisManager, traffic targets through TrackingHub. An unknown label leaves the map
            // unchanged.
            case 11: // selected target
                if (TargetRegistry.selectedTarget != null) {
                    if (TargetRegistry.selectedTarget instanceof ShipTarget) {
                        AisTarget t = AisManager.getTarget(TargetRegistry.selectedTarget.label);
                        if (t != null) {
                            moveMapTo(t.latitude, t.longitude);
                        }
                    }
                    if (TargetRegistry.selectedTarget instanceof TrafficTarget) {
                        AircraftInfo t = TrackingHub.findTarget(TargetRegistry.selectedTarget.label);
                        if (t != null) {
                            moveMapTo(t.latitude, t.longitude);
                        }
                    }
                }
                break;
            // Any other center type, including 4, goes to a fixed coordinate.
            default:
                moveMapTo(53.56, 10.0);
        }

        if (MapFragmentBase.getCenterType() == 3) {
            MapFragmentBase.setCenterType(7);
        }

        if (MapFragmentBase.getCenterType() == 8) {
            MapFragmentBase.setViewMode(12);
        }

        // The centre is read back after the move and copied into smoothedCenter; the distance
        // result is not kept.
        GeoPoint newCenter = getMapCenter();
        newCenter.distanceTo(smoothedCenter);
        smoothedCenter.copyFrom(newCenter);

        return true;
    }

    /**
     * Does nothing without an attached activity. A stored zoom below 2 raises only zoomLevel to
     * 10, so zoom keeps the raw value, e.g. stored 1 gives zoomLevel 10 and zoom 1. The screen
     * stays on when the keep-light setting is on or the shared fragment's waypoint dialog is
     * shown. containerView must already exist here.
     */
    @Override
    public void readPreferences() {
        if (getActivity() == null) {
            return;
        }
        super.readPreferences();
        zoomLevel = AppSettings.getZoomLevel(getActivity());
        zoom = zoomLevel;

        touchSlop = AppSettings.getVirtualPositionRadius(SynoVia.getAppContext());
        AppSettings.isMapVisible(SynoVia.getAppContext());
        PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
                .getBoolean("mapdoubletap", false);

        if (zoomLevel < 2) {
            zoomLevel = 10;
        }

        boolean keepon = AppSettings.isKeepLight(SynoVia.getAppContext())
                || SynoVia.mapFragment.waypointDialogShown;
        containerView.setKeepScreenOn(keepon);
    }

    /**
     * Inflates the layout, finds the child NMS map fragment and lays a centred small progress bar
     * over the map container. The base views are set up before the NMS settings are filled in and
     * the services initialised; initialisation errors go to NmsInitErrorListener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        containerView = (ViewGroup) inflater.inflate(R.layout.map_brinotor,
                container, false);

        // An older map view is saved and released before the new layout replaces it.
        if (mapView != null) {
            mapView.savePrefsAndRelease();
            mapView = null;
        }
        mapFragment = (NMSMapFragment) getChildFragmentManager().findFragmentById(R.id.childmap_container);
        ViewGroup myMapView = containerView.findViewById(R.id.myMapView);

        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        progressBar.setLayoutParams(params);
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setGravity(Gravity.CENTER);
        layout.addView(progressBar);
        myMapView.addView(layout, params);

        // init progressbar
        loadProgress = 0;
        // Raises loadProgress by one every 20 ms until it reaches 100, about two seconds in all.
        // Each value is posted through uiHandler, because the bar may only be touched on its own
        // thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (loadProgress < 100) {
                    loadProgress++;
                    try {
                        // An interruption is printed and the loop keeps counting.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                                progressBar.setProgress(loadProgress);
                        }
                    });
                }
            }
        });
        thread.start();

        // The base views are initialised before the Brinotor services are set up.
        super.initMapViews(containerView);
        // The extra position display is hidden in full screen.
        setExtraPositionVisible(!SynoVia.fullScreen);

        // setup Brinotor map
        NMSSettings settings = NMSSettings.settings();
        NMSEnum.NMSLanguage language = NMSEnum.NMSLanguage.NMSLanguageEnglish;
        settings.setLanguage(language);
        settings.setMode(NMSEnum.NMSFrameworkMode.NMSFrameworkModeProduction);
        settings.setProjectToken("YOUR_PROJECT_TOKEN");
        settings.setPrivateKey("YOUR_PRIVATE_KEY");
        settings.setConfigurationToken("YOUR_CONFIGURATION_TOKEN");

        // The error listener receives this fragment so it can act on the map.
        BrinotorMobileServices.initializeWithSettings(settings, new NmsInitErrorListener(this));

        BrinotorMobileServices.version();
        return containerView;
    }

    /**
     * One listener serves both single and double taps, and the progress bar is hidden. The
     * container size, layout listener, depth unit, and camera and touch listeners are set only
     * when the child map view exists. The width can still be 0 before layout. initialized is set
     * last, so onSingleTapUp ignores taps until then.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GestureListener listener = new GestureListener();
        gestureDetector = new GestureDetectorCompat(getActivity(), listener);
        gestureDetector.setOnDoubleTapListener(listener);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        depthUnitLabel = "";
        NMSMapView mapView = getMapView();
        if (getMapView() != null) {
            viewWidth = containerView.getWidth();
            viewHeight = containerView.getHeight();
            layoutListener = new MapLayoutListener(this);
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        NMSMapSettings mmps = mapView != null ? mapView.getSettings() : null;
        if (mmps != null) {
            // The depth unit's ordinal selects the label in updateDepthUnitLabel.
            updateDepthUnitLabel(mmps.getDepthUnit().ordinal());
        }
        if (mapView != null) {
            mapView.setOnCameraMove(new MapCameraListener(this, mapView));
            mapView.setOnTouchListener(new MapTouchListener(this, mapView));
        }
        BrinotorMobileServices.setOnRefreshProducts(new ProductRefreshListener(this));
        BrinotorMobileServices.setOnAuthentication(new AuthListener(this));
        initialized = true;
    }

    /**
     * Degrees become E6 by multiplying by one million and truncating toward zero, e.g. 12.3456789
     * becomes 12345678.
     */
    @Override
    public void moveMapTo(double lat, double lon) {
        setMapCenterE6((int) (lat * 1000000), (int) (lon * 1000000));
    }

    /**
     * Asks the child map for an animated zoom-in, then raises zoomLevel by one, capped at 19, and
     * applies it through setZoomLevel so the overlays follow; 19 stays 19.
     */
    @Override
    public void moveUp() {
        if (getMapView() != null) {
            getMapView().zoomInAnimated(true);
        }
        zoomLevel++;
        if (zoomLevel > 19) {
            zoomLevel = 19;
        }
        zoomLevel = setZoomLevel(zoomLevel);
    }

    /**
     * Mirror of moveUp: lowers zoomLevel by one with a floor of 4, so 4 stays 4.
     */
    @Override
    public void moveDown() {
        if (getMapView() != null) {
            getMapView().zoomOutAnimated(true);
        }
        zoomLevel--;
        if (zoomLevel < 4) {
            zoomLevel = 4;
        }
        zoomLevel = setZoomLevel(zoomLevel);
    }

    /**
     * Recentres only while the pan state is 0, so a panned map keeps its position; the rotation is
     * then reset to 0.
     */
    public void resetRotation2() {
        if (MapFragmentBase.mapPanState == 0) {
            updateCameraForMode();
        }
        if (getMapView() != null) {
            getMapView().setRotation(0);
        }
    }

    /**
     * Only the single tap, scroll and long press callbacks act; the others return false or do
     * nothing. A touch consumed by overlayHandler or by an overlay clears the pan state and zeroes
     * the pan offset.
     */
    public class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * overlayHandler is asked first, then each overlay in order; the first one that consumes
         * the tap ends the loop.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!initialized) {
                return false;
            }
            if (overlayHandler != null) {
                if (overlayHandler.onMapTouch(e, null)) {
                    MapFragmentBase.mapPanState = 0;
                    panX = 0;
                    panY = 0;
                    mapEngine.setPanOffset(panX, panY);
                    return true;
                }
            }
            for (BaseOverlay layer : SynoVia.mapFragment.overlays) {
                // Once the pan state is non-zero, no overlay is offered the tap.
                if (MapFragmentBase.mapPanState == 0) {
                    if (layer.onTouch(e, SynoVia.mapFragment)) {
                        MapFragmentBase.mapPanState = 0;
                        panX = 0;
                        panY = 0;
                        getProjection().setPanOffset(panX, panY);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Only overlayHandler is offered the scroll; without it the scroll is left unhandled.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (overlayHandler != null) {
                if (overlayHandler.onMapTouch(e2, null)) {
                    MapFragmentBase.mapPanState = 0;
                    panX = 0;
                    panY = 0;
                    mapEngine.setPanOffset(panX, panY);
                    return true;
                }
            }
            return false;
        }

        /**
         * Ignored while input is locked or when the map mode is not 0. The touch is turned into a
         * screen position: with scaleX and scaleY both 1, factor is 2 and px = w/2 - w/2 + x = x.
         * The rotation by 0 degrees leaves the offset from the centre unchanged.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (SynoVia.mapFragment.inputLocked) {
                return;
            }
            if (MapFragmentBase.getMapMode() != 0) {
                return;
            }
            // ignore the press if the finger has moved too far from the touch start
            if ((Math.abs(touchStart - e.getX()) > 6) || (Math.abs(savedZoom - e.getY()) > 6)) {
                return;
            }

            int screenCenterX = viewWidth / 2;
            int screenCenterY = viewHeight / 2;
            float factor = scaleX * 2.0f * scaleY;
            float px = screenCenterX - viewWidth / factor;
            px += e.getX() / scaleX / scaleY;
            float py = screenCenterY - viewHeight / factor;
            py += e.getY() / scaleX / scaleY;

            px = px - screenCenterX;
            py = py - screenCenterY;
            double dx = Math.cos(Math.toRadians(0.0)) * px + Math.sin(Math.toRadians(0.0)) * py;
            double dy = -Math.sin(Math.toRadians(0.0)) * px + Math.cos(Math.toRadians(0.0)) * py;
            px = (float) (screenCenterX + dx);
            py = (float) (screenCenterY + dy);

            // The projection's E6 result is divided back into degrees for the popup.
            GeoPoint point = getProjection().screenToLatLon(px, py);
            double lat = point.latitudeE6;
            lat /= (double) 1000000;
            double lon = point.longitudeE6;
            lon /= (double) 1000000;
            SynoVia.mapFragment.showLongPressPopup(lat, lon);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }

    /**
     * Appends the unit name to the localised depth_unit text for values 0, 1 and 2. Any other
     * value keeps the previous label, which onViewCreated first clears to empty.
     */
    public void updateDepthUnitLabel(int depth) {
        switch(depth)
        {
            case 0: // meter
                depthUnitLabel= SynoVia.getAppContext().getResources().getText(R.string.depth_unit)+" Meter";
                break;
            case 1: // feet
                depthUnitLabel=SynoVia.getAppContext().getResources().getText(R.string.depth_unit)+" Feet";
                break;
            case 2: // fathoms
                depthUnitLabel=SynoVia.getAppContext().getResources().getText(R.string.depth_unit)+" Fathom";
                break;
            }
    }

    /**
     * Returns null while the child map fragment is missing; most callers check for this before
     * using the view.
     */
    public NMSMapView getMapView() {
        if (mapFragment == null) {
            return null;
        } else {
            return mapFragment.getMapView();
        }
    }

    @Override
    public String getMapName() {
        return "Brinotor";
    }

    /**
     * Creates the centre coordinate and the projection before any view exists, so that
     * setMapCenterE6 has both; the projection starts at the zoomLevel of this moment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        center = new NMSLocationCoordinate2D(0, 0, 10);
        mapEngine = new NativeMapProjection(zoomLevel);
        zoomCounter = 1;
    }

    /**
     * The layout listener is removed only on API level 16 and above, where
     * removeOnGlobalLayoutListener exists. The old map view is saved and released before the
     * reference is cleared.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if ((getMapView() != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {
            getMapView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (mapView != null) {
            mapView.savePrefsAndRelease();
        }
        mapView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
