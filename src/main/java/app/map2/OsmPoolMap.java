/*
 * Shows a raster or rendered map as a grid of square tiles around a center point, drawing the
 * tiles held in memory and asking a shared TileLoader for the rest. containsFile or supportsFile
 * opens a map file by its extension and copies its zoom range, bounds and start center into
 * fields. setCenterE6 and getSampleSize move the center or zoom, recompute the tile range through
 * updateTileBounds and, when the center tile changes, call loadTiles, which queues "zoom/x/y" keys
 * in requestedTiles. The loader answers through TileHandler, which moves arrived tiles into
 * tileList for drawTiles to paint. requestedTiles, pendingTiles, tileMap and tileList are shared
 * between these paths, and the constructor must run first to wire the handler into a loader.
 */
package app.map2;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import de.dortetia.synovia.SynoVia;

import app.dock.DockView;
import app.dock.MapLayer;
import app.geo.GeoPoint;
import geo.BoundingBox;
import geo.GeoCoord;
import app.files.Logger2;
import mbtiles.MbTilesHolder;
import app.bitmap.TileBitmap;
import app.chart.ChartDbReader;
import app.maptiles.OszMapProvider;
import app.maptiles.TileMap;
import app.map.MapView2;
import app.map.TileMapView;
import app.map3.ZipMapLayer;
import app.map5.MapSource;
import app.map5.MultiMapSource;
import app.geodata.ChartHolder;
import app.geodata.ChartLoader;
import app.render.ZipBitmapReader;
import app.zalmelin.TileDatabase;
import geo.projection.MapProjection;
import geo.projection.Projection;
import app.settings.AppSettings;
import app.geo2.TileMath;
import app.tiles.Tile;
import app.tiles.TileSource;
import app.track.MapManager;
import app.track.NvDataManager;
import app.track.RouteArea;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;

/**
 * Map display with tiles cached in memory.
 */
public class OsmPoolMap extends MapLayer {

    /**
     * Static, so the counts are shared by every instance; the constructor and each loadTiles pass
     * reset them to zero.
     */
    public static int loadedTileCount;
    public static int pendingTileCount;

    /**
     * Screen position of the center tile's origin, recomputed from the canvas clip on every
     * drawTileBitmaps pass.
     */
    public Point scrollOffset;
    /**
     * Fractional tile coordinates of the view center, set by updateTileBounds; loadTiles uses
     * their integer part as the middle of the tile range.
     */
    public float centerTileX;
    public float centerTileY;
    public int firstTileX;
    public int firstTileY;
    /**
     * Integer center tile from the previous updateTileBounds call; when the new center tile
     * differs, the tiles are reloaded.
     */
    public int lastCenterTileX;
    public int lastCenterTileY;
    /**
     * Center in degrees, derived from the E6 values in setCenterE6.
     */
    public float centerLon;
    public float centerLat;
    /**
     * Start center of the opened map in E6 units, latitude in maxPixelX and longitude in
     * maxPixelY, as handed to viewport.setCenterAndZoom.
     */
    public int maxPixelX;
    public int maxPixelY;
    /**
     * Modification time of the file given to supportsFile, reported by getSize.
     */
    public long fileLastModified;
    /**
     * Set false by TileHandler when a tile arrives; drawTileBitmaps then re-sorts tileList once
     * and sets it true again.
     */
    public boolean tilesDirty;
    public long drawStartTime;
    /**
     * Extra draw offset from setCenter, added to the scroll origin of every tile.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Tile index bounds read from the manifest in supportsFile, converted there into E6 bounds.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    /**
     * These four hold E6 map bounds, not pixels: north latitude, south latitude, west longitude
     * and east longitude, filled from the route area or the manifest.
     */
    public int tileMinPixelY;
    public int tileMaxPixelY;
    public int tileMinPixelX;
    public int tileMaxPixelX;
    /**
     * Allowed zoom range; getSampleSize clamps into it and isZoomAllowed checks against it.
     */
    public int minZoom;
    public int maxZoom;
    public ArrayList<Integer> zoomLevels;

    /**
     * Last center passed to setCenterE6, in E6 units, and reused whenever the loader is told the
     * position.
     */
    public int lastLon = 0;
    public int lastLat = 0;
    public int zoomLevel = 13;
    public final Paint tilePaint = new Paint();
    /**
     * setBounds sets both to the longer view side, so the tile range in loadTiles covers a square.
     */
    public int viewWidth = 256;
    public int viewHeight = 256;
    public String layerName = "";
    /**
     * For contextType 2, the index passed to MapManager.getMapAt to find this layer's route area.
     */
    public int sourceIndex = -1;
    public String mapPath;
    public int tileSize;
    /**
     * Reused buffer for "zoom/x/y" tile keys in loadTiles; it is reset with setLength(0) before
     * each key.
     */
    public StringBuilder keyBuilder = new StringBuilder(30);
    /**
     * Only read from the settings for contextType 0; while false, TileHandler ignores what=2
     * messages.
     */
    public boolean useBackgroundLoad = false;
    /**
     * Zoom last applied by getSampleSize; containsFile sets it to maxZoom, so a later call with
     * that zoom returns without clearing anything.
     */
    public int minZoomLevel = 0;
    /**
     * Selects the shared loader and route area: 1 uses the back layer, 2 the overlay layer, any
     * other value the main map layer.
     */
    public int contextType = 0;
    /**
     * Alpha from 0 to 255 for tilePaint, set through setRotation.
     */
    public int tileAlpha = 255;
    public String copyright = "";
    /**
     * Scratch list; in loadTiles it collects the tiles that fall outside the new range so they can
     * be removed from tileList in one locked step.
     */
    public ArrayList<Tile> drawnTiles = new ArrayList<Tile>();
    public Rect tileDestRect = new Rect();
    /**
     * Visible tile range with exclusive right and bottom edges, rebuilt in each loadTiles pass.
     */
    public Rect tileSrcRect = new Rect();
    public int retryCount = 0;

    /**
     * Receives a what=1000 message with the tile x and y each time an accepted tile is added.
     */
    public Handler handler;
    public String mapName;
    public Projection viewport;
    public ArrayList<Tile> tileList;
    /**
     * Keys asked of the loader but not yet arrived; while non-empty, loadTiles starts no new pass,
     * and TileHandler only accepts tiles whose key is here.
     */
    public HashSet<String> requestedTiles;
    /**
     * Keys of tiles still being processed across further map layers in the what=2 path of
     * TileHandler.
     */
    public HashSet<String> pendingTiles;
    /**
     * Tiles of the current zoom already inside the range, so loadTiles does not request them
     * again.
     */
    public HashMap<TileKey, Tile> tileMap;
    public TileHandler tileHandler;
    /**
     * One of the static loaders in MapManager, shared with every other instance of the same
     * contextType.
     */
    public TileLoader mapSourceManager;


    /**
     * Only the last assignment decides contextType, so it always ends up equal to type.
     */
    public OsmPoolMap(Context ctx, int type, int index, Handler h) {
        new Point(0, 0);
        new Rect(0, 0, 256, 256);
        handler = h;
        if (ctx.getClass().getName().equalsIgnoreCase("android.app.Application")) {
            contextType = 1;
        }
        if (ctx instanceof Application) {
            contextType = 1;
        }
        contextType = type;
        sourceIndex = index;
        mapName = "None";
        mapPath = "/data/local/tmp/None.osz";
        tileSize = 256;
        loadedTileCount = 0;
        pendingTileCount = 0;
        viewport = new MapProjection(zoomLevel);
        if (tileList == null) {
            tileList = new ArrayList<Tile>();
        }
        if (requestedTiles == null) {
            requestedTiles = new HashSet<String>();
        }
        if (pendingTiles == null) {
            pendingTiles = new HashSet<String>();
        }
        if (tileMap == null) {
            tileMap = new HashMap<TileKey, Tile>();
        }
        tileHandler = new TileHandler();
        new Messenger(tileHandler);
        // An existing loader for this type is re-pointed at this instance's handler with a fresh
        // Messenger, so only the most recently built OsmPoolMap of that type gets its tile
        // messages; the back layer loader is created with true, the others with false.
        if (mapSourceManager == null) {
            if (contextType == 1) {
                TileLoader currentLayer = MapManager.backLayer;
                if (currentLayer == null) {
                    MapManager.backLayer = new TileLoader(ctx, true, tileHandler);
                } else {
                    currentLayer.handler = tileHandler;
                    currentLayer.messenger = null;
                    currentLayer.messenger = new Messenger(tileHandler);
                }
                mapSourceManager = MapManager.backLayer;
            } else if (contextType == 2) {
                TileLoader currentLayer = MapManager.overlayLayer;
                if (currentLayer == null) {
                    MapManager.overlayLayer = new TileLoader(ctx, false, tileHandler);
                } else {
                    currentLayer.handler = tileHandler;
                    currentLayer.messenger = null;
                    currentLayer.messenger = new Messenger(tileHandler);
                }
                mapSourceManager = MapManager.overlayLayer;
            } else {
                TileLoader currentLayer = MapManager.mapLayer;
                if (currentLayer == null) {
                    MapManager.mapLayer = new TileLoader(ctx, false, tileHandler);
                } else {
                    currentLayer.handler = tileHandler;
                    currentLayer.messenger = null;
                    currentLayer.messenger = new Messenger(tileHandler);
                }
                mapSourceManager = MapManager.mapLayer;
            }
        }
        // Only the main map type reads the automatic background loading setting; other types keep
        // it false.
        if (contextType == 0) {
            useBackgroundLoad = AppSettings.isAutoMap(ctx);
        }
    }

    /**
     * With no tiles held this starts a load pass instead of drawing, so the frame right after a
     * clear shows nothing.
     */
    @Override
    public void drawTiles(Canvas g) {
        if (tileList.isEmpty()) {
            loadTiles();
            if (tileList.isEmpty()) {
                requestedTiles.size();
            }
        } else {
            try {
                if (retryCount != 0) {
                    requestedTiles.size();
                    requestedTiles.size();
                    retryCount = requestedTiles.size();
                }
                // save and restore bracket the scaling done in drawTileBitmaps and by the layer
                // drawing over the tiles.
                g.save();
                drawTileBitmaps(g);
                // A vector map, multi map or chart cell on the top layer is drawn over the bitmaps
                // with the same center, zoom, view size and offsets.
                TileLayer layer = mapSourceManager.getFirstLayer();
                if (layer != null && (layer.mapsforgeLayer != null || layer.mapsforgeRenderer != null || layer.renderedLayer != null)) {
                    layer.draw(centerLon, centerLat, (byte) zoomLevel, viewWidth, viewHeight, offsetX, offsetY, g);
                }
                g.restore();
                if (drawStartTime != 0) {
                    requestedTiles.size();
                }
            } catch (ConcurrentModificationException cme) {
                Logger2.logError("OSMapPoolMap", "draw tiles cme " + cme.getLocalizedMessage());
            } catch (Exception e) {
                Logger2.logError("OSMapPoolMap", "draw tiles " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void setViewport(GeoPoint point) {
        setCenterE6(point.latitudeE6, point.longitudeE6);
    }

    @Override
    public boolean containsFile(String pathName) {
        this.mapPath = pathName;
        TileLoader loader = mapSourceManager;
        RouteArea routeArea;
        if (contextType == 1) {
            routeArea = MapManager.getNextOverlay();
        } else if (contextType == 2) {
            routeArea = MapManager.getMapAt(sourceIndex);
        } else {
            routeArea = MapManager.currentMap;
        }
        loader.copyright = "";
        if (pathName == null || routeArea == null) {
            return false;
        }
        String extension;
        // Content URIs below KitKat get the extension "null", which matches no branch, so the
        // method returns false.
        if (pathName.startsWith("content:")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                extension = "null";
            } else {
                pathName.endsWith(".multimap");
                extension = pathName.substring(pathName.lastIndexOf('.') + 1);
            }
        } else {
            // The extension is everything after the last dot, so "/sdcard/maps/coast.mbtiles"
            // gives "mbtiles"; a path without a dot yields the whole path.
            extension = pathName.substring(pathName.lastIndexOf('.') + 1);
        }
        // Only the map and multimap branches set this again, to loader.cachedLayer.
        MapManager.mapSettings = null;
        // The extension is kept as the loader's map name; loadTiles and flush test it with
        // endsWith("mbtiles"), "navipack" and "map".
        loader.mapName = extension;

        // These formats share one branch and differ only in which TileLayer field holds the
        // reader; the final else inside it can only be sqlitedb.
        if (extension.equalsIgnoreCase("osz") || extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("xpkg")
            || extension.equalsIgnoreCase("ochart") || extension.equalsIgnoreCase("mapset")
            || extension.equalsIgnoreCase("mbtiles") || extension.equalsIgnoreCase("sqlitedb")) {
            TileLayer layer = null;
            // The same lookup opens each branch: an existing layer is taken out and added again at
            // index 0, so reopening a path just brings it to the front.
            for (TileLayer candidate : loader.mapLayers) {
                if (candidate.summary.equals(pathName)) {
                    layer = candidate;
                    break;
                }
            }
            if (layer != null) {
                loader.mapLayers.remove(layer);
            } else {
                layer = new TileLayer();
                if (extension.equalsIgnoreCase("osz")) {
                    layer.bitmapSource = new ZipBitmapReader(pathName, loader.handler);
                } else if (extension.equalsIgnoreCase("zip")) {
                    layer.urlTileSource = new ZipMapLayer(pathName, loader.handler);
                } else if (extension.equalsIgnoreCase("xpkg")) {
                    // path has the form <package>/<map>.pkg
                    int slash = pathName.indexOf('/');
                    // The package name is the text before the first slash and the map name runs up
                    // to ".pkg"; a path lacking either makes substring throw out of this method.
                    String packageName = pathName.substring(0, slash);
                    String mapFile = pathName.substring(slash + 1, pathName.indexOf(".pkg"));
                    Context context;
                    try {
                        // The package context is created with its code included and security
                        // checks ignored; an unknown package ends the call with false.
                        context = SynoVia.getAppContext()
                                         .createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        return false;
                    }
                    layer.remoteSource = new TileMap(context, null, packageName, mapFile, loader.handler);
                } else if (extension.equalsIgnoreCase("ochart")) {
                    layer.tileService = new OszMapProvider(pathName, loader.handler);
                } else if (extension.equalsIgnoreCase("mapset")) {
                    layer.infoSource = new TileMapView(pathName, routeArea.index, loader.handler);
                } else if (extension.equalsIgnoreCase("mbtiles")) {
                    MbTilesHolder mbTiles = new MbTilesHolder(pathName, loader.handler);
                    mbTiles.open(false);
                    layer.mbTiles = mbTiles;
                } else {
                    TileDatabase sqliteDb = new TileDatabase(pathName, loader.handler);
                    sqliteDb.open(false, "1.0");
                    layer.tilesDb = sqliteDb;
                }
                // Only newly built layers are configured from the route area; a reused layer keeps
                // its earlier settings.
                layer.setConfig(routeArea);
            }
            loader.mapLayers.add(0, layer);
            loader.currentFileName = layer.title;
            // loader.layerIndex is set to 1 after every successful open.
            loader.layerIndex = 1;
        } else if (extension.equalsIgnoreCase("map")) {
            TileLayer layer = null;
            for (TileLayer candidate : loader.mapLayers) {
                if (candidate.summary.equals(pathName)) {
                    layer = candidate;
                    break;
                }
            }
            if (layer != null) {
                loader.mapLayers.remove(layer);
            } else {
                layer = new TileLayer();
                // The vector map shares the loader's tile cache; if it fails to load, the method
                // returns false, but loader.mapName and MapManager.mapSettings have already been
                // changed above.
                MapSource vectorMap = new MapSource(pathName, loader.handler);
                vectorMap.tileSource = loader.tileCache;
                vectorMap.load();
                if (!vectorMap.isLoaded()) {
                    return false;
                }
                layer.active = true;
                layer.mapsforgeLayer = vectorMap;
                try {
                    // routeArea.count gets the start latitude and visibleCount the start longitude
                    // in E6 units; these later become maxPixelX and maxPixelY.
                    GeoCoord center = vectorMap.mapInfo.startPosition;
                    routeArea.count = (int) (center.lat * 1E06);
                    routeArea.visibleCount = (int) (center.lon * 1E06);
                } catch (Exception e) {
                    // no center stored, use the middle of the bounding box
                    try {
                        BoundingBox bounds = vectorMap.mapInfo.boundingBox;
                        double north = bounds.north;
                        // Fallback center from the bounding box: north 54 and south 50 give 54 - 2
                        // = 52, stored as 52000000; west 8 and east 14 give 3 + 8 = 11, stored as
                        // 11000000.
                        routeArea.count = (int) ((north - (north - bounds.south) / 2.0) * 1E06);
                        double west = bounds.west;
                        routeArea.visibleCount = (int) (((bounds.east - west) / 2.0 + west) * 1E06);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                layer.setConfig(routeArea);
            }
            loader.mapLayers.add(0, layer);
            MapManager.mapSettings = loader.cachedLayer;
            loader.currentFileName = layer.title;
            loader.layerIndex = 1;
            System.currentTimeMillis();
            // The render theme is reloaded after the new vector layer is in front.
            loader.updateRenderTheme();
        } else if (extension.equalsIgnoreCase("multimap")) {
            TileLayer layer = null;
            for (TileLayer candidate : loader.mapLayers) {
                if (candidate.summary.equals(pathName)) {
                    layer = candidate;
                    break;
                }
            }
            if (layer != null) {
                loader.mapLayers.remove(layer);
            } else {
                layer = new TileLayer();
                MultiMapSource multiMap = new MultiMapSource(pathName, loader.handler);
                multiMap.tileSource = loader.tileCache;
                // Unlike the map branch, the result of load is not checked here.
                multiMap.load();
                layer.active = true;
                layer.mapsforgeRenderer = multiMap;
                try {
                    GeoCoord center = multiMap.mapInfo.startPosition;
                    routeArea.count = (int) (center.lat * 1E06);
                    routeArea.visibleCount = (int) (center.lon * 1E06);
                } catch (Exception e) {
                    // no center stored, use the middle of the bounding box
                    try {
                        // The fallback box comes from multiReader rather than from mapInfo.
                        BoundingBox bounds = multiMap.multiReader.bounds;
                        double north = bounds.north;
                        routeArea.count = (int) ((north - (north - bounds.south) / 2.0) * 1E06);
                        double west = bounds.west;
                        routeArea.visibleCount = (int) (((bounds.east - west) / 2.0 + west) * 1E06);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                layer.setConfig(routeArea);
            }
            loader.mapLayers.add(0, layer);
            MapManager.mapSettings = loader.cachedLayer;
            loader.currentFileName = layer.title;
            loader.layerIndex = 1;
            loader.updateRenderTheme();
        } else if (extension.equalsIgnoreCase("000") || extension.equalsIgnoreCase("031")) {
            TileLayer layer = null;
            for (TileLayer candidate : loader.mapLayers) {
                if (candidate.summary.equals(pathName)) {
                    layer = candidate;
                    break;
                }
            }
            if (layer != null) {
                loader.mapLayers.remove(layer);
            } else {
                layer = new TileLayer();
                ChartHolder newCell = new ChartHolder(pathName, 13, loader.handler);
                newCell.open();
                loader.copyright = newCell.getDepthUnitLabel();
                layer.active = true;
                layer.renderedLayer = newCell;
                layer.setConfig(routeArea);
            }
            ChartHolder cell = layer.renderedLayer;
            loader.copyright = cell != null ? cell.getDepthUnitLabel() : "";
            loader.mapLayers.add(0, layer);
            loader.currentFileName = layer.title;
            // open is called here for both new and reused cells, so a new cell is opened twice.
            layer.renderedLayer.open();
            loader.layerIndex = 1;
            loader.loadS57Theme();
        } else if (extension.equalsIgnoreCase("s57map")) {
            TileLayer layer = null;
            for (TileLayer candidate : loader.mapLayers) {
                if (candidate.summary.equals(pathName)) {
                    layer = candidate;
                    break;
                }
            }
            if (layer != null) {
                loader.mapLayers.remove(layer);
            } else {
                layer = new TileLayer();
                // Any existing cache of the chart loader is purged before it opens.
                ChartLoader s57Map = new ChartLoader(pathName, loader.handler);
                if (s57Map.cache != null) {
                    s57Map.cache.purge();
                }
                s57Map.open();
                loader.copyright = s57Map.copyright;
                layer.active = true;
                layer.overlayLayer = s57Map;
                layer.setConfig(routeArea);
            }
            loader.mapLayers.add(0, layer);
            loader.currentFileName = layer.title;
            loader.layerIndex = 1;
            loader.loadS57Theme();
        } else if (extension.equalsIgnoreCase("navipack")) {
            TileLayer layer = null;
            for (TileLayer candidate : loader.mapLayers) {
                if (candidate.summary.equals(pathName)) {
                    layer = candidate;
                    break;
                }
            }
            if (layer != null) {
                loader.mapLayers.remove(layer);
            } else {
                layer = new TileLayer();
                ChartDbReader reader = new ChartDbReader(pathName, loader.handler);
                reader.open(false);
                layer.pngDb = reader;
                layer.setConfig(routeArea);
            }
            // The async chart load runs for reused layers as well as new ones.
            NvDataManager.loadChartAsync(pathName, null, false);
            loader.mapLayers.add(0, layer);
            loader.currentFileName = layer.title;
            loader.layerIndex = 1;
        } else {
            // An x57db path containing "/v." only drops its matching layer and selects its route
            // as the current map; it still returns false.
            if (pathName.contains("/v.") && extension.equalsIgnoreCase("x57db")) {
                TileLayer layer = null;
                for (TileLayer candidate : loader.mapLayers) {
                    if (candidate.summary.equals(pathName)) {
                        layer = candidate;
                        break;
                    }
                }
                if (layer != null) {
                    loader.mapLayers.remove(layer);
                }
                MapManager.setCurrentMapId(routeArea.routeId);
            }
            return false;
        }

        // After a successful branch, the zoom range, E6 bounds, start center and labels are copied
        // from the route area chosen by contextType.
        mapName = mapSourceManager.currentFileName;
        RouteArea area;
        if (contextType == 0) {
            area = MapManager.currentMap;
        } else if (contextType == 1) {
            area = MapManager.getNextOverlay();
        } else if (contextType == 2) {
            area = MapManager.getMapAt(sourceIndex);
        } else {
            area = null;
        }
        if (area != null) {
            minZoom = area.minZoom;
            // minZoomLevel starts equal to maxZoom, so a getSampleSize call with maxZoom right
            // after opening returns at once.
            minZoomLevel = maxZoom = area.maxZoom;
            tileMaxPixelY = area.maxLat;
            tileMinPixelX = area.minLon;
            tileMinPixelY = area.minLat;
            tileMaxPixelX = area.maxLon;
            maxPixelX = area.count;
            maxPixelY = area.visibleCount;
            mapName = area.name;
            layerName = area.label;
        }
        viewport.setTileSize(mapSourceManager.getTileSize());
        viewport.setCenterAndZoom(maxPixelX, maxPixelY, maxZoom);
        // Old keys are dropped so the next loadTiles pass is not blocked by requests for the
        // previous map.
        pendingTiles.clear();
        requestedTiles.clear();
        return true;
    }

    @Override
    public void setBounds(int width, int height) {
        if (width != 0 && width != viewWidth && height != viewHeight) {
            synchronized (tileList) {
                TileLayer layer = mapSourceManager.getFirstLayer();
                if (layer != null) {
                    MapView2 source = layer.gridSource;
                    if (source != null) {
                        source.setBounds(width, height);
                    }
                }
                requestedTiles.clear();
                tileList.clear();
            }
        }
        viewWidth = width;
        viewHeight = height;
        // Both sides become the longer one, for example 1080 by 1920 is stored as 1920 by 1920.
        viewHeight = viewWidth = Math.max(width, height);
        TileLayer layer = mapSourceManager.getFirstLayer();
        if (layer != null) {
            MapView2 source = layer.gridSource;
            if (source != null) {
                source.setBounds(width, height);
            }
        }
    }

    @Override
    public int getSampleSize(int zoom) {
        int newZoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        this.zoomLevel = newZoom;
        int currentZoom = minZoomLevel;
        if (zoom == currentZoom) {
            return zoom;
        }
        if (newZoom == currentZoom) {
            return newZoom;
        }
        minZoomLevel = newZoom;
        requestedTiles.clear();
        pendingTiles.clear();
        mapSourceManager.clearQueue();
        mapSourceManager.cancelJobs();
        TileLayer layer = mapSourceManager.getFirstLayer();
        if (layer != null) {
            MapView2 source = layer.gridSource;
            if (source != null) {
                source.getSampleSize(zoomLevel);
            }
        }
        updateTileBounds();
        if (contextType == 0) {
            mapSourceManager.updatePosition(lastLon, lastLat, zoomLevel, useBackgroundLoad);
        }
        tileList.clear();
        return zoomLevel;
    }

    @Override
    public void flush() {
        tileMap.clear();
        requestedTiles.clear();
        mapSourceManager.cancelJobs();
        mapSourceManager.resetQueue();
        synchronized (tileList) {
            tileList.clear();
        }
        TileLoader loader = mapSourceManager;
        new Thread(new ResetTask(loader)).start();
        TileBitmap.pool.clear();
        loader.depthSuffix = "";
        loader.pendingRequest = null;
        if (loader.mapName.endsWith("map") && !loader.mapName.endsWith("s57map")) {
            loader.updateRenderTheme();
        } else {
            loader.loadS57Theme();
        }
        mapSourceManager.updatePosition(lastLon, lastLat, zoomLevel, useBackgroundLoad);
        mapName = mapSourceManager.currentFileName;
        copyright = mapSourceManager.copyright;
    }

    public void drawTileBitmaps(Canvas g) {
        // The canvas is scaled by alpha for the whole pass and scaled back by its inverse at the
        // end.
        float scale = alpha;
        g.scale(scale, scale);
        Point point = scrollOffset;
        int drawn = 0;
        if (point == null) {
            point = new Point(0, 0);
        }
        Rect clipBounds = g.getClipBounds();
        int left = clipBounds.left;
        int centerX = (clipBounds.right - left) / 2 + left;
        int top = clipBounds.top;
        int centerY = (clipBounds.bottom - top) / 2 + top;
        // The center tile's origin is the clip center minus the pixel offset of the center inside
        // its tile.
        point.set(centerX - TileMath.pixelOffsetX(zoomLevel, centerLat, tileSize),
                  centerY - TileMath.pixelOffsetY(zoomLevel, centerLon, tileSize));
        scrollOffset = point;
        drawnTiles.clear();
        if (!tilesDirty) {
            synchronized (tileList) {
                // Ascending refCount order means tiles with a larger refCount are drawn later and
                // end up on top.
                Collections.sort(tileList, new Comparator<Tile>() {
                    @Override
                    public int compare(Tile first, Tile second) {
                        return first.refCount - second.refCount;
                    }
                });
                tilesDirty = true;
            }
        }
        // The iteration is not under the tileList lock; a change to the list during it surfaces as
        // a ConcurrentModificationException, which drawTiles catches.
        ListIterator<Tile> iterator = tileList.listIterator();
        while (iterator.hasNext()) {
            Tile tile = iterator.next();
            if (tile != null) {
                Bitmap bitmap = tile.bitmap;
                if (bitmap == null) {
                    Logger2.logError("SynoVia", "Ignoring Tile, no Bitmap " + tile.key);
                } else if (bitmap.isRecycled()) {
                    Logger2.logError("SynoVia", "Ignoring Tile, recycled Bitmap ");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        System.gc();
                    }
                } else {
                    int size = tileSize;
                    int tx = tile.x;
                    int ty = tile.y;
                    int zoom = zoomLevel;
                    // A tile from another zoom is scaled to the current one: at zoom 13, a zoom 12
                    // tile gives tileScale 2^20 / 2^21 = 0.5, so x and y double and the size
                    // becomes ceil(256 / 0.5) = 512, one tile covering a 2 by 2 block.
                    if (tile.zoom != zoom) {
                        // tile from another zoom level, scale it to the current one
                        zoom += 8;
                        double pow = Math.pow(2.0, zoom);
                        double tileScale = Math.pow(2.0, tile.zoom + 8) / pow;
                        tx = (int) Math.floor(tile.x / tileScale);
                        ty = (int) Math.floor(tile.y / tileScale);
                        size = (int) Math.ceil(256.0 / tileScale);
                    }
                    int originX = offsetX + scrollOffset.x;
                    double firstLon = tileXToLon(firstTileX, zoomLevel);
                    // The longitude gap to the first tile is wrapped into -180..180 so tiles
                    // across the antimeridian are placed next to the view rather than a world
                    // width away.
                    double deltaLon = tileXToLon(tx, zoomLevel) - firstLon;
                    if (deltaLon < -180.0) {
                        deltaLon += 360.0;
                    }
                    if (deltaLon > 180.0) {
                        deltaLon -= 360.0;
                    }
                    double tilePos = Math.pow(2.0, zoomLevel) * ((deltaLon + 180.0) / 360.0);
                    int column = (int) MathUtils.offsetByPower(2.0, zoomLevel, 0.5, tilePos);
                    int step = tileSize;
                    int destX = column * step + originX;
                    int originY = offsetY + scrollOffset.y;
                    // Rows need no wrapping and are placed directly from their distance to
                    // firstTileY.
                    int destY = (ty - firstTileY) * step + originY;
                    tilePaint.setAlpha(tileAlpha);
                    tileDestRect.set(destX, destY, destX + size, size + destY);
                    g.drawBitmap(bitmap, null, tileDestRect, tilePaint);
                    drawn = 1;
                }
            }
            // A tile with no bitmap or a recycled one is requested again with its refCount as
            // priority and removed, so it comes back through TileHandler.
            if (drawn == 0) {
                requestedTiles.add(tile.key);
                mapSourceManager.requestTile(zoomLevel, tile.x, tile.y, tile.key, tile.refCount);
                iterator.remove();
            }
            drawn = 0;
        }
        float inverse = 1.0f / alpha;
        g.scale(inverse, inverse);
    }

    /**
     * Slippy map column to west edge longitude: x = 4096 at z = 13 gives 4096 / 8192 * 360 - 180 =
     * 0.
     */
    public static double tileXToLon(int x, int z) {
        double lon = (x / Math.pow(2.0, z) * 360.0 - 180.0);
        return lon;
    }

    /**
     * position[0] is the tile row and position[1] the column; the latitude is the Web Mercator
     * inverse atan(sinh(pi - 2 pi y / 2^z)), so row 0 gives about 85.0511 degrees. The result is a
     * new Point with x = longitude E6 and y = latitude E6.
     */
    public final Point tileToGeoPoint(int[] position, int zoom, Point gp) {
        Point resultPoint = new Point();
        double n = Math.PI - 2.0 * Math.PI * position[0] / Math.pow(2, zoom);
        double lat = 180.0 / Math.PI * Math.atan(0.5 * (Math.exp(n) - Math.exp(-n)));
        double lon = tileXToLon(position[1], zoom);
        resultPoint.set((int) (lon * 1000000), (int) (lat * 1000000));
        return resultPoint;
    }

    public final void loadTiles() {
        // The guards skip the pass while there is no view size, while the app is not resumed, at
        // zoom 0 or with no layer open.
        if (viewWidth == 0 && viewHeight == 0) {
            return;
        }

        if (!SynoVia.resumed) {
            return;
        }

        if (zoomLevel == 0) {
            return;
        }

        boolean mapLoaded = mapSourceManager.mapLayers.size() > 0;
        if (!mapLoaded) {
            return;
        }

        TileLoader layer = this.mapSourceManager;
        boolean mapAvailable = layer.mapLayers != null && layer.mapLayers.get(0) != null && layer.mapLayers.get(0)
                                                                                                           .isAvailable();
        // If the top layer is not ready, the loader is only told the position; the next drawTiles
        // tries again.
        if (!mapAvailable) {
            mapSourceManager.updatePosition(lastLon, lastLat, zoomLevel, useBackgroundLoad);
            return;
        }

        // A pass with requests still outstanding is skipped, so passes never overlap.
        if (requestedTiles.size() > 0) {
            return;
        }
        loadedTileCount = 0;
        pendingTileCount = 0;
        drawStartTime = System.currentTimeMillis();
        mapSourceManager.cancelJobs();
        tileMap.clear();
        requestedTiles.clear();
        pendingTiles.clear();
        int i = TileMath.tileIndexX(zoomLevel, centerLat);
        int j = TileMath.tileIndexY(zoomLevel, centerLon);

        // The range is the center tile plus half the view in whole tiles plus one: a view of 1920
        // with 256 pixel tiles gives 1920 / 2 / 256 = 3, so center 4200.6 covers columns 4196 to
        // 4204.
        int minX = (int) centerTileX - (viewWidth / 2 / tileSize) - 1;
        int maxX = (int) centerTileX + (viewWidth / 2 / tileSize) + 1;
        int minY = (int) centerTileY - (viewHeight / 2 / tileSize) - 1;
        int maxY = (int) centerTileY + (viewHeight / 2 / tileSize) + 1;

        // While alpha is below 1, the range is cut to at most 4 tiles on each side of the center
        // tile.
        if (alpha < 1.0f) {
            if (j - minY > 4) {
                minY = j - 4;
            }
            if (maxY - j > 4) {
                maxY = j + 4;
            }
            if (i - minX > 4) {
                minX = i - 4;
            }
            if (maxX - i > 4) {
                maxX = i + 4;
            }
        }

        tileSrcRect.set(minX, minY, maxX + 1, maxY + 1);
        Rect originAtZoom = tileSrcRect;
        int zoom = zoomLevel;

        double startZoomScale = Math.pow(2.0, zoom + 8);
        drawnTiles.clear();

        ArrayList<Tile> snapshot;
        // The filter below works on a copy taken under the lock, so the lock is not held during
        // the loop.
        synchronized (tileList) {
            snapshot = new ArrayList<Tile>(tileList);
        }
        for (Tile tile : snapshot) {
            if (tile == null) {
                continue;
            }
            int tx = tile.x;
            int ty = tile.y;
            // wrap tiles across the antimeridian
            if (originAtZoom.left < 0 && tx + 4 > 1 << zoom) {
                tx -= 1 << zoom;
            } else if (originAtZoom.right > 1 << zoom && tx - 4 < 0) {
                tx += 1 << zoom;
            }
            // Current zoom tiles inside the range go into tileMap and stay; those outside are
            // dropped. Tiles of other zooms stay only if their scaled position falls in the range,
            // and they never enter tileMap, so their area is still requested at the current zoom.
            if (tile.zoom != zoom ||
                !(tx < originAtZoom.left
                  || (originAtZoom.left >= (1 << zoom) ? (1 << zoom) + tx : tx) >= originAtZoom.right
                  || ty < originAtZoom.top
                  || ty >= originAtZoom.bottom)) {
                if (tile.zoom == zoom) {
                    TileKey key = new TileKey(zoom, tx, ty, false);
                    tileMap.put(key, tile);
                    continue;
                }
                int tileZoomScale = tile.zoom + 8;
                // Zoom 14 tiles at zoom 13 give scale 2^22 / 2^21 = 2, so tile column 8400 maps to
                // 4200.
                double scale = Math.pow(2.0, tileZoomScale) / startZoomScale;
                int zoomComparison1 = (int) Math.floor(tile.x / scale);
                int zoomComparison2 = (int) Math.floor(tile.y / scale);
                if (zoomComparison1 >= originAtZoom.left) {
                    if (originAtZoom.left >= (1 << zoom)) {
                        zoomComparison1 += 1 << zoom;
                    }
                    if (zoomComparison1 < originAtZoom.right
                        && zoomComparison2 >= originAtZoom.top
                        && zoomComparison2 < originAtZoom.bottom) {
                        continue;
                    }
                }
            }
            drawnTiles.add(tile);
        }
        if (drawnTiles.size() > 0) {
            synchronized (tileList) {
                tileList.removeAll(drawnTiles);
                drawnTiles.clear();
            }
        }

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // Rows outside 0 to 2^z - 1 are skipped; columns wrap, so at z = 3 column -1
                // becomes 7 and column 8 becomes 0.
                if (y > -1 && y < (1 << zoomLevel)) {
                    keyBuilder.setLength(0);
                    int wrappedX = x < 0 ? (1 << zoomLevel) + x : x;
                    int keyZoom = zoomLevel;
                    if (x >= (1 << keyZoom)) {
                        wrappedX = x - (1 << keyZoom);
                    }
                    // The squared distance to the center tile is the request priority: an offset
                    // of 2 columns and 1 row gives 5.
                    int dist = (y - j) * (y - j) + (wrappedX - i) * (wrappedX - i);
                    TileKey key = new TileKey(keyZoom, wrappedX, y, false);
                    if (!tileMap.containsKey(key)) {
                        // On an mbtiles map, the center tile also updates the depth text.
                        if (dist == 0 && mapSourceManager.mapName.endsWith("mbtiles")) {
                            try {
                                mapSourceManager.updateDepthText(zoomLevel, wrappedX, y);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The same "zoom/x/y" string, for example "13/4200/2700", goes into
                        // requestedTiles and to the loader, and TileHandler matches the arriving
                        // tile's key against it.
                        String layerZero = keyBuilder.append(zoomLevel)
                                                     .append('/')
                                                     .append(wrappedX)
                                                     .append('/')
                                                     .append(y)
                                                     .toString();
                        requestedTiles.add(layerZero);
                        mapSourceManager.requestTile(zoomLevel, wrappedX, y, layerZero, dist);
                        // On a navipack map each request also climbs at most five levels, halving
                        // x and y each time, until a mark count other than -1 is found. If that
                        // count exceeds 1, the parent of that tile is requested with priority
                        // -100: found at zoom 11 as 1050/675, it requests "10/525/337". Errors
                        // here are ignored.
                        if (mapSourceManager.mapName.endsWith("navipack")) {
                            try {
                                if (mapSourceManager.mapLayers.get(0).pngDb != null) {
                                    int count = 5;
                                    int markZoom = zoomLevel;
                                    int markX = wrappedX;
                                    int markY = y;
                                    int size = NvDataManager.getMarkCount(ChartDbReader.tilePath(markX, markY, markZoom, count));
                                    try {
                                        // walk up the zoom levels until marks are found
                                        while (count > 0 && size == -1) {
                                            markX = markX / 2;
                                            markY = markY / 2;
                                            markZoom--;
                                            count--;
                                            size = NvDataManager.getMarkCount(ChartDbReader.tilePath(markX, markY, markZoom, count));
                                        }
                                        if (size > 1) {
                                            markZoom--;
                                            keyBuilder.setLength(0);
                                            keyBuilder.append(markZoom)
                                                      .append('/')
                                                      .append(markX / 2)
                                                      .append('/')
                                                      .append(markY / 2);
                                            requestedTiles.add(keyBuilder.toString());
                                            mapSourceManager.requestTile(markZoom, markX / 2, markY / 2, keyBuilder.toString(), -100);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

        System.currentTimeMillis();
        // The worker is woken once after all requests are queued.
        mapSourceManager.wakeWorker();

    }

    /**
     * Takes E6 values, so 52520000 becomes 52.52 degrees. The viewport and grid source always
     * follow the center, but tiles are reloaded only when the center tile changes; otherwise
     * drawing just shifts by the new pixel offset. The request sets are cleared before loadTiles
     * so its outstanding request guard does not stop the pass.
     */
    public void setCenterE6(int lon, int lat) {
        this.lastLon = lon;
        this.lastLat = lat;
        this.centerLon = (float) (lon / 1E06);
        this.centerLat = (float) (lat / 1E06);
        viewport.setCenterAndZoom(lon, lat, zoomLevel);
        TileLayer layer = mapSourceManager.getFirstLayer();
        if (layer != null) {
            MapView2 source = layer.gridSource;
            if (source != null) {
                source.setCenter(lon, lat);
            }
        }
        if (zoomLevel != 0) {
            boolean tilesReloaded = updateTileBounds();
            if (tilesReloaded) {
                if (contextType == 0) {
                    mapSourceManager.updatePosition(lastLon, lastLat, zoomLevel, useBackgroundLoad);
                    mapName = mapSourceManager.currentFileName;
                }
                mapSourceManager.cancelJobs();
                requestedTiles.clear();
                pendingTiles.clear();
                tileMap.clear();
                loadTiles();
            }
        }
    }

    @Override
    public boolean supportsFile(String filename) {
        mapPath = filename;
        File file = new File(filename);
        fileLastModified = file.lastModified();
        TileLoader loader = mapSourceManager;
        String path = mapPath;
        String extension = path.substring(path.lastIndexOf('.') + 1);
        String line = "";
        loader.copyright = "";
        int code;
        if (extension.equalsIgnoreCase("osz") || extension.equalsIgnoreCase("zip")) {
            code = (loader.layer = new ZipBitmapReader()).open(path);
            if (code == 1) {
                ZipBitmapReader provider = loader.layer;
                loader.currentFileName = provider.entryName;
                loader.mapName = provider.getType();
            }
        } else {
            code = -1;
        }
        if (code == 1) {
            mapName = mapSourceManager.currentFileName;
            if (zoomLevels == null) {
                zoomLevels = new ArrayList<Integer>();
            }
            zoomLevels.clear();
            // Starting at 20 and 0, a manifest with "zoom=10" and "zoom=14" gives minZoom 10 and
            // maxZoom 14; with no zoom lines the range becomes 20 to 0.
            int lowestZoom = 20;
            maxX = 0;
            maxY = 0;
            minX = 0;
            minY = 0;
            String manifestFile = "Manifest.txt";
            InputStream manifest = mapSourceManager.layer.openEntry(manifestFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(manifest), 8192);
            try {
                line = reader.readLine();
            } catch (IOException e5) {
            }
            int highestZoom = 0;
            while (line != null) {
                if (line.startsWith("zoom=")) {
                    int zoom = Integer.parseInt(line.substring(5));
                    zoomLevels.add(Integer.valueOf(zoom));
                    if (zoom > highestZoom) {
                        highestZoom = zoom;
                    }
                    if (zoom < lowestZoom) {
                        lowestZoom = zoom;
                    }
                } else if (line.startsWith("minx=")) {
                    minX = Integer.parseInt(line.substring(5));
                } else if (line.startsWith("maxx=")) {
                    maxX = Integer.parseInt(line.substring(5));
                } else if (line.startsWith("miny=")) {
                    minY = Integer.parseInt(line.substring(5));
                } else if (line.startsWith("maxy=")) {
                    maxY = Integer.parseInt(line.substring(5));
                }
                try {
                    line = reader.readLine();
                } catch (IOException e5) {
                    line = null;
                }
            }
            try {
                manifest.close();
            } catch (IOException e5) {
            }
            minZoom = lowestZoom;
            maxZoom = highestZoom;
            int[] position = { minY, minX };
            // The min row and column give the north west corner and the max ones the south east
            // corner, stored as E6 latitude and longitude bounds.
            Point result = tileToGeoPoint(position, highestZoom, null);
            tileMaxPixelY = result.y;
            tileMinPixelX = result.x;
            position[0] = maxY;
            position[1] = maxX;
            result = tileToGeoPoint(position, maxZoom, null);
            tileMinPixelY = result.y;
            tileMaxPixelX = result.x;
            position[0] = (minY + ((maxY - minY) / 2));
            position[1] = (minX + ((maxX - minX) / 2));
            result = tileToGeoPoint(position, maxZoom, null);
            // The middle tile's latitude goes to maxPixelX and its longitude to maxPixelY, the
            // same order as containsFile.
            maxPixelX = result.y;
            maxPixelY = result.x;
            viewport.setCenterAndZoom(maxPixelX, maxPixelY, maxZoom);
            mapSourceManager.layer.close();
            return true;
        }
        return false;
    }

    @Override
    public boolean isZoomAllowed(int zoom) {
        if (minZoom == 1 && maxZoom == 1) {
            return false;
        }
        if (zoom < minZoom) {
            return false;
        }
        if (zoom > maxZoom) {
            return false;
        }
        return true;
    }

    @Override
    public double getExtent() {
        // Meters per pixel at the projection's current center and zoom.
        return viewport.getMetersPerPixel();
    }

    @Override
    public float getDensity() {
        return 1.1f;
    }

    @Override
    public int getTileSize() {
        // Refreshes the cached tile size from the loader on each call.
        tileSize = mapSourceManager.getTileSize();
        return tileSize;
    }

    @Override
    public void reset() {
        mapSourceManager.cancelJobs();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            System.gc();
        }
    }

    @Override
    public void setViewSize(int w, int h) {
        // The two values are passed on as the E6 longitude and latitude.
        setCenterE6(w, h);
    }

    @Override
    public void setSource(String url) {
        this.mapName = url;
    }

    @Override
    public void setListener(TileSource listener) {
        RouteArea routeArea = MapManager.currentMap;
    }

    @Override
    public void setCenter(int centerX, int centerY) {
        this.offsetX = centerX;
        this.offsetY = centerY;
    }

    @Override
    public void setRotation(int degrees) {
        // The value is used as the tile paint alpha, which Paint keeps in 0 to 255.
        tileAlpha = degrees;
    }

    /**
     * Recomputes the fractional center tile and returns true only when its integer part moves:
     * 4200.3 to 4200.9 stays, 4200.9 to 4201.1 reloads. firstTileX and firstTileY are the anchors
     * drawTileBitmaps measures tile positions from.
     */
    public boolean updateTileBounds() {
        centerTileX = TileMath.tileCenterX(zoomLevel, centerLat);
        centerTileY = TileMath.tileCenterY(zoomLevel, centerLon);
        boolean tilesReloaded = lastCenterTileX != (int) centerTileX || lastCenterTileY != (int) centerTileY;
        if (tilesReloaded) {
            lastCenterTileX = (int) centerTileX;
            lastCenterTileY = (int) centerTileY;
            firstTileX = TileMath.tileIndexX(zoomLevel, centerLat);
            firstTileY = TileMath.tileIndexY(zoomLevel, centerLon);
        }
        return tilesReloaded;
    }

    @Override
    public void recycle() {
        // With no tiles held nothing is cleared, including the request sets.
        if (tileList.size() == 0) {
            return;
        }
        requestedTiles.clear();
        pendingTiles.clear();
        tileMap.clear();
        tileList.clear();
        mapSourceManager.resetQueue();
        mapSourceManager.clearQueue();
    }

    @Override
    public void load() {
        requestedTiles.clear();
        pendingTiles.clear();
        tileList.clear();
        tileMap.clear();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            System.gc();
        }
    }

    @Override
    public int getZoomOffset() {
        // Midpoint of the north and south bounds: 54000000 and 50000000 give 54000000 - 2000000 =
        // 52000000.
        int offset = tileMaxPixelY;
        return offset - (offset - tileMinPixelY) / 2;
    }

    @Override
    public int getTileCount() {
        return maxZoom;
    }

    @Override
    public int getStartX() {
        return tileMaxPixelY;
    }

    @Override
    public int getStartY() {
        return tileMaxPixelX;
    }

    @Override
    public int getLayerIndex() {
        // Midpoint of the west and east bounds, in E6 longitude.
        int offset = tileMinPixelX;
        return (tileMaxPixelX - offset) / 2 + offset;
    }

    @Override
    public int getOffsetX() {
        return tileMinPixelY;
    }

    @Override
    public int getOffsetY() {
        return tileMinPixelX;
    }

    @Override
    public String getName2() {
        return layerName;
    }

    @Override
    public String getDescription() {
        return copyright;
    }

    @Override
    public long getSize() {
        return fileLastModified;
    }

    @Override
    public String getFileType() {
        return "osmpool";
    }

    @Override
    public String getTitle() {
        return mapPath;
    }

    @Override
    public GeoPoint getCurrentPosition() {
        return new GeoPoint(lastLon, lastLat);
    }

    @Override
    public int getZoomLevel() {
        // Returns the last E6 longitude stored by setCenterE6.
        return lastLon;
    }

    @Override
    public int getMaxZoom() {
        // Returns the last E6 latitude stored by setCenterE6.
        return lastLat;
    }

    @Override
    public int getStep() {
        return minZoom;
    }

    @Override
    public String getUrl() {
        return mapName;
    }

    @Override
    public Projection getCanvasLayer() {
        return viewport;
    }

    /**
     * Map key for tiles of the current zoom. equals compares all four fields and requires the
     * exact class. hashCode uses only x shifted by 16 bits or'ed with y, so keys differing only in
     * zoom share a hash and are told apart by equals.
     */
    public static class TileKey {
        public int zoom;
        public int tileX;
        public int tileY;
        public boolean isMinimal;

        public TileKey(int zoom, int x, int y, boolean isMinimal) {
            this.zoom = zoom;
            this.tileX = x;
            this.tileY = y;
            this.isMinimal = isMinimal;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || object.getClass() != TileKey.class) {
                return false;
            }
            TileKey key = (TileKey) object;
            return key.tileX == this.tileX && key.tileY == this.tileY && key.zoom == this.zoom && key.isMinimal == this.isMinimal;
        }

        @Override
        public int hashCode() {
            return this.tileX << 16 | this.tileY;
        }
    }

    public class TileHandler extends Handler {

        public TileHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                synchronized (msg.obj) {
                    Point msgPoint = new Point(((Tile) msg.obj).x, ((Tile) msg.obj).y);
                    if (requestedTiles.contains(((Tile) msg.obj).key) && ((Tile) msg.obj).url
                                    .equals(OsmPoolMap.this.mapName)) {
                        synchronized (requestedTiles) {
                            requestedTiles.remove(((Tile) msg.obj).key);
                        }
                        synchronized (pendingTiles) {
                            pendingTiles.remove(((Tile) msg.obj).key);
                        }
                        // Marks the list unsorted so the next drawTileBitmaps re-sorts it by
                        // refCount.
                        tilesDirty = false;
                        tileList.add((Tile) msg.obj);
                        Message reply = new Message();
                        reply.what = 1000;
                        reply.arg1 = msgPoint.x;
                        reply.arg2 = msgPoint.y;
                        handler.handleMessage(reply);
                    }
                }
            } else if (msg.what == 2) {
                // Multi-layer processing runs only when background loading is on.
                if (!OsmPoolMap.this.useBackgroundLoad) {
                    return;
                }
                int waitingCount = ((Tile) msg.obj).getWaitingCount();
                // A tile with no layers left that is already pending has finished its walk and is
                // removed from pendingTiles.
                if (waitingCount == 0 && OsmPoolMap.this.pendingTiles.contains(((Tile) msg.obj).key)) {
                    OsmPoolMap.this.pendingTiles.remove(((Tile) msg.obj).key);
                    return;
                }
                OsmPoolMap.this.pendingTiles.add(((Tile) msg.obj).key);
                TileLoader loader = mapSourceManager;
                Tile tile = (Tile) msg.obj;
                if (loader.busy) {
                    loader.busy = true;
                }
                synchronized (loader.mapLayers) {
                    // On the first pass, the indices of every layer after the first whose bounds
                    // hold the tile are collected into waitingIds.
                    if (tile.getWaitingCount() == 0) {
                        // collect the further layers that contain this tile
                        for (int i = 1; i < loader.mapLayers.size(); i++) {
                            if (loader.mapLayers.get(i).isInBounds(tile.x, tile.y, tile.zoom)) {
                                if (tile.waitingIds == null) {
                                    tile.waitingIds = new ArrayList<Integer>();
                                }
                                tile.waitingIds.add(Integer.valueOf(i));
                            }
                        }
                    }
                    ArrayList<Integer> indices = tile.waitingIds;
                    // Each message takes the next waiting layer index, or -1 when none remain.
                    loader.layerIndex = indices != null && indices.size() > 0 ? tile.waitingIds.remove(0).intValue() : -1;
                    if (loader.mapLayers.size() > 1 && loader.layerIndex < loader.mapLayers.size()) {
                        int index = loader.layerIndex;
                        if (index > 0) {
                            // If both the top layer and the chosen layer are inactive, the job
                            // runs at once with 1.0; otherwise it is queued and the worker woken.
                            if (!loader.mapLayers.get(0).active && !loader.mapLayers.get(index).active) {
                                loader.executeJob(tile, loader.layerIndex, 1.0);
                            } else {
                                loader.submitJob(tile, loader.layerIndex, 1);
                                loader.wakeWorker();
                            }
                        }
                    }
                }
            } else if (msg.what == 3) {
                SynoVia.refreshDisplay();
            }
            if (requestedTiles.size() == 0) {
                System.currentTimeMillis();
                copyright = mapSourceManager.copyright;
                DockView.updatePosition(SynoVia.mapFragment.getMapCenter());
            }
        }
    }
}
