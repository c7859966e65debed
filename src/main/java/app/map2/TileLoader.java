/*
 * Keeps a list of map layers that covers a small window of tiles around the current position, and
 * renders or queues tile bitmaps from those layers. updatePosition turns a position in millionths
 * of a degree into a tile window, drops layers that no longer touch it, and opens new layers from
 * MapManager.maps by file type. requestTile then sends each tile either straight to a thread pool
 * (executeJob) or into jobQueue for the GpsFix worker, depending on directMode and whether the
 * first layer is active. Results return as Messages through the Messenger wrapped around the
 * caller's Handler. updateRenderTheme and loadS57Theme pick a theme source and start a RenderJob,
 * which is then handed to each layer.
 */
package app.map2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import app.tiles.store.CacheDirectories;
import app.callback.Listener;
import app.geodata.ChartHolder;
import app.geodata.ChartLoader;
import app.graphics.GraphicsProvider;
import app.geo2.TileMath;
import app.bitmap.PixelConfig;
import app.map.MapView2;
import app.files.Logger2;
import mbtiles.MbTilesHolder;
import geo.BoundingBox;
import app.chart.ChartDbReader;
import app.maptiles.OszMapProvider;
import app.maptiles.TileMap;
import app.render.ZipBitmapReader;
import app.render3.MapRenderer;
import app.render2.RenderJob;
import app.resource.FileMapSource;
import app.resource.FileResource;
import app.resource.MapDataSource;
import app.resource.MapStyle;
import app.resource.ResourceMetadata;
import app.resource.ZipMapSource;
import app.settings.AppSettings;
import app.settings.MapPrefsFragment;
import app.zalmelin.TileDatabase;
import data.source.AssetStreamSource;
import data.source.ContentUriStreamSource;
import app.tiles.Tile;
import app.storage.TileCacheFactory;
import app.tilecache.TileStore;
import app.track.MapManager;
import app.track.RouteArea;
import app.geo.FileUriUtil;
import app.geo.HeapLogger;
import app.map5.MapSource;
import app.vectormap.MultiMapFileFilter;
import app.map5.MultiMapSource;
import geo2.Vector2;
import app.map3.ZipMapLayer;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in public fields that the caller's thread, the GpsFix worker and the pool tasks
 * read and write. Within this class only mapLayers, jobQueue and workerThread are used as locks.
 */
public class TileLoader extends DatabaseHelper implements ResourceMetadata, Listener {
    public Handler handler;
    public Messenger messenger;
    /**
     * Holds tile jobs from submitJob. cancelJobs and wakeWorker lock on it before they touch its
     * inner queue or its wakeLock flag.
     */
    public TileQueue jobQueue;
    /**
     * Replaced by a new pool of the same shape when a submission is rejected, in executeJob and in
     * updateDepthText, so don't keep a reference to it elsewhere.
     */
    public ThreadPoolExecutor executor;
    public boolean offline;
    public String mapName;
    public GraphicsProvider graphicFactory;
    public TileStore tileCache;
    public GpsFix workerThread;
    public String currentTheme;
    public MapRenderer mapOptions;
    public RenderJob renderThread;
    public MapDataSource mapSource;
    public boolean enabled;
    /**
     * Counts OutOfMemoryErrors raised in pool tasks. Once it passes 5, the next submitJob or
     * executeJob call clears the pool's pending tasks, resets it to 0 and drops that tile.
     */
    public int oomCount = 0;
    public int errorCount = 0;
    public String currentFileName;
    public ZipBitmapReader layer;
    public MapStyle cachedLayer;
    public ArrayList<TileLayer> mapLayers;
    /**
     * The tile window: centerTile plus or minus tileRadius on each axis, rebuilt on every
     * updatePosition call.
     */
    public Rect tileBounds = new Rect();
    public Point centerTile = new Point();
    /**
     * Starts at (0,0), so the first renewing updatePosition goes on to open layers unless the
     * centre tile itself is (0,0).
     */
    public Point lastCenterTile = new Point(0, 0);
    /**
     * Set by an OutOfMemoryError in a pool task, which routes later requestTile calls to the job
     * queue. This class never sets it back to false.
     */
    public boolean directMode = false;
    /**
     * Half-width of the tile window in tiles. The value 2 gives a 5 by 5 window.
     */
    public int tileRadius = 2;
    public boolean suspended = false;
    public SharedPreferences prefs;
    /**
     * Text appended after a depth value. It is written asynchronously by updateDepthText, so
     * readers see the previous value until that task has run.
     */
    public String depthSuffix = "";
    public String copyright = "";
    public int layerIndex;
    public boolean busy;
    public Tile pendingRequest;

    /**
     * Sets fields in dependency order: the shared disk cache and the render settings first, then
     * jobQueue, and only then the GpsFix worker, which is given this loader and started at once.
     */
    public TileLoader(Context context, boolean offline, Handler handler) {

        this.enabled = true;
        this.handler = handler;
        this.messenger = new Messenger(handler);
        this.mapName = "";
        this.offline = offline;
        this.mapLayers = new ArrayList<>();
        HeapLogger.logMemoryStats();
        // Example with 4 processors: core size 8 and maximum max(10, 16) = 16. Because LifoQueue
        // has no capacity limit, offers are accepted, and the pool runs at most the core count of
        // threads.
        int maxSize = Math.max(Runtime.getRuntime().availableProcessors() * 2 + 2, 16);
        this.executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2, maxSize, 10L, TimeUnit.SECONDS, new LifoQueue<Runnable>());
        PixelConfig.init((Application) SynoVia.getAppContext());
        Context globalContext = SynoVia.getAppContext();
        int tileSize = MapPrefs.getMapsforgeTileSize(SynoVia.getAppContext());
        // The disk cache is a static field created once and then reused by every later loader, so
        // its size and tile size come from the first construction.
        if (CacheDirectories.diskCache == null) {
            CacheDirectories.diskCache = TileCacheFactory.createTileCache(globalContext, "aft", 160, tileSize, true);
        }

        this.tileCache = CacheDirectories.diskCache;
        this.currentTheme = "";
        this.mapOptions = new MapRenderer();
        // The tile size from preferences must be set before recalculate(), which works from the
        // settings as they stand.
        this.mapOptions.settings.fixedTileSize = MapPrefs.getMapsforgeTileSize(SynoVia.getAppContext());
        this.mapOptions.settings.recalculate();

        this.graphicFactory = PixelConfig.instance;
        this.jobQueue = new TileQueue();
        this.workerThread = new GpsFix(this);
        this.workerThread.start();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

    }

    /**
     * Latitude and longitude come in millionths of a degree. The first layer is refreshed on every
     * call. The layer list is rebuilt only when renew is true and the centre tile has moved since
     * the last renewal.
     */
    public void updatePosition(int newLat, int newLon, int zoom, boolean renew) {
        if (newLat == newLon) {
            return;
        }
        // This is the same Point object as centerTile, not a copy, so set() below moves centerTile
        // itself.
        Point oldCenterTile = this.centerTile;
        double lon = newLon;
        // Example: newLon 13,400,000 becomes 13.4 degrees before the tile column is computed at
        // this zoom.
        int x = TileMath.lonToTileX((float) (lon / 1000000.0D), zoom);
        double lat = newLat;
        int y = TileMath.latToTileY((float) (lat / 1000000.0D), zoom);
        oldCenterTile.set(x, y);
        // Example: centre tile (100, 200) with radius 2 gives left 98, top 198, right 102, bottom
        // 202.
        this.tileBounds.set(this.centerTile.x - this.tileRadius, this.centerTile.y - this.tileRadius, this.centerTile.x + this.tileRadius, this.centerTile.y + this.tileRadius);
        if (this.mapLayers.size() > 0) {
            TileLayer layer = this.mapLayers.get(0);
            if (layer.renderedLayer != null) {
                if (layer.intersectsTile(this.tileBounds, zoom)) {
                    // Tile rows grow southward, so the bottom row gives the lower latitude and the
                    // top row the upper one. The left and right columns give the longitude range.
                    BoundingBox bbox = new BoundingBox(TileMath.tileYToLat(this.tileBounds.bottom, zoom), TileMath.tileXToLon(this.tileBounds.left, zoom), TileMath.tileYToLat(this.tileBounds.top, zoom), TileMath.tileXToLon(this.tileBounds.right, zoom));
                    layer.renderedLayer.updateForPosition(bbox, zoom);

                    try {
                        // Message code 3 tells the handler that the rendered layer moved. It is
                        // separate from the codes 1 and 2 that executeJob uses for tile results.
                        Message msg = Message.obtain();
                        msg.what = 3;
                        this.messenger.send(msg);
                    } catch (RemoteException e) {
                        Logger2.logError("SynoVia SE", e.toString());
                    }

                    this.currentFileName = layer.title;
                }
            } else if (layer.gridSource != null) {
                layer.gridSource.setCenter(newLat, newLon);
            }
        }

        // Without renew, only the first layer has been updated. Layers are never opened or closed
        // in that case.
        if (!renew) {
            return;
        }

        // The stored centre is updated before any layer is opened, so a later call with the same
        // centre tile returns here.
        if (this.centerTile.equals(this.lastCenterTile.x, this.lastCenterTile.y)) {
            return;
        }

        this.lastCenterTile.set(this.centerTile.x, this.centerTile.y);
        // If the first layer already covers the whole window, nothing is removed or opened.
        if (this.mapLayers.size() > 0 && this.mapLayers.get(0).containsRect(this.tileBounds, zoom)) {
            this.currentFileName = this.mapLayers.get(0).title;
            return;
        }

        // Walking backwards with the list iterator lets it.remove() drop entries without skipping
        // any. filterLayer has already closed each layer it rejects.
        synchronized (this.mapLayers) {
            ListIterator<TileLayer> it = this.mapLayers.listIterator(this.mapLayers.size());

            while (it.hasPrevious()) {
                TileLayer layer = it.previous();
                if (!this.filterLayer(this.tileBounds, zoom, layer)) {
                    it.remove();
                }
            }
        }

        synchronized (this.mapLayers) {
            // Cleared at the start of each pass. It ends up holding the file list of the last .map
            // or .multimap source opened in this pass, or null if none was opened.
            MapManager.extensions = null;

            // An exception while opening one route is logged and skips only that route. It is
            // not tried again until the centre tile changes.
                // Routes are matched by lower-cased name suffix, and the first matching branch
                // wins. Every path that does not build a layer ends in continue, so only completed
                // layers reach add().
                for (RouteArea route : MapManager.maps) {
                    TileLayer tlayer;
                    try {
                    if (route.getName().toLowerCase().endsWith("osz")) {
                        // isLoaded matches on summary, which holds route.source, so a file already
                        // in the list is not opened twice. filterLayer runs before the source is
                        // built, so files outside the window are never opened.
                        if (!isLoaded(route.source)) {
                            tlayer = new TileLayer();
                            tlayer.config = route;
                            tlayer.title = route.name;
                            tlayer.summary = route.source;
                            if (!this.filterLayer(this.tileBounds, zoom, tlayer)) {
                                continue;
                            }

                            tlayer.bitmapSource = new ZipBitmapReader(route.source, this.handler);
                        } else {
                            continue;
                        }
                    } else if (route.getName().toLowerCase().endsWith("zip")) {
                        if (!isLoaded(route.source)) {
                            tlayer = new TileLayer();
                            tlayer.config = route;
                            tlayer.title = route.name;
                            tlayer.summary = route.source;
                            if (!this.filterLayer(this.tileBounds, zoom, tlayer)) {
                                continue;
                            }

                            tlayer.urlTileSource = new ZipMapLayer(route.source, this.handler);
                        } else {
                            continue;
                        }
                    } else if (route.source.toLowerCase().endsWith(".mbtiles")) {
                        if (!isLoaded(route.source)) {
                            tlayer = new TileLayer();
                            tlayer.config = route;
                            tlayer.title = route.name;
                            tlayer.summary = route.source;
                            if (!this.filterLayer(this.tileBounds, zoom, tlayer)) {
                                continue;
                            }

                            // The holder is opened before it is attached, so the layer is added
                            // only if open() did not throw.
                            MbTilesHolder holder = new MbTilesHolder(route.source, this.handler);
                            holder.open(false);
                            tlayer.mbTiles = holder;
                        } else {
                            continue;
                        }
                    } else if (route.getName().toLowerCase().endsWith("sqlitedb")) {
                        if (!isLoaded(route.source)) {
                            tlayer = new TileLayer();
                            tlayer.config = route;
                            tlayer.title = route.name;
                            tlayer.summary = route.source;
                            if (!this.filterLayer(this.tileBounds, zoom, tlayer)) {
                                continue;
                            }

                            TileDatabase holder = new TileDatabase(route.source, this.handler);
                            holder.open(false, "1.0");
                            tlayer.tilesDb = holder;
                        } else {
                            continue;
                        }
                    } else if (route.source.toLowerCase().endsWith(".map")) {
                        if (!isLoaded(route.source)) {
                            tlayer = new TileLayer();
                            tlayer.config = route;
                            tlayer.title = route.name;
                            tlayer.summary = route.source;
                            if (!this.filterLayer(this.tileBounds, zoom, tlayer)) {
                                continue;
                            }

                            MapSource holder = new MapSource(route.source, this.handler);
                            // The shared tile cache is attached before load(), so loading can
                            // already use it.
                            holder.tileSource = this.tileCache;
                            holder.load();
                            // The new source reset the shared render job: it gets the theme's, as updateRenderTheme hands it.
                            MapSource.renderer = this.renderThread;
                            MapManager.extensions = holder.mapFiles;
                            tlayer.active = true;
                            tlayer.mapsforgeLayer = holder;
                        } else {
                            continue;
                        }
                    } else if (route.source.toLowerCase().endsWith(".multimap")) {
                        if (!isLoaded(route.source)) {
                            tlayer = new TileLayer();
                            tlayer.config = route;
                            tlayer.title = route.name;
                            tlayer.summary = route.source;
                            if (!this.filterLayer(this.tileBounds, zoom, tlayer)) {
                                continue;
                            }

                            MultiMapSource holder = new MultiMapSource(route.source, this.handler);
                            holder.tileSource = this.tileCache;
                            holder.load();
                            // Uses whatever render job exists at this moment. It is null until a
                            // theme method has called startRenderThread.
                            holder.database = this.renderThread;
                            MapManager.extensions = holder.mapFileNames;
                            tlayer.active = true;
                            tlayer.mapsforgeRenderer = holder;
                        } else {
                            continue;
                        }
                    } else if (route.getName().toLowerCase().endsWith("xpkg")) {
                        if (!isLoaded(route.source)) {
                            tlayer = new TileLayer();
                            tlayer.config = route;
                            tlayer.title = route.name;
                            tlayer.summary = route.source;
                            if (!this.filterLayer(this.tileBounds, zoom, tlayer)) {
                                continue;
                            }

                            Context storageContext;
                            // 47 is the character code of '/'. The source has the form
                            // "package/name.pkg", and the part before the slash names the package
                            // whose context is opened. A source without '/' makes substring throw,
                            // which skips only this route through the catch at the end of the loop body.
                            int aa = route.source.indexOf(47);
                            String remoteMap = route.source.substring(0, aa);
                            route.source.substring(aa + 1, route.source.indexOf(".pkg"));

                            try {
                                storageContext = SynoVia.getAppContext().createPackageContext(remoteMap, 3);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                continue;
                            }

                            // The package context opened above is used to read the map from the
                            // other package.
                            TileMap map = new TileMap(storageContext, null, remoteMap, route.name, this.handler);
                            tlayer.remoteSource = map;
                        } else {
                            continue;
                        }
                    } else if (route.source.toLowerCase().endsWith(".ochart")) {
                        // A chart set of the oCharts plugin, by its file name, opened as OsmPoolMap opens it.
                        if (isLoaded(route.source)) continue;
                        tlayer = new TileLayer();
                        tlayer.setConfig(route);
                        if (!this.filterLayer(this.tileBounds, zoom, tlayer)) continue;
                        tlayer.tileService = new OszMapProvider(route.source, this.handler);
                    } else if (!route.getName().toLowerCase().endsWith("000") && !route.getName().toLowerCase().endsWith("031")) {
                        if (route.getName().toLowerCase().endsWith("s57map")) {
                            if (!isLoaded(route.source)) {
                                tlayer = new TileLayer();
                                tlayer.config = route;
                                tlayer.title = route.name;
                                tlayer.summary = route.source;
                                if (!this.filterLayer(this.tileBounds, zoom, tlayer)) {
                                    continue;
                                }

                                ChartLoader holder = new ChartLoader(route.source, this.handler);
                                // Any cache the holder already has is purged before open().
                                if (holder.cache != null) {
                                    holder.cache.purge();
                                }

                                holder.open();
                                holder.settings = this.renderThread;
                                tlayer.active = true;
                                tlayer.overlayLayer = holder;
                            } else {
                                continue;
                            }
                        } else if (route.getName().toLowerCase().endsWith("navipack")) {
                            if (!isLoaded(route.source)) {
                                tlayer = new TileLayer();
                                tlayer.config = route;
                                tlayer.title = route.name;
                                tlayer.summary = route.source;
                                if (!this.filterLayer(this.tileBounds, zoom, tlayer)) {
                                    continue;
                                }

                                ChartDbReader holder = new ChartDbReader(route.source, this.handler);
                                holder.open(false);
                                tlayer.pngDb = holder;
                            } else {
                                continue;
                            }
                        } else {
                            // Only an x57db route whose source path contains "/v." and that is not
                            // yet loaded goes on to become a grid layer.
                            if (!route.source.toLowerCase().contains("/v.") || !route.getName().toLowerCase().endsWith("x57db") || isLoaded(route.source)) {
                                continue;
                            }

                            tlayer = new TileLayer();
                            tlayer.config = route;
                            tlayer.title = route.name;
                            tlayer.summary = route.source;
                            if (!this.filterLayer(this.tileBounds, zoom, tlayer)) {
                                continue;
                            }

                            MapView2 src = new MapView2(route.source, 0, this.handler);
                            tlayer.active = true;
                            tlayer.gridSource = src;
                        }
                    } else {
                        if (isLoaded(route.source)) {
                            continue;
                        }

                        tlayer = new TileLayer();
                        tlayer.config = route;
                        tlayer.title = route.name;
                        tlayer.summary = route.source;
                        if (!this.filterLayer(this.tileBounds, zoom, tlayer)) {
                            continue;
                        }

                        // ChartHolder is given the zoom at which the layer was opened.
                        ChartHolder holder = new ChartHolder(route.source, zoom, this.handler);
                        holder.open();
                        holder.settings = this.renderThread;
                        tlayer.active = true;
                        tlayer.renderedLayer = holder;
                    }

                    this.mapLayers.add(tlayer);
                    } catch (Exception e) {
                        Logger2.logError("SynoVia", "Route " + route.source + " " + e);
                    }
                }

        }

        // Brings currentFileName up to date after layers were added or removed.
        if (this.mapLayers.size() > 0 && this.mapLayers.get(0).containsRect(this.tileBounds, zoom)) {
            this.currentFileName = this.mapLayers.get(0).title;
        }
    }

    @Override
    public ArrayList<TileLayer> getLayers() {
        return this.mapLayers;
    }

    @Override
    public Messenger getMessenger() {
        return this.messenger;
    }

    @Override
    public TileQueue getJobQueue() {
        return this.jobQueue;
    }

    /**
     * Pauses the worker and notifies it, clears its queue, then resumes it. The enabled flag is
     * false for the duration, and a call made while it is false does nothing.
     */
    public void cancelJobs() {
        if (this.enabled) {
            this.enabled = false;
            synchronized (this.workerThread) {
                this.workerThread.paused = true;
                this.workerThread.notify();
            }

            synchronized (this.jobQueue) {
                this.jobQueue.queue.clear();
            }

            synchronized (this.workerThread) {
                this.workerThread.paused = false;
                this.workerThread.notify();
            }

            this.enabled = true;
        }
    }

    /**
     * The first layer decides the size. The default is 256 when there are no layers or the first
     * layer has none of the checked sources, and an overlay layer always reports 512.
     */
    public int getTileSize() {
        if (this.mapLayers.size() == 0) {
            return 256;
        } else {
            TileLayer layer = this.mapLayers.get(0);
            if (layer.renderedLayer != null) {
                return layer.renderedLayer.tileSize;
            } else if (layer.overlayLayer != null) {
                return 512;
            } else if (layer.mapsforgeLayer != null) {
                return layer.mapsforgeLayer.tileSize;
            } else if (layer.mapsforgeRenderer != null) {
                return layer.mapsforgeRenderer.tileSize;
            } else {
                return layer.gridSource != null ? layer.gridSource.tileBase : 256;
            }
        }
    }

    /**
     * Puts a tile job on jobQueue for the worker instead of the pool. It returns silently when
     * there are no layers or the chosen layer is unavailable.
     */
    public void submitJob(Tile tile, int layerNum, int overlay) {
        // Too many memory failures drop this tile and all pending pool tasks. System.gc() is
        // requested only below Lollipop.
        if (this.oomCount > 5) {
            this.clearQueue();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.gc();
            }

            this.oomCount = 0;
        } else {
            if (this.mapLayers.size() == 0) {
                return;
            }

            if (!this.mapLayers.get(layerNum).isAvailable()) {
                return;
            }

            try {
                Point p = new Point(tile.x, tile.y);
            } catch (RejectedExecutionException e) {
                Logger2.logError("SynoVia SE", "Pool server: " + this.mapLayers.get(layerNum).title + " " + e.toString());
                return;
            }

            try {
                if (this.mapLayers.size() == 0) {
                    return;
                }

                TileJob theJob = new TileJob(tile);
                // The layer index goes into attempts and the overlay value into priority, and the
                // worker reads them from there.
                theJob.attempts = layerNum;
                theJob.priority = overlay;
                this.jobQueue.enqueue(theJob);
                return;
            } catch (Exception e) {
                try {
                    Logger2.logError("SynoVia", "Pool " + e + " " + tile.key);
                    return;
                } catch (RejectedExecutionException e2) {
                    Logger2.logError("SynoVia SE", "Pool server: " + this.mapLayers.get(layerNum).title + " " + e2.toString());
                    return;
                }
            }
        }
    }

    /**
     * Builds a tile stamped with currentFileName and the offline flag, and stores the priority in
     * refCount. Tiles for an inactive or missing first layer go straight to the pool. Active
     * layers, or any tile once directMode is set, go to jobQueue.
     */
    public void requestTile(int tx, int ty, int z, String key, int priority) {
        Tile tile = new Tile(key, key, this.currentFileName, tx, ty, z, this.offline);
        tile.refCount = priority;
        if (!this.directMode && (this.mapLayers.size() <= 0 || !this.mapLayers.get(0).active)) {
            this.executeJob(tile, 0, (double) priority);
        } else {
            this.submitJob(tile, 0, priority);
        }

    }

    /**
     * Raises wakeLock under the queue's lock, then notifies the worker while holding its monitor,
     * which notify() requires.
     */
    public void wakeWorker() {
        synchronized (this.jobQueue) {
            this.jobQueue.wakeLock = true;
        }

        synchronized (this.workerThread) {
            this.workerThread.notify();
        }

    }

    /**
     * Drops only pool tasks that have not started yet; running tasks finish. It does nothing while
     * there are no layers.
     */
    public void clearQueue() {
        if (this.mapLayers.size() == 0) {
            return;
        }

        this.executor.getQueue().clear();
    }

    /**
     * Clears the worker queue, then removes cancelled pool tasks, then empties the shared disk
     * cache. It does nothing while there are no layers.
     */
    public void resetQueue() {
        if (this.mapLayers.size() == 0) {
            return;
        }

        this.cancelJobs();
        this.executor.purge();
        CacheDirectories.clearDiskCache();
    }

    /**
     * Stops the pool, then the worker, then the renderer, and only then closes and removes every
     * layer.
     */
    public void destroy() {
        this.clearQueue();

        try {
            this.executor.shutdown();
            // Waits at most 100 ms for running tasks. shutdownNow then interrupts any task still
            // running.
            this.executor.awaitTermination(100L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

        this.executor.shutdownNow();
        this.workerThread.interrupt();
        this.mapOptions.destroy();

        try {
            // Waits only 1 ms for the worker to end after the interrupt.
            this.workerThread.join(1L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (this.tileCache != null) {
            this.tileCache = null;
        }

        Iterator<TileLayer> it = this.mapLayers.iterator();

        while (it.hasNext()) {
            TileLayer layer = it.next();
            layer.close();
        }

        this.mapLayers.clear();
    }

    @Override
    public void setStyleMenu(MapStyle styleMenu) {
        this.cachedLayer = styleMenu;
    }

    @Override
    public void onTileLoaded(Tile tile) {
    }

    @Override
    public void onLayersChanged() {
    }

    /**
     * Always returns null. Tile bitmaps are delivered on the Tile sent in handler messages
     * instead.
     */
    @Override
    public Bitmap getTileBitmap(Tile tile) {
        return null;
    }

    /**
     * Uses the current mapSource and render settings, so the theme source must be assigned before
     * this is called. Each call starts a new thread and replaces renderThread.
     */
    public void startRenderThread() {
        this.renderThread = new RenderJob(this.graphicFactory, this.mapSource, this.mapOptions.settings);
        new Thread(this.renderThread).start();
    }

    /**
     * Returns null for a missing list, an empty list or a null first entry.
     */
    public TileLayer getFirstLayer() {
        if (this.mapLayers == null) {
            return null;
        } else if (this.mapLayers.size() == 0) {
            return null;
        } else {
            return this.mapLayers.get(0) == null ? null : this.mapLayers.get(0);
        }
    }

    /**
     * Loads the theme from another package's assets. If that package can't be opened, it returns
     * before touching the current theme or the layers.
     */
    public void loadS57Theme() {
        String theme = "s57.xml";

        Context s57context;
        try {
            s57context = SynoVia.getAppContext().createPackageContext("org.example.mapplugin.s57", 3);
            PixelConfig.pluginContext = s57context;
            this.mapSource = new AssetStreamSource(s57context.getAssets(), "", "renderthemes/S57svg.xml", this);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // A change of theme purges the tile cache only when a previous theme was set, then starts
        // a new render thread and records the name.
        if (!theme.equals(this.currentTheme)) {
            if (this.currentTheme.length() > 0) {
                this.tileCache.purge();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).start();
            }

            this.cachedLayer = null;
            this.startRenderThread();
            this.currentTheme = theme;
        }

        // Every layer reapplies its preferences and gets the current render job for its rendered
        // or overlay source.
        for (TileLayer layer : this.mapLayers) {
            layer.applyPreferences();
            if (layer.renderedLayer != null) {
                layer.renderedLayer.settings = this.renderThread;
            }

            if (layer.overlayLayer != null) {
                layer.overlayLayer.settings = this.renderThread;
            }
        }

    }

    /**
     * Message.obtain takes a Message from the system pool. The tile travels in obj and the result
     * code in what.
     */
    public static Message createMessage(Tile tile, int type) {
        Message msg = Message.obtain();
        msg.what = type;
        msg.obj = tile;
        return msg;

    }

    /**
     * Runs one tile on the pool. The task asks the chosen layer for a bitmap and always sends the
     * tile back through the messenger.
     */
    public final void executeJob(final Tile tile, final int layerNum, final double overlay) {
        // Same memory guard as submitJob, but it also returns after resetting the counter.
        if (this.oomCount > 5) {
            this.clearQueue();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.gc();
            }

            this.oomCount = 0;
            return;
        }
        if (this.mapLayers.size() == 0) {
            return;
        }
        if (!this.mapLayers.get(layerNum).isAvailable()) {
            return;
        }
        if (this.offline) {
            this.offline = true;
        }

        try {
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Code 2 means failure and 1 means a bitmap was produced. A null bitmap, an
                    // exception or an OutOfMemoryError leaves it at 2.
                    int result = 2;
                    try {
                        if (TileLoader.this.mapLayers.size() == 0) {
                            return;
                        }

                        if (TileLoader.this.offline) {
                            TileLoader.this.offline = true;
                        }

                        Bitmap bitmap = TileLoader.this.mapLayers.get(layerNum).getTileBitmap(tile, overlay);
                        if (bitmap != null) {
                            if (TileLoader.this.offline) {
                                TileLoader.this.offline = true;
                            }

                            tile.bitmap = bitmap;
                            result = 1;
                        }
                    } catch (OutOfMemoryError e) {
                        // Each memory failure raises the counter and switches later requests to
                        // the job queue.
                        TileLoader.this.oomCount++;
                        TileLoader.this.directMode = true;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            System.gc();
                        }
                    } catch (Exception e) {
                        Logger2.logError("SynoVia", "Pool " + e + " " + tile.key);
                    } finally {
                        // The tile is always reported back; a failed one carries no bitmap
                        if (result != 1) {
                            tile.bitmap = null;
                        }

                        try {
                            Message msg = TileLoader.createMessage(tile, result);
                            TileLoader.this.messenger.send(msg);
                        } catch (RemoteException e) {
                            Logger2.logError("SynoVia SE", e.toString());
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // The rejected tile is not reported back. The pool is rebuilt with the same sizes so
            // later tiles can run.
            Logger2.logError("SynoVia SE", "Pool execute: " + this.mapLayers.get(layerNum).title + " " + e.toString());
            this.executor.shutdownNow();
            int maxSize = Math.max(Runtime.getRuntime().availableProcessors() * 2 + 2, 16);
            this.executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2, maxSize, 10L, TimeUnit.SECONDS, new LifoQueue<Runnable>());
        }
    }

    /**
     * Linear scan over summary values. It returns true on the first layer whose summary equals the
     * path.
     */
    public boolean isLoaded(String zipFileFullPath) {
        Iterator<TileLayer> it = this.mapLayers.iterator();

        TileLayer layer;
        do {
            if (!it.hasNext()) {
                return false;
            }

            layer = it.next();
        } while (!layer.summary.equals(zipFileFullPath));

        return true;
    }

    /**
     * Closes the layer when it does not touch the window. Callers must drop a layer that returns
     * false.
     */
    public final boolean filterLayer(Rect tileBounds, int zoom, TileLayer layer) {
        if (layer.intersectsTile(tileBounds, zoom)) {
            return true;
        } else {
            layer.close();
            return false;
        }
    }

    /**
     * Resolves the theme name from settings, or from an XML theme found beside a multimap first
     * layer. It then builds mapSource from bundled assets, a content URI or a file, and falls back
     * to the default theme on failure. Only a changed theme name restarts the render thread.
     */
    public void updateRenderTheme() {
        // Clears any plugin context that loadS57Theme left behind, so themes resolve against this
        // app again.
        PixelConfig.pluginContext = null;
        String renderTheme = AppSettings.getLayoutTheme(SynoVia.getAppContext());
        if (this.getFirstLayer() != null) {
            MultiMapSource mapSource = this.getFirstLayer().mapsforgeRenderer;
            if (mapSource != null) {
                boolean zz = false;
                // The folder is the base path cut before ".multimap". For a content URI it is
                // opened as a document tree, and its .xml files are candidates.
                if (mapSource.basePath.startsWith("content:")) {
                    Uri uri = Uri.parse(mapSource.basePath.substring(0, mapSource.basePath.indexOf(".multimap")));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        DocumentFile file = FileUriUtil.getTreeDocumentFile(SynoVia.getAppContext(), uri);
                        if (file != null && file.exists() && file.isDirectory()) {
                            if (uri != null) {
                                uri.toString();
                            }

                            file.getName();
                            List filesnames = new ArrayList();
                            for (DocumentFile child : file.listFiles()) {
                                if (child.isFile() && child.getName().toLowerCase().endsWith(".xml")) {
                                    filesnames.add(child);
                                }
                            }

                            Iterator it = filesnames.iterator();

                            // Only the first candidate is used; the loop breaks after one item.
                            while (it.hasNext()) {
                                DocumentFile child = (DocumentFile) it.next();
                                String xmlfile = child.getUri().toString();
                                mapSource.mapName = xmlfile;
                                zz = true;
                                break;
                            }
                        }
                    }
                } else {
                    List filesnames = new ArrayList();
                    // For a file path, the folder is the base path without its final extension,
                    // and MultiMapFileFilter picks the candidates.
                    File mapPath = new File(mapSource.basePath.substring(0, mapSource.basePath.lastIndexOf(46)));
                    if (mapPath.isDirectory()) {
                        filesnames.addAll(Arrays.asList(mapPath.listFiles(new MultiMapFileFilter(mapSource))));

                        Iterator it = filesnames.iterator();

                        while (it.hasNext()) {
                            File xmlfile = (File) it.next();
                            String xmlFile = xmlfile.getAbsolutePath();
                            mapSource.mapName = xmlFile;
                            zz = true;
                            break;
                        }
                    }
                }

                if (zz) {
                    // An extra theme from settings, when set, takes precedence over the XML file
                    // found in the folder.
                    renderTheme = AppSettings.getExtraLayoutTheme(SynoVia.getAppContext()) != null ? AppSettings.getExtraLayoutTheme(SynoVia.getAppContext()) : mapSource.mapName;
                }
            }
        }

        if (renderTheme.equals("default")) {
            try {
                this.mapSource = new AssetStreamSource(SynoVia.getAppContext().getAssets(), "", "renderthemes/default.xml", this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (renderTheme.equals("osmarender")) {
            try {
                this.mapSource = new AssetStreamSource(SynoVia.getAppContext().getAssets(), "", "renderthemes/osmarender.xml", this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (renderTheme.startsWith("content:")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int zp = -1;
                        // A zip theme can carry an entry index after a comma. For example,
                        // "…/themes.zip,2" becomes the zip path with index 2. An index that
                        // doesn't parse becomes -1, and then no entry is taken.
                        if (renderTheme.contains(".zip,")) {
                            String[] xmlfile = renderTheme.split(",");
                            renderTheme = xmlfile[0];

                            try {
                                zp = Integer.parseInt(xmlfile[1]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                zp = -1;
                            }
                        }

                        Uri newUri = Uri.parse(renderTheme);
                        DocumentFile df = FileUriUtil.getSingleDocumentFile(SynoVia.getAppContext(), newUri);
                        // A null or unreadable document sets mapSource to null, which leads to the
                        // default-theme fallback below.
                        if (df != null && df.canRead()) {
                            if (df.getName().toLowerCase().endsWith(".zip")) {
                                Vector2 zi = new Vector2(new ZipInputStream(SynoVia.getAppContext().getContentResolver().openInputStream(newUri)));
                                List xmlFiles = (List) zi.entries;
                                // An index beyond the entry list throws, and the outer catch then
                                // nulls mapSource.
                                if (!xmlFiles.isEmpty() && zp != -1) {
                                    this.mapSource = new FileResource((String) xmlFiles.get(zp), zi, this);
                                }
                            } else {
                                Uri result = MapPrefsFragment.loadMapThemeDir(SynoVia.getAppContext());
                                if (FileUriUtil.isEmptyUri(result)) {
                                    String basePath = newUri.toString();
                                    int ix = basePath.indexOf("/document/primary");
                                    if (ix >= 0) {
                                        basePath = basePath.substring(0, basePath.indexOf("/document/primary"));
                                    }

                                    int iy = basePath.indexOf("/document/root");
                                    if (iy >= 0) {
                                        basePath = basePath.substring(0, basePath.indexOf("/document/root"));
                                    }

                                    Uri newBaseUri = Uri.parse(basePath);
                                    DocumentFile blp = DocumentFile.fromTreeUri(SynoVia.getAppContext(), newBaseUri);
                                    result = blp.getUri();
                                }

                                this.mapSource = new ContentUriStreamSource(SynoVia.getAppContext().getContentResolver(), "", df.getUri(), result, this);
                            }
                        } else {
                            this.mapSource = null;
                        }
                    }
                } else {
                    int zp = -1;
                    if (renderTheme.contains(".zip,")) {
                        String[] xmlFiles = renderTheme.split(",");
                        renderTheme = xmlFiles[0];

                        try {
                            zp = Integer.parseInt(xmlFiles[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            zp = -1;
                        }
                    }

                    // Same zip rule as the content case, but read from a file. The chosen entry is
                    // read out and passed along with the zip provider.
                    if (renderTheme.toLowerCase().endsWith(".zip")) {
                        Vector2 zipProvider = new Vector2(new ZipInputStream(new FileInputStream(renderTheme)));
                        List xml = (List) zipProvider.entries;
                        if (!xml.isEmpty() && zp != -1) {
                            this.mapSource = new ZipMapSource((String) xml.get(zp), zipProvider.readEntry((String) xml.get(zp), (String) xml.get(zp)), zipProvider, this);
                        }
                    } else {
                        this.mapSource = new FileMapSource(new File(renderTheme), this);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file or a denied read shows a short notice and nulls mapSource.
                Logger2.showToast(SynoVia.getAppContext(), "Possible no rights");
                e.printStackTrace();
                this.mapSource = null;
            } catch (Exception e) {
                e.printStackTrace();
                this.mapSource = null;
            }

            // When resolution ends with no source, the setting itself is reset to "default" and
            // the bundled default theme is loaded. If even that fails, the method returns before
            // any render thread is started.
            if (this.mapSource == null) {
                try {
                    AppSettings.setLayoutTheme(SynoVia.getAppContext(), "default");
                    this.mapSource = new AssetStreamSource(SynoVia.getAppContext().getAssets(), "", "renderthemes/default.xml", this);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.mapSource = null;
                    return;
                }
            }
        }

        // Compared with the resolved name, not the file read. Exceptions from the purge are
        // ignored so that the new render thread still starts.
        if (!renderTheme.equals(this.currentTheme)) {
            if (this.currentTheme.length() > 0) {
                try {
                    this.tileCache.purge();
                } catch (Exception e) {
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).start();
            }

            this.cachedLayer = null;
            this.currentTheme = renderTheme;
            this.startRenderThread();
        }

        // Each layer gets the new render job through the first source field it has set. Every .map
        // source shares the one static MapSource.renderer.
        for (TileLayer layer : this.mapLayers) {
            layer.applyPreferences();
            if (layer.mapsforgeLayer != null) {
                MapSource.renderer = this.renderThread;
            } else if (layer.mapsforgeRenderer != null) {
                layer.mapsforgeRenderer.database = this.renderThread;
            } else if (layer.renderedLayer != null) {
                layer.renderedLayer.settings = this.renderThread;
            } else if (layer.overlayLayer != null) {
                layer.overlayLayer.settings = this.renderThread;
            }
        }

    }

    /**
     * Reads the first layer's grid JSON for tile TX, TY at zoom TZ on the pool, and sets
     * depthSuffix from its "units" entry. Missing units, bad JSON or a null result leave it empty.
     */
    public void updateDepthText(final int TZ, final int TX, final int TY) {
        if (this.mapLayers.size() == 0) {
            return;
        } else if (!this.mapLayers.get(0).isAvailable()) {
            return;
        } else {
            try {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (TileLoader.this.mapLayers.size() == 0) {
                            TileLoader.this.depthSuffix = "";
                        } else {
                            String json = TileLoader.this.mapLayers.get(0).getGridJson(TX, TY, TZ);

                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                if (jsonObject.has("units")) {
                                    // Example: with units "m", the suffix is a space, the
                                    // localised depth label, a space, then "m".
                                    TileLoader.this.depthSuffix = " " + SynoVia.getAppContext().getResources().getText(R.string.depth_unit) + " " + jsonObject.getString("units");
                                } else {
                                    TileLoader.this.depthSuffix = "";
                                }
                            } catch (JSONException e) {
                                TileLoader.this.depthSuffix = "";
                            } catch (NullPointerException e) {
                                TileLoader.this.depthSuffix = "";
                            }

                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // A rejected task is dropped and depthSuffix keeps its old value. The pool is
                // rebuilt for later calls.
                this.executor.shutdownNow();
                int maxSize = Math.max(Runtime.getRuntime().availableProcessors() * 2 + 2, 16);
                this.executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2, maxSize, 10L, TimeUnit.SECONDS, new LifoQueue<Runnable>());
            } catch (Exception e) {
                Logger2.logError("SynoVia", "Pool " + e);
            }

        }
    }

    // Hands out the most recently added task first
    public static class LifoQueue<E> extends LinkedBlockingDeque<E> {
        LifoQueue() {
        }

        /**
         * The executor submits through offer and the workers take from the head. Putting every
         * insert at the head makes newer tasks run before older ones.
         */
        @Override
        public boolean add(E msg) {
            return this.offerFirst(msg);
        }

        @Override
        public boolean offer(E msg) {
            return this.offerFirst(msg);
        }

        @Override
        public boolean offer(E msg, long timeout, TimeUnit unit) throws InterruptedException {
            return this.offerFirst(msg, timeout, unit);
        }

        @Override
        public void put(E msg) throws InterruptedException {
            this.putFirst(msg);
        }
    }
}
