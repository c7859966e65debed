/*
 * A map layer backed by an SQLite tile database with tiles and info tables. supportsFile opens the
 * file read-only, reads the zoom range from info, finds the tile range at the highest zoom, turns
 * it into latitude and longitude bounds and a center, then closes the database. containsFile
 * instead copies zoom range, bounds, center and name from MapManager.currentMap and leaves a
 * database open with the handler attached for notices; load closes it. drawTiles draws nothing.
 */
package app.zalmelin;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;

import app.dock.MapLayer;
import app.geo.GeoPoint;
import app.track.MapManager;
import app.track.RangeMapper;
import app.track.RouteArea;
import app.tiles.TileSource;

import app.geo2.TileMath;

import geo.projection.MapProjection;
import geo.projection.Projection;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class SqliteMapSource extends MapLayer {
    /**
     * Coverage edges in degrees; the getters hand them out as micro-degrees.
     */
    public double bottom;
    public TileDatabase database;
    public double left;
    public long lastModified;
    public double right;
    public double top;
    public String name;
    public int maxZoom;
    public int minZoom;
    public String path = "/data/local/tmp/None.sqlitedb";
    public String title = "";
    public double centerLat = 0.0d;
    public double centerLon = 0.0d;
    /**
     * Last two values given to setViewSize or setViewport; getCurrentPosition, getZoomLevel and
     * getMaxZoom return them.
     */
    public int viewX = 0;
    public int viewY = 0;
    public int zoom = 13;
    public Handler handler = null;
    /**
     * Projection handed out by getCanvasLayer, starting at zoom 13.
     */
    public MapProjection cache = new MapProjection(13);

    public SqliteMapSource(Context context, Handler handler) {
        this.handler = handler;
    }

    @Override // app.dock.MapLayer
    public double getExtent() {
        return this.cache.getMetersPerPixel();
    }

    @Override // app.dock.MapLayer
    public Projection getCanvasLayer() {
        return this.cache;
    }

    @Override // app.dock.MapLayer
    public void drawTiles(Canvas canvas) {
    }

    /**
     * Stores both values and centers the projection on them at the current zoom; setViewport
     * passes a point's micro-degree latitude and longitude here.
     */
    @Override // app.dock.MapLayer
    public void setViewSize(int w, int h) {
        this.viewX = w;
        this.viewY = h;
        this.cache.setCenterAndZoom(w, h, this.zoom);
    }

    @Override // app.dock.MapLayer
    public void setSource(String source) {
        this.name = source;
    }

    @Override // app.dock.MapLayer
    public void setListener(TileSource listener) {
    }

    @Override // app.dock.MapLayer
    public void setCenter(int latitudeE6, int longitudeE6) {
    }

    @Override // app.dock.MapLayer
    public void setBounds(int width, int height) {
    }

    @Override // app.dock.MapLayer
    public void setViewport(GeoPoint point) {
        setViewSize(point.latitudeE6, point.longitudeE6);
    }

    /**
     * The cast truncates toward zero: top 52.5166667 gives 52516666 micro-degrees, and the other
     * edge and center getters convert the same way.
     */
    @Override // app.dock.MapLayer
    public int getStartX() {
        return (int) (this.top * 1000000.0d);
    }

    @Override // app.dock.MapLayer
    public int getZoomOffset() {
        return (int) (this.centerLat * 1000000.0d);
    }

    @Override // app.dock.MapLayer
    public int getOffsetY() {
        return (int) (this.left * 1000000.0d);
    }

    @Override // app.dock.MapLayer
    public int getLayerIndex() {
        return (int) (this.centerLon * 1000000.0d);
    }

    @Override // app.dock.MapLayer
    public String getName2() {
        return this.title;
    }

    @Override // app.dock.MapLayer
    public long getSize() {
        return this.lastModified;
    }

    @Override // app.dock.MapLayer
    public String getTitle() {
        return this.path;
    }

    @Override // app.dock.MapLayer
    public GeoPoint getCurrentPosition() {
        return new GeoPoint(this.viewX, this.viewY);
    }

    @Override // app.dock.MapLayer
    public int getZoomLevel() {
        return this.viewX;
    }

    @Override // app.dock.MapLayer
    public int getMaxZoom() {
        return this.viewY;
    }

    @Override // app.dock.MapLayer
    public String getUrl() {
        return this.name;
    }

    @Override // app.dock.MapLayer
    public int getStartY() {
        return (int) (this.right * 1000000.0d);
    }

    @Override // app.dock.MapLayer
    public int getTileCount() {
        return this.maxZoom;
    }

    @Override // app.dock.MapLayer
    public int getOffsetX() {
        return (int) (this.bottom * 1000000.0d);
    }

    @Override // app.dock.MapLayer
    public int getStep() {
        return this.minZoom;
    }

    /**
     * Checks the file as a tile database: a successful info query makes it valid and the zoom
     * range and bounds are then derived, while any exception there makes it invalid. The database
     * is closed and released either way.
     */
    @Override // app.dock.MapLayer
    public boolean supportsFile(String filepath) {
        boolean count;
        this.path = filepath;
        File file = new File(this.path);
        this.lastModified = file.lastModified();
        this.database = new TileDatabase(this.path, null);
        // Opened read-only without the upgrade step; if opening fails db stays null, getZoomRange
        // throws, and the file counts as invalid.
        this.database.open(false, "1.0");
        ArrayList<Integer> zooms = null;
        try {
            zooms = this.database.getZoomRange();
            count = true;
        } catch (Exception e) {
            e.printStackTrace();
            count = false;
        }
        if (count) {
            // Start inverted so the first value sets both; an empty info table gives no values,
            // leaving minZoom 20 and maxZoom 0.
            int minZoom = 20;
            int maxZoom = 0;
            Iterator<Integer> it = zooms.iterator();
            while (it.hasNext()) {
                int zoom = it.next().intValue();
                if (zoom > maxZoom) {
                    maxZoom = zoom;
                }
                if (zoom < minZoom) {
                    minZoom = zoom;
                }
            }
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            TileDatabase database = this.database;
            // Tiles are stored with z = 17 - zoom, so zoom 15 is looked up as 2.
            int level = 17 - maxZoom;
            Rect extents = new Rect();
            // The tile range at that level bounds the coverage: minimum x and y give the west and
            // north edges, maximum x and y the east and south.
            Cursor cursor = database.db.rawQuery(" select min(x) as x, min(y) as y from tiles WHERE  z=" + level, null);
            if (cursor.moveToFirst()) {
                extents.left = cursor.getInt(cursor.getColumnIndex("x"));
                extents.top = cursor.getInt(cursor.getColumnIndex("y"));
            }
            cursor.close();
            Cursor cursor1 = database.db.rawQuery(" select max(x) as x, max(y) as y from tiles WHERE  z=" + level, null);
            if (cursor1.moveToFirst()) {
                extents.right = cursor1.getInt(cursor1.getColumnIndex("x"));
                extents.bottom = cursor1.getInt(cursor1.getColumnIndex("y"));
            }
            cursor1.close();
            this.top = TileMath.tileYToLatitude(extents.top, this.maxZoom);
            this.left = TileMath.tileXToLongitude(extents.left, this.maxZoom);
            // Adding 1 moves to the far edge of the last tile so that tile is included.
            this.bottom = TileMath.tileYToLatitude(extents.bottom + 1, this.maxZoom);
            this.right = TileMath.tileXToLongitude(extents.right + 1, this.maxZoom);
            double d = this.bottom;
            this.centerLat = RangeMapper.mapRange(this.top, d, 2.0d, d);
            double d2 = this.left;
            this.centerLon = RangeMapper.mapRange(this.right, d2, 2.0d, d2);
        }
        // On success the name is the file name and the projection starts at the coverage center at
        // the highest zoom.
        if (count) {
            this.name = file.getName();
            this.cache.setCenterAndZoom((int) (this.centerLat * 1000000.0d), (int) (this.centerLon * 1000000.0d), this.maxZoom);
            this.database.close();
            this.database = null;
            return true;
        }
        this.database.close();
        this.database = null;
        return false;
    }

    /**
     * Sets up the layer from MapManager.currentMap when one is set, then opens the database
     * read-only, which sends the handler a what=3 message once the open succeeds. Always returns
     * false.
     */
    @Override // app.dock.MapLayer
    public boolean containsFile(String filepath) {
        this.path = filepath;
        new File(this.path);
        this.database = new TileDatabase(this.path, this.handler);
        RouteArea file = MapManager.currentMap;
        if (file != null) {
            this.minZoom = file.minZoom;
            this.maxZoom = file.maxZoom;
            this.top = file.maxLat;
            this.left = file.minLon;
            this.bottom = file.minLat;
            this.right = file.maxLon;
            // The center comes from the route area's count and visibleCount fields as they stand.
            this.centerLat = file.count;
            this.centerLon = file.visibleCount;
            this.name = file.name;
        }
        this.database.open(false, "1.0");
        return false;
    }

    /**
     * Clamps to the database's zoom range, e.g. 3 with range 5..17 gives 5.
     */
    @Override // app.dock.MapLayer
    public int getSampleSize(int level) {
        this.zoom = Math.max(this.minZoom, Math.min(this.maxZoom, level));
        return this.zoom;
    }

    @Override // app.dock.MapLayer
    public void load() {
        TileDatabase tileDatabase = this.database;
        if (tileDatabase != null) {
            tileDatabase.close();
        }
    }
}
