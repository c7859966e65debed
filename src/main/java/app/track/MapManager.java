/*
 * Keeps the app's registry of offline maps and overlays in static fields backed by a
 * TrackDatabase, and turns map files into stored RouteArea records. Building a MapManager with a
 * context and handler runs _init. _init opens the database, reads the map settings, copies default
 * XML assets and starts background threads that restore the saved map and parse the map and
 * overlay lists. A MapScanTask first drops entries whose files are gone. It then walks the scan
 * directory through scanFolder or scanDocumentFolder, each of which hands every new file to
 * addMapFile, and finally sends message 105 to the handler. Because all state is static, it is
 * shared by every instance and by the scan and loader threads, and mapDatabase must be set before
 * any method that touches the database.
 */
package app.track;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.map.direct.DirectMap;
import de.dortetia.synovia.prefs.MapPrefs;

import synovia.services.MapServiceConnection;
import app.chart.ChartLayer;
import app.chart.ChartLayer2;
import app.dock.MapLayer;
import app.geodata.MapSource;
import app.gmef.GmefMapSource;
import app.img.ImgMapSource;
import app.map2.TileLoader;
import app.map3.ZipMapLayer;
import app.map5.MapsForgeLayer;
import app.map5.MultiMapLayer;
import app.maptiles.PluginMapTileServer;
import app.maptiles.PoolEntry;
import app.maptiles.TileMap;
import app.brinotor.BrinotorMapSource;
import app.render.OszMapSource;
import app.resource.MapStyle;
import app.settings.AppSettings;
import app.zalmelin.SqliteMapSource;
import app.tiles.OsmTileSource;
import app.tiles.TileSource;
import app.files.Logger2;
import app.files.StoragePaths;
import mbtiles.MbTilesMapSource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class MapManager {
    /**
     * Map currently shown. It is set by addMapFile, setCurrentMapId and the FirstMap thread in
     * _init, and cleared by removeMap when its row is deleted.
     */
    public static RouteArea            currentMap;
    /**
     * Every registered map, base maps and overlays alike. All the lookup helpers below scan this
     * list linearly.
     */
    public static ArrayList<RouteArea> maps           = new ArrayList<>();
    /**
     * Maps whose layer mode was nonzero when added by addMapFile. Each of them is also present in
     * maps.
     */
    public static ArrayList<RouteArea> overlays       = new ArrayList<>();
    public static List<NvChartRecord>  tileSources;
    public static boolean              listLoaded;
    // ---------------------------------------------------------------------------------------------

    public static final double[] degreesPerPixel = {
            0.00001120, 0.00002250, 0.00004510, 0.00009022766, 0.0001556982, 0.00033612354,
            0.00069944165, 0.00142727160, 0.00282614380, 0.00568069800,
            0.01133301100, 0.02263777300, 0.04524660500, 0.09046750500,
            0.18090564000, 0.36185533000, 0.72365195000, 1.44730390000,
            2.89460800000, 5.78921600000, 11.57843200000, 23.15686400000,
    };

    /**
     * Scale denominators in descending order, read by findNearestScaleDenominatorIndex.
     */
    public static final long[] scaleDenominators = {
            500000000, 250000000, 150000000, 70000000, 35000000, 15000000, 10000000,
            4000000, 2000000, 1000000,
            500000, 250000, 150000, 70000, 35000,
            15000, 8000, 4000, 2000,
            1000, 500, 250,
    };

    /**
     * Nine zoom factors from 1/16 to 16, with index 4 holding 1. getZoomScale and indexOfScale
     * convert between a signed zoom step and an index by an offset of 4.
     */
    public static final float[] zoomScales = {
            (float) 1 / 16, (float) 1 / 8, (float) 1 / 4, (float) 1 / 2, 1, 2, 4, 8, 16
    };

    // first entry belongs to zoom 2
    public static final double[] metersPerPixel = {
            1.4791467773E08,
            7.395733886E07,
            3.697866943E07,
            1.848933472E07,
            9.24466736E06,
            4.62233368E06,
            2.31116684E06,
            1.15558342E06,
            577791.71,
            288895.85,
            144447.93,
            72223.96,
            36111.98,
            18055.99,
            9028.0,
            4514.0,
            2257.0,
            1128.5,
            564.25,
            282.12,
            141.06,
            70.53,
    };

    // ---------------------------------------------------------------------------------------------
    public static ArrayList<String>            mapFilePaths      = new ArrayList<>();
    /**
     * Id of the first or base map, with -1 meaning none. It is read from preferences in _init, set
     * by addMapFile for a base map and by setCurrentMapId, and reset to -1 by removeMap.
     */
    public static long                         firstMapId        = -1;
    /**
     * Last requested map id. setCurrentMapId stores it even before a scan has run, so the
     * selection can be resolved later.
     */
    public static long                         selectedMapId     = -1;
    /**
     * Id of the map used as world map. removeMap resets the stored setting when this map is
     * deleted.
     */
    public static long                         worldMapId;
    public static PluginMapTileServer          tileCacheManager;
    public static float                        mapScale          = 1f;
    public static int worldMapZoom;
    /**
     * Both values are reloaded from preferences in _init. The constructor first forces useWorldMap
     * to false.
     */
    public static boolean useWorldMap, autoMap = true;
    /**
     * Layers that release destroys and then sets to null, so later calls skip them.
     */
    public static TileLoader                   backLayer, mapLayer, overlayLayer;
    public        Context                      context;
    // -------------------------------------------------------------------------------------------------------
    public static int                          mapZoom           = -1;
    /**
     * True from onPreExecute to onPostExecute of a MapScanTask. While it is set, addMapFile
     * accepts a file only if its layer reports support for it.
     */
    public static boolean                      scanning;
    /** Set while a picked map folder loads (cleared by the list's handlers), before a map is selected, before a folder is imported as one map. */
    public static boolean                      loadingMaps, busy, forceScan;
    public static int                          pendingCount;
    /**
     * scanned becomes true once a folder scan adds at least one map. Until then setCurrentMapId
     * only records the id and leaves currentMap alone.
     */
    public static boolean                      scanned           = false, initialized = false;
    /**
     * When it is 0, isZoomAllowed limits zoom to the default tile source. Any other value lets the
     * current map decide the zoom and can hide the base map.
     */
    public static int                          overlayMode       = 0;
    /**
     * Receives message 105 when a MapScanTask finishes. It is set only by the two-argument
     * constructor.
     */
    public static Handler                      handler;
    /**
     * Fallback tile source. getTileSource replaces it with whatever the maps.xml parser produces.
     */
    public static TileSource                   defaultTileSource = new OsmTileSource(
            "tile.openstreetmap.org", "/%z%/%x%/%y%.png", "Mapnik", "png", 2, 18, 8, 256, "osm");
    public static TileSource                   tileSource        = new OsmTileSource(
            "tile.openstreetmap.org", "/%z%/%x%/%y%.png", "Mapnik", "png", 2, 18, 8, 256, "osm");
    /**
     * Combined overlay position, with -1 meaning none. Values below overlayFilePaths.size() point
     * into that list, and larger values point into overlays (see getNextOverlay).
     */
    public static  int                         overlayIndex      = -1;
    public static  boolean                     ready;
    public static  long                        lastMapId;
    public static  String[]                    extensions;
    /**
     * Opened in _init. addMapFile, registerMap, removeMap, loadPoints and the other query methods
     * dereference it, so a MapManager must be constructed with a context first.
     */
    public static  TrackDatabase               mapDatabase;
    public static  ArrayList<String>           overlayFilePaths  = new ArrayList<>();
    public static  ArrayList<String>           skippedFiles      = new ArrayList<>();
    public static  MapStyle                    mapSettings;
    /**
     * Recomputed by setOverlayIndex.
     */
    public static  boolean                     hasNextOverlay    = true;
    public static  ArrayList<TileSource>       tileSourceList    = new ArrayList<>();
    /**
     * Filled once by initExtensionMaps. Before any MapManager is constructed they are null, and
     * then getCompanionTypes returns null and isSupportedType returns false.
     */
    public static  Map<String, String>         supportedTypes, companionTypes;
    public static  CopyOnWriteArrayList<PointInfo> listeners     = new CopyOnWriteArrayList<>();

    /**
     * Picks a layer class from the text after the last dot, compared without regard to case, so
     * "area.MBTILES" gets an MbTilesMapSource. A name without a dot uses the whole name as
     * extension. An unknown extension, or a layer constructor that throws, leaves layer null and
     * the method returns false without touching the database.
     */
    public static boolean addMapFile(String aName, DocumentFile aFile, long aTimeStamp) {
        String actualPath = aName;
        MapLayer layer = null;
        String ext = aName.substring(aName.lastIndexOf('.') + 1);
        // The image, kmz, kap/eap and mph branches all build the same DirectMap.
        if (ext.equalsIgnoreCase("bmp")) {
            layer = new DirectMap(SynoVia.getAppContext(), 0, null);
        } else if (ext.equalsIgnoreCase("kmz")) {
            layer = new DirectMap(SynoVia.getAppContext(), 0, null);
        } else if (ext.equalsIgnoreCase("jpg")) {
            layer = new DirectMap(SynoVia.getAppContext(), 0, null);
        } else if (ext.equalsIgnoreCase("png")) {
            layer = new DirectMap(SynoVia.getAppContext(), 0, null);
        } else if (ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("tiff")) {
            layer = new DirectMap(SynoVia.getAppContext(), 0, null);
        } else if (ext.equalsIgnoreCase("kap") || ext.equalsIgnoreCase("eap")) {
            layer = new DirectMap(SynoVia.getAppContext(), 0, null);
        } else if (ext.equalsIgnoreCase("mph")) {
            layer = new DirectMap(SynoVia.getAppContext(), 0, null);
        } else if (ext.equalsIgnoreCase("osz")) {
            try {
                SynoVia.getAppContext();
                layer = new OszMapSource(0L, null);

            } catch (Exception exx) {
                // On Android versions before Lollipop (API 21) a failed layer construction is
                // followed by a garbage collection request. The map is then skipped, because layer
                // stays null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        } else if (ext.equalsIgnoreCase("zip")) {
            try {
                SynoVia.getAppContext();
                layer = new ZipMapLayer(0L, null);

            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        } else if (ext.equalsIgnoreCase("pkg")) {
            try {
                // Package maps are named "<package>/<map>.pkg", as built by removeMissingMaps; for
                // example "a.b/c.pkg" gives package "a.b" and map "c". A name without a slash
                // makes substring throw, which the catch turns into a skipped map.
                int ind = aName.indexOf('/');
                String subUrl = aName.substring(0, ind);
                String name = aName.substring(ind + 1, aName.indexOf(".pkg"));
                layer = new TileMap(
                        SynoVia.getAppContext().createPackageContext(subUrl,
                                Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY),
                        mapDatabase, subUrl, name, null);
            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        } else if (ext.equalsIgnoreCase("mbtiles"))
            try {
                layer = new MbTilesMapSource(SynoVia.getAppContext(), null);

            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        else if (ext.equalsIgnoreCase("sqlitedb"))
            try {
                layer = new SqliteMapSource(SynoVia.getAppContext(), null);

            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        else if ((ext.equalsIgnoreCase("map")))
            try {
                layer = new MapsForgeLayer(SynoVia.getAppContext(), null);

            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        else if ((ext.equalsIgnoreCase("multimap")))
            try {
                layer = new MultiMapLayer(SynoVia.getAppContext(), null);

            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        else if (ext.equalsIgnoreCase("img"))
            try {
                layer = new ImgMapSource(SynoVia.getAppContext(), null);

            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        else if (ext.equalsIgnoreCase("000") || ext.equalsIgnoreCase("031"))
            try {
                layer = new MapSource(SynoVia.getAppContext(), null);

            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        else if (ext.equalsIgnoreCase("s57map"))
            try {
                layer = new MapsForgeLayer(SynoVia.getAppContext(), null);

            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        else if (ext.equalsIgnoreCase("navipack"))
            try {
                layer = new ChartLayer(SynoVia.getAppContext(), null);

            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        else if (ext.equalsIgnoreCase("x57db"))
            try {
                layer = new ChartLayer2(SynoVia.getAppContext(), null);

            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        else if ((ext.equalsIgnoreCase("gemf")))
            try {
                layer = new GmefMapSource(SynoVia.getAppContext(), null);

            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }
        else if ((ext.equalsIgnoreCase("brinotor")))
            try {
                layer = new BrinotorMapSource(SynoVia.getAppContext(), null);

            } catch (Exception exx) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.gc();
                }
            }

        if (layer == null) return false;
        // Document files are checked by their URI string and plain paths by the path itself.
        String urlStr = (aFile != null) ? aFile.getUri().toString() : actualPath;
        // During a scan the layer must accept the file. Outside a scan, a rejected file still
        // passes if its lower-case extension occurs in the listed image extensions.
        if (scanning) { if (!layer.supportsFile(urlStr)) return false; }

        else if (!layer.supportsFile(urlStr) && !".png .jpg .bmp .tif .tiff".contains(ext.toLowerCase())) return false;

        // Copies the layer's reported values into the record field by field, exactly as the
        // getters are paired below.
        RouteArea map = new RouteArea();
        map.name = layer.getUrl();
        map.source = layer.getTitle();
        map.minLat = layer.getOffsetX();
        map.minLon = layer.getOffsetY();
        map.maxLat = layer.getStartX();
        map.maxLon = layer.getStartY();
        map.maxZoom = layer.getTileCount();
        map.minZoom = layer.getStep();
        map.count = layer.getZoomOffset();
        map.visibleCount = layer.getLayerIndex();
        map.enable(layer.isEnabled());
        map.label = layer.getName2();
        map.index = layer.getMode();
        map.timeMillis = layer.getSize();
        // A map that reaches above zoom 2 gets its lowest zoom raised to 2. For example, minZoom 0
        // and maxZoom 15 become 2 and 15.
        if ((map.maxZoom > 2) && ((map.minZoom < 2))) map.minZoom = 2;
        map.scale = layer.getExtent();
        map.tileCount = layer.getMinZoom();
        map.selected = layer.getPadding();
        map.pointCount = layer.getFlags();
        map.lastUpdate = aTimeStamp;
        // The insert returns the new row's URI, whose last path segment is the numeric id.
        // Long.parseLong throws if that segment is not a number.
        long mapId = Long.parseLong(mapDatabase.database
                .insert(RouteArea.MAPS_URI, mapDatabase.mapValues(map)).getLastPathSegment());
        map.routeId = mapId;
        // Calibration points of image maps are stored as separate rows tagged with the new map id.
        // The loop runs pointCount times, so the points list must hold at least that many entries.
        if (layer instanceof DirectMap) {
            DirectMap bmpMap = (DirectMap) layer;
            map.setPoints(bmpMap.calibrationPoints);
            for (int i = 0; i < map.pointCount; i++) {
                map.points.get(i).mapId = mapId;
                mapDatabase.insertMapPoint(map.points.get(i));
            }
            map.polygon = bmpMap.screenPoints;
            map.crossDateline = bmpMap.wrapsDateline;
        }

        // A nonzero timestamp only makes the map current without listing it. Every scan path
        // passes 0, so scanned maps are listed: mode 0 makes a base map current and records it as
        // firstMapId, and any other mode adds it to maps and overlays.
        if (map.lastUpdate != 0) currentMap = map;
        else {
            if (map.index == 0) {
                currentMap = map;
                maps.add(map);
                firstMapId = map.routeId;
            } else {
                maps.add(map);
                overlays.add(map);
            }
        }
        return true;
    }

    /**
     * Loads the map's calibration points, meaning rows with point_type 0, into aMap and sets
     * pointCount to match. A null column leaves the MapPoint default, and no rows give an empty
     * list with count 0. The cursor is closed on both paths.
     */
    public static void loadPoints(RouteArea aMap) {
        ArrayList<MapPoint> points;
        Cursor cursor = mapDatabase.database.query(MapPoint.CONTENT_URI,
                null, "map_id=" + aMap.routeId + " AND point_type=0", null, null);
        if ((cursor != null) && (cursor.moveToFirst())) {
            points = new ArrayList<>(cursor.getCount());
            do {
                int idColumn = cursor.getColumnIndexOrThrow("_id");
                int xColumn = cursor.getColumnIndexOrThrow("x");
                int yColumn = cursor.getColumnIndexOrThrow("y");
                int latColumn = cursor.getColumnIndexOrThrow("lat");
                int lonColumn = cursor.getColumnIndexOrThrow("lon");
                int mapIdColumn = cursor.getColumnIndexOrThrow("map_id");
                int typeColumn = cursor.getColumnIndexOrThrow("point_type");

                MapPoint point = new MapPoint();
                if (!cursor.isNull(idColumn)) {
                    point.id = cursor.getLong(idColumn);
                }
                if (!cursor.isNull(mapIdColumn)) {
                    point.mapId = cursor.getLong(mapIdColumn);
                }
                if (!cursor.isNull(xColumn)) {
                    point.point.x = cursor.getInt(xColumn);
                }
                if (!cursor.isNull(yColumn)) {
                    point.point.y = cursor.getInt(yColumn);
                }
                if (!cursor.isNull(latColumn)) {
                    point.destination.latitude = cursor.getFloat(latColumn);
                }
                if (!cursor.isNull(lonColumn)) {
                    point.destination.longitude = cursor.getFloat(lonColumn);
                }
                if (!cursor.isNull(typeColumn)) {
                    point.pointType = cursor.getInt(typeColumn);
                }
                points.add(point);
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            points = new ArrayList<>();
        }
        aMap.points = points;
        aMap.pointCount = points.size();
    }

    /**
     * Returns the stored maps whose parent_id equals aParentId, read through mapFromCursor. If
     * there are none, or the query gives no cursor, the list is empty.
     */
    public static ArrayList<RouteArea> getChildMaps(long aParentId) {
        ArrayList<RouteArea> list;
        Cursor cursor = mapDatabase.queryMaps("parent_id="
                + aParentId, null);
        if ((cursor != null) && (cursor.moveToFirst())) {
            list = new ArrayList<>(cursor.getCount());
            do {
                list.add(mapDatabase.mapFromCursor(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Ids are collected first and removed afterwards, because removeMap removes from maps and
     * doing that inside the loop would break the iteration. Then each connected map service is
     * registered as "<settingKey>/<name>.pkg". When no package list exists, the stored package
     * setting is cleared and nothing is added.
     */
    public static void removeMissingMaps(Context aContext) {
        ArrayList<Long> removeIdList = new ArrayList<>();
        for (RouteArea map : maps) {
            File file = new File(map.source);
            if (!file.exists()) {
                removeIdList.add(map.routeId);
            }
        }
        for (Long id : removeIdList) removeMap(id);
        // register the installed map packages
        ArrayList<MapServiceConnection> mapPackages = SynoVia.mapPackages;
        if (mapPackages == null) {
            AppSettings.setStMapPkg(aContext, null);
            return;
        }
        for (MapServiceConnection mapService : mapPackages) {
            addMapPath(mapService.settingKey + "/" + mapService.getName() + ".pkg");
        }
    }

    /**
     * Does nothing more if the database reports it is not ready, so settings keep the values set
     * by the constructor. Otherwise it reads settings, starts the saved-map and world-map threads,
     * copies assets, picks the tile source and starts the list parsers.
     */
    public void _init() {
        Context context = this.context;
        mapDatabase = new TrackDatabase(context);
        if (!mapDatabase.database.ready) {
            return;
        }
        autoMap = AppSettings.isAutoMap(context);
        useWorldMap = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useworldmap", false);
        worldMapId = AppSettings.getWorldMapId(context);
        // The zoom is stored as a string preference with default "12". A non-numeric stored value
        // makes parseInt throw.
        worldMapZoom = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("worldmapzoom", "12"));
        mapZoom = (int) AppSettings.getOnlineMapSelection(context);
// current map to be selected
        long firstMap = (int) PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).getLong("offlinemapid", -1);
        // The saved map is read on a separate thread and currentMap stays null until that thread
        // finishes. If the row is missing, currentMap is set to null. The ids below are assigned
        // immediately without waiting.
        if (firstMap != -1)
            new Thread("FirstMap-Thread") {
                @Override
                public void run() {
                    RouteArea map = null;
                    Cursor cursor = mapDatabase.queryMaps("_id=" + firstMap, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        map = mapDatabase.mapFromCursor(cursor);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    currentMap = map;
                }
            }.start();

        firstMapId = firstMap;
        MapManager.selectedMapId = firstMap;
        if (!MapManager.initialized)
            new WorldMapLoaderThread(this, "MapManager-Thread").start();
        // maps.xml is copied from the assets only when absent, and this has to happen before
        // getTileSource parses it.
        _copyAsset(new File(StoragePaths.confDir + "maps.xml"));
// find which map is tile-source to load tiles
        try {
            // A failure keeps the previous default tile source.
            defaultTileSource = getTileSource(mapZoom);
        } catch (Exception ignored) {
        }

        ArrayList<String> fileList = MapManager.mapFilePaths;

        _copyAsset(new File(StoragePaths.polarDir + "default.csv"));
// parse the map list in the background
        File mapsFile = new File(StoragePaths.confDir + "maps.xml");
        _copyAsset(mapsFile);
        // Fills mapFilePaths from maps.xml in the background, so the list may still be empty when
        // _init returns.
        new XmlLoaderThread("MapListParser-Thread", mapsFile, fileList).start();
//  overlays.xml
        copyOverlaysAsset(new File(StoragePaths.confDir + "overlays.xml"));
        // The list is cleared here and refilled asynchronously by loadOverlayList.
        MapManager.overlayFilePaths.clear();
        loadOverlayList(MapManager.overlayFilePaths);
        new KeyLoaderThread(this, "MapManager2-Thread").start();
    }

    /**
     * Returns "None" when no map is current.
     */
    public static String currentName() {

        return (currentMap != null) ? currentMap.name : "None";

    }


    /**
     * Stores a prepared route as a new map row and appends it to maps with the generated id. It
     * does not add it to overlays and does not change currentMap.
     */
    public static void registerMap(RouteArea route) {
        long routeId = Long.parseLong(mapDatabase.database
                .insert(RouteArea.MAPS_URI, mapDatabase.mapValues(route)).getLastPathSegment());
        route.routeId = routeId;
        maps.add(route);
    }

    /**
     * An index of -1 selects the first cached source when the list is not empty. An index within
     * the list returns the cached entry. Otherwise maps.xml is parsed with that index and the
     * parser's result becomes the new default; for example, with 3 cached sources, index 5
     * triggers a parse. Parse errors are logged and the existing default is returned.
     */
    public static TileSource getTileSource(int index) {
        if (index == -1 && tileSourceList.size() > 0) index = 0;
        if (index != -1 && tileSourceList.size() > 0 && tileSourceList.size() > index)
            return tileSourceList.get(index);
        File file = new File(StoragePaths.confDir + "maps.xml");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            SAXParser saxParser = factory.newSAXParser();
            if (saxParser != null) {
                InputStream in = new FileInputStream(file);
                MapListParser parser = new MapListParser(defaultTileSource, index);
                saxParser.parse(in, parser);
                defaultTileSource = parser.current;
                in.close();
            }
        } catch (Exception e) {
            Logger2.logErrorWithException("MapManager", "Exception.", e);
        }
        return defaultTileSource;
    }

    // index of the map with the next smaller scale that covers the given tile
    public static int findUnderlyingMapIndex(int x, int y, int zoom, RouteArea aMap) {
        // Maps whose min and max zoom are both 1 are compared only with other such maps, and all
        // other maps only with maps whose min and max zoom both exceed 1. Among candidates
        // containing the tile and having a strictly smaller scale, the smallest scale difference
        // wins. With aMap.scale 10 and candidates 4 and 8, index of 8 is returned (difference 2).
        // aMap itself never qualifies, and -1 means no match.
        boolean singleZoom = aMap.maxZoom == 1 && aMap.minZoom == 1;
        int bestIndex = -1;
        double bestDiff = 99999.0;
        for (int i = 0; i < maps.size(); i++) {
            RouteArea map = maps.get(i);
            boolean candidate = singleZoom
                    ? (map.minZoom == 1 && map.maxZoom == 1)
                    : (map.minZoom > 1 && map.maxZoom > 1);
            if (!candidate || !map.containsTile(x, y, zoom)) continue;
            if (!(map.scale < aMap.scale)) continue;
            double diff = aMap.scale - map.scale;
            if (!(diff < bestDiff)) continue;
            bestIndex = i;
            bestDiff = diff;
        }
        return bestIndex;
    }

    /**
     * Matches by substring of the name, so "area" also finds "area2". The first hit in list order
     * wins.
     */
    public static int indexOfMapName(String aName) {
        for (int i = 0; i < maps.size(); i++)
            if (maps.get(i).name.contains(aName)) {
                return i;
            }
        return -1;
    }

    /**
     * Linear search by database id, returning null when absent.
     */
    public static RouteArea getMapById(long mapId) {
        for (int i = 0; i < maps.size(); i++)
            if (maps.get(i).routeId == mapId) {
                return maps.get(i);
            }
        return null;
    }

    /**
     * Same search as getMapById, but returns the list position or -1.
     */
    public static int indexOfMapId(long mapId) {
        for (int i = 0; i < maps.size(); i++)
            if (maps.get(i).routeId == mapId) {
                return i;
            }
        return -1;
    }

    /**
     * Matches aPath as a substring of the map name, not of its source. The scanners call it
     * repeatedly until it returns -1.
     */
    public static long getMapIdByPath(String aPath) {
        for (int i = 0; i < maps.size(); i++)
            if (maps.get(i).name.contains(aPath)) {
                return maps.get(i).routeId;
            }
        return -1;
    }

    /**
     * The table starts at zoom 2, so zoom z reads entry z-2. For example, zoom 10 gives 577791.71,
     * and zooms outside 2..23 give -1.
     */
    public static double getZoomResolution(int zoom) {
        return (zoom < 2 || zoom > 23) ? -1 : metersPerPixel[zoom - 2];
    }

    /**
     * Walks the ascending table while the distance keeps shrinking and stops at the first entry
     * that is not closer. For 0.0001, the distance shrinks up to entry 3 and grows at entry 4, so
     * 3 is returned. Values past the end return 21.
     */
    public static int findNearestZoomIndex(double zoom) {
        double bestDiff = Math.abs(degreesPerPixel[0] - zoom);
        int index = 1;
        while (index < degreesPerPixel.length) {
            if (bestDiff > Math.abs(degreesPerPixel[index] - zoom))
                bestDiff = Math.abs(degreesPerPixel[index] - zoom);
            else
                break;
            index++;
        }
        return index - 1;
    }

    /**
     * Same walk over the descending resolutions, but index+1 equals the zoom of the closest entry,
     * because entry k belongs to zoom k+2. For 600000, entry 8 (577791.71) is closest and 10 is
     * returned.
     */
    public static int findNearestScaleIndex(double scale) {
        double bestDiff = Math.abs(metersPerPixel[0] - scale);
        int index = 1;
        while (index < metersPerPixel.length) {
            if (bestDiff > Math.abs(metersPerPixel[index] - scale))
                bestDiff = Math.abs(metersPerPixel[index] - scale);
            else
                break;
            index++;
        }
        return index + 1;
    }

    /**
     * Walks the descending denominators as above and returns the closest index. For 20000, entry
     * 15 (15000) is closer than entry 16 (8000), so 15 is returned.
     */
    public static int findNearestScaleDenominatorIndex(long scale) {
        long bestDiff = Math.abs(scaleDenominators[0] - scale);
        int index = 1;
        while (index < scaleDenominators.length) {
            if (bestDiff > Math.abs(scaleDenominators[index] - scale))
                bestDiff = Math.abs(scaleDenominators[index] - scale);
            else
                break;
            index++;
        }
        return index - 1;
    }

    /**
     * Exact float comparison against the table, returning the signed step: 1 gives 0, 2 gives 1,
     * 0.25 gives -2. A value not in the table also gives 0.
     */
    public static int indexOfScale(double scale) {
        for (int i = 0; i < (MapManager.zoomScales.length); i++)
            if (MapManager.zoomScales[i] == scale)
                return i - 4;
        return 0;
    }

    public static TileSource getTileSourceOrDefault() {
        return (tileSource != null) ? tileSource : defaultTileSource;
    }

    /**
     * The checks cover a null list or a null element only, so index must lie within maps or
     * ArrayList.get throws.
     */
    public static String getMapName(int index) {
        if (maps != null && maps.get(index) != null)
            return maps.get(index).name;
        else
            return "None";
    }

    public static RouteArea getMapAt(int index) {
        if (maps != null && maps.get(index) != null)
            return maps.get(index);
        else
            return null;
    }

    /**
     * Returns the map's source path, or "None.none" for a null element.
     */
    public static String getMapPath(int index) {
        if (maps != null && maps.get(index) != null)
            return maps.get(index).source;
        else
            return "None.none";
    }

    public static String getCurrentMapPath() {
        if (currentMap != null) return currentMap.source;
        else return "None.none";
    }

    /**
     * A null element reports resolution 1.
     */
    public static double getMapResolution(int index) {
        if (maps != null && maps.get(index) != null)
            return maps.get(index).scale;
        else return 1d;
    }

    /**
     * A null element is left unchanged.
     */
    public static void setMapResolution(int index, double resolution) {
        if (maps != null && maps.get(index) != null)
            maps.get(index).scale = resolution;
    }

    /**
     * Sorts a copy, leaving maps in its current order. Mode 1 sorts by name, mode 3 by scale, and
     * any other value by database id.
     */
    public static ArrayList<RouteArea> getSortedMaps(int aSort) {
        ArrayList<RouteArea> list = new ArrayList<>(maps);
        RouteArea current = null;
        switch (aSort) {
            case 1:
                Collections.sort(list, new NameComparator());
                current = currentMap;
                if (current != null) {
                    int i = indexOfMapName(current.name);
                }
                break;

            case 3:
                Collections.sort(list, new ScaleComparator());
                current = currentMap;
                if (current != null) {
                    int i = indexOfMapName(current.name);
                }
                break;

            default:
                Collections.sort(list, new IdComparator());
                current = currentMap;
                if (current != null) {
                    int i = indexOfMapId(current.routeId);
                }
                break;
        }
        return list;
    }

    /**
     * Appends to aNames without clearing it first.
     */
    public static void collectOverlayNames(ArrayList<String> aNames) {
        for (RouteArea map : overlays) aNames.add(map.name);
    }

    /**
     * overlayIndex counts the file-list overlays first. With 3 overlay file paths and overlayIndex
     * 4, overlays[1] is returned. A negative or out-of-range result gives null.
     */
    public static RouteArea getNextOverlay() {
        int firstIndex = overlayIndex - overlayFilePaths.size();
        if (overlays == null) return null;
        return (firstIndex >= 0 && firstIndex < overlays.size()) ? overlays.get(firstIndex) : null;
    }

    /**
     * Writes the route's current fields back to its existing row.
     */
    public static void saveMap(RouteArea route) {
        mapDatabase.updateMap(route);
    }

    /**
     * Orders by name without regard to case.
     */
    public static class NameComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            return ((RouteArea) a).name.compareToIgnoreCase(((RouteArea) b).name);
        }
    }

    /**
     * The long difference is narrowed to int, so the order is right as long as the ids differ by
     * less than 2^31.
     */
    public static class IdComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            return (int) (((RouteArea) a).routeId - ((RouteArea) b).routeId);
        }
    }

    /**
     * Orders by ascending scale. Equal scales and NaN fall through to a comparison of raw bits,
     * and each NaN source is logged. The bit comparison keeps NaN consistent: NaN against 5.0
     * returns 1, so NaN maps sort last, and -0.0 sorts before 0.0.
     */
    public static class ScaleComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            double aScale = ((RouteArea) a).scale, bScale = ((RouteArea) b).scale;
            if (aScale < bScale) return -1;
            if (aScale > bScale) return 1;
            else {
                if (Double.isNaN(aScale)) Logger2.logError("", "compare " + ((RouteArea) a).source);
                if (Double.isNaN(bScale)) Logger2.logError("", "compare " + ((RouteArea) b).source);
                aScale = ((RouteArea) a).scale;
                bScale = ((RouteArea) b).scale;
                long aLongBits = Double.doubleToLongBits(aScale);
                long bLongBits = Double.doubleToLongBits(bScale);
                if (aLongBits == bLongBits) return 0;
                else if (aLongBits < bLongBits) return -1;
                else return 1;
            }
        }
    }

    /**
     * A map counts as current only if its source matches without regard to case and its stored
     * timeMillis equals aDate exactly.
     */
    public static boolean isMapUpToDate(String aPath, long aDate) {
        for (RouteArea map : maps) {
            if (map.source.equalsIgnoreCase(aPath))
                if (map.timeMillis == aDate)
                    return true;
        }
        return false;
    }

    /**
     * Matches on source without regard to case.
     */
    public static boolean isMapLoaded(String aPath) {
        for (RouteArea map : maps) {
            if (map.source.equalsIgnoreCase(aPath))
                return true;
        }
        return false;
    }

    /**
     * Scans the folder recursively and returns how many files were handed to addMapFile.
     * Directories and non-hidden files ending in a listed extension pass the filter. Chart
     * extensions are added only when the plugin package resolves, and that check runs again for
     * every file. If listFiles fails and returns null, the resulting exception is caught and 0 is
     * returned.
     */
    public static int scanFolder(File aPathFile) {
        boolean updating;
        int count = 0;
        if (aPathFile.isDirectory()) {
            ArrayList<File> potentialMaps = new ArrayList<>();
            try {
                potentialMaps.addAll(Arrays.asList(aPathFile.listFiles(new FileFilter() {
                    public String[] suffixes = null;

                    @Override
                    public boolean accept(File f1) {
                        if (f1.isDirectory()) return true;
                        if (f1.isHidden()) return false;
                        Context mapContext = null;
                        try {
                            mapContext = SynoVia.getAppContext()
                                    .createPackageContext("com.example.mapplugin.s57",
                                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        suffixes = (StoragePaths.mapFileExtensions +
                                ((mapContext != null) ? StoragePaths.chartFileExtensions : "")).split(" ");
                        String filename = f1.getName().toLowerCase();
                        for (String suffix : suffixes)
                            if (filename.endsWith(suffix)) return true;
                        return false;
                    }
                })));
            } catch (Exception exx) {
                return count;
            }
            // A loaded file with an unchanged timestamp is skipped. A changed file first has every
            // entry whose name contains the path removed, then is added again.
            for (File subFile : potentialMaps)
                if (subFile.isDirectory()) count += scanFolder(subFile);
                else {
                    String path = subFile.getPath();
                    long lastModified = subFile.lastModified();
                    updating = isMapLoaded(path);
                    if (updating) {
                        if (!isMapUpToDate(path, lastModified)) {
                            while (true) {
                                long mapId = getMapIdByPath(path);
                                if (mapId == -1) break;
                                removeMap(mapId);
                            }
                        } else continue;
                    }
                    // count grows even when addMapFile rejects the file.
                    addMapPath(path);
                    count++;
                }
            if (count > 0)
                scanned = true;
        }
        return count;
    }

    /**
     * Sorts the shared maps list in place, with the same modes as getSortedMaps.
     */
    public void sortMaps(int aSort) {
        RouteArea current = null;
        switch (aSort) {
            case 1:
                Collections.sort(maps, new NameComparator());
                current = currentMap;
                if (current != null) {
                    int i = indexOfMapName(current.name);
                }
                break;

            case 3:
                Collections.sort(maps, new ScaleComparator());
                current = currentMap;
                if (current != null) {
                    int i = indexOfMapName(current.name);
                }
                break;

            default:
                Collections.sort(maps, new IdComparator());
                current = currentMap;
                if (current != null) {
                    int i = indexOfMapId(current.routeId);
                }
                break;
        }
    }

    /**
     * Applies to every map whose source matches without regard to case, not just the first.
     */
    public static void setOverlayEnabled(String aName, boolean aEnableFlag) {
        for (RouteArea map : maps)
            if (map.source.equalsIgnoreCase(aName)) map.enable(aEnableFlag);
    }

    /**
     * Before the first scan only the id is stored. Afterwards, an id missing from maps makes
     * currentMap null but keeps selectedMapId. An empty list or -1 clears both, and firstMapId
     * follows selectedMapId.
     */
    public static void setCurrentMapId(long aPos) {
        selectedMapId = aPos;
        if (!scanned) return;
        if (maps.size() > 0 && selectedMapId != -1) {
            currentMap = MapManager.getMapById(aPos);
        } else {
            currentMap = null;
            selectedMapId = -1;
        }
        firstMapId = selectedMapId;
    }

    /**
     * -1 makes hasNextOverlay true, because -1 is below any list size.
     */
    public static void setOverlayIndex(int aIndex) {
        overlayIndex = aIndex;
        hasNextOverlay = overlayIndex < overlayFilePaths.size();

    }

    /**
     * The row is deleted even if no entry is found. The loop stops right after remove, so the
     * for-each never advances over the changed list. Deleting the current, first or world map
     * clears that reference or setting, and deleting an overlay resets the overlay selection in
     * the map fragment and in the settings.
     */
    public static void removeMap(long aId) {
        mapDatabase.deleteMap(aId);
        for (RouteArea map : maps) {
            if (map.routeId != aId) continue;
            if (aId == firstMapId) firstMapId = -1;
            if (currentMap != null && currentMap.routeId == aId) currentMap = null;
            maps.remove(map);
            if (aId == AppSettings.getWorldMapId(SynoVia.getAppContext()))
                AppSettings.setString(SynoVia.getAppContext(), "worldmapid", "-1");
            break;
        }
        for (RouteArea overlay : overlays) {
            if (overlay.routeId != aId) continue;
            overlays.remove(overlay);
            setOverlayIndex(-1);
            SynoVia.mapFragment.overlayLayer.setOverlaySelection(-1);
            AppSettings.setOverlayMapSelection(SynoVia.getAppContext(), -1);
            break;
        }
    }

    /**
     * Stops the tile server's executor before purging its pool and caches, releases the overlay,
     * calls load on each plugin's TileMap, and empties the plugin list. The three layer references
     * are then set to null.
     */
    public void release() {
        if (MapManager.mapLayer != null)
            MapManager.mapLayer.destroy();
        PluginMapTileServer server = MapManager.tileCacheManager;
        if (server != null) {
            server.executor.shutdown();
            server.purgePool();
            server.clearCaches();
            if (server.overlay != null) {
                server.overlay.release();
                server.overlay = null;
            }
            for (PoolEntry entry : server.plugins) {
                TileMap tileMap = entry.provider;
                if (tileMap != null) tileMap.load();
            }
            server.plugins.clear();
        }
        if (MapManager.backLayer != null) {
            MapManager.backLayer.destroy();
        }
        if (MapManager.overlayLayer != null) {
            MapManager.overlayLayer.destroy();
        }
        MapManager.mapLayer = null;
        MapManager.backLayer = null;
        MapManager.overlayLayer = null;

    }

    /**
     * In mode 0 the zoom is clamped to the default source's range and allowed only if clamping
     * leaves it unchanged; with a range of 2..18, zoom 19 clamps to 18 and is refused. In other
     * modes the current map decides, and with no current map every zoom is allowed.
     */
    public static boolean isZoomAllowed(int aNewZoom) {
        if (overlayMode != 0) {
            if (currentMap != null)
                return currentMap.isZoomVisible(aNewZoom);
            else
                return true;
        } else {
            int corZoom = Math.max(defaultTileSource.minZoom, Math.min(defaultTileSource.maxZoom, aNewZoom));
            return aNewZoom == corZoom;
        }
    }

    /**
     * False only in overlay mode while the current map has a min or max zoom of 1.
     */
    public static boolean canShowBaseMap() {
        return !(overlayMode != 0 && currentMap != null &&
                (currentMap.minZoom == 1 || currentMap.maxZoom == 1));
    }

    /**
     * Uses maps.x57db from internal files, otherwise from external files, and returns if neither
     * exists. Each distinct src id above 2 in table nkvt becomes a "<dir>/<id>.x57db" path for
     * addMapPath. If opening fails, mDB stays null, and the query's exception is caught and
     * logged, so nothing is added.
     */
    public static void importNvMaps(Context context) {
        File aPathFile = new File(context.getFilesDir(), "maps.x57db");
        if (!aPathFile.exists()) aPathFile = new File(context.getExternalFilesDir(null), "maps.x57db");
        if (!aPathFile.exists()) return;
        final String LOGTAG = "NVVectorHolder";
        ArrayList<Integer> maps = null;
        Map<String, NvChartRecord> tileSources = null;
        try {
            String versionName = context.getPackageManager().getPackageInfo("com.plongo.nvcharts", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.logErrorWithException("MapManager", "Exception.", e);

        }
        String path = aPathFile.getAbsolutePath();
        Context mapContext = null;
        try {
            mapContext = SynoVia.getAppContext().createPackageContext(
                    "com.example.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Any path not naming core.x57db is redirected to maps.x57db in the same directory.
        if (!path.contains("core.x57db")) {
            String mapDir = path.substring(0, path.lastIndexOf("/") + 1);
            String aMapName = mapDir + "maps.x57db";
            String dbTitle = path.substring(path.lastIndexOf("/") + 3, path.lastIndexOf("."));
            path = aMapName;
        }
        aPathFile = new File(path);
        boolean exists = aPathFile.exists();
        SQLiteDatabase mDB = null;
        try {
            if (aPathFile.exists()) {
                mDB = SQLiteDatabase.openDatabase(aPathFile.getAbsolutePath(), null,
                        SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                tileSources = new ConcurrentSkipListMap<>();
                maps = new ArrayList<>();
            }
        } catch (SQLiteException ignored) {
        }

        maps = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery("SELECT DISTINCT src FROM nkvt;", null);
            while (cursor.moveToNext()) {
                int id = (int) cursor.getInt(0);
                if (id > 2) maps.add(id);
            }
            cursor.close();
        } catch (Exception e) {
            ErrorLog.logError(e, new StringBuilder("loadNewNVMapList "), LOGTAG);
        }
        if (mDB != null) mDB.close();
        for (int id : maps) addMapPath(aPathFile.getParent() + "/" + id + ".x57db");
    }

    /**
     * Works like scanFolder on a document tree. The extension is taken with its dot and in lower
     * case, so "Chart.PNG" becomes ".png", and it must equal one of the image-map extensions, plus
     * the chart extensions when the plugin resolves. Names with no dot, or only a leading dot, are
     * skipped. Entries are keyed by the document URI string.
     */
    public static int scanDocumentFolder(DocumentFile aPathFile) {

        Context mapContext = null;
        try {
            mapContext = SynoVia.getAppContext().
                    createPackageContext("com.example.mapplugin.s57",
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String extensionsStr = StoragePaths.imageMapExtensions + ((mapContext != null) ? StoragePaths.chartFileExtensions : "");
        String[] extensions = extensionsStr.split(" ");
        int count = 0;
        boolean updating;
        if (aPathFile.isDirectory()) {
            ArrayList<DocumentFile> potentialMaps = new ArrayList<>();
            for (DocumentFile f1 : aPathFile.listFiles()) {
                if (f1.isFile()) {
                    String mapName = f1.getName();
                    boolean match = false;
                    if (mapName.lastIndexOf(".") > 0) {
                        String mapExt = mapName.toLowerCase().substring(mapName.lastIndexOf("."));
                        for (String s : extensions) if (mapExt.equals(s)) {
                            match = true;
                            break;
                        }
                    }
                    if (match) potentialMaps.add(f1);
                }
                if (f1.isDirectory()) potentialMaps.add(f1);
            }
            for (DocumentFile subFile : potentialMaps)
                if (subFile.isDirectory()) count += scanDocumentFolder(subFile);
                else {
                    String path = subFile.getUri().toString();
                    long lastModified = subFile.lastModified();
                    updating = isMapLoaded(path);
                    if (updating) {
                        if (!isMapUpToDate(path, lastModified)) {
                            while (true) {
                                long mapId = getMapIdByPath(path);
                                if (mapId == -1) break;
                                removeMap(mapId);
                            }
                        } else continue;
                    }
                    // Passes the DocumentFile so addMapFile checks support by URI, with timestamp
                    // 0 so the map is listed.
                    addMapFile(subFile.getName(), subFile, 0);
                    count++;
                }
            if (count > 0)
                scanned = true;
        }
        return count;
    }

    /**
     * Ensures mapsDir exists, then copies the asset with the same file name to aFile in 1 KB
     * chunks, but only if aFile is absent; for example, confDir + "maps.xml" reads asset
     * "maps.xml". An existing file is never overwritten, and I/O errors are logged.
     */
    public static void _copyAsset(File aFile) {
        File parent = new File(StoragePaths.mapsDir);
        if ((parent != null) && (!parent.exists())) if (!parent.mkdirs()) return;
        if (!aFile.exists()) {
            String dest = aFile.getAbsolutePath();
            String name = aFile.getName();
            parent = aFile.getParentFile();
            InputStream in = null;
            OutputStream out = null;
            try {
                AssetManager assetManager = SynoVia.getAppContext().getAssets();
                in = assetManager.open(name);
                parent = new File(parent.getAbsoluteFile() + "/");
                if ((parent != null) && (!parent.exists())) if (!parent.mkdirs()) return;
                out = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
                in.close();
            } catch (IOException e) {
                Logger2.logErrorWithException("MapManager", "Exception.", e);
            }
        }
    }

    /**
     * Copies the default overlay list if it is missing, then parses it on a new thread into
     * aNames, so the list fills after this method returns. The no-argument Handler binds to the
     * calling thread's Looper, so the caller must be a thread that has one.
     */
    public static void loadOverlayList(final ArrayList<String> aNames) {
        final File file = new File(StoragePaths.confDir + "overlays.xml");
        copyOverlaysAsset(file);
        final Handler done = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        new Thread("OvlListParser-Thread") {
            @Override
            public void run() {

                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser saxParser;
                try {
                    saxParser = factory.newSAXParser();
                    if (saxParser != null) {
                        InputStream in = new FileInputStream(file);
                        MapListParser handler = new MapListParser(aNames, 0);
                        saxParser.parse(in, handler);
                    }
                } catch (Exception e) {
                    Logger2.logError("SynoVia SE", "SAXParser: " + e);
                }
                done.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Same copy as _copyAsset, but always reads asset "overlays.xml" and creates confDir instead
     * of mapsDir.
     */
    public static void copyOverlaysAsset(File aFile) {
        if (!aFile.exists()) {
            String dest = aFile.getAbsolutePath();
            InputStream in = null;
            OutputStream out = null;
            try {
                AssetManager assetManager = SynoVia.getAppContext().getAssets();
                in = assetManager.open("overlays.xml");
                File parent = new File(StoragePaths.confDir);
                if ((parent != null) && (!parent.exists())) if (!parent.mkdirs()) return;
                out = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
                in.close();
            } catch (IOException e) {
                Logger2.logErrorWithException("MapManager", "Exception.", e);
            }
        }
    }

    /**
     * Each table is filled only if it is still null, so later constructions keep the first
     * contents. isSupportedType uses only the keys of supportedTypes. companionTypes maps an
     * extension to a comma-separated list of sidecar extensions.
     */
    public void initExtensionMaps() {
        if (supportedTypes == null) {
            supportedTypes = new HashMap<>();
            supportedTypes.put("mbtiles", "mbtiles");
            supportedTypes.put("kap", "kap");
            supportedTypes.put("mph", "mph");
            supportedTypes.put("png", "tfw");
            supportedTypes.put("jpg", "tfw");
            supportedTypes.put("bmp", "tfw");
            supportedTypes.put("sqlitedb", "sqlitedb");
            supportedTypes.put("tif", "tif");
            supportedTypes.put("tiff", "tiff");
        }
        if (companionTypes == null) {
            companionTypes = new HashMap<>();
            companionTypes.put("map", "poi");
            companionTypes.put("mph", "mpr");
            companionTypes.put("png", "tfw,pfw,jfw,jgw,wld");
            companionTypes.put("jpg", "tfw,pfw,jfw,jgw,wld");
            companionTypes.put("bmp", "tfw,pfw,jfw,jgw,wld");
            companionTypes.put("tif", "tfw,pfw,jfw,jgw,wld");
            companionTypes.put("tiff", "tfw,pfw,jfw,jgw,wld");
        }
    }

    /**
     * For "x/a.TIF" the ending "tif" returns "tfw,pfw,jfw,jgw,wld". Unlisted endings, or tables
     * that are not yet built, give null.
     */
    public static String getCompanionTypes(String filePath) {
        String ending = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
        return (companionTypes != null) ? companionTypes.get(ending) : null;
    }


    /**
     * True only for endings listed as keys in supportedTypes, compared in lower case.
     */
    public static boolean isSupportedType(String filePath) {
        String ending = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
        return supportedTypes != null && supportedTypes.get(ending.toLowerCase()) != null;
    }

    /**
     * A plain path with no DocumentFile and timestamp 0, so an accepted map is also added to maps.
     */
    public static boolean addMapPath(String filePath) {
        return addMapFile(filePath, null, 0);
    }

    /**
     * Fills only the extension tables. It opens no database and starts no threads.
     */
    public MapManager()               {

        initExtensionMaps();

    }

    /**
     * Resets the world-map and id settings before _init reads the stored ones. _init runs on the
     * calling thread and starts the background loaders.
     */
    public MapManager(Context context, Handler handler) {
        this.context = context;
        MapManager.handler = handler;

        initExtensionMaps();
        MapManager.initialized = false;
        MapManager.useWorldMap = false;
        MapManager.worldMapId = -1;
        MapManager.worldMapZoom = 12;
        MapManager.lastMapId = -1;
        _init();
    }

    /**
     * Zoom steps -4..4 map to 1/16..16; step 2 reads index 6 and gives 4. Steps beyond the range
     * clamp, so 7 gives 16 and -9 gives 1/16.
     */
    public static  float                       getZoomScale(int zoom) {
        int i = 4;
        int index = i + zoom;
        if (index >= MapManager.zoomScales.length || index < 0)
            return (zoom < 0) ? MapManager.zoomScales[0] : MapManager.zoomScales[8];
        else
            return MapManager.zoomScales[index];
    }


    /**
     * Inner class, so it needs a MapManager instance. It calls sortMaps and removeMissingMaps on
     * that instance's context.
     */
    public class MapScanTask extends AsyncTask<Void, Void, Void> {

        public String mapDirectory;

        /**
         * The scan directory is read once, when the task is created.
         */
        public MapScanTask() {
            mapDirectory = MapPrefs.getScanDir(SynoVia.getAppContext());
        }

        @Override
        public void onPreExecute() {
            System.currentTimeMillis();
            // Set on the UI thread before the background work starts, so addMapFile already checks
            // support when the scan begins.
            MapManager.scanning = true;
        }

        @Override
        public Void doInBackground(Void... params) {
            Thread.currentThread().setName("Map AsyncScanner");
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
// drop maps whose files are gone
            ArrayList<Long> removeIdList = new ArrayList<>();
            // Removal happens after the loop, for the same reason as in removeMissingMaps.
            for (RouteArea map : maps) {
                File file = new File(map.source);
                if (!file.exists()) removeIdList.add(map.routeId);
            }
            for (Long id : removeIdList) MapManager.removeMap(id);

            // The Nautilus Charts folders are registered again as multimaps before scanning.
            MultiMapLayer.replaceNautilusMaps();
// proceed scanning in selected path
            int id = 0;
            // A "content:" setting is a tree URI read through DocumentFile. Anything else is
            // treated as a plain directory path.
            if (mapDirectory.startsWith("content:")) {
                DocumentFile DocFile;
                DocFile = DocumentFile.fromTreeUri(SynoVia.getAppContext(), Uri.parse(mapDirectory));
                if (DocFile != null && DocFile.canRead()) {
                    id = scanDocumentFolder(DocFile);
                }
            } else {
                id = scanFolder(new File(mapDirectory));
            }
            // Maps are sorted by scale only when the scan added at least one file.
            if (id > 0) MapManager.this.sortMaps(3);
            PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
                    .getBoolean("nvdatascan", true);
            // Checks file existence again and registers the installed map packages after the scan.
            removeMissingMaps(MapManager.this.context);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Clears the scan flag and, if a handler was given, notifies it with message 105.
            MapManager.scanning = false;
            if (MapManager.handler != null) {
                Message.obtain(MapManager.handler, 105).sendToTarget();
            }
        }
    }
}
