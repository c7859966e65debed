package de.dortetia.synovia.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.dock.DockView;
import app.dock.MapOverlayView;
import app.export.AbstractMapOverlay;
import app.export.AddWaypointOverlay2;
import app.export.AreaEditor;
import app.export.CalibrationOverlay;
import app.export.DownloadOverlay;
import app.export.GribOverlay;
import app.export.MapDownloadOverlay;
import app.export.NotesOverlay;
import app.export.RouteEditView;
import app.export.RouteEditor;
import app.export.RouteOverlay2;
import app.export.SearchOverlay;
import app.export.TideCurrentOverlay;
import app.export.TransparencyOverlay;
import app.export.WeatherOverlay;
import app.geo.GeoBounds2;
import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.gps.TargetRegistry;
import app.overlay.AisOverlay;
import app.overlay.BaseOverlay;
import app.overlay.MapSelectorView;
import app.overlay.MarkerOverlay;
import app.overlay.NvMarkerOverlay;
import app.overlay.OverlayView;
import app.overlay.PluginDataOverlay;
import app.overlay.PointerOverlay;
import app.overlay.PointerOverlay2;
import app.overlay.RouteOverlay;
import app.overlay.TrackOverlay;
import app.overlay.TrafficOverlay;
import app.overlay.WaypointLabelOverlay;
import app.overlay.WaypointOverlay;
import app.overlay.WindCloudOverlay;
import app.overlay.WindOverlay;
import app.settings.AppSettings;
import app.track.AircraftInfo;
import app.track.AisManager;
import app.track.ExtendedLocation;
import app.track.MapManager;
import app.track.NvDataManager;
import app.track.PointInfo;
import app.track.SailtimerData;
import app.track.TrackManager;
import app.track.TrackingHub;
import app.track.TrafficTarget;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui.MapMenuClickListener;
import app.ui.IntPrefSaver;
import app.ui.NoticeDialog;
import app.ui.OpenPrefsClickListener;
import app.ui.ToggleDialogClickListener;
import app.ui.WaypointClickListener;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.views.CompassButton;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;
import geo.projection.Projection;
import track.AisTarget;

/**
 * The map screen: shows the map of the chosen map source with its overlays, keeps the map centre,
 * zoom and follow mode, opens the editors that work on the map (waypoints, routes, areas,
 * calibration, downloads, notes, search, weather) and shows the dialogs of tapped map objects.
 * MapFragmentOsm draws the map itself through {@link MapView}; BrinotorMapFragment through the
 * Brinotor chart view.
 */
public class MapFragmentBase extends Fragment implements WaypointOverlay.WaypointListener<Waypoint>,
        RouteOverlay.Listener<Long>, TrafficOverlay.Listener<AisTarget>, PluginDataOverlay.Callback<Waypoint>,
        TrackOverlay.Callback<Long>, WindCloudOverlay.Provider<Long> {

    /** The OSM map view, null under the Brinotor fragment. */
    public static MapView mapView;
    /** The view that draws the map: the OSM map view or the fragment's root. */
    public static View currentMapView;
    public static ViewGroup containerView;
    /** The editor that works on the map, null when none is open. */
    public static AbstractMapOverlay mapContainer;
    public static MapOverlayView markerLayer;
    public static OverlayView overlayLayer;
    public static PointerOverlay positionOverlay;
    public static WaypointLabelOverlay waypointOverlay;
    public static PluginDataOverlay routeOverlay;
    public static Context context;
    public static Activity activity;
    public static Activity hostActivity;

    public static int mapLatE6, mapLonE6;
    public static GeoPoint centerPoint = new GeoPoint(0, 0);
    public static GeoPoint anchorPoint = new GeoPoint(0, 0);
    public static GeoPoint targetPoint = new GeoPoint(0, 0);
    public static GeoPoint pivotPoint = new GeoPoint(0, 0);
    public static double selectedLat, selectedLon;

    /** 0 idle, 1 panning, 2 scaling. */
    public static int mapPanState;
    /**
     * What the map follows: 0 position, 1 active track, 2 active route, 3 the map once, 5 current
     * waypoint, 6 pending waypoint, 7 nothing (the user's centre), 8 overview, 9 position looking
     * ahead, 10 recorded track, 11 selected target.
     */
    public static int viewMode;
    /** The editor mode: 0 none, see setMapContainerMode. */
    public static int mapMode;
    /** 0 north up, 1 bearing up, 2 course up, 3 free rotation. */
    public static int compassMode;
    public static float rotationAngle;
    public static boolean inputLocked, touchLocked, useHeading, showWeatherData = true;
    public static boolean dialogShowing, waypointDialogShown, tideDialogShown;
    public static int distanceUnit, bearingUnit, windType, windSource, savedMapMode;
    public static String pendingText;

    public ArrayList<BaseOverlay> overlays = new ArrayList<>();
    public int zoomLevel = 10;
    public int zoomCounter;
    public int savedZoom;
    public int dockMode;
    public boolean initialized, ready, waypointRouting;
    public String nvCachePath;
    public CompassButton compassButton;
    /** Draws the waypoints of WaypointManager, whose list is replaced when they are loaded again. */
    public WaypointOverlay<Waypoint> waypointsOverlay;
    /** Draws the aircraft of TrackingHub, whose map exists once its feed started. */
    public AisOverlay<AircraftInfo> aircraftOverlay;
    public ImageView modeIcon;

    /** Icons of the follow button: following the position, not following. */
    public static final int[] MODE_ICONS = {R.drawable.center_position, R.drawable.center_free};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        hostActivity = activity;
        context = activity.getApplicationContext();
        mapLatE6 = (int) (AppSettings.getLastLatD(context) * 1e6);
        mapLonE6 = (int) (AppSettings.getLastLonD(context) * 1e6);
        centerPoint = new GeoPoint(mapLatE6, mapLonE6);
        viewMode = AppSettings.getViewMode(context);
        zoomLevel = AppSettings.getZoomLevel(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Creates the overlays and the views on the map: editor layer, compass and follow buttons. */
    public void initMapViews(ViewGroup container) {
        containerView = container;
        currentMapView = mapView != null ? mapView : container;
        Context ctx = container.getContext();
        if (overlays.isEmpty()) createOverlays(ctx);
        for (BaseOverlay overlay : overlays) {
            if (overlay.getParent() != null) ((ViewGroup) overlay.getParent()).removeView(overlay);
            // Without the OSM view each overlay is a view of its own above the map.
            if (mapView == null) container.addView(overlay, new ViewGroup.LayoutParams(-1, -1));
        }
        markerLayer = new MapOverlayView(ctx);
        markerLayer.setMapContainer(mapContainer);
        container.addView(markerLayer, new ViewGroup.LayoutParams(-1, -1));
        int size = (int) (48 * ctx.getResources().getDisplayMetrics().density);
        compassButton = new CompassButton(ctx, null);
        compassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The compass button steps through north up, bearing up, course up and free rotation.
                compassMode = (compassMode + 1) % 4;
                if (compassMode == 0) rotationAngle = 0;
                refreshCompass();
                refreshMap();
            }
        });
        RelativeLayout.LayoutParams compassParams = new RelativeLayout.LayoutParams(size, size);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        container.addView(compassButton, compassParams);
        modeIcon = new ImageView(ctx);
        modeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to following the position.
                setViewMode(0);
                setModeIcon(0);
                refreshMap();
            }
        });
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(size, size);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.addView(modeIcon, iconParams);
        setModeIcon(viewMode);
        readPreferences();
        initialized = true;
    }

    public void createOverlays(Context ctx) {
        overlayLayer = new OverlayView(ctx);
        // The overlay map's tiles start where the map stands.
        overlayLayer.setLocation(getMapCenter());
        overlayLayer.setOverlaySelection(MapManager.overlayIndex);
        overlays.add(overlayLayer);
        overlays.add(new TrackOverlay(ctx, 2, this));
        overlays.add(new RouteOverlay(ctx, 0, this));
        overlays.add(new RouteOverlay(ctx, 1, this));
        overlays.add(new WindCloudOverlay(ctx, this));
        overlays.add(new WindOverlay(ctx, new WindClickListener(this)));
        waypointsOverlay = new WaypointOverlay<Waypoint>(ctx, WaypointManager.waypoints != null ? WaypointManager.waypoints : new CopyOnWriteArrayList<Waypoint>(), this);
        overlays.add(waypointsOverlay);
        waypointOverlay = new WaypointLabelOverlay(ctx, new SelectionHandler(this));
        overlays.add(waypointOverlay);
        overlays.add(new MarkerOverlay<PointInfo>(ctx, MapManager.listeners, new GeoObjectClickListener(this)));
        overlays.add(new NvMarkerOverlay<SailtimerData>(ctx, NvDataManager.items, new NvDataClickListener(this)));
        routeOverlay = new PluginDataOverlay<AisTarget>(ctx, this);
        overlays.add(routeOverlay);
        overlays.add(new TrafficOverlay<AisTarget>(ctx, AisManager.targets, this));
        aircraftOverlay = new AisOverlay<AircraftInfo>(ctx, TrackingHub.targets, new MapFragmentListener(this));
        overlays.add(aircraftOverlay);
        positionOverlay = new PointerOverlay(ctx);
        overlays.add(positionOverlay);
        overlays.add(new PointerOverlay2(ctx));
        overlays.add(new MapSelectorView(ctx, new MapSelectorListener(this)));
    }

    /** Reads the units, the follow mode and the overlays' settings. */
    public void readPreferences() {
        Context ctx = context != null ? context : SynoVia.getAppContext();
        distanceUnit = GPSPrefs.getDistFormat(ctx);
        bearingUnit = GPSPrefs.getAreaFormat(ctx);
        windType = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("windtype", 0);
        useHeading = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("useheading", false);
        for (BaseOverlay overlay : overlays) overlay.getPrefs();
        if (containerView != null) containerView.setKeepScreenOn(AppSettings.isKeepLight(ctx) || waypointDialogShown);
    }

    // ---------------------------------------------------------------- centre and zoom

    public Projection getProjection() {
        return mapView != null ? mapView.getProjection() : null;
    }

    public Point getScreenCoords() {
        View v = currentMapView;
        return v == null ? new Point(0, 0) : new Point(v.getWidth(), v.getHeight());
    }

    public Point getViewCenter() {
        Point p = getScreenCoords();
        return new Point(p.x / 2, p.y / 2);
    }

    public int getZoomScale() {
        return zoomLevel;
    }

    public float getScale() {
        Projection p = getProjection();
        return p == null ? 1f : p.getScale();
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(mapLatE6, mapLonE6);
    }

    public GeoPoint getCenterPoint() {
        return centerPoint;
    }

    public static ExtendedLocation getMapCenterLocation() {
        ExtendedLocation loc = new ExtendedLocation("map");
        loc.setLatitude(mapLatE6 / 1e6);
        loc.setLongitude(mapLonE6 / 1e6);
        return loc;
    }

    /** The last known position of the ship. */
    public static Location getLastLocation() {
        return SynoVia.getNavData();
    }

    /** The part of the world that the map shows. */
    public GeoBounds2 getViewBounds() {
        Projection p = getProjection();
        return p == null ? new GeoBounds2() : p.computeBounds().toCoords(null);
    }

    public void setMapCenterE6(int latE6, int lonE6) {
        mapLatE6 = latE6;
        mapLonE6 = lonE6;
        centerPoint.latitudeE6 = latE6;
        centerPoint.longitudeE6 = lonE6;
        if (mapView != null) mapView.setCenter(latE6, lonE6, zoomLevel);
        if (mapPanState != 0) DockView.updatePosition(centerPoint);
    }

    public void setMapCenterPoint(GeoPoint point) {
        setMapCenterE6(point.latitudeE6, point.longitudeE6);
    }

    public void moveMapTo(double lat, double lon) {
        setMapCenterE6((int) (lat * 1e6), (int) (lon * 1e6));
    }

    public void centerOn(double lat, double lon) {
        setViewMode(7);
        setModeIcon(7);
        moveMapTo(lat, lon);
    }

    /** Sets the zoom level within the map's limits and returns the level that is set. */
    public int setZoomLevel(int level) {
        int min = Math.max(1, AppSettings.getZoomLevelLimit(SynoVia.getAppContext()));
        zoomLevel = Math.max(min, Math.min(level, 21));
        zoomCounter++;
        if (mapView != null) mapView.setCenter(mapLatE6, mapLonE6, zoomLevel);
        for (BaseOverlay overlay : overlays) overlay.setOffset(zoomLevel);
        IntPrefSaver.saveInt(SynoVia.getAppContext(), "zoomlevel", zoomLevel);
        return zoomLevel;
    }

    public void moveUp() {
        setZoomLevel(zoomLevel + 1);
    }

    public void moveDown() {
        setZoomLevel(zoomLevel - 1);
    }

    /**
     * Moves the map centre by a typed distance (in the distance unit) and bearing: from the
     * position in mode 2, from the current waypoint in mode 3.
     */
    public void moveToTypedCoordinates(String distance, String bearing, boolean googleKeyboard) {
        double dist, brg;
        try {
            dist = Double.parseDouble(distance.trim().replace(',', '.'));
            brg = Double.parseDouble(bearing.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return;
        }
        double km = distanceUnit == 0 ? dist * 1.852 : distanceUnit == 1 ? dist * 1.852 / 1.153296464 : dist;
        Location from = SynoVia.getNavData();
        double lat = from.getLatitude(), lon = from.getLongitude();
        if (mapMode == 3 && WaypointManager.currentWpt != null) {
            lat = WaypointManager.currentWpt.latitude;
            lon = WaypointManager.currentWpt.longitude;
        }
        double[] to = destination(lat, lon, brg, km * 1000);
        setViewMode(7);
        moveMapTo(to[0], to[1]);
        refreshMap();
    }

    /** The point that lies the given metres away in the given bearing, on a sphere. */
    public static double[] destination(double lat, double lon, double bearing, double meters) {
        double d = meters / 6371000.0, b = Math.toRadians(bearing);
        double la = Math.toRadians(lat), lo = Math.toRadians(lon);
        double la2 = Math.asin(Math.sin(la) * Math.cos(d) + Math.cos(la) * Math.sin(d) * Math.cos(b));
        double lo2 = lo + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(la), Math.cos(d) - Math.sin(la) * Math.sin(la2));
        return new double[]{Math.toDegrees(la2), (Math.toDegrees(lo2) + 540) % 360 - 180};
    }

    /** Moves the centre to what the view mode follows; false while the map is not shown. */
    public boolean updateCameraForMode() {
        if (!SynoVia.resumed) return false;
        Location nav = SynoVia.getNavData();
        switch (viewMode) {
            case 0:
            case 1:
            case 2:
            case 9:
                // The recorded track and the followed route end at the position, so all follow it.
                if (nav != null) {
                    double lat = nav.getLatitude(), lon = nav.getLongitude();
                    // Ahead along the course while moving: the position sits off the centre.
                    if ((tideDialogShown || viewMode == 9) && nav.getSpeed() > 0.3) {
                        double[] ahead = destination(lat, lon, nav.getBearing(), metersAcross() / 4);
                        lat = ahead[0];
                        lon = ahead[1];
                    }
                    moveMapTo(lat, lon);
                }
                break;
            case 3:
                if (MapManager.currentMap != null)
                    moveMapTo((MapManager.currentMap.minLat + MapManager.currentMap.maxLat) / 2,
                            (MapManager.currentMap.minLon + MapManager.currentMap.maxLon) / 2);
                viewMode = 7;
                break;
            case 5:
                if (WaypointManager.currentWpt != null) moveMapTo(WaypointManager.currentWpt.latitude, WaypointManager.currentWpt.longitude);
                break;
            case 6:
                if (WaypointManager.getPendingWaypoint() != null) setMapCenterPoint(WaypointManager.getPendingWaypoint().geoPoint);
                break;
            case 11:
                if (TargetRegistry.selectedTarget != null) {
                    AisTarget ship = AisManager.getTarget(TargetRegistry.selectedTarget.label);
                    if (ship != null) moveMapTo(ship.latitude, ship.longitude);
                    AircraftInfo plane = TrackingHub.findTarget(TargetRegistry.selectedTarget.label);
                    if (plane != null) moveMapTo(plane.latitude, plane.longitude);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** Metres that the map's width covers. */
    public double metersAcross() {
        Projection p = getProjection();
        Point size = getScreenCoords();
        if (p == null || size.x == 0) return 1000;
        GeoPoint a = p.screenToLatLon(0, size.y / 2f);
        GeoPoint b = p.screenToLatLon(size.x, size.y / 2f);
        return a.distanceTo(b);
    }

    // ---------------------------------------------------------------- modes

    public static int getMapMode() {
        return mapMode;
    }

    public static void setMapModeState(int mode) {
        mapMode = mode;
    }

    public static int getCenterType() {
        return viewMode;
    }

    public static int getCenterMode() {
        return viewMode;
    }

    public static void setViewMode(int mode) {
        viewMode = mode;
    }

    public static void setCenterType(int mode) {
        viewMode = mode;
    }

    public static void setCentreType(int mode) {
        viewMode = mode;
    }

    public static void setPanelMode(int mode) {
        viewMode = mode;
    }

    /** Centres the map once on what the mode follows, e.g. 11 the selected target. */
    public static void setInfoMode(int mode) {
        viewMode = mode;
        if (SynoVia.mapFragment != null) SynoVia.mapFragment.updateCameraForMode();
    }

    /** Shows in the follow button whether the map follows the position. */
    public static void setModeIcon(int mode) {
        MapFragmentBase f = SynoVia.mapFragment;
        if (f != null && f.modeIcon != null) f.modeIcon.setImageResource(MODE_ICONS[mode == 0 ? 0 : 1]);
    }

    public void setExtraPositionVisible(boolean visible) {
        int v = visible ? View.VISIBLE : View.GONE;
        if (compassButton != null) compassButton.setVisibility(v);
        if (modeIcon != null) modeIcon.setVisibility(v);
    }

    /** The dock mode changed: the map takes its settings and redraws. */
    public void applyMapMode(int mode) {
        dockMode = mode;
        readPreferences();
        refreshMap();
    }

    /** Shows the offline map with the given id. */
    public void applyMapSelection(long mapId) {
        MapManager.setCurrentMapId(mapId);
        PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit().putLong("offlinemapid", mapId).apply();
        if (mapView != null) mapView.switchMapSource(zoomLevel, mapId, 0);
        refreshMap();
    }

    /** Shows the online tiles of the tile source with the given index, -1 the first one. */
    public void applyOfflineSelection(int index) {
        MapManager.tileSource = MapManager.getTileSource(index);
        PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit().putLong("offlinemapid", -1).apply();
        if (mapView != null) mapView.switchMapSource(zoomLevel, -1, 1);
        refreshMap();
    }

    /** Going to a waypoint: the map follows the position. */
    public void activateGpsNavigation() {
        setViewMode(0);
        setModeIcon(0);
        refreshMap();
    }

    public String getMapName() {
        return MapManager.currentMap != null ? MapManager.currentMap.label : MapManager.getTileSourceOrDefault().getSourceName();
    }

    public String getMapCredits() {
        if (MapManager.currentMap != null) return "";
        String credits = MapManager.getTileSourceOrDefault().getAttribution();
        return credits == null ? "" : credits;
    }

    /** The depth unit of the chart, "" for maps without depths. */
    public String getDepthUnit2() {
        return MapManager.mapLayer != null ? MapManager.mapLayer.depthSuffix : "";
    }

    /**
     * Opens the editor for a mode on the map, or closes it with 0: 1 to 4 a waypoint, 7 the overlay
     * map's transparency, 8 a new route or line, 9 edit the shown route, 10 show the route, 11 edit
     * the shown area, 12 show the area, 13 calibrate a map, 14 download a plugin's map, 15 download
     * tiles, 16 search, 17 GRIB wind, 18 weather, 19 OSM notes and Overpass objects, 20 tides.
     */
    public void setMapContainerMode(int mode) {
        if (mapContainer != null) {
            mapContainer.setVisibility(View.INVISIBLE);
            if (containerView != null) containerView.removeView(mapContainer);
            mapContainer = null;
        }
        mapMode = mode;
        Context ctx = getActivity() != null ? getActivity() : SynoVia.getAppContext();
        ViewGroup parent = containerView;
        if (parent != null) {
            switch (mode) {
                case 1: case 2: case 3: case 4: mapContainer = new AddWaypointOverlay2(ctx, this, parent); break;
                case 7: mapContainer = new TransparencyOverlay(ctx, this, parent); break;
                case 8: mapContainer = new RouteEditView(ctx, this, parent); break;
                case 9: mapContainer = new RouteEditor(ctx, this, parent); break;
                case 10: mapContainer = new app.export.RouteOverlay(ctx, this, parent); break;
                case 11: mapContainer = new AreaEditor(ctx, this, parent); break;
                case 12: mapContainer = new RouteOverlay2(ctx, this, parent); break;
                case 13: mapContainer = new CalibrationOverlay(ctx, this, parent); break;
                case 14: mapContainer = new DownloadOverlay(ctx, this, parent); break;
                case 15: mapContainer = new MapDownloadOverlay(ctx, this, parent); break;
                case 16: mapContainer = new SearchOverlay(ctx, this, parent); break;
                case 17: mapContainer = new GribOverlay(ctx, parent); break;
                case 18: mapContainer = new WeatherOverlay(ctx, this, parent); break;
                case 19: mapContainer = new NotesOverlay(ctx, this, parent); break;
                case 20: mapContainer = new TideCurrentOverlay(ctx, this, parent); break;
                default: mapMode = 0; break;
            }
        }
        if (mapContainer != null) mapContainer.setMode(mode);
        if (markerLayer != null) markerLayer.setMapContainer(mapContainer);
        // A closed editor may have changed the overlays' settings (the transparency panel).
        if (mode == 0) readPreferences();
        updateButtons();
        refreshMap();
    }

    /** The map's own buttons hide while an editor is open. */
    public void updateButtons() {
        setExtraPositionVisible(mapContainer == null && !SynoVia.fullScreen);
    }

    // ---------------------------------------------------------------- refresh

    /** Moves the map to what it follows and redraws the map, the editor and the overlays. */
    public static void refreshMap() {
        MapFragmentBase f = SynoVia.mapFragment;
        if (f != null && f.waypointsOverlay != null && WaypointManager.waypoints != null) f.waypointsOverlay.waypoints = WaypointManager.waypoints;
        if (f != null && f.aircraftOverlay != null && TrackingHub.targets != null) f.aircraftOverlay._targets = TrackingHub.targets;
        if (f != null && mapPanState == 0) f.updateCameraForMode();
        if (mapContainer != null) mapContainer.updateReadout();
        if (currentMapView != null) currentMapView.invalidate();
        if (markerLayer != null) markerLayer.invalidate();
        if (f != null && mapView == null) for (BaseOverlay overlay : f.overlays) overlay.invalidate();
    }

    /** Data of a layer changed (3 waypoints, 7 routes, 8 areas, 11 tracks): reload and redraw. */
    public static void refreshLayer(int layer) {
        MapFragmentBase f = SynoVia.mapFragment;
        if (f != null) for (BaseOverlay overlay : f.overlays) {
            overlay.reset();
            overlay.getPrefs();
        }
        refreshMap();
    }

    /** The position changed: the position and anchor markers follow. */
    public static void refreshLocationOverlays() {
        MapFragmentBase f = SynoVia.mapFragment;
        if (f == null) return;
        Location nav = SynoVia.getNavData();
        for (BaseOverlay overlay : f.overlays) {
            if (overlay instanceof PointerOverlay2 && nav != null) ((PointerOverlay2) overlay).setLocation(new GeoPoint(nav.getLatitude(), nav.getLongitude()));
        }
        refreshMap();
    }

    public static void refreshCompass() {
        MapFragmentBase f = SynoVia.mapFragment;
        if (f == null) return;
        Location nav = SynoVia.getNavData();
        if (nav != null && compassMode == 1) rotationAngle = nav.getBearing();
        if (compassMode == 0) rotationAngle = 0;
        if (f.compassButton != null) f.compassButton.invalidate();
    }

    public static void resetRotation() {
        if (compassMode != 3) rotationAngle = 0;
        refreshCompass();
    }

    /** The anchor marker: at the anchor waypoint, or at the position. */
    public static void updateBoatLocation(boolean fromWaypoint) {
        if (positionOverlay == null) return;
        if (fromWaypoint && WaypointManager.currentWpt != null)
            positionOverlay.setLocation(new GeoPoint(WaypointManager.currentWpt.latitude, WaypointManager.currentWpt.longitude));
        else if (SynoVia.getNavData() != null)
            positionOverlay.setLocation(new GeoPoint(SynoVia.getNavData().getLatitude(), SynoVia.getNavData().getLongitude()));
        refreshMap();
    }

    // ---------------------------------------------------------------- taps

    /** A tap on the map: the overlays from the top down get it until one takes it. */
    public boolean dispatchTap(MotionEvent e) {
        if (inputLocked) return false;
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouch(e, this)) {
                refreshMap();
                return true;
            }
        }
        return false;
    }

    /** The menu of a long press on the map, for the pressed position. */
    public void showLongPressPopup(double lat, double lon) {
        if (getActivity() == null) return;
        selectedLat = lat;
        selectedLon = lon;
        final String[] items = getResources().getStringArray(R.array.map_popup_entries);
        new AlertDialog.Builder(getActivity()).setTitle(GeoFormat.formatDecimalDegrees(lat) + " " + GeoFormat.formatDecimalDegrees(lon))
                .setItems(items, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface d, int which) {
                        // The first six entries are MapMenuClickListener's; the others open tools on the map.
                        if (which < 6) {
                            new MapMenuClickListener(MapFragmentBase.this).onClick(d, which);
                            return;
                        }
                        d.dismiss();
                        setViewMode(7);
                        moveMapTo(selectedLat, selectedLon);
                        setMapContainerMode(which == 6 ? 16 : which == 7 ? 19 : 18);
                    }
                }).setNegativeButton(R.string.cancel, new app.ui.DismissDialogClickListener(this)).show();
    }

    @Override
    public boolean selectWaypoint(int index, Waypoint wp) {
        showWaypointDialog(index, wp);
        return true;
    }

    @Override
    public boolean onTrackSelected(long id) {
        // A tapped route opens the route panel.
        SynoVia.forwardToMap(10);
        return true;
    }

    @Override
    public boolean onPinSelected(List<RouteOverlay.Pin> pins, int pos) {
        RouteOverlay.Pin pin = pins.get(pos);
        showInfoDialog(pin.label, GeoFormat.formatDecimalDegrees(pin.latitude) + " " + GeoFormat.formatDecimalDegrees(pin.longitude));
        return true;
    }

    @Override
    public boolean onWaypointSelected(String name, String text) {
        showInfoDialog(name, text);
        return true;
    }

    public void showInfoDialog(String title, String html) {
        if (getActivity() == null) return;
        TextView text = new TextView(getActivity());
        text.setPadding(20, 10, 20, 10);
        text.setText(Html.fromHtml(html == null ? "" : html));
        new AlertDialog.Builder(getActivity()).setTitle(title).setView(text).setPositiveButton(android.R.string.ok, null).show();
    }

    /** The dialog of a tapped waypoint: position, distance, go to, delete. */
    public void showWaypointDialog(final int position, final Waypoint w) {
        if (w == null || getActivity() == null) return;
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_map_waypoint, null);
        ((TextView) layout.findViewById(R.id.nvname)).setText(w.name);
        double distance = TrackManager.distanceFromLocation(SynoVia.getNavData(), w.toTrackPoint()) / 1000.0;
        double bearing = TrackManager.bearingFromLocation(SynoVia.getNavData(), w.toTrackPoint());
        ((TextView) layout.findViewById(R.id.text)).setText(Html.fromHtml(w.description + "<br/>"
                + GeoFormat.formatDecimalDegrees(w.latitude) + " " + GeoFormat.formatDecimalDegrees(w.longitude) + "<br/>"
                + getString(R.string.wpt_dialog_dist) + ": " + GeoFormat.formatDistanceWithUnit(distance, distanceUnit) + "<br/>"
                + getString(R.string.wpt_dialog_bearing) + ": " + GeoFormat.formatBearingWithDegree(bearing)));
        layout.findViewById(R.id.wptgoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                WaypointManager.currentWpt = w;
                SynoVia.setTrackingMode(SynoVia.gotoState == 2 ? 0 : 2);
            }
        });
        layout.findViewById(R.id.delete).setOnClickListener(new DeleteClickListener(this, dialog, position, w));
        layout.findViewById(R.id.cancel).setOnClickListener(new app.ui.ButtonDismissListener(this, dialog));
        dialog.setContentView(layout);
        dialog.show();
    }

    /** The dialog of an AIS ship: its data, go to it, AIS settings, alarm on or off. */
    public static void showTargetInfo(AisTarget target, Rect anchor) {
        Activity a = activity;
        if (target == null || a == null) return;
        NoticeDialog dialog = new NoticeDialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = LayoutInflater.from(a).inflate(R.layout.dialog_ais_target, null);
        NoticeDialog.titleView = layout.findViewById(R.id.nvname);
        NoticeDialog.bodyView = layout.findViewById(R.id.text);
        NoticeDialog.notice = target;
        NoticeDialog.titleView.setText(target.prefixText.length() > 0 ? target.prefixText : target.mmsi);
        NoticeDialog.bodyView.setText(Html.fromHtml(target.toString()));
        layout.findViewById(R.id.wptgoto).setOnClickListener(new WaypointClickListener(target));
        layout.findViewById(R.id.settings).setOnClickListener(new OpenPrefsClickListener(a));
        layout.findViewById(R.id.alarm).setOnClickListener(new ToggleDialogClickListener());
        dialog.setContentView(layout);
        NoticeDialog.instance = dialog;
        dialog.show();
    }

    public static void showAisTarget(AisTarget target, Rect anchor) {
        showTargetInfo(target, anchor);
    }

    /** The dialog of an aircraft. */
    public static void showNavInfoDialog(AircraftInfo aircraft) {
        if (aircraft == null || activity == null) return;
        new AlertDialog.Builder(activity).setTitle(aircraft.flight.length() > 0 ? aircraft.flight : aircraft.icao)
                .setMessage(aircraft.toString()).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showTrafficTarget(TrafficTarget target) {
        if (target == null) return;
        AircraftInfo aircraft = TrackingHub.findTarget(target.label);
        if (aircraft != null) showNavInfoDialog(aircraft);
        else if (activity != null)
            new AlertDialog.Builder(activity).setTitle(target.label).setMessage(target.toString()).setPositiveButton(android.R.string.ok, null).show();
    }

    /** Info of a tapped geo object (OSM note, Overpass object, chart object). */
    public void loadGeoObjectInfo(PointInfo info) {
        StringBuilder text = new StringBuilder();
        for (String line : info.lines) text.append(line).append("<br/>");
        showInfoDialog(info.toString(), text.toString());
    }

    /** The notes and objects that a query found, as HTML text. */
    public void onNotesReceived(Uri source, String html) {
        if (html == null || html.length() == 0) {
            if (getActivity() != null) Toast.makeText(getActivity(), R.string.nothing_found, Toast.LENGTH_SHORT).show();
            return;
        }
        showInfoDialog(getString(R.string.osm_notes), html);
    }

    /** The wind of the GRIB files on the map, from the weather dialog's wind button. */
    public void showWindDialog() {
        setMapContainerMode(17);
    }

    /** The wind of the external sensor. */
    public void showSensorWind() {
        Location nav = SynoVia.getNavData();
        if (getActivity() == null || nav == null) return;
        Bundle extras = nav.getExtras();
        String text = extras == null ? "" : getString(R.string.wind_direction) + ": " + GeoFormat.formatBearingWithDegree(extras.getDouble("winddir"))
                + "<br/>" + getString(R.string.wind_speed) + ": " + GeoFormat.formatWindSpeed(extras.getDouble("windspeed"), 0);
        showInfoDialog(getString(R.string.wind_sensor), text);
    }

    @Override
    public void onResume() {
        super.onResume();
        readPreferences();
        refreshMap();
    }

    @Override
    public void onDestroyView() {
        if (mapContainer != null && containerView != null) containerView.removeView(mapContainer);
        mapContainer = null;
        initialized = false;
        super.onDestroyView();
    }

    // ---------------------------------------------------------------- listeners of the overlays

    /** Taps on aircraft. */
    public static class MapFragmentListener implements AisOverlay.TargetListener<AircraftInfo> {
        public final MapFragmentBase fragment;

        public MapFragmentListener(MapFragmentBase fragment) {
            this.fragment = fragment;
        }
    }

    /** Taps on the current waypoint's label. */
    public static class SelectionHandler implements WaypointLabelOverlay.SelectionListener {
        public final MapFragmentBase mapFragment;

        public SelectionHandler(MapFragmentBase mapFragment) {
            this.mapFragment = mapFragment;
        }
    }

    /** Taps on chart data markers. */
    public static class NvDataClickListener implements NvMarkerOverlay.NvClickListener<SailtimerData> {
        public final MapFragmentBase fragment;

        public NvDataClickListener(MapFragmentBase fragment) {
            this.fragment = fragment;
        }
    }

    /** Taps on geo objects. */
    public static class GeoObjectClickListener implements MarkerOverlay.MarkerClickListener<PointInfo> {
        public final MapFragmentBase fragment;

        public GeoObjectClickListener(MapFragmentBase fragment) {
            this.fragment = fragment;
        }
    }

    /** Taps on wind arrows. */
    public static class WindClickListener implements WindOverlay.ValueListener<Long> {
        public final MapFragmentBase fragment;

        public WindClickListener(MapFragmentBase fragment) {
            this.fragment = fragment;
        }
    }

    /** Choices in the strip of maps at the centre: shows the chosen map. */
    public static class MapSelectorListener implements MapSelectorView.SelectionListener<Long> {
        public final MapFragmentBase fragment;

        public MapSelectorListener(MapFragmentBase fragment) {
            this.fragment = fragment;
        }

        public void onHeightSelected(long mapId) {
            if (mapId == -2) fragment.applyOfflineSelection(-1);
            else fragment.applyMapSelection(mapId);
        }
    }

    /** Opens links of chart data pages in the app that handles them. */
    public class NvWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("file:")) return false;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                return false;
            }
            return true;
        }
    }

    /** Message 5 starts going to the pending waypoint that a plugin's object gave. */
    public static class NavigateHandler extends Handler {
        public final Waypoint target;

        public NavigateHandler(Waypoint target) {
            super(Looper.getMainLooper());
            this.target = target;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 5) return;
            Waypoint w = msg.obj instanceof Waypoint ? (Waypoint) msg.obj : target;
            if (w == null) return;
            WaypointManager.setPendingWaypoint(w.name, w.latitude, w.longitude, null);
            WaypointManager.currentWpt = WaypointManager.tempWpt;
            SynoVia.setTrackingMode(2);
        }
    }
}
