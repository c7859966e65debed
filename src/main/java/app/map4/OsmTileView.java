/*
 * Draws a grid of map tiles around a geographic center onto a Canvas and keeps that grid loaded as
 * the center, zoom or source changes. setViewSize and getSampleSize move the center or zoom.
 * loadTiles then takes cached tiles from the TileProvider and, for the rest, submits requests on a
 * two-thread executor, recording each tile key in pendingTiles. Finished tiles come back as
 * messages to TileMessageHandler, which keeps only tiles whose key is still pending and notifies
 * the UI handler. drawCachedTiles places each tile relative to the center tile and requests again
 * any tile it cannot draw.
 */
package app.map4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import app.geo2.TileMath;

import app.tiles.Tile;
import app.tiles.TileProvider;
import app.tiles.TileSource;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import app.files.Logger2;
import app.track.MapManager;

import geo.projection.MapProjection;
import geo.projection.Projection;

import app.geo.GeoPoint;

import app.dock.MapLayer;

public class OsmTileView extends MapLayer {
    public TileMessageHandler messageHandler;
    public Messenger messenger;
    /**
     * Holds cache keys of tiles requested but not yet received. Every access is synchronized on
     * the set, because executor tasks add keys while the handler and drawing code also change it.
     */
    public HashSet<String> pendingTiles;
    public ExecutorService await;
    public TileSource tileSource;
    public String sourceName;
    public int tileSize;
    public int latitudeE6 = 0;
    public int longitudeE6 = 0;
    public int zoomLevel = 13;
    public int centerTileX;
    public int centerTileY;
    public int lastTileX;
    public int lastTileY;
    public int viewWidth;
    public int viewHeight;
    /**
     * longitude holds latitudeE6 / 1e6 and latitude holds longitudeE6 / 1e6. The tile math below
     * passes latitude to the column functions and longitude to the row functions.
     */
    public float longitude;
    public float latitude;
    public float tileCenterX;
    public float tileCenterY;
    public int offsetX;
    public int offsetY;
    public Point origin;
    public ArrayList<Tile> tiles;
    public boolean isApplication = false;
    public int tileAlpha = 255;
    public GeoPoint center;
    public final Paint paint = new Paint();
    public Handler uiHandler;
    public TileProvider tileProvider;

    public MapProjection projection;


    public OsmTileView(Context context, TileSource tileSource, Handler handler) {
        new Point(0, 0);
        this.pendingTiles = new HashSet<>();
        this.await = Executors.newFixedThreadPool(2);
        // isApplication is true only when the context's class is exactly android.app.Application.
        // The flag goes to the TileProvider and to each cache lookup.
        if (context.getClass().getName().equalsIgnoreCase("android.app.Application")) {
            this.isApplication = true;
        }

        this.tileSource = tileSource;
        if (tileSource == null) {
            this.tileSource = MapManager.getTileSource(0);
        }

        this.sourceName = this.tileSource.name;
        this.uiHandler = handler;
        this.messageHandler = new TileMessageHandler();
        this.messenger = new Messenger(this.messageHandler);
        this.tiles = new ArrayList<>();
        this.tileProvider = new TileProvider(this.tileSource, this.isApplication, this.messenger);
        this.tileSize = this.tileProvider.source.getTileSizePx();
        this.projection = new MapProjection(zoomLevel);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAlpha(128);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        // drawCachedTiles sets alpha to tileAlpha before each
        // bitmap.
        this.paint.setColor(Color.RED);
    }


    @Override
    public void setViewport(GeoPoint centerPoint) {
        setViewSize(centerPoint.latitudeE6, centerPoint.longitudeE6);
    }

    @Override
    public void setViewSize(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;

        // Once created, the center GeoPoint is reused, so the object returned by
        // getCurrentPosition keeps moving with later calls.
        if (center == null)
            center = new GeoPoint(latitudeE6, longitudeE6);
        else {
            center.latitudeE6 = latitudeE6;
            center.longitudeE6 = longitudeE6;
        }

        this.longitude = (float) (((double) latitudeE6) / 1.0E6);
        this.latitude = (float) (((double) longitudeE6) / 1.0E6);
        projection.setCenterAndZoom(latitudeE6, longitudeE6, zoomLevel);
        // Tiles are reloaded only when the zoom is nonzero and the center has moved into a
        // different tile. Moves within one tile only change the origin computed at draw time.
        if (this.zoomLevel != 0 && this.updateCenterTile()) {
            this.loadTiles();
        }
    }


    @Override
    public void setListener(TileSource tileSource) {
        // Pending keys are dropped first, so responses still arriving whose keys are no longer
        // pending are discarded by TileMessageHandler. The provider's queue and requests are
        // emptied before loadTiles asks for the new source's tiles.
        this.tileSource = tileSource;
        this.tileProvider.setSource(tileSource);
        this.sourceName = this.tileSource.name;
        synchronized (this.pendingTiles) { this.pendingTiles.clear(); }
        this.tiles.clear();
        this.updateCenterTile();
        tileProvider.cacheQueue.queue.clear();
        tileProvider.requests.recycleAll();
        tileProvider.flushQueue();
        loadTiles();
    }

    @Override
    public void reset() {
        Runtime.getRuntime().freeMemory();
        this.tileProvider.cacheQueue.queue.clear();
        this.tileProvider.flushQueue();
    }

    @Override
    public int getSampleSize(int zoom) {
        int previousZoom = zoomLevel;
        if (zoom < tileSource.getMinZoom()) {
            zoomLevel = tileSource.getMinZoom();
        } else if (zoom > tileSource.getMaxZoom()) {
            zoomLevel = tileSource.getMaxZoom();
        } else {
            zoomLevel = zoom;
        }

        if (zoom < 2) {
            zoomLevel = 2;
        }

        if (zoom > 22) {
            zoomLevel = 22;
        }

        // When the zoom is unchanged, nothing is reset. After a change the tile list is left
        // empty, so the next drawTiles call runs loadTiles for the new zoom.
        if (previousZoom == zoomLevel) {
            return zoomLevel;
        } else {
            synchronized (pendingTiles) { pendingTiles.clear(); }
            tiles.clear();
            tileProvider.cacheQueue.queue.clear();
            tileProvider.requests.recycleAll();
            tileProvider.flushQueue();
            updateCenterTile();
            return zoomLevel;
        }
    }

    @Override
    public double getExtent() {
        return projection.getMetersPerPixel();
    }

    @Override
    public float getDensity() {
        return 1.3F;
    }

    @Override
    public void drawTiles(Canvas canvas) {
        System.currentTimeMillis();
        // An empty list means nothing is held yet or a reset happened, so tiles are requested
        // before drawing whatever is already present.
        if (this.tiles.isEmpty()) {
            this.loadTiles();
            this.drawCachedTiles(canvas);
        } else {
            try {
                this.drawCachedTiles(canvas);
            } catch (ConcurrentModificationException e) {
            }

            System.currentTimeMillis();
        }

    }

    @Override
    public boolean containsFile(String gpxFile) {
        return false;
    }

    @Override
    public void setSource(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public void setCenter(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void setRotation(int tileAlpha) {
        this.tileAlpha = tileAlpha;
    }

    @Override
    public void setBounds(int boundsWidth, int boundsHeight) {
        this.viewWidth = boundsWidth;
        this.viewHeight = boundsHeight;
    }

    /**
     * Gives the longitude of the west edge of tile column x. Zoom 2 has 4 columns, so x = 2 gives
     * 2 / 4 * 360 - 180 = 0.
     */
    public final double tileXToLon(int x, int zoom) {
        return (double)x / Math.pow(2.0D, (double)zoom) * 360.0D - 180.0D;
    }

    public class TileMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // what 1 carries a finished tile; what 2 carries a tile to request again with order
            // value 1.
            int what = msg.what;
            if (what == 1) {
                synchronized (msg.obj) {
                    Tile tile = (Tile) msg.obj;
                    Point point = new Point(tile.x, tile.y);
                    boolean pending;
                    synchronized (OsmTileView.this.pendingTiles) { pending = OsmTileView.this.pendingTiles.remove(tile.key); }
                    // Removing the key both tests and consumes it, so a tile whose key is no
                    // longer pending, or one delivered twice, is added at most once.
                    if (pending) {
                        OsmTileView.this.tiles.add(tile);
                        Message update = new Message();
                        update.what = 1000;
                        update.arg1 = point.x;
                        update.arg2 = point.y;
                        // handleMessage is called directly, so the UI handler runs at once on this
                        // thread rather than through its queue. arg1 and arg2 carry the tile
                        // column and row.
                        OsmTileView.this.uiHandler.handleMessage(update);
                    }
                }
            } else if (what == 2) {
                Tile tile = (Tile) msg.obj;
                OsmTileView.this.tileProvider.requestTile(tile.zoom, tile.x, tile.y, 1);
            }

        }
    }

    // tile column offset of x relative to the reference column y, wrapped around the date line
    public final int lonToPixelX(int x, int y) {
        // Example at zoom 2 with x = 0 and y = 3: the longitudes are -180 and 90, the difference
        // -270 wraps to 90, and 4 * 270 / 360 - 2 gives a column offset of 1. So column 0 lies
        // just east of column 3, across the date line.
        final double refLon = tileXToLon(y, zoomLevel);
        double delta = tileXToLon(x, zoomLevel) - refLon;
        if (delta < -180.0) {
            delta += 360.0;
        }
        if (delta > 180.0) {
            delta -= 360.0;
        }
        double wrappedLon = delta;
        final double equatorMeters = Math.pow(2.0, zoomLevel);
        final int tileX = (int) ((equatorMeters * ((wrappedLon + 180.0) / 360.0)) - (equatorMeters * 0.5));
        return tileX;
    }

    public final void loadTiles() {
        if (this.viewWidth == 0 && this.viewHeight == 0) {
            return;
        }

        System.currentTimeMillis();
        // The old list, pending keys and provider queue are cleared first, so only tiles for the
        // new center are kept or requested.
        this.tiles.clear();
        synchronized (this.pendingTiles) { this.pendingTiles.clear(); }
        this.tileProvider.flushQueue();
        // centerCol is the column and centerX the row of the center tile. The row uses the Yandex
        // formula when the source's display name is yandex, ignoring case.
        final int centerCol = TileMath.tileX(this.zoomLevel, this.latitude);
        final int centerX;

        if (this.tileSource.displayName.equalsIgnoreCase("yandex")) {
            centerX = TileMath.tileYYandex(this.zoomLevel, this.longitude);
        } else {
            centerX = TileMath.tileY(this.zoomLevel, this.longitude);
        }

        this.tileProvider.cacheQueue.setCenter(this.zoomLevel, centerCol, centerX, this.tileProvider.source);
        Tile centerTile = this.tileProvider.requests.find(this.zoomLevel, centerCol, centerX, this.isApplication);
        if (centerTile != null) {
            this.tiles.add(centerTile);
        } else {
            try {
                // The key is added inside the task just before requestTile, so it is already
                // pending when the response comes back. The center tile gets order value 0.
                this.await.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (OsmTileView.this.pendingTiles) { OsmTileView.this.pendingTiles.add(OsmTileView.this.tileSource.getTileCacheKey(centerCol, centerX, OsmTileView.this.zoomLevel)); }
                        OsmTileView.this.tileProvider.requestTile(OsmTileView.this.zoomLevel, centerCol, centerX, 0);
                    }
                });
            } catch (RejectedExecutionException e) {
                Logger2.logError("SynoVia SE", e.getMessage());
            }
        }
        final float centerX2 = this.tileCenterX;
        // Example: a 1080 by 1920 view with 256-pixel tiles gives 540 / 256 = 2 and 960 / 256 = 3.
        // Columns center-3..center+3 and rows center-4..center+4 are then visited, leaving one
        // tile of margin on every side.
        int offsetLeft = this.viewWidth / 2 / this.tileSize;
        int offsetTop = this.viewHeight / 2 / this.tileSize;
        for (int i = (((int) centerX2) - offsetLeft) - 1; i <= (((int) centerX2) + (this.viewWidth / 2) / this.tileSize) + 1; i++) {
            for (int j = (((int) this.tileCenterY) - (this.viewHeight / 2) / this.tileSize) - 1; j <= (((int) this.tileCenterY) + (this.viewHeight / 2) / this.tileSize) + 1; j++) {
                // The center tile was handled above. Rows below 0, or at or beyond 2^zoom, do not
                // exist and are skipped.
                if ((!(i == centerCol && j == centerX)) && j > -1) {
                    final int maxTileForZoom = 1 << this.zoomLevel;
                    if (j < maxTileForZoom) {
                        int wrappedX = i;
                        // Columns wrap around the date line: at zoom 3, which has 8 columns, -1
                        // becomes 7 and 8 becomes 0.
                        if (i < 0) {
                            wrappedX = maxTileForZoom + i;
                        }

                        if (i >= maxTileForZoom) {
                            wrappedX = i - maxTileForZoom;
                        }

                        // Squared tile distance from the center, passed to requestTile as the
                        // order value; a tile two columns and one row away gets 5.
                        final int loadDistance = (wrappedX - centerCol) * (wrappedX - centerCol) + (j - centerX) * (j - centerX);
                        Tile cachedTile = this.tileProvider.requests.find(this.zoomLevel, wrappedX, j, this.isApplication);
                        if (cachedTile != null) {
                            this.tiles.add(cachedTile);
                        } else {
                            final int tileX = wrappedX;
                            final int tileY = j;
                            try {
                                this.await.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (OsmTileView.this.pendingTiles) { OsmTileView.this.pendingTiles.add(OsmTileView.this.tileSource.getTileCacheKey(tileX, tileY, OsmTileView.this.zoomLevel)); }
                                        OsmTileView.this.tileProvider.requestTile(OsmTileView.this.zoomLevel, tileX, tileY, loadDistance);
                                    }
                                });
                            } catch (RejectedExecutionException e) {
                                Logger2.logError("SynoVia SE", e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        this.tileProvider.wakeWorker();
    }

    public void drawCachedTiles(Canvas canvas) {
        // The canvas is scaled by alpha for drawing and scaled back by its reciprocal at the end,
        // so later layers see the original scale.
        float scale = alpha;
        canvas.scale(scale, scale);

        Rect clipBounds = canvas.getClipBounds();

        int centerX = (clipBounds.right - clipBounds.left) / 2 + clipBounds.left;
        int centerY = (clipBounds.bottom - clipBounds.top) / 2 + clipBounds.top;
        // origin is the clip-rect center minus the TileMath pixel position of the current center,
        // recomputed on every draw.
        int originX = centerX - TileMath.pixelX(this.zoomLevel, this.latitude, this.tileProvider.source.getTileSizePx());
        int pixelY;
        if (this.tileSource.displayName.equalsIgnoreCase("yandex")) {
            pixelY = TileMath.pixelYYandex(this.zoomLevel, this.longitude, this.tileProvider.source.getTileSizePx());
        } else {
            pixelY = TileMath.pixelY(this.zoomLevel, this.longitude, this.tileProvider.source.getTileSizePx());
        }

        this.origin = new Point(originX, centerY - pixelY);
        // Undrawable tiles are collected here and removed after the loop, because removing from
        // tiles while iterating it throws ConcurrentModificationException.
        final ArrayList<Tile> toRemove = new ArrayList<>();

        for (Tile tile : tiles) {
            boolean drawn = false;
            if (tile != null && tile.zoom == this.zoomLevel) {
                Bitmap bitmap = tile.bitmap;
                if (bitmap != null) {
                    if (bitmap.isRecycled()) {
                        bitmap.recycle();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            System.gc();
                        }
                    } else {
                        // Each tile sits at its column and row offset from the center tile times
                        // tileSize, plus the pan offsets and origin. With 256-pixel tiles, one
                        // column east and one row up gives left = 256 + offsetX + origin.x and top
                        // = -256 + offsetY + origin.y.
                        int left = lonToPixelX(tile.x, centerTileY) * this.tileSize + (this.offsetX + this.origin.x);
                        int top = (tile.y - centerTileX) * this.tileSize + (this.offsetY + this.origin.y);
                        lonToPixelX(tile.x, centerTileY);

                        try {
                            paint.setAlpha(tileAlpha);
                            canvas.drawBitmap(bitmap, null, new Rect(left, top, left + this.tileSize, top + this.tileSize), this.paint);
                            drawn = true;
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // tiles that could not be drawn are requested again
            if (!drawn && tile != null) {
                // The key is marked pending before the request so the handler accepts the
                // response. refCount is passed as the order value.
                synchronized (this.pendingTiles) { this.pendingTiles.add(tile.key); }
                this.tileProvider.requestTile(this.zoomLevel, tile.x, tile.y, tile.refCount);
                toRemove.add(tile);
            }
        }

        this.tiles.removeAll(toRemove);
        canvas.scale(1.0F / alpha, 1.0F / alpha);
    }

    @Override
    public String getName2() {
        return this.tileSource.getAttribution();
    }

    @Override
    public long getSize() {
        return 0L;
    }

    @Override
    public boolean supportsFile(String gpxFile) {
        return false;
    }

    public boolean updateCenterTile() {
        this.tileCenterX = TileMath.tileXExact(this.zoomLevel, this.latitude);
        if (this.tileSource.displayName.equalsIgnoreCase("yandex")) {
            this.tileCenterY = TileMath.tileYYandex(this.zoomLevel, this.longitude);
        } else {
            this.tileCenterY = TileMath.tileYExact(this.zoomLevel, this.longitude);
        }

        // Returns false while the integer tile is unchanged, which lets setViewSize skip
        // loadTiles.
        if (this.lastTileX == (int)this.tileCenterX && this.lastTileY == (int)this.tileCenterY) {
            return false;
        } else {
            this.lastTileX = (int)this.tileCenterX;
            this.lastTileY = (int)this.tileCenterY;
            // centerTileY holds the column and centerTileX the row, the same pair loadTiles names
            // centerCol and centerX. drawCachedTiles measures tile offsets from them.
            this.centerTileY = TileMath.tileX(this.zoomLevel, this.latitude);
            if (this.tileSource.displayName.equalsIgnoreCase("yandex")) {
                this.centerTileX = TileMath.tileYYandex(this.zoomLevel, this.longitude);
            } else {
                this.centerTileX = TileMath.tileY(this.zoomLevel, this.longitude);
            }

            return true;
        }
    }

    @Override
    public void load() {
        // After shutdown the executor rejects new tasks, so later loadTiles calls only log errors.
        // Pending keys are cleared, so no late response is kept.
        this.await.shutdown();
        this.tileProvider.shutdown();
        synchronized (this.pendingTiles) { this.pendingTiles.clear(); }
    }

    @Override
    public String getTitle() {
        return "osm";
    }

    @Override
    public GeoPoint getCurrentPosition() {
        return center;
    }

    @Override
    public int getZoomLevel() {
        return this.latitudeE6;
    }

    @Override
    public int getMaxZoom() {
        return this.longitudeE6;
    }

    @Override
    public String getUrl() {
        return this.sourceName;
    }

    @Override
    public int getTileCount() {
        return this.tileSource.getMaxZoom();
    }

    @Override
    public int getStep() {
        return this.tileSource.getMinZoom();
    }

    @Override
    public Projection getCanvasLayer() {
        return this.projection;
    }

    @Override
    public boolean isZoomAllowed(int zoom) {
        // A source whose min and max zoom are both 1 allows no zoom. Otherwise the bounds are
        // inclusive: with a range of 2..18, zoom 18 passes and 19 fails.
        return (this.getStep() != 1 || this.getTileCount() != 1) && zoom >= this.getStep() && zoom <= this.getTileCount();
    }
}
