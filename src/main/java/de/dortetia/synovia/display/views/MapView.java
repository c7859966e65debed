package de.dortetia.synovia.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.json.JSONObject;

import app.dock.MapLayer;
import app.export.CalibrationOverlay;
import app.geo.GeoPoint;
import app.geo2.TileMath;
import app.map.TileMapView;
import app.map2.OsmPoolMap;
import app.map2.TileLayer;
import app.maptiles.PluginPoolMapProvider;
import app.overlay.BaseOverlay;
import app.settings.AppSettings;
import app.tiles.MapTileLayer;
import app.tiles.TileSource;
import app.track.MapManager;
import app.ui.IntPrefSaver;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.map.direct.DirectMap;
import geo.projection.MapProjection;
import geo.projection.Projection;

/**
 * The map of the OSM map fragment: draws the chosen map source (an offline map of MapManager, or
 * the online tiles of its tile source) and the overlays above it, pans and zooms with the fingers,
 * and hands touches to the editor on the map and taps to the overlays.
 */
public class MapView extends View {
    /** Centre of the map in micro-degrees, shared with the map sources. */
    public static int mapLatE6, mapLonE6;

    public final MapFragmentBase fragment;
    public final MapProjection projection;
    /** The map layer drawn under the overlays. */
    public MapLayer mapSource;
    /** Id of the offline map that mapSource shows, -1 for the online tiles. */
    public long mapSourceId = -1;
    /** The vector map (.map, .multimap) that the offline map opened, null for other maps. */
    public TileLayer packagedMapSource;
    public int zoom;
    /** 0 when not touched, 1 while panning, 2 while pinching. */
    public int touchMode;
    /** 2 while a pinch scales the drawn map, else 0. */
    public int layerMode;
    public float pinchScale = 1f;
    public float lastX, lastY;
    public boolean moved;
    public final GestureDetector gestures;
    public final ScaleGestureDetector pinch;
    public final Handler redrawHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    public MapView(Context context, MapFragmentBase fragment) {
        super(context);
        this.fragment = fragment;
        zoom = AppSettings.getZoomLevel(context);
        projection = new MapProjection(zoom);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return MapView.this.fragment.dispatchTap(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                MapView.this.fragment.moveUp();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (MapFragmentBase.inputLocked || MapFragmentBase.getMapMode() != 0 || moved) return;
                GeoPoint p = projection.screenToLatLon(e.getX(), e.getY());
                MapView.this.fragment.showLongPressPopup(p.getLatitude(), p.getLongitude());
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                pinchScale *= detector.getScaleFactor();
                touchMode = 2;
                layerMode = 2;
                invalidate();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Each doubling of the fingers' distance is one zoom level.
                int steps = (int) Math.round(Math.log(pinchScale) / Math.log(2));
                pinchScale = 1f;
                layerMode = 0;
                MapView.this.fragment.setZoomLevel(zoom + steps);
            }
        });
    }

    /**
     * Opens the map source: the offline map with the given id, or the online tiles of MapManager
     * when the id is -1 or unknown. Mode 1 reopens the source even when it is already open.
     */
    public void switchMapSource(int newZoom, long mapId, int mode) {
        if (newZoom > 0) zoom = newZoom;
        MapManager.setCurrentMapId(mapId);
        long shown = MapManager.currentMap == null ? -1 : mapId;
        if (mode != 1 && mapSource != null && shown == mapSourceId) {
            invalidate();
            return;
        }
        if (mapSource != null) mapSource.load();
        packagedMapSource = null;
        mapSourceId = shown;
        if (MapManager.currentMap == null) {
            mapSource = new MapTileLayer(getContext(), MapManager.getTileSourceOrDefault(), redrawHandler);
        } else if (MapManager.currentMap.source.toLowerCase().matches(".*\\.(bmp|kmz|jpg|png|tiff?|kap|eap|mph)")) {
            // Raster charts and images: DirectMap draws them, as MapManager opens them.
            DirectMap chart = new DirectMap(getContext(), 0, redrawHandler);
            chart.containsFile(MapManager.currentMap.source);
            mapSource = chart;
        } else if (MapManager.currentMap.source.toLowerCase().endsWith(".mapset") && MapManager.currentMap.minZoom == MapManager.currentMap.maxZoom) {
            // A set of images (one zoom): TileMapView draws the image under the centre and its neighbours.
            TileMapView set = new TileMapView(getContext(), 0, redrawHandler);
            set.containsFile(MapManager.currentMap.source);
            mapSource = set;
        } else if (MapManager.currentMap.source.toLowerCase().endsWith(".pkg")) {
            // A map plugin app's maps: the plugin pool asks the app for them over its interface.
            PluginPoolMapProvider plugin = new PluginPoolMapProvider(getContext(), 0, MapManager.indexOfMapId(mapId), zoom, redrawHandler);
            plugin.containsFile(MapManager.currentMap.source);
            mapSource = plugin;
        } else {
            OsmPoolMap offline = new OsmPoolMap(getContext(), 0, MapManager.indexOfMapId(mapId), redrawHandler);
            offline.containsFile(MapManager.currentMap.source);
            String source = MapManager.currentMap.source.toLowerCase();
            if (source.endsWith(".map") || source.endsWith(".multimap")) {
                packagedMapSource = offline.mapSourceManager.getFirstLayer();
            }
            mapSource = offline;
        }
        mapSource.getSampleSize(zoom);
        mapSource.setViewport(new GeoPoint(mapLatE6, mapLonE6));
        invalidate();
    }

    /** The online or offline tile source that the map shows. */
    public TileSource getRenderer() {
        return MapManager.getTileSourceOrDefault();
    }

    public Projection getProjection() {
        return projection;
    }

    public Point getScreenCoords() {
        return new Point(getWidth(), getHeight());
    }

    public Point getViewCenter() {
        return new Point(getWidth() / 2, getHeight() / 2);
    }

    public int getZoomScale() {
        return zoom;
    }

    public void centerOn(double lat, double lon) {
        fragment.moveMapTo(lat, lon);
    }

    /** Sets the centre and zoom of the projection and of the map source. */
    public void setCenter(int latE6, int lonE6, int newZoom) {
        mapLatE6 = latE6;
        mapLonE6 = lonE6;
        zoom = newZoom;
        projection.setViewport(Math.max(getWidth(), 1), Math.max(getHeight(), 1), getWidth(), getHeight(), 256);
        projection.setCenterAndZoom(latE6, lonE6, newZoom);
        invalidate();
    }

    /** Reloads the map source after its style or layout changed. */
    public void refreshOverlay() {
        if (mapSource != null) mapSource.flush();
        for (BaseOverlay overlay : fragment.overlays) overlay.getPrefs();
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    public void closeOverlay() {
        fragment.setMapContainerMode(0);
    }

    /** Text of the vector map's objects at a position, from the map's grid data. */
    public String inspectLocation(double lat, double lon, int atZoom, boolean nameOnly) {
        TileLayer layer = packagedMapSource;
        if (layer == null) return "";
        String json = layer.getGridJson(TileMath.lonToTileIndex(lon, atZoom), TileMath.latToTileIndex(lat, atZoom), atZoom);
        if (json == null || !nameOnly) return json == null ? "" : json;
        try {
            return new JSONObject(json).optString("name", "");
        } catch (Exception e) {
            return "";
        }
    }

    /** Name of the place at a position, or "" when the map names none. */
    public String getLocationName(double lat, double lon, int atZoom, boolean nameOnly) {
        return inspectLocation(lat, lon, atZoom, nameOnly);
    }

    /** Saves centre and zoom and closes the map source. */
    public void savePrefsAndRelease() {
        AppSettings.setLastLatLon(getContext(), mapLatE6 / 1e6, mapLonE6 / 1e6);
        IntPrefSaver.saveInt(getContext(), "zoomlevel", zoom);
        if (mapSource != null) mapSource.load();
        mapSource = null;
        packagedMapSource = null;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mapSource != null) mapSource.setViewport(new GeoPoint(mapLatE6, mapLonE6));
        setCenter(mapLatE6, mapLonE6, zoom);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.rotate(-MapFragmentBase.rotationAngle, getWidth() / 2f, getHeight() / 2f);
        if (pinchScale != 1f) canvas.scale(pinchScale, pinchScale, getWidth() / 2f, getHeight() / 2f);
        if (mapSource != null && MapManager.canShowBaseMap() && AppSettings.isMapVisible(getContext())) {
            mapSource.setBounds(getWidth(), getHeight());
            mapSource.setViewport(new GeoPoint(mapLatE6, mapLonE6));
            mapSource.getSampleSize(zoom);
            mapSource.setCenter(0, 0);
            mapSource.setAlpha(1);
            mapSource.drawTiles(canvas);
        }
        for (BaseOverlay overlay : fragment.overlays) overlay.drawOverlay(canvas, this);
        for (BaseOverlay overlay : fragment.overlays) overlay.drawExtras(canvas, this);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (MapFragmentBase.inputLocked) return false;
        // The editor on the map sees every event first; one it consumes ends any pan.
        if (MapFragmentBase.mapContainer != null && MapFragmentBase.mapContainer.onMapTouch(event, this)) {
            touchMode = 0;
            MapFragmentBase.mapPanState = 0;
            MapFragmentBase.refreshMap();
            return true;
        }
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                moved = false;
                touchMode = 1;
                MapFragmentBase.mapPanState = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode != 1 || event.getPointerCount() > 1) break;
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                float slop = 4 * getResources().getDisplayMetrics().density;
                if (!moved && Math.abs(dx) < slop && Math.abs(dy) < slop) break;
                moved = true;
                lastX = event.getX();
                lastY = event.getY();
                if (MapFragmentBase.mapContainer instanceof CalibrationOverlay && ((CalibrationOverlay) MapFragmentBase.mapContainer).calibrating) {
                    // While calibrating, the drag moves the image: its pixel under the centre is where points are added.
                    CalibrationOverlay calibration = (CalibrationOverlay) MapFragmentBase.mapContainer;
                    calibration.imageHalfWidth -= Math.round(dx);
                    calibration.imageHalfHeight -= Math.round(dy);
                    MapFragmentBase.refreshMap();
                    break;
                }
                // The point that lies under the centre after the move becomes the new centre.
                GeoPoint c = projection.screenToLatLon(getWidth() / 2f - dx, getHeight() / 2f - dy);
                if (MapFragmentBase.getCenterType() != 7) {
                    MapFragmentBase.setCenterType(7);
                    MapFragmentBase.setModeIcon(7);
                }
                fragment.setMapCenterE6(c.latitudeE6, c.longitudeE6);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = 0;
                MapFragmentBase.mapPanState = 0;
                if (moved) MapFragmentBase.refreshMap();
                break;
        }
        return true;
    }
}
