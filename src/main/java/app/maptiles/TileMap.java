package app.maptiles;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.map.direct.BSB3Image;

import app.geo2.TileMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import synovia.services.MapServiceConnection;

import app.dock.MapLayer;
import app.files.Logger2;
import app.geo.GeoBounds;
import app.geo.GeoPoint;
import app.map2.MathUtils;
import app.tiles.Tile;
import app.tiles.TileSource;
import app.track.RouteArea;
import app.track.MapManager;
import app.track.TrackDatabase;

import geo.projection.MapProjection;
import geo.projection.Projection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map backed by a map plugin package. The root constructor loads the plugin's map list and keeps
 * one child per downloaded map in availableMaps, with the ones shown in activeLayers. Only the
 * root constructor creates activeLayers, and its null-ness selects the child path in setCenterE6,
 * getSampleSize and drawTiles.
 */
public class TileMap extends MapLayer {

    public static final String LOG_TAG = "PluginTileMap";

    private static final int MAX_ERRORS = 100;
    private static final int TILESIZE = 256;
    private static final String TILE_EXT = ".png";

    private static final int FSM_STATE_UNINITIALISED = 0;
    private static final int FSM_STATE_INITIALISED = 1;

    public ArrayList<TileBounds> mapInfos;
    public CopyOnWriteArrayList<TileMap> activeLayers;
    public CopyOnWriteArrayList<TileMap> availableMaps;

    /**
     * The version code of the plugin package
     */
    public long versionCode;

    /**
     * The path to this file
     */
    public String path = "/data/local/tmp/None.osz";

    /**
     * The Handler passed by the creator of a root map.
     */
    public Handler handler;

    /**
     * The tile size of a Bitmap. This should be 256x256. Smaller square-shaped
     * bitmaps also work.
     */
    public int tileSize = TILESIZE;

    /**
     * The tile x-index of the view center.
     */
    public int tileX;

    /**
     * The tile y-index of the view center.
     */
    public int tileY;

    /**
     * The upper-left Tile of the canvas. It is used when drawing Tiles
     * in order to set the orientation.
     */
    public Point tileOrigin;

    /**
     * A list of Bitmap Tiles which are or can be displayed in the
     * current view.
     */
    public ArrayList<Tile> tiles;

    public String tileExtension = TILE_EXT;

    public StringBuilder keyBuilder = new StringBuilder(30);

    public float centerX;
    public float centerY;

    public Rect viewRect;

    /**
     * The name of the map shown by this instance.
     */
    public String mapName;

    /**
     * A list of Tiles that need to be removed after drawing Tiles. It is used
     * by drawLoadedTiles().
     */
    public ArrayList<Tile> tilesToRemove;

    /**
     * The Zoom of the images used as map Tiles.
     */
    public int zoom = 13;

    public Rect coveredRect;

    /**
     * Keys of Tiles which were requested but have not arrived yet.
     */
    public HashSet<String> pendingTiles = new HashSet<>();

    /**
     * Keys that failed to load; they are not requested again until the set is cleared.
     */
    public HashSet<String> failedTiles = new HashSet<>();

    public int state = FSM_STATE_UNINITIALISED;

    public boolean ready;
    public boolean disabled;

    /**
     * The width of the View used to display this map.
     */
    public int viewWidth = TILESIZE;

    /**
     * The height of the View used to display this map.
     */
    public int viewHeight = TILESIZE;

    public MapProjection viewport;

    public int zoomDelta = 0;
    public boolean loading;
    public Context context;

    /**
     * The root (a.k.a. parent) map which contains this map.
     */
    public TileMap parent;

    public int lastZoom = -1;
    public int tileCount = -1;

    public int viewLatE6 = 0;
    public int viewLonE6 = 0;

    public float viewLat;
    public float viewLon;

    public int minZoom;

    public int maxZoom;

    public int centerLatE6;
    public int centerLonE6;

    public int minLatE6;
    public int maxLatE6;

    public int minLonE6;
    public int maxLonE6;

    public int lastCenterX;
    public int lastCenterY;

    /**
     * Tiles still in view for the current zoom, filled by removeOutOfView and used to skip
     * repeated requests.
     */
    public HashMap<TileKey, Tile> tileCache;
    public boolean tilesSorted;

    public String description = "";

    public int lastTileX = 0;
    public int lastTileY = 0;
    public int offsetX;
    public int offsetY;
    public RectF rawBounds;
    public String fileBaseName;
    public String packageName;
    /**
     * For children, this receives the loader's results; for the root, it wraps the creator's
     * handler.
     */
    public Messenger messenger;

    public PluginMapTileServer loader;

    public MapServiceConnection connection;

    public String lastParentName;

    public Rect tileRect;

    public String responseJson;

    //==========================================================================
    // TileMap Instance methods
    //==========================================================================

    /**
     * Create a map for a single map file of a plugin package.
     *
     * @param context ctx
     * @param database database
     * @param packageName name of the plugin package
     * @param fileBaseName name of the map file
     * @param handler handler
     */
    public TileMap(Context context, TrackDatabase database, String packageName, String fileBaseName, Handler handler) {

        this.context = context;

        this.handler = handler;

        viewport = new MapProjection(zoom);

        this.packageName = packageName;
        this.fileBaseName = fileBaseName;
        this.path = packageName + "/" + fileBaseName + ".pkg";
        this.mapName = fileBaseName;

        lastParentName = "";

        if (mapInfos == null)
            mapInfos = new ArrayList<>();

        // Without a connection whose settingKey matches the package, the map stays uninitialised.
        for (MapServiceConnection connection : SynoVia.mapPackages) {
            if (connection.settingKey.equals(packageName)) {
                this.connection = connection;
                break;
            }
        }

        if (this.connection == null)
            return;

        state = FSM_STATE_INITIALISED;

    }

    /**
     * Create the root map of a plugin package and load its list of maps.
     *
     * @param context
     * @param packageName
     * @param mapName
     * @param handler
     */
    public TileMap(Context context, String packageName, String mapName, Handler handler) {
        this.handler = handler;
        this.context = context;
        messenger = new Messenger(this.handler);
        this.packageName = packageName;
        this.path = packageName + "/" + mapName + ".pkg";
        this.mapName = mapName;
        viewport = new MapProjection(zoom);
        if (mapInfos == null)
            mapInfos = new ArrayList<>();
        if (activeLayers == null)
                activeLayers = new CopyOnWriteArrayList<>();
        if (availableMaps == null)
            availableMaps = new CopyOnWriteArrayList<>();
        for (MapServiceConnection connection : SynoVia.mapPackages) {
            if (connection.settingKey.equals(packageName)) {
                this.connection = connection;
                break;
            }
        }
        if (this.connection == null)
            return;
        minZoom = 2;
        maxZoom = 22;
        String name = "";
        try {
            if (this.connection.mapPlugin != null)
                name = this.connection.mapPlugin.getName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        description = name;
        loadMapsAsync();
    }

    /**
     * Child Source constructor
     *
     * @param parent The parent (a.k.a. root) plugin
     * @param destination the name of the sub-map (called a Source).
     */
    public TileMap(TileMap parent, String destination) {
        this.parent = parent;
        this.mapName = destination;
        rawBounds = new RectF();
        viewport = new MapProjection(zoom);
        if (tiles == null)
            tiles = new ArrayList<>();
        if (pendingTiles == null)
            pendingTiles = new HashSet<>();
        if (failedTiles == null)
            failedTiles = new HashSet<>();
        else
            failedTiles.clear();
        if (tileCache == null)
            tileCache = new HashMap<>();
        // The no-argument Handler binds to the current thread's Looper, so children must be
        // created on a thread that has one.
        messenger = new Messenger(new MessageHandler());
        alpha = 1f;
        viewRect = new Rect();

        state = FSM_STATE_INITIALISED;
        // Children start disabled while the orientation is locked.
        disabled = SynoVia.neverOnline;

    }

    //==========================================================================
    //
    //==========================================================================
    public static double tileXToLon(int n, int zoom) {
        // Western edge of tile column n: at zoom 1, n = 0 gives -180, n = 1 gives 0 and n = 2
        // gives 180.
        return (double) n / Math.pow(2, zoom) * 360.0 - 180.0;
    }

    //==========================================================================
    //
    //==========================================================================
    public void drawLoadedTiles(Canvas canvas) {

            canvas.save();
            // Magnification is applied by scaling the canvas; the inverse scale and restore below
            // undo it.
            canvas.scale(alpha, alpha);

            Rect bounds = canvas.getClipBounds();
            int centerX = bounds.left + (bounds.right - bounds.left) / 2;
            int centerY = bounds.top + (bounds.bottom - bounds.top) / 2;
            int originX = centerX - TileMath.lonToPixelX(zoom, viewLon, tileSize);
            int originY = centerY - TileMath.latToPixelY(zoom, viewLat, tileSize);
            tileOrigin = new Point(originX, originY);

            // Sorts by ascending refCount only after a tile was added since the last sort.
            if (!tilesSorted) {
                synchronized (tiles) {
                    // Sort the Tiles by priority
                    Collections.sort(tiles, new Comparator<Tile>() {
                        @Override
                        public int compare(Tile lhs, Tile rhs) {
                            return lhs.refCount - rhs.refCount;
                        }
                    });
                    tilesSorted = true;
                }
            }

            if (tilesToRemove == null) {
                tilesToRemove = new ArrayList<>();
            }
            else
                tilesToRemove.clear();
            // Draw logical Tiles (as Bitmaps) onto the canvas
            for (Tile tile : tiles)
            {
                boolean drawn = false;
                if (tile.bitmap != null)
                {
                    if (tile.bitmap.isRecycled()) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            Runtime.getRuntime().gc();
                    }
                    else {
                        int xPos = 0;

                        xPos += offsetX + tileOrigin.x;
                        int x = tile.x;
                        int y = tile.y;

                        double lon = tileXToLon(tileX, zoom);
                        double tileLon = tileXToLon(x, zoom);
                        // Brings the longitude difference into -180..180 so a tile across the
                        // antimeridian is placed on the near side: at zoom 2, centre tile 3 (90°)
                        // and tile 0 (-180°) give -270, which becomes +90.
                        double tileSpace = tileLon - lon;
                        if (tileSpace < -180)
                            tileSpace += 360;
                        if (tileSpace > 180)
                            tileSpace -= 360;
                        double size = Math.pow(2, zoom);
                        // Position of the tile relative to the centre in tile units, offset by
                        // half the world: at zoom 2, a difference of 0 gives 2.
                        double tPos = (tileSpace + 180) / 360 * size;
                        double scaled = MathUtils.scaleValue(2, zoom, 0.5, tPos);
                        xPos += (int) scaled * tileSize;
                        // Rows are placed relative to the centre row, one tile size per row.
                        int yPos = offsetY + tileOrigin.y + (y - tileY) * tileSize;

                        canvas.drawBitmap(tile.bitmap, null, new Rect(xPos, yPos, xPos + tileSize, yPos + tileSize), null);
                        drawn = true;
                    }
                }
                else
                    drawn = true;
                // drawn stays false only for a recycled bitmap; such tiles are marked pending
                // again and removed so they get requested anew. Tiles without a bitmap stay in the
                // list.
                if (!drawn)
                {
                    pendingTiles.add(tile.key);
                    tilesToRemove.add(tile);
                }
            }

            // Remove the recycled tiles so they get requested again.
            tiles.removeAll(tilesToRemove);
            canvas.scale(1f / alpha, 1f / alpha);
            canvas.restore();

    }

    public void loadMapsAsync() {

        // prevent multiple map loads
        if (loading)
            return;
        loading = true;
        ready = false;

        // Bound to the main looper so parsing and list updates run on the UI thread, whichever
        // thread ran loadTask.
        final Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (responseJson != null) {
                    try {
                        final JSONObject json = new JSONObject(responseJson);
                        // Throws when "name" is missing, which skips the clearing below and leaves
                        // both lists as they were.
                        json.getString("name");
                        boolean hasMaps = json.has("maps");
                        mapInfos.clear();
                        availableMaps.clear();
                        if (hasMaps) {
                            try {
                                parseMaps(mapInfos, responseJson);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                        Logger2.logError(LOG_TAG, "json data: " + responseJson);
                    }
                }
                // The root only becomes initialised once at least one downloaded map was parsed.
                if (availableMaps.size() > 0) {
                    state = TileMap.FSM_STATE_INITIALISED;
                    for (TileMap map : availableMaps) {
                        map.getSampleSize(zoom);
                    }
                }

                loading = false;
            }

        };

        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!loadMapInfo(mapName)) {
                        responseJson = null;
                        mainHandler.sendEmptyMessage(0);
                        return;
                    }
                    String json = null;
                    try {
                        if (connection.mapPlugin != null)
                            json = connection.mapPlugin.getMapJson();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    responseJson = json;
                }
                catch (Exception e) {
                    // Any failure during loading is replaced by an empty map list, so the lists
                    // get cleared.
                    responseJson = "{\"name\":\"none\",\"maps\":[]}";
                    Logger2.logError(LOG_TAG, e.getMessage());
                }
                mainHandler.sendEmptyMessage(0);
            }
        };

        // Runs at once when the service is bound; otherwise the task is queued on the connection.
        if (connection.connected)
            loadTask.run();
        else
            connection.pendingActions.add(loadTask);

    }

    /**
     * Load the geometry of the given map from the plugin's map definition.
     *
     * @param mapName the name of the map
     * @return false if the definition is missing or has no valid zoom range
     */
    public boolean loadMapInfo(String mapName) {
        if (connection == null)
            return false;
        String content = null;
        try {
            if (connection.mapPlugin != null)
                content = connection.mapPlugin.getMapDefinition(mapName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (content == null)
            return false;
        // The definition is read as key=value lines; tlat/tlon give the north-west corner and
        // blat/blon the south-east one. A malformed number throws NumberFormatException out of
        // this method.
        String[] lines = content.split("\n");
        double minLon = 0, maxLon = 0, minLat = 0, maxLat = 0;
        int minZoom = 20, maxZoom = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("minZoom="))
                minZoom = Integer.parseInt(lines[i].substring(8).trim());
            else if (lines[i].startsWith("maxZoom="))
                maxZoom = Integer.parseInt(lines[i].substring(8).trim());
            else if (lines[i].startsWith("tlat="))
                maxLat = Double.valueOf(lines[i].substring(5).trim());
            else if (lines[i].startsWith("tlon="))
                minLon = Double.valueOf(lines[i].substring(5).trim());
            else if (lines[i].startsWith("blat="))
                minLat = Double.valueOf(lines[i].substring(5).trim());
            else if (lines[i].startsWith("blon="))
                maxLon = Double.valueOf(lines[i].substring(5).trim());
            else if (lines[i].startsWith("url="))
                lines[i].substring(4);
        }
        // minZoom values of 0 and 30 are rejected; a definition without a minZoom line keeps 20
        // and passes.
        if (minZoom == 30 || minZoom == 0)
            return false;

        this.minZoom = minZoom;
        this.maxZoom = maxZoom;

        // Zooms 1 and 2 are shown magnified from zoom 2: a range of 1..10 becomes 2..10, while
        // 1..2 stays as it is.
        if (maxZoom > 2 && minZoom < 2) {
            this.minZoom = 2; // magnify 1 and 2
        }

        // Casting truncates toward zero: 48.1234567 becomes 48123456.
        this.maxLatE6 = (int) (maxLat * 1e6);
        this.minLonE6 = (int) (minLon * 1e6);
        this.minLatE6 = (int) (minLat * 1e6);
        this.maxLonE6 = (int) (maxLon * 1e6);

        // Midpoint of the latitude bounds: 50000000 and 40000000 give 45000000.
        this.centerLatE6 = maxLatE6 - (maxLatE6 - minLatE6) / 2;
        // This branch runs when the western longitude is larger than the eastern one.
        if (minLonE6 > maxLonE6) {
            // the map crosses the antimeridian
            double width = 360;
            double minLon2 = maxLon - width;
            double cLon = (minLon2 - minLon) / 2;
            this.centerLonE6 = (int) (cLon * 1e6);
        }
        else
            this.centerLonE6 = minLonE6 + (maxLonE6 - minLonE6) / 2;

        String name = "";
        try {
            if (connection.mapPlugin != null)
                name = connection.mapPlugin.getName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        description = name;
        return true;
    }

    /**
     * Update the layers that cover the current view.
     *
     * @param zoom the new zoom level
     * @return the number of active layers
     */
    public final int updateTiles(int zoom) {

        List<TileMap> toRemove = new ArrayList<>();
        List<TileMap> removeList = new ArrayList<>();

        viewLat = (float) (this.viewLatE6 / 1E6);
        viewLon = (float) (this.viewLonE6 / 1E6);

        // The box spans the full visible width and height on each side of the centre, so it is
        // twice the visible area: a 0.02° visible height gives a 0.04° tall box.
        double latSpan = getVisibleBounds().getHeight() / 1E6;
        double lonSpan = getVisibleBounds().getWidth() / 1E6;
        double maxLat = viewLat + latSpan;
        double minLat = viewLat - latSpan;
        double minLon = viewLon - lonSpan;
        double maxLon = viewLon + lonSpan;

        // Drop layers that no longer fit the view or the zoom
        for (TileMap layer : activeLayers) {
            if (!layer.disabled) {
                if (layer.intersects(minLon, maxLat, maxLon, minLat) &&
                        (zoom <= layer.maxZoom || !(layer.alpha > 4)) &&
                        zoom >= layer.minZoom)
                    continue;
                layer.load();
            }
            toRemove.add(layer);
        }

        if (toRemove.size() > 0) {
            synchronized (activeLayers) {
                activeLayers.removeAll(toRemove);
            }
            toRemove.clear();
        }

        for (TileMap layer : activeLayers) {
            layer.setCenterE6(viewLatE6, viewLonE6);
            layer.getSampleSize(zoom);
        }

        // Maps that contain the exact view centre are tried first; fallback maps are only
        // consulted when none of them matched.
        loadExactTiles(viewLon, viewLat, 0, 0, zoom, true);

        if (activeLayers.size() == 0) {
            loadFallbackTiles(viewLon, viewLat, 0, 0, zoom, true);
        }

        // The last active layer becomes the source layer
        int size = activeLayers.size();
        TileMap sourceLayer = null;
        if (size >= 1) {
            for (TileMap layer : activeLayers) {
                if (size == 1)
                    sourceLayer = layer;
                size--;
            }

            if (toRemove.size() > 0) {
                synchronized (activeLayers) {
                    activeLayers.removeAll(toRemove);
                }
                toRemove.clear();
            }
        }

        // Second pass over the whole box, so maps that only touch the edge of the view are added
        // too.
        loadExactTiles(minLon, maxLat, maxLon, minLat, zoom, false);

        if (activeLayers.size() <= 1) {
            loadFallbackTiles(minLon, maxLat, maxLon, minLat, zoom, false);
        }

        // Keeps at most three layers; the extras are reset with load() and removed after the loop
        // so the indices stay valid during it.
        if (activeLayers.size() > 3) {
            for (int i = 3; i < activeLayers.size(); i++) {
                TileMap layer = activeLayers.get(i);
                layer.load();
                removeList.add(layer);
            }
        }

        if (removeList.size() > 0) {
            synchronized (activeLayers) {
                activeLayers.removeAll(removeList);
            }
            removeList.clear();
        }

        // Moves the source layer to the end of the list; drawTiles draws layers in list order, so
        // it ends up on top.
        if (sourceLayer != null) {
            if (activeLayers.contains(sourceLayer))
                activeLayers.remove(sourceLayer);
            activeLayers.add(sourceLayer); // make top layer
        }

        // Round up the covered Rect for the sourceLayer
        if (sourceLayer != null) {

            tileX = TileMath.lonToTileX(sourceLayer.zoom, viewLon);
            TileMath.latToTileY(sourceLayer.zoom, viewLat);
            tileY = tileX;

            centerX = TileMath.lonToFractionalTileX(sourceLayer.zoom, viewLon);
            centerY = TileMath.latToFractionalTileY(sourceLayer.zoom, viewLat);

            int left = getMinTileX();
            int right = getMaxTileX();
            int top = getMinTileY();
            int bottom = getMaxTileY();

            if (tileRect == null)
                tileRect = new Rect(left, top, right + 1, bottom + 1);
            else
                tileRect.set(left, top, right + 1, bottom + 1);

            // When the tile rect and the source layer's viewRect don't overlap, Rect.intersect
            // returns false and leaves coveredRect unchanged, so it stays equal to tileRect before
            // the inset.
            if (coveredRect == null)
                coveredRect = new Rect();
            coveredRect.set(tileRect);
            coveredRect.intersect(sourceLayer.viewRect);
            // Shrinks the covered area by one tile on each side so children still fill the border
            // tiles of the source layer.
            coveredRect.inset(1, 1);
            lastParentName = sourceLayer.mapName;

            if (sourceLayer.alpha > 1) {
                // Scales the covered rect by the source magnification: alpha 2 turns (10,20,14,24)
                // into (20,40,28,48).
                coveredRect.set((int) (coveredRect.left * sourceLayer.alpha),(int) (coveredRect.top * sourceLayer.alpha),
                        (int) (coveredRect.right * sourceLayer.alpha), (int) ( coveredRect.bottom * sourceLayer.alpha));
            }

        }
        return activeLayers.size();
    }

    /**
     * Get a Tile Bitmap from the plugin.
     *
     * @param localResourceKey A slash-separated key of the form name/zoom/x/y.
     * @return The requested Bitmap or null (if there isn't enough data).
     */
    public Bitmap decodeTile(String localResourceKey) {
        // The key must have at least four slash-separated parts, and parts 1 and 3 must be
        // numbers.
        String[] split = localResourceKey.split("/");
        int numTiles;
        int yPos;
        try {
            int zoom = Integer.valueOf(split[1]);
            numTiles = 1 << zoom;
            yPos = Integer.valueOf(split[3]);
        } catch (NumberFormatException e) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel, so a 256 x 256 tile takes 128 KiB instead of 256 KiB as
        // ARGB_8888.
        options.inPurgeable = true;
        options.inDither = false;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Flips the row index between the two tile row conventions: at zoom 3 (8 rows), row 2
        // becomes row 8 - 2 - 1 = 5.
        String key = split[0] + "/" + split[1] + "/" +  split[2] + "/" + (numTiles - yPos - 1) + tileExtension;
        BSB3Image bsb3 = BSB3Image.getInstance();
        boolean test = key.equals("charts.ca.131301/11/612/1322.png");
        String tileKey = bsb3.getTileKey(key);
        byte[] result;
        try {
            result = null;
            if (connection.mapPlugin != null) {
                try {
                    result = connection.mapPlugin.readTile(tileKey);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // An empty or missing result gives null; decodeByteArray also returns null for data it
            // can't decode.
            if (result == null)
                return null;
            else if (result.length == 0)
                return null;
        }
        catch (Exception e) {
            return null;
        }
        return BitmapFactory.decodeByteArray(result, 0, result.length, options);
    }


    /**
     * Add maps of a smaller scale that cover the view.
     *
     * @param minX left (not isFromViewCenter) or viewCenterLon (isFromViewCenter)
     * @param maxY top or viewCenterLat
     * @param maxX right or 0
     * @param minY bottom or 0
     * @param zoom zoom level
     * @param isFromViewCenter test the view center only
     */
    public final void loadFallbackTiles(double minX, double maxY,
                                   double maxX, double minY,
                                   int zoom, boolean isFromViewCenter) {
        if (this.availableMaps == null)
            return;
        if (availableMaps.size() == 0)
            return;
        // No layers are added at zoom 17 or above.
        if (zoom >= 17)
            return;
        int index = 0;
        for(TileMap map : this.availableMaps)
        {
            boolean intersects = false;
            if (isFromViewCenter)
                intersects = map.containsPoint((int) (maxY * 1E6), (int) (minX * 1E6));
            else
                intersects = map.intersects(minX, maxY, maxX, minY);
            // Accepts only maps whose maxZoom is 0 to 3 levels below the requested zoom, so their
            // tiles are magnified at most 8 times: at zoom 12, maps with maxZoom 9 to 12 qualify.
            if (!intersects || zoom < map.minZoom || zoom - map.maxZoom >= 4 || zoom - map.maxZoom < 0)
                continue;
            if (map.disabled)
                continue;
            index++;
            if (!hasMap(map.mapName)) {
                map.setCenterE6(viewLatE6, viewLonE6);
                map.getSampleSize(zoom);
                insertLayerSorted(map);
            }
            else {
                map.setCenterE6(viewLatE6, viewLonE6);
                map.getSampleSize(zoom);
            }
        }
        // When no map matched, retries with exact maps one level deeper; the zoom >= 17 guard in
        // loadExactTiles ends the chain.
        if (index == 0)
            loadExactTiles(minX, maxY, maxX, minY, zoom + 1, isFromViewCenter);

    }

    /**
     * Check if zoom is in range
     *
     * @param newZoom
     * @return true if newZoom is ok
     */
    @Override
    public boolean isZoomAllowed(int newZoom) {
        // A zoom range of exactly 1..1 allows no zoom at all.
        if (minZoom == 1 && maxZoom == 1)
            return false;
        if (newZoom < minZoom || newZoom > maxZoom)
            return false;
        return true;

    }

    /**
     * Add the maps whose maximum zoom equals the requested zoom.
     *
     * @param minX left (not isFromViewCenter) or viewCenterLon (isFromViewCenter)
     * @param maxY top or viewCenterLat
     * @param maxX right or 0
     * @param minY bottom or 0
     * @param zoom new zoom level
     * @param isFromViewCenter test the view center only
     */
    public final void loadExactTiles(double minX, double maxY,
                                double maxX, double minY,
                                int zoom, boolean isFromViewCenter) {
        if (this.availableMaps == null)
            return;
        if (availableMaps.size() == 0)
            return;
        if (zoom >= 17)
            return;
        int index = 0;
        for(TileMap map : this.availableMaps)
        {
            boolean intersects = false;
            if (isFromViewCenter)
                intersects = map.containsPoint((int) (maxY * 1E6), (int) (minX * 1E6));
            else
                intersects = map.intersects(minX, maxY, maxX, minY);
            if (!intersects || zoom < map.minZoom)
                continue;
            // Only maps whose own maxZoom equals the requested zoom are added, so their tiles are
            // drawn unscaled.
            if (zoom != map.maxZoom)
                continue; // 1:1 mapping required
            if (map.disabled)
                continue;
            index++;
            if (!hasMap(map.mapName)) {
                map.setCenterE6(viewLatE6, viewLonE6);
                map.alpha = 1;
                insertLayerSorted(map);
            }
            else {
                map.setCenterE6(viewLatE6, viewLonE6);
            }
        }
        // Recurses one level deeper until a map matches or zoom reaches 17: a request at zoom 14
        // with no match tries 15 and 16, then stops.
        if (index == 0)
            loadExactTiles(minX, maxY, maxX, minY, zoom + 1, isFromViewCenter);

    }

    /**
     * Request all tiles which need to be drawn onto the Canvas. Missing Tiles will be handled
     * by the TileLoader asynchronously.
     */
    public final void requestTiles() {

        // Check view bounds first
        if (viewWidth == 0 && viewHeight == 0)
            return;
        if (disabled)
            return;
        if (!SynoVia.resumed)
            return;
        // Check zoom bounds, too
        if (zoom == 0)
            return;
        // At a lower zoom than the parent, an unmagnified layer requests nothing.
        if (zoom < parent.zoom && alpha == 1)
            return;

        // At a higher zoom than the parent, all tile state is dropped and nothing is requested.
        if (zoom > parent.zoom) {
            tiles.clear();
            pendingTiles.clear();
            failedTiles.clear();
            tileCache.clear();
            return;
        }
        // Clear the list perform a hard reset
        tiles.clear();

        pendingTiles.clear();

        tileCache.clear();

        // Abort if the map origin is invalid
        if (viewLat == 0 && viewLon == 0) {
            return;
        }

        int centerTileX = TileMath.lonToTileX(zoom, viewLon);
        int centerTileY = TileMath.latToTileY(zoom, viewLat);
        int left = getMinTileX();
        int right = getMaxTileX();
        int top = getMinTileY();
        int bottom = getMaxTileY();

        if (tileRect == null)
            tileRect = new Rect(left, top, right + 1, bottom + 1);
        else
            tileRect.set(left, top, right + 1, bottom + 1);

        removeOutOfView(tileRect, zoom);

        // Update the cache to fit the current view
        loader.cache.evictAround(zoom, centerTileX, centerTileY, loader.hdEnabled);

        // When magnified, at most four tiles on each side of the centre are requested, 9 x 9 = 81
        // in all.
        if (alpha > 1) {
            if (centerTileY - top > 4)
                top = centerTileY - 4;
            if (bottom - centerTileY > 4)
                bottom = centerTileY + 4;
            if (centerTileX - left > 4)
                left = centerTileX - 4;
            if (right - centerTileX > 4)
                right = centerTileX + 4;
        }
        // Request all Tiles
        for (int xPos = left; xPos <= right; xPos++) {
            for (int yPos = top; yPos <= bottom; yPos++) {

                // Rows exist only from 0 to 2^zoom - 1; rows outside that range never wrap.
                if (yPos <= -1 || yPos >= (1 << zoom))
                    continue;

                keyBuilder.setLength(0);

                int abs = xPos;
                // Wraps a negative column around the world: at zoom 3, column -1 becomes 7.
                if (abs < 0)
                    abs = (1 << zoom) + xPos;
                if (abs >= 1 << zoom)
                    abs = xPos - (1 << zoom);

                // squared distance to the center tile, used as request priority
                int odd = (abs - centerTileX) * (abs - centerTileX) + (yPos - centerTileY) * (yPos - centerTileY);
                if (!viewRect.contains(abs, yPos))
                    continue;

                // Skip tiles already covered by the parent's source layer
                if (parent.coveredRect != null && !parent.lastParentName.equals(mapName)) {
                    // coveredRect is measured in the parent's tile grid; when the zooms differ,
                    // this map's tile indices are doubled before the test, so tile (5,7) is
                    // checked as (10,14).
                    if (this.zoom != parent.zoom ? parent.coveredRect.contains(abs * 2, yPos * 2)
                            : parent.coveredRect.contains(abs, yPos))
                        continue;
                }

                TileKey key = new TileKey(zoom, abs, yPos, false);
                if (tileCache.containsKey(key)) {
                    continue;
                }
                // Use a unique key to make sure the tile is not added multiple times
                String tileKey = keyBuilder.append(mapName).append('/').append(zoom).
                        append('/').append(abs).append('/').append(yPos).toString();
                // Request the Tile.
                if (!failedTiles.contains(tileKey)) {
                    pendingTiles.add(tileKey);
                    loader.requestTile(parent, messenger, zoom, abs, yPos, tileKey, odd);
                }
            }
        }


        // With nothing left to load, this map is removed from the parent's active layers, matched
        // by name.
        if (pendingTiles.size() == 0) {
            TileMap map = null;
            for (TileMap layer : parent.activeLayers) {
                if (layer.mapName.equals(mapName)) {
                    map = layer;
                    break;
                }
            }

            if (map != null)
                parent.activeLayers.remove(map);
        }

        return;

    }

    /**
     * Parse the map list returned by the plugin and create a child map for each downloaded map.
     *
     * @param results receives the downloaded maps
     * @param jsonData returned from a map server request
     * @throws JSONException
     */
    public final void parseMaps(ArrayList<TileBounds> results, String jsonData) throws JSONException {
        JSONArray jsonArray = new JSONObject(jsonData)
                .getJSONArray("maps");

        for(int i = 0; i < jsonArray.length(); ++i) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            TileBounds mapInfo = new TileBounds();

            mapInfo.label = jsonObject.getString("name");

            // maxzoom is stored in tileX and minzoom in tileY, defaulting to 20 and 2; missing
            // coordinates default to 0.0.
            mapInfo.tileX = jsonObject.optInt("maxzoom", 20);
            mapInfo.tileY = jsonObject.optInt("minzoom", 2);

            JSONArray c = jsonObject.getJSONArray("coordinates");
            mapInfo.bounds.set((float) c.optDouble(1, 0.0),
                    (float) c.optDouble(0, 0.0),
                    (float) c.optDouble(3, 0.0),
                    (float) c.optDouble(2, 0.0));
            mapInfo.minPoint = new GeoPoint(c.optDouble(0, 0.0), c.optDouble(1, 0.0));
            mapInfo.maxPoint = new GeoPoint(c.optDouble(2, 0.0), c.optDouble(3, 0.0));
            // "downloaded" is required; maps that are not downloaded are skipped and do not widen
            // the root's zoom range.
            boolean downloaded = jsonObject.getBoolean("downloaded");
            if (!downloaded)
                continue;
            results.add(mapInfo);
            // The root's zoom range grows to cover every downloaded map.
            if (maxZoom < mapInfo.tileX)
                maxZoom = mapInfo.tileX;
            if (minZoom > mapInfo.tileY)
                minZoom = mapInfo.tileY;
        }
        // Children are created in reverse order, so availableMaps lists the last downloaded map
        // first.
        for(int i = results.size() - 1; i >= 0; --i) {
            TileBounds tileBounds = results.get(i);

            TileMap child = new TileMap(this, tileBounds.label);
            // The loader must be assigned before setSource, because setSource calls purgePool,
            // clearCaches and refresh on it.
            child.loader = loader;
            child.setSource(tileBounds.label);
            child.path = tileBounds.label;
            // The first coordinate pair is the north-west corner and the second the south-east
            // one, so the minPoint latitude becomes the northern bound and the maxPoint latitude
            // the southern one.
            child.maxLatE6 = tileBounds.minPoint.latitudeE6;
            child.minLatE6 = tileBounds.maxPoint.latitudeE6;
            child.maxLonE6 = tileBounds.maxPoint.longitudeE6;
            child.minLonE6 = tileBounds.minPoint.longitudeE6;
            child.minZoom = tileBounds.tileY;
            child.maxZoom = tileBounds.tileX;

            child.centerLatE6 = child.maxLatE6 - (child.maxLatE6 - child.minLatE6) / 2;
            child.centerLonE6 = child.minLonE6 + (child.maxLonE6 - child.minLonE6) / 2;
            if (child.maxZoom > 2 && child.minZoom < 2) {
                child.minZoom = 2; // magnify 1 and 2
            }
            // save the result bounds in raw format
            child.rawBounds.set(tileBounds.bounds);
            availableMaps.add(child);
        }
    }

    //==========================================================================
    // API
    //==========================================================================

    /**
     * Set a new center for viewing the map and request the tiles around it.
     *
     * @param viewLatE6 The new map center's latitude in degree E6
     * @param viewLonE6 The new map center's longitude in degree E6
     */
    public void setCenterE6(int viewLatE6, int viewLonE6) {

        // The same centre is skipped only for a root that already has layers; children always
        // recompute.
        if (viewLatE6 == this.viewLatE6 && this.viewLonE6 == viewLonE6)
            if (activeLayers != null && activeLayers.size() > 0)
                return;

        this.viewLatE6 = viewLatE6;
        this.viewLonE6 = viewLonE6;

        double d = viewLatE6;
        viewLat = (float) (d / 1E6);
        d = viewLonE6;
        viewLon = (float) (d / 1E6);
        viewport.setCenterAndZoom(viewLatE6, viewLonE6, zoom);

        if (activeLayers != null) {
            int currentTileX = TileMath.lonToTileX(this.zoom, viewLon);
            int currentTileY = TileMath.latToTileY(this.zoom, viewLat);

            if (ready && (currentTileX != lastTileX || currentTileY != lastTileY)) {
                tileCount = updateTiles(zoom);
                lastTileX = currentTileX;
                lastTileY = currentTileY;
            }
            // Children have no activeLayers, so each layer takes the child path of getSampleSize
            // and setCenterE6.
            for (TileMap layer : activeLayers) {
                layer.getSampleSize(this.zoom);
                layer.setCenterE6(viewLatE6, viewLonE6);
            }
            return;
        }


        if (zoom == 0)
            return;

        // Children only continue when the centre moved to another tile.
        if (!updateGeometry() || activeLayers != null)
            return;

        // Check view bounds first
        if (viewWidth == 0 && viewHeight == 0)
            return;
        if (zoom == 0)
            return;
        if (!SynoVia.resumed)
            return;

        if (zoom < parent.zoom)
            return;

        if (zoom > parent.zoom) {
            // Above the parent's zoom, tiles are dropped only once magnification exceeds 4.
            if (alpha > 4) {
                tiles.clear();
                pendingTiles.clear();
                failedTiles.clear();
                tileCache.clear();
                return;
            }
        }

        pendingTiles.clear();

        tileCache.clear();

        // Abort if the map origin is invalid
        if (viewLat == 0 && viewLon == 0) {
            return;
        }

        int centerTileX = TileMath.lonToTileX(this.zoom, viewLon);
        int centerTileY = TileMath.latToTileY(this.zoom, viewLat);

        int left = getMinTileX();
        int right = getMaxTileX();
        int top = getMinTileY();
        int bottom = getMaxTileY();

        if (tileRect == null)
            tileRect = new Rect(left, top, right + 1, bottom + 1);
        else
            tileRect.set(left, top, right + 1, bottom + 1);

        removeOutOfView(tileRect, this.zoom);

        // Update the cache to fit the current view
        loader.cache.evictAround(zoom, centerTileX, centerTileY, loader.hdEnabled);

        if (alpha < 1) {
            if (centerTileY - top > 4)
                top = centerTileY - 4;
            if (bottom - centerTileY > 4)
                bottom = centerTileY + 4;
            if (centerTileX - left > 4)
                left = centerTileX - 4;
            if (right - centerTileX > 4)
                right = centerTileX + 4;
        }

        // Request all Tiles
        for (int xPos = left; xPos <= right; xPos++) {
            for (int yPos = top; yPos <= bottom; yPos++) {

                if (yPos <= -1 || yPos >= (1 << this.zoom))
                    continue;

                keyBuilder.setLength(0);

                int abs = xPos;
                if (abs < 0)
                    abs = (1 << this.zoom) + xPos;
                if (abs >= 1 << this.zoom)
                    abs = xPos - (1 << this.zoom);

                int odd = 1;
                if (!viewRect.contains(abs, yPos))
                    continue;
                TileKey key = new TileKey(zoom, abs, yPos, false);
                if (tileCache.containsKey(key)) {
                    continue;
                }

                // Use a unique key to make sure the tile is not added multiple times
                String tileKey = keyBuilder.append(mapName).append('/').append(zoom).
                        append('/').append(abs).append('/').append(yPos).toString();
                // Request the Tile.
                if (!failedTiles.contains(tileKey)) {
                    pendingTiles.add(tileKey);
                    loader.requestTile(parent, messenger, this.zoom, abs, yPos, tileKey, odd);
                }
            }
        }
    }

    /**
     * Get the minimum Tile x-index which can be requested with the current Bitmap size
     *
     * @return x
     */
    public int getMinTileX() {
        // Half the view width in tiles, scaled down by magnification, plus one spare tile: centerX
        // 100.6, width 1080, alpha 1 and tile size 256 give 100 - 2 - 1 = 97. With alpha 2 it is
        // 98.
        return (int) centerX - (int) (viewWidth / alpha)/ 2 / tileSize - 1;
    }

    /**
     * Get the maximum Tile x-index which can be requested with the current Bitmap size
     *
     * @return x
     */
    public int getMaxTileX() {
        return (int) centerX + (int) (viewWidth / alpha)/ 2 / tileSize + 1;
    }

    /**
     * Get the minimum Tile y-index which can be requested with the current Bitmap size
     *
     * @return y
     */
    public int getMinTileY() {
        return (int) centerY - (int) (viewHeight / alpha)/ 2 / tileSize - 1;
    }

    /**
     * Get the maximum Tile y-index which can be requested with the current Bitmap size
     *
     * @return y
     */
    public int getMaxTileY() {
        return (int) centerY + (int) (viewHeight / alpha)/ 2 / tileSize + 1;
    }

    /**
     * returns true if the plugin package is installed and the map can be loaded
     * @param filename
     * @return true if suitable
     */
    @Override
    public boolean supportsFile(String filename) {
        String installer = null;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            // Stored here because getSize returns it.
            this.versionCode = info.versionCode;
            installer = manager.getInstallerPackageName(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // A package without a recorded installer is rejected, as is a map whose definition can't
        // be loaded.
        if (installer == null)
            return false;
        if (!loadMapInfo(mapName))
            return false;
        this.viewport.setCenterAndZoom(centerLatE6, centerLonE6, maxZoom);
        return true;
    }

    /**
     * reset map and release resources
     */
    @Override
    public void load() {

        // An explicit collection is requested only before Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            Runtime.getRuntime().gc();

        offsetX = 0;
        offsetY = 0;
        pendingTiles.clear();
        failedTiles.clear();

        // Only the root has availableMaps; it resets every layer and forgets them all, while a
        // child only drops its tiles.
        if (availableMaps == null) {
            tiles.clear();
            tileCache.clear();
        }
        else {
            for (TileMap map : activeLayers) {
                map.load();
            }
            for (TileMap map : availableMaps) {
                map.load();
            }
            activeLayers.clear();
            availableMaps.clear();
        }

    }

    /**
     * Returns the GeoBounds that will be visible when looking at the
     * current {@link GeoPoint} and zoom level.
     *
     * @return
     *         The GeoBounds that are visible.
     */
    public GeoBounds getVisibleBounds()
    {

        GeoPoint pt = TileMath.toGeoPoint(viewLatE6, viewLonE6, this.zoom, null);
        GeoBounds bounds = TileMath.boundsAround(pt, zoom);
        int mapHeightWorldPx = 256;

        int heightPx = (int) (1f * bounds.getWidth() * viewHeight / mapHeightWorldPx) / 2;
        int widthPx = (int)(1f * bounds.getHeight() * viewWidth / mapHeightWorldPx) / 2;


        return new GeoBounds(viewLatE6 + heightPx, viewLonE6 + widthPx, viewLatE6 - heightPx, viewLonE6 - widthPx);
    }

    /**
     * Cache the tiles of the given zoom that lie inside the bounds and drop all others.
     */
    public final void removeOutOfView(Rect bounds, int zoom) {

        List<Tile> removeList = new ArrayList<>();
        List<Tile> tiles;

        // Copies the list under the lock and iterates the copy, so tiles added by the handler
        // during the loop don't break the iteration.
        synchronized (this.tiles) {
            tiles = new ArrayList<>(this.tiles);
        }

        for (Tile tile : tiles) {
            if (tile == null)
                continue;
            int xTile = tile.x;
            int yTile = tile.y;

            // Lower and upper World bounds
            if (bounds.left < 0 && xTile + 4 > (1 << zoom))
                xTile -= (1 << zoom);

            else if (bounds.right > (1 << zoom) && xTile - 4 < 0)
                xTile += (1 << zoom);

            boolean inView = tile.zoom == zoom &&
                xTile >= bounds.left &&
                (bounds.left >= (1 << zoom) ? (1 << zoom) + xTile : xTile) < bounds.right &&
                yTile >= bounds.top &&
                yTile < bounds.bottom;

            // In-view tiles are kept in tileCache under their possibly shifted x, so requestTiles
            // skips them; all others are dropped from tiles.
            if (inView) {
                TileKey key = new TileKey(zoom, xTile, yTile, false);
                tileCache.put(key, tile);
                continue;
            }
            removeList.add(tile);
        }
        if (removeList.size() > 0) {
            synchronized (this.tiles) {
                this.tiles.removeAll(removeList);
            }
        }

    }

    /**
     * @return latitude of the view center in degrees E6
     */
    @Override
    public int getZoomLevel() {
        return viewLatE6;
    }

    /**
     * @return longitude of the view center in degrees E6
     */
    @Override
    public int getMaxZoom() {
        return viewLonE6;
    }

    @Override
    public String getUrl() {
        return mapName;
    }

    /**
     * Get the path of the map package
     *
     * @return path
     */
    @Override
    public String getTitle() {
        return path;
    }

    /**
     * @return northern latitude bound in degrees E6
     */
    @Override
    public int getStartX() {
        return maxLatE6;
    }

    /**
     * @return eastern longitude bound in degrees E6
     */
    @Override
    public int getStartY() {
        return maxLonE6;
    }

    /**
     * @return maximum zoom
     */
    @Override
    public int getTileCount() {
        return maxZoom;
    }

    /**
     * @return southern latitude bound in degrees E6
     */
    @Override
    public int getOffsetX() {
        return minLatE6;
    }

    /**
     * @return western longitude bound in degrees E6
     */
    @Override
    public int getOffsetY() {
        return minLonE6;
    }

    /**
     * @return minimum zoom
     */
    @Override
    public int getStep() {
        return minZoom;
    }

    /**
     * get current position
     * @return GeoPoint
     */
    @Override
    public GeoPoint getCurrentPosition() {
        return new GeoPoint(viewLatE6, viewLonE6);
    }

    /**
     * Get the latitude of the map's center
     *
     * @return center latitude in degrees E6
     */
    @Override
    public int getZoomOffset() {
        return maxLatE6 - (maxLatE6 - minLatE6) / 2;
    }

    /**
     * get name
     * @return local name
     */
    @Override
    public String getName2() {
        return description;
    }

    /**
     * Get the longitude of the map's center
     * @return center longitude in degrees E6
     */
    @Override
    public int getLayerIndex() {
        return minLonE6 + (maxLonE6 - minLonE6) / 2;
    }

    /**
     * Get the projection of the view
     * @return projection
     */
    @Override
    public Projection getCanvasLayer() {
        return viewport;
    }

    /**
     * Center map
     *
     * @param point
     */
    @Override
    public void setViewport(GeoPoint point) {
        setCenterE6(point.latitudeE6, point.longitudeE6);
    }

    /**
     * Center map
     *
     * @param latitudeE6 latitude in degrees E6
     * @param longitudeE6 longitude in degrees E6
     */
    @Override
    public void setViewSize(int latitudeE6, int longitudeE6) {
        setCenterE6(latitudeE6, longitudeE6);
    }

    /**
     * Load the map geometry and center the view on the map
     *
     * @param location
     * @return true if the map info was loaded
     */
    @Override
    public boolean containsFile(String location) {
        if (!loadMapInfo(mapName))
            return false;
        viewport.setCenterAndZoom(centerLatE6, centerLonE6, maxZoom);
        state = FSM_STATE_INITIALISED;
        return true;
    }

    /**
     * map url
     *
     * @param mapName - destination
     */
    @Override
    public void setSource(String mapName) {
        this.mapName = mapName;
        tiles.clear();
        tileCache.clear();
        loader.purgePool();
        loader.clearCaches();
        loader.refresh();
    }

    /**
     * default method
     *
     * @param listener
     */
    @Override
    public void setListener(TileSource listener) {
        if (MapManager.currentMap == null)
            return;
    }

    /**
     * Set alpha
     * @param alpha alpha channel = effective magnification
     */
    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        if (activeLayers != null)  {
            for (TileMap layer : activeLayers) {
                if (layer.maxZoom != zoom)
                {
                    if (this.alpha > 1) {
                        // A layer whose maxZoom differs from the root zoom is magnified by 2^diff:
                        // zoom 12, scale index 1 and layer maxZoom 11 give diff 2 and alpha 4.
                        // Layers with diff <= 0 keep their alpha.
                        int sourceIndex = MapManager.indexOfScale(this.alpha);
                        int layerIndex = zoom + sourceIndex;
                        int diff = layerIndex - layer.maxZoom;
                        if (diff > 0) {
                            float f = (float) Math.pow(2, Math.abs(diff));
                            if (f == 0)
                                f = 1;
                            if (diff > 0)
                                layer.setAlpha(f);
                        }
                    }
                }
                else
                    layer.setAlpha(alpha);
            }
        }

    }


    /**
     * Set the drawing offset of the map and its layers.
     *
     * @param x x
     * @param y y
     */
    @Override
    public void setCenter(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        if (this.activeLayers != null) {
            for (TileMap layer : activeLayers) {
                if (layer.alpha > 1)
                    layer.setCenter((int) (x / layer.alpha), (int) (y / layer.alpha));
                else
                    layer.setCenter(x, y);
            }
        }
    }

    /**
     * This is called anytime you need to set the size of the
     * view area.
     *
     * @param w The width of the View
     * @param h The height of the View
     */
    @Override
    public void setBounds(int w, int h) {
        // Pending requests are dropped only when the width is non-zero and both dimensions change;
        // layers are resized before this map.
        if (w != 0 && w != this.viewWidth && h != this.viewHeight) {
            if (tiles != null) {
                synchronized (tiles) {
                    pendingTiles.clear();
                }
            }
        }
        if (activeLayers != null) {
            for (TileMap layer : activeLayers)
                layer.setBounds(w, h);
        }
        this.viewWidth = w;
        this.viewHeight = h;
    }

    /**
     * Change the current zoom level
     *
     * @param newZoom The new zoom level
     * @return The new zoom level
     */
    @Override
    public int getSampleSize(int newZoom) {

        // Clamps to the map's zoom range; the excess becomes magnification: with range 5..15, a
        // request for 17 gives zoom 15, delta 2 and alpha 4.
        int zoom = Math.max(minZoom, Math.min(maxZoom, newZoom));
        this.zoom = zoom;


        if (activeLayers == null) {
            if (this.zoom != this.lastZoom) {
                this.lastZoom = zoom;

                int left = TileMath.lonToTileX(zoom, (float) (minLonE6 / 1E6));
                int top = TileMath.latToTileY(this.zoom, (float) (maxLatE6 / 1E6));
                int right = TileMath.lonToTileX(this.zoom, (float) (maxLonE6 / 1E6));
                int bottom = TileMath.latToTileY(this.zoom, (float) (minLatE6 / 1E6));
                // viewRect is the map's own coverage in tile indices, with right and bottom
                // exclusive; tile requests outside it are skipped.
                viewRect.set(left, top, right + 1, bottom + 1);

                // A zoom change invalidates all tile keys, so the pending, failed and loaded lists
                // are emptied together.
                pendingTiles.clear();
                failedTiles.clear();
                tiles.clear();
            }

            // magnify the tiles of the highest zoom the map provides
            int delta = newZoom - this.zoom;
            if (delta > 0) {
                zoomDelta = delta;
                alpha = (float) Math.pow(2, Math.abs(delta));
                if (alpha == 0)
                    alpha = 1;
                if (zoomDelta > 0)
                    alpha = alpha;
            }
            else
                alpha = 1;
        }
        else
        {
            // Root path: layers take the zoom first, then updateTiles rebuilds the layer set for
            // it.
            for (TileMap layer : activeLayers) {
                layer.getSampleSize(zoom);
            }
            lastZoom = this.zoom;
            updateTiles(lastZoom);
        }

        updateGeometry();

        return this.zoom;
    }

    /**
     * Get the map resolution
     *
     * @return meters per pixel of the viewport
     */
    @Override
    public double getExtent() {
        return viewport.getMetersPerPixel();
    }

    /**
     * @return 1.3
     */
    @Override
    public float getDensity() {
        return 1.3f;
    }

    /**
     * Draw the map or its active layers
     *
     * @param canvas The destination canvas
     */
    @Override
    public void drawTiles(Canvas canvas) {

        // Root draws its layers in list order, so later layers cover earlier ones; until it is
        // initialised, each frame retries the map load.
        if (activeLayers != null) {
            if (state == FSM_STATE_INITIALISED) {
                ready = true;

                for (TileMap layer : activeLayers) {
                    layer.drawTiles(canvas);
                }
            }
            else
                loadMapsAsync();

        }
        else {
            // A child with no tiles requests them instead of drawing; a concurrent change to the
            // tile list skips the frame.
            if (tiles.isEmpty() && !disabled)
                requestTiles();
            else
                try {
                    drawLoadedTiles(canvas);
                } catch (ConcurrentModificationException e) {
                }
        }
    }

    /**
     * Logs the free memory when the system runs low on memory.
     */
    @Override
    public void reset() {

        String s = "[PKG.onLowMemory] FreeMemory: " + Runtime.getRuntime().freeMemory();
        Logger2.logError(LOG_TAG, s);
    }

    /**
     * TileKey
     */
    public static class TileKey {
        public int zoom;
        public int x;
        public int y;
        public boolean fallback;

        /**
         * Each Tile is hashed by its zoom and xy-coordinates
         * @param zoom The new z coordinate
         * @param x The new x coordinate
         * @param y The new y coordinate
         */
        public TileKey(int zoom, int x, int y, boolean fallback) {
            this.zoom = zoom;
            this.x = x;
            this.y = y;
            this.fallback = fallback;
        }

        @Override
        public boolean equals(Object o) {
            // Equality requires the exact TileKey class and all four fields to match.
            if (this == o)
                return true;
            else if (o == null || o.getClass() != TileKey.class)
                return false;
            return ((TileKey) o).x == x &&
                    ((TileKey) o).y == y &&
                    ((TileKey) o).zoom == zoom &&
                    ((TileKey) o).fallback == fallback;
        }

        @Override
        public int hashCode() {
            // The hash uses only x and y; keys that differ only in zoom or fallback share a hash
            // and are told apart by equals.
            return (x << 16) | y;
        }
    }

    /**
     * The Handler which receives loaded and failed Tiles from the loader.
     */
    public class MessageHandler extends Handler {

        public int errorCount = 0;

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                // a tile was loaded: keep it and ask the parent to redraw
                synchronized (msg.obj) {
                    Point tileKey = new Point(((Tile) msg.obj).x, ((Tile) msg.obj).y);
                    // Results are accepted only while their key is still pending, so tiles
                    // arriving after a reset or zoom change are dropped.
                    if (pendingTiles.contains(((Tile) msg.obj).sourceId)) {

                        pendingTiles.remove(((Tile) msg.obj).sourceId);

                        // A loaded tile without a bitmap is removed from pending but neither
                        // stored nor announced.
                        if (((Tile) msg.obj).bitmap != null) {
                            tiles.add((Tile) msg.obj);
                            // Forces drawLoadedTiles to sort again now that a tile has been added.
                            tilesSorted = false;
                            TileMap fsm = parent;
                            // Announces the new tile to the parent's messenger with what = 3.
                            Message duplicateMsg = new Message();
                            duplicateMsg.what = 3;
                            duplicateMsg.obj = (Tile) msg.obj;
                            try {
                                fsm.messenger.send(duplicateMsg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            else if (msg.what == 3) {
                for (TileMap layer : activeLayers) {
                    layer.requestTiles();
                }
            }
            else if (msg.what != -1 && msg.what != 2)
                return;
            else {
                // the tile could not be loaded
                errorCount++;
                if (pendingTiles.contains(((Tile) msg.obj).sourceId)) {
                    pendingTiles.remove(((Tile) msg.obj).sourceId);
                }
                failedTiles.add(((Tile) msg.obj).sourceId);
                // errorCount rises by two for every failed tile (here and in the branch above), so
                // disabled is set on every 50th failure rather than every 100th.
                if (++errorCount % MAX_ERRORS == 0)
                    disabled = true;
            }
        }
    }

    public void applySettings(RouteArea mapInfo) {
        mapName = mapInfo.name;
        path = mapInfo.source;
        maxLatE6 = mapInfo.maxLat;
        minLatE6 = mapInfo.minLat;
        maxLonE6 = mapInfo.maxLon;
        minLonE6 = mapInfo.minLon;

        this.minZoom = mapInfo.minZoom;
        this.maxZoom = mapInfo.maxZoom;
        centerLatE6 = mapInfo.count;
        centerLonE6 = mapInfo.visibleCount;
        // Same zoom clamp as in loadMapInfo: a range of 1..10 becomes 2..10.
        if (maxZoom > 2 && minZoom < 2) {
            this.minZoom = 2; // magnify 1 and 2
        }

    }

    public boolean containsPoint(int latitudeE6, int longitudeE6) {
        // The bounds are exclusive, so a point exactly on an edge is not contained.
        boolean contains = latitudeE6 < maxLatE6 && latitudeE6 > minLatE6 &&
                longitudeE6 < maxLonE6 && longitudeE6 > minLonE6;
        return contains;
    }

    public boolean intersects(double minX, double maxY, double maxX, double minY) {
        boolean intersects = minLonE6 / 1E6 < maxX &&
                maxLonE6 / 1E6 > minX &&
                maxLatE6 / 1E6 > minY &&
                minLatE6 / 1E6 < maxY ;
        return intersects;
    }

    public final boolean hasMap(String mapName) {
        for (TileMap layer : activeLayers) {
            if (layer.mapName.equals(mapName))
                return true;
        }
        return false;
    }

    /**
     * Keeps layers in ascending maxZoom; a map goes before the first layer with a strictly larger
     * maxZoom, so it ends up after existing layers with the same maxZoom.
     */
    public final void insertLayerSorted(TileMap map) {
        for (int i = 0; i < activeLayers.size(); i++) {
            if (activeLayers.get(i).maxZoom > map.maxZoom) {
                activeLayers.add(i, map);
                return;
            }
        }
        activeLayers.add(map);

    }

    /**
     * Recompute the tile position of the view center.
     *
     * @return false if the center stays on the same tile
     */
    public boolean updateGeometry() {
        centerX = TileMath.lonToFractionalTileX(zoom, viewLon);
        centerY = TileMath.latToFractionalTileY(zoom, viewLat);

        // Returns false while the integer tile under the centre is unchanged, so callers can skip
        // re-requesting.
        if (lastCenterX == (int) centerX && lastCenterY == (int) centerY)
            return false;
        lastCenterX = (int) centerX;
        lastCenterY = (int) centerY;
        tileX = TileMath.lonToTileX(zoom, viewLon);
        tileY = TileMath.latToTileY(zoom, viewLat);
        return true;
    }

    @Override
    public long getSize() {
        return this.versionCode;
    }

    @Override
    public String getFileType() {
        return "pkg";
    }
}
