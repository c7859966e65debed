/*
 * Draws raster map tiles read from a zip-based .osz archive as a map layer. supportsFile or
 * containsFile opens the archive and sets the zoom range and geographic bounds, either from the
 * archive's Manifest.txt or from MapManager.currentMap; containsFile also creates the ZipManager
 * that loads tiles in the background. setView and getSampleSize move the scroll position and zoom,
 * and requestTiles asks the loader for every tile key around the view. Loaded tiles return through
 * TileHandler, which keeps only those whose key is still in pendingKeys, and drawLoadedTiles
 * paints them relative to the center tile, requesting again any tile that is missing or stale.
 */
package app.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.documentfile.provider.DocumentFile;

import app.dock.MapLayer;
import app.geo.GeoPoint;
import app.map2.MathUtils;
import app.tiles.Tile;
import app.tiles.TileSource;
import app.track.MapManager;
import app.track.RouteArea;

import de.dortetia.synovia.SynoVia;

import app.geo2.TileMath;

import geo.projection.MapProjection;
import geo.projection.Projection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;

public class OszMapSource extends MapLayer {
    /**
     * Told about each accepted tile with a what=1000 message; it is called directly, not posted,
     * so it runs on TileHandler's thread.
     */
    public Handler uiHandler;
    public String path = "/data/local/tmp/None.osz";
    public String name = "None";
    public String attribution = "";
    public Point origin;
    /**
     * View center in micro-degrees as last passed to setView; getCurrentPosition returns both, and
     * getZoomLevel and getMaxZoom also return these two values as they stand.
     */
    public int viewLat = 0;
    public int viewLon = 0;
    public int tileSize = 256;
    /**
     * File modification time, reported by getSize.
     */
    public long lastModified = 0;
    /**
     * Extra pixel shift, set by setCenter, added to the draw position of every tile.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Fractional tile coordinates of the view center at the current zoom; only a change in their
     * integer parts rebuilds the tile set.
     */
    public float centerTileX = 0.0f;
    public float centerTileY = 0.0f;
    /**
     * Integer center tile at the last rebuild, compared against by updateViewport.
     */
    public int lastTileX = 0;
    public int lastTileY = 0;
    /**
     * Whole tile under the view center; drawLoadedTiles places every other tile relative to it.
     */
    public int tileX = 0;
    public int tileY = 0;
    public float scrollLatF = 0.0f;
    public float scrollLonF = 0.0f;
    /**
     * Center of the archive's coverage in micro-degrees, used to place the projection when a file
     * is opened.
     */
    public int centerLatMicro = 0;
    public int centerLonMicro = 0;
    /**
     * Tile column and row range at the highest zoom, read from the manifest.
     */
    public int minTileX = 0;
    public int maxTileX = 0;
    public int minTileY = 0;
    public int maxTileY = 0;
    public int minZoom;
    public int maxZoom;
    public int zoom = 13;
    /**
     * Viewport size in pixels; when both are zero requestTiles does nothing.
     */
    public int viewWidth = 256;
    public int viewHeight = 256;
    public MapProjection tileCache = new MapProjection(this.zoom);
    /**
     * Keys of tiles requested but not yet accepted; a returning tile is kept only while its key is
     * here, so clearing this set discards replies meant for an older view or zoom.
     */
    public HashSet<String> pendingKeys = new HashSet<>();
    /**
     * Tiles accepted from the loader and ready to draw; an empty list makes drawTiles request a
     * fresh set.
     */
    public ArrayList<Tile> tiles = new ArrayList<>();
    public ArrayList<Integer> zoomLevels;
    public ZipBitmapReader archive = null;
    /**
     * Reused to build tile keys of the form zoom/column/row, such as 13/4375/2863.
     */
    public StringBuilder keyBuilder = new StringBuilder(30);
    /**
     * Background tile loader, created only by containsFile; reset, getSampleSize, requestTiles and
     * drawLoadedTiles use it without a null check, so containsFile must run first.
     */
    public ZipManager tileLoader = null;
    /**
     * Coverage edges in micro-degrees: top and bottom are latitudes, left and right are
     * longitudes.
     */
    public int boundsTop = 0;
    public int boundsBottom = 0;
    public int boundsLeft = 0;
    public int boundsRight = 0;

    public OszMapSource(long size, Handler uiHandler) {
        this.uiHandler = uiHandler;
        new Paint();
        new Point(0, 0);
        new Point(0, 0);
    }

    /**
     * Recycles every bitmap held by the loader's cache.
     */
    @Override // app.dock.MapLayer
    public void reset() {
        Runtime.getRuntime().freeMemory();
        ZipManager zipManager = this.tileLoader;
        zipManager.cache.recycleAll();
    }

    @Override // app.dock.MapLayer
    public boolean isZoomAllowed(int zoom) {
        // When both limits are 1 every zoom is refused; otherwise the range is inclusive, so 2..16
        // accepts 2 and 16 but not 17.
        if (this.minZoom == this.maxZoom && this.minZoom == 1) {
            return false;
        }
        if (zoom < this.minZoom || zoom > this.maxZoom) {
            return false;
        }
        return true;
    }

    @Override // app.dock.MapLayer
    public double getExtent() {
        return this.tileCache.getMetersPerPixel();
    }

    @Override // app.dock.MapLayer
    public Projection getCanvasLayer() {
        return this.tileCache;
    }

    @Override // app.dock.MapLayer
    public float getDensity() {
        return 1.3f;
    }

    @Override // app.dock.MapLayer
    public void drawTiles(Canvas canvas) {
        // Nothing has loaded yet, so a covering tile set is requested instead of drawing; accepted
        // tiles fill the list for later frames.
        if (this.tiles.isEmpty()) {
            requestTiles();
            return;
        }
        // A draw that meets a concurrent change to the tile list is abandoned for this pass.
        try {
            drawLoadedTiles(canvas);
        } catch (ConcurrentModificationException e) {
        }
    }

    /**
     * Passes both values to setView, which reads them as micro-degree latitude and longitude.
     */
    @Override // app.dock.MapLayer
    public void setViewSize(int w, int h) {
        setView(w, h);
    }

    @Override // app.dock.MapLayer
    public void setSource(String source) {
        this.name = source;
    }

    @Override // app.dock.MapLayer
    public void setListener(TileSource listener) {
        RouteArea currentMap = MapManager.currentMap;
    }

    @Override // app.dock.MapLayer
    public void setCenter(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    @Override // app.dock.MapLayer
    public void setBounds(int width, int height) {
        // A wider view clears the tiles so the next draw requests a set wide enough; a narrower
        // one keeps the current tiles.
        if (width > this.viewWidth) {
            this.tiles.clear();
        }
        this.viewWidth = width;
        this.viewHeight = height;
    }

    @Override // app.dock.MapLayer
    public void setViewport(GeoPoint point) {
        setView(point.latitudeE6, point.longitudeE6);
    }

    @Override // app.dock.MapLayer
    public int getStep() {
        return this.minZoom;
    }

    /**
     * getStartX, getStartY, getOffsetY and getOffsetX hand out the top, right, left and bottom
     * coverage edges.
     */
    @Override // app.dock.MapLayer
    public int getStartX() {
        return this.boundsTop;
    }

    @Override // app.dock.MapLayer
    public int getZoomOffset() {
        // Midpoint latitude: top 50000000 and bottom 40000000 give 50000000 - 5000000 = 45000000.
        return this.boundsTop - ((this.boundsTop - this.boundsBottom) / 2);
    }

    @Override // app.dock.MapLayer
    public int getStartY() {
        return this.boundsRight;
    }

    @Override // app.dock.MapLayer
    public int getOffsetY() {
        return this.boundsLeft;
    }

    @Override // app.dock.MapLayer
    public int getLayerIndex() {
        // Midpoint longitude: left 10000000 and right 20000000 give 5000000 + 10000000 = 15000000.
        return (this.boundsRight - this.boundsLeft) / 2 + this.boundsLeft;
    }

    @Override // app.dock.MapLayer
    public String getName2() {
        return this.attribution;
    }

    @Override // app.dock.MapLayer
    public long getSize() {
        return this.lastModified;
    }

    @Override // app.dock.MapLayer
    public String getFileType() {
        return "osz";
    }

    @Override // app.dock.MapLayer
    public String getTitle() {
        return this.path;
    }

    @Override // app.dock.MapLayer
    public GeoPoint getCurrentPosition() {
        return new GeoPoint(this.viewLat, this.viewLon);
    }

    @Override // app.dock.MapLayer
    public int getZoomLevel() {
        return this.viewLat;
    }

    @Override // app.dock.MapLayer
    public int getMaxZoom() {
        return this.viewLon;
    }

    @Override // app.dock.MapLayer
    public String getUrl() {
        return this.name;
    }

    @Override // app.dock.MapLayer
    public int getTileCount() {
        return this.maxZoom;
    }

    @Override // app.dock.MapLayer
    public int getOffsetX() {
        return this.boundsBottom;
    }

    /**
     * Clamps the level to the archive's range, e.g. 18 with range 2..16 gives 16, then discards
     * pending keys, accepted tiles, cached bitmaps and queued loads so nothing from the old zoom
     * is drawn or accepted.
     */
    @Override // app.dock.MapLayer
    public int getSampleSize(int level) {
        this.zoom = Math.max(this.minZoom, Math.min(this.maxZoom, level));
        this.pendingKeys.clear();
        this.tiles.clear();
        ZipManager zipManager = this.tileLoader;
        zipManager.cache.recycleAll();
        // Takes the archive's lock and releases it at once, so this waits for any current holder
        // to finish.
        synchronized (this.archive) {
        }
        // purge drops cancelled tasks and clearing the queue drops loads not yet started; loads
        // already running still finish, but their keys are no longer pending.
        this.tileLoader.pool.purge();
        this.tileLoader.pool.getQueue().clear();
        // The returned flag is not used; the tile list is now empty, so the next drawTiles
        // requests the new set.
        updateViewport();
        return this.zoom;
    }

    /**
     * Reads key=value lines from Manifest.txt in the open archive: each zoom= line adds a level
     * and widens the zoom range, minx, maxx, miny and maxy give the tile range at the highest
     * zoom, and other lines are ignored. Returns false only for an empty manifest; a non-numeric
     * value throws NumberFormatException.
     */
    public boolean readManifest() {
        // Reset first so a key absent from the manifest leaves 0.
        this.maxTileX = 0;
        this.maxTileY = 0;
        this.minTileX = 0;
        this.minTileY = 0;
        String entryManifest = new String("Manifest.txt");
        InputStream in = this.archive.openEntry(entryManifest);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8192);
        // Start inverted so the first zoom= line sets both; with no zoom lines minZoom stays 20
        // and maxZoom 0.
        int maxZoom = 0;
        int minZoom = 20;
        String line = null;
        try {
            // A read error on the first line counts as an empty manifest.
            line = reader.readLine();
        } catch (IOException e) {
        }
        if (line == null) {
            return false;
        }
        while (line != null) {
            if (line.startsWith("zoom=")) {
                int zoom = Integer.parseInt(line.substring("zoom=".length()));
                this.zoomLevels.add(Integer.valueOf(zoom));
                if (zoom > maxZoom) {
                    maxZoom = zoom;
                }
                if (zoom < minZoom) {
                    minZoom = zoom;
                }
            } else if (line.startsWith("minx=")) {
                this.minTileX = Integer.parseInt(line.substring("minx=".length()));
            } else if (line.startsWith("maxx=")) {
                this.maxTileX = Integer.parseInt(line.substring("maxx=".length()));
            } else if (line.startsWith("miny=")) {
                this.minTileY = Integer.parseInt(line.substring("miny=".length()));
            } else if (line.startsWith("maxy=")) {
                this.maxTileY = Integer.parseInt(line.substring("maxy=".length()));
            }
            try {
                line = reader.readLine();
            } catch (IOException e2) {
                // A read error ends the loop but keeps what was already parsed.
                line = null;
            }
        }
        try {
            in.close();
        } catch (IOException e3) {
        }
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        if (maxZoom > 2 && minZoom < 2) {
            this.minZoom = 2;
        }
        // Corner latitudes and longitudes of the tile range at the highest zoom; the end corner
        // uses max + 1 so the last tile is included.
        double latStart = tileToLat(this.minTileY, maxZoom);
        double lonStart = tileToLon(this.minTileX, this.maxZoom);
        double latEnd = tileToLat(this.maxTileY + 1, this.maxZoom);
        double lonEnd = tileToLon(this.maxTileX + 1, this.maxZoom);
        for (int i = this.minZoom; i <= this.maxZoom; i++) {
            Point startTile = new Point(TileMath.longitudeToTileX(lonStart, i), TileMath.latitudeToTileY(latStart, i));
            Point endTile = new Point(TileMath.longitudeToTileX(lonEnd, i), TileMath.latitudeToTileY(latEnd, i));
        }
        // The array holds (row, column); tileToLat falls as the row grows, so the lowest row gives
        // boundsTop and row max + 1 gives boundsBottom.
        int[] tile = {this.minTileY, this.minTileX};
        Point p = tileToLatLon(tile, this.maxZoom, null);
        this.boundsTop = p.y;
        this.boundsLeft = p.x;
        tile[0] = this.maxTileY + 1;
        tile[1] = this.maxTileX + 1;
        Point pEnd = tileToLatLon(tile, this.maxZoom, null);
        this.boundsBottom = pEnd.y;
        this.boundsRight = pEnd.x;
        // Integer midpoint of the range, e.g. rows 100..105 give 102; the center is that tile's
        // north-west corner.
        tile[0] = (this.maxTileY - this.minTileY) / 2 + this.minTileY;
        tile[1] = (this.maxTileX - this.minTileX) / 2 + this.minTileX;
        Point pCenter = tileToLatLon(tile, this.maxZoom, null);
        this.centerLatMicro = pCenter.y;
        this.centerLonMicro = pCenter.x;
        return true;
    }

    /**
     * Latitude in degrees of the northern edge of tile row y at zoom z, the inverse Web Mercator
     * lat = atan(sinh(pi - 2*pi*y/2^z)); row 0 gives about 85.05 and row 2^(z-1) gives 0.
     */
    public static double tileToLat(int y, int z) {
        double n = (y * 6.283185307179586d) / Math.pow(2.0d, z);
        return Math.atan(0.5d * (Math.exp(3.141592653589793d - n) - Math.exp(n - 3.141592653589793d))) * 57.29577951308232d;
    }

    /**
     * Western edge longitude of column x: x / 2^z * 360 - 180, so at zoom 2 column 1 gives -90 and
     * column 4 gives 180.
     */
    public static double tileToLon(int x, int z) {
        return ((x / Math.pow(2.0d, z)) * 360.0d) - 180.0d;
    }

    // Converts a tile (y, x) to micro-degrees; the tile is clamped to the zoom's range in place
    public final Point tileToLatLon(int[] tile, int zoom, Point anchor) {
        Point geo = new Point();
        // At zoom 3 a row or column of 9 becomes 8, the far edge of the last tile, which gives the
        // southern limit or longitude 180.
        if (tile[0] > Math.pow(2.0d, zoom)) {
            tile[0] = (int) Math.pow(2.0d, zoom);
        }
        if (tile[1] > Math.pow(2.0d, zoom)) {
            tile[1] = (int) Math.pow(2.0d, zoom);
        }
        double latMin = tileToLat(tile[0], zoom);
        double lonMin = tileToLon(tile[1], zoom);
        // The cast truncates toward zero, so 52.5123456789 degrees becomes 52512345; the point
        // holds x = longitude and y = latitude.
        int latMicro = (int) (1000000.0d * latMin);
        int lonMicro = (int) (1000000.0d * lonMin);
        geo.set(lonMicro, latMicro);
        return geo;
    }

    /**
     * Draws, in a canvas scaled by alpha, each tile of the current zoom whose bitmap is live,
     * placed relative to the center tile; any other tile is dropped from the list and loaded
     * again.
     */
    public void drawLoadedTiles(Canvas canvas) {
        canvas.scale(this.alpha, this.alpha);
        Rect rect = canvas.getClipBounds();
        // Center of the clip area; origin is where world pixel (0, 0) falls so that the scroll
        // position lands on this center.
        int centerX = (rect.right - rect.left) / 2 + rect.left;
        int centerY = (rect.bottom - rect.top) / 2 + rect.top;
        int pixX = centerX - TileMath.longitudeToPixelX(this.zoom, this.scrollLonF, this.tileSize);
        int pixY = centerY - TileMath.latitudeToPixelY(this.zoom, this.scrollLatF, this.tileSize);
        this.origin = new Point(pixX, pixY);
        ArrayList<Tile> removeTiles = new ArrayList<>();
        Iterator<Tile> it = this.tiles.iterator();
        while (it.hasNext()) {
            Tile tile = it.next();
            boolean hasTile = false;
            // A recycled bitmap counts as missing and is reloaded.
            if (tile.zoom == this.zoom && tile.bitmap != null) {
                if (tile.bitmap.isRecycled()) {
                    // Below API 21 a collection is forced before the reload.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        System.gc();
                    }
                } else {
                    int px = pixX + this.offsetX;
                    // The column position comes from the longitude difference between this tile
                    // and the center tile; at zoom 2 a center column 3 (90) and tile column 0
                    // (-180) differ by -270, wrapped to 90, so the tile sits beside the center.
                    double latStart = tileToLon(this.tileX, this.zoom);
                    double latEnd = tileToLon(tile.x, this.zoom);
                    double deltaLon = latEnd - latStart;
                    // wrap the longitude difference across the antimeridian
                    if (deltaLon < -180.0d) {
                        deltaLon += 360.0d;
                    }
                    if (deltaLon > 180.0d) {
                        deltaLon -= 360.0d;
                    }
                    int i = this.zoom;
                    double tilesAcross = Math.pow(2.0d, i);
                    int x = (int) MathUtils.offsetByHalfPower(2.0d, i, 0.5d, (deltaLon + 180.0d) / 360.0d * tilesAcross);
                    int tileLeft = px + (this.tileSize * x);
                    // Rows are not wrapped: two rows below the center at 256 px tiles sit 512 px
                    // lower.
                    int py = pixY + this.offsetY + ((tile.y - this.tileY) * this.tileSize);
                    Rect target = new Rect(tileLeft, py, this.tileSize + tileLeft, this.tileSize + py);
                    canvas.drawBitmap(tile.bitmap, (Rect) null, target, (Paint) null);
                    hasTile = true;
                }
            }
            if (!hasTile) {
                removeTiles.add(tile);
                // The key goes back into pendingKeys so TileHandler accepts the reloaded tile.
                this.pendingKeys.add(tile.key);
                this.tileLoader.requestZip(this.zoom, tile.x, tile.y, tile.key);
            }
        }
        // Removal waits until the loop ends, since removing from the list while it is iterated
        // would throw ConcurrentModificationException.
        this.tiles.removeAll(removeTiles);
        // Undoes the alpha scale applied at the start.
        canvas.scale(1.0f / this.alpha, 1.0f / this.alpha);
    }

    /**
     * Recomputes the fractional center tile and returns true only when its integer part changed,
     * storing the new whole tile; moving from 4375.2 to 4375.9 returns false, to 4376.1 true.
     */
    public boolean updateViewport() {
        this.centerTileX = TileMath.fractionalTileX(this.zoom, this.scrollLonF);
        this.centerTileY = TileMath.fractionalTileY(this.zoom, this.scrollLatF);
        if (this.lastTileX == (int) this.centerTileX && this.lastTileY == (int) this.centerTileY) {
            return false;
        }
        this.lastTileX = (int) this.centerTileX;
        this.lastTileY = (int) this.centerTileY;
        this.tileX = TileMath.tileXAt(this.zoom, this.scrollLonF);
        this.tileY = TileMath.tileYAt(this.zoom, this.scrollLatF);
        return true;
    }

    /**
     * Stores the center in micro-degrees and degrees, e.g. 52520000 becomes 52.52, moves the
     * projection, and requests tiles only when the center entered another tile and the zoom is not
     * 0.
     */
    public void setView(int lat, int lon) {
        this.viewLat = lat;
        this.viewLon = lon;
        this.scrollLatF = (float) (lat / 1000000.0d);
        this.scrollLonF = (float) (lon / 1000000.0d);
        this.tileCache.setCenterAndZoom(lat, lon, this.zoom);
        if (this.zoom != 0 && updateViewport()) {
            requestTiles();
        }
    }

    /**
     * Rebuilds the wanted tile set: clears accepted tiles and pending keys, lets the cache evict
     * around the center, then requests every tile in a window of half the view plus one tile each
     * side; a 1080 px view with 256 px tiles and center column 100 gives 540 / 256 = 2, so columns
     * 97..103.
     */
    public final void requestTiles() {
        if (this.viewWidth == 0 && this.viewHeight == 0) {
            return;
        }
        this.tiles.clear();
        this.pendingKeys.clear();
        int centerTileX = TileMath.tileXAt(this.zoom, this.scrollLonF);
        int centerTileY = TileMath.tileYAt(this.zoom, this.scrollLatF);
        this.tileLoader.cache.evictAround(this.zoom, centerTileX, centerTileY, false);
        float centerColumn = this.centerTileX;
        int minX = (((int) centerColumn) - ((this.viewWidth / 2) / this.tileSize)) - 1;
        int maxX = ((this.viewWidth / 2) / this.tileSize) + (((int) centerColumn) + 1);
        float centerRow = this.centerTileY;
        int minY = (((int) centerRow) - ((this.viewHeight / 2) / this.tileSize)) - 1;
        int maxY = ((this.viewHeight / 2) / this.tileSize) + (((int) centerRow) + 1);
        // With alpha below 1 the window is capped at four tiles either side of the center, at most
        // 9 x 9 tiles.
        if (this.alpha < 1.0f) {
            if (centerTileY - minY > 4) {
                minY = centerTileY - 4;
            }
            if (maxY - centerTileY > 4) {
                maxY = centerTileY + 4;
            }
            if (centerTileX - minX > 4) {
                minX = centerTileX - 4;
            }
            if (maxX - centerTileX > 4) {
                maxX = centerTileX + 4;
            }
        }
        for (int i = minX; i <= maxX; i++) {
            for (int j = minY; j <= maxY; j++) {
                // Rows outside 0..2^zoom - 1 have no tiles and are skipped, while columns are
                // wrapped instead.
                if (j > -1 && j < (1 << this.zoom)) {
                    this.keyBuilder.setLength(0);
                    // wrap the tile column around the antimeridian
                    int k = i;
                    // At zoom 3 column -1 becomes 7 and column 8 becomes 0.
                    if (k < 0) {
                        k = (1 << this.zoom) + i;
                    }
                    if (i >= (1 << this.zoom)) {
                        k = i - (1 << this.zoom);
                    }
                    String key = this.keyBuilder.append(this.zoom).append('/').append(k).append('/').append(j).toString();
                    // The key is recorded before the request so that TileHandler accepts the
                    // result.
                    this.pendingKeys.add(key);
                    this.tileLoader.requestZip(this.zoom, k, j, key);
                }
            }
        }
    }

    /**
     * Probes a path: opens the archive, reads its manifest, places the projection at the coverage
     * center at the highest zoom and closes the archive again. content: URIs fail when unreadable,
     * when open returns anything but 1 or when the manifest is empty; for plain files only the
     * open result counts and the manifest result is ignored.
     */
    @Override // app.dock.MapLayer
    public boolean supportsFile(String filepath) {
        this.path = filepath;
        this.zoomLevels = new ArrayList<>();
        if (filepath.startsWith("content:")) {
            DocumentFile df = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(this.path));
            if (!df.canRead()) {
                return false;
            }
            this.archive = new ZipBitmapReader();
            if (this.archive.open(this.path) != 1) {
                return false;
            }
            this.lastModified = df.lastModified();
            this.name = this.archive.entryName;
            if (!readManifest()) {
                this.archive.close();
                return false;
            }
        } else {
            File file = new File(this.path);
            this.lastModified = file.lastModified();
            this.archive = new ZipBitmapReader();
            if (this.archive.open(this.path) != 1) {
                this.archive.close();
                return false;
            }
            this.name = this.archive.entryName;
            readManifest();
        }
        this.tileCache.setCenterAndZoom(this.centerLatMicro, this.centerLonMicro, this.maxZoom);
        this.archive.detectExtension();
        this.archive.close();
        return true;
    }

    /**
     * Opens the archive for drawing and keeps it open, takes zoom range, bounds and center from
     * MapManager.currentMap when one is set, and creates the tile loader; the manifest is not read
     * here.
     */
    @Override // app.dock.MapLayer
    public boolean containsFile(String filepath) {
        this.path = filepath;
        this.archive = new ZipBitmapReader();
        this.zoomLevels = new ArrayList<>();
        if (this.archive.open(this.path) != 1) {
            return false;
        }
        this.name = this.archive.entryName;
        RouteArea file = MapManager.currentMap;
        if (file != null) {
            this.minZoom = file.minZoom;
            this.maxZoom = file.maxZoom;
            this.boundsTop = file.maxLat;
            this.boundsLeft = file.minLon;
            this.boundsBottom = file.minLat;
            this.boundsRight = file.maxLon;
            // The center comes from the route area's count and visibleCount fields as they stand.
            this.centerLatMicro = file.count;
            this.centerLonMicro = file.visibleCount;
        }
        this.tileCache.setCenterAndZoom(this.centerLatMicro, this.centerLonMicro, this.maxZoom);
        this.archive.detectExtension();
        // A Handler built with no arguments uses the calling thread's Looper, so tile replies are
        // handled on the thread that runs containsFile.
        this.tileLoader = new ZipManager(new TileHandler(), this.archive);
        return true;
    }

    /**
     * Shuts down the loader's executor and pool, recycles cached bitmaps, drops queued loads,
     * closes the archive and clears pending keys so replies still in flight are not accepted.
     */
    @Override // app.dock.MapLayer
    public void load() {
        ZipManager zipManager = this.tileLoader;
        if (zipManager != null) {
            zipManager.executor.shutdown();
            this.tileLoader.pool.shutdown();
            this.tileLoader.cache.recycleAll();
            this.tileLoader.pool.purge();
            this.tileLoader.pool.getQueue().clear();
        }
        ZipBitmapReader zipBitmapReader = this.archive;
        if (zipBitmapReader != null) {
            zipBitmapReader.close();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            System.gc();
        }
        this.pendingKeys.clear();
    }

    /**
     * Receives loader messages: what=1 carries a finished Tile, kept only while its key is pending
     * and then reported to uiHandler as what=1000 with the column in arg1 and the row in arg2;
     * what=3 starts a fresh tile request.
     */
    public class TileHandler extends Handler {
        public TileHandler() {
        }

        @Override
        // android.os.Handler
        public void handleMessage(Message input) {
            if (input.what == 1) {
                synchronized (input.obj) {
                    Tile tile = (Tile) input.obj;
                    Point point = new Point(tile.x, tile.y);
                    // A tile whose key was cleared by a zoom change or a newer request is dropped
                    // here, so stale results never reach the list.
                    if (OszMapSource.this.pendingKeys.contains(((Tile) input.obj).key)) {
                        OszMapSource.this.pendingKeys.remove(((Tile) input.obj).key);
                        OszMapSource.this.tiles.add((Tile) input.obj);
                        Message msg = new Message();
                        msg.what = 1000;
                        msg.arg1 = point.x;
                        msg.arg2 = point.y;
                        OszMapSource.this.uiHandler.handleMessage(msg);
                    }
                }
            } else if (input.what == 3) {
                OszMapSource.this.requestTiles();
            }
        }
    }
}
