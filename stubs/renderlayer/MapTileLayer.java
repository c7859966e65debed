package renderlayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Collections;
import java.util.List;

import app.bitmap.TileBitmap;
import app.graphics.GraphicsProvider;
import app.render3.RenderJob;
import app.tilecache.TileStore;
import app.tiles.loader.HillshadingSource;
import datastore.MapDataStore;
import features.AreaFeature;
import features.PointFeature;
import geo.GeoCoord;
import geo.TileCoord;
import geo2.StringTokens;
import map.tiles.TileCache;

/**
 * Stand-in for the vector map renderer's tile renderer, which is not rebuilt. It draws a tile
 * plainly: the theme's background, then the areas and lines of the store as outlines on a light
 * fill, and its points as dots. Rendering rules, symbols, labels and hill shading are not drawn;
 * the labels of a rendered tile are recorded as none.
 */
public class MapTileLayer {
    public final MapDataStore store;
    public final GraphicsProvider graphicFactory;
    public final TileStore tileCache;
    public final TileCache labelCache;
    public final boolean renderLabels;
    public final boolean cacheLabels;
    public final HillshadingSource hills;
    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapTileLayer(MapDataStore store, GraphicsProvider graphicFactory, TileStore tileCache, TileCache labelStore,
                        boolean renderLabels, boolean cacheLabels, HillshadingSource hills) {
        this.store = store;
        this.graphicFactory = graphicFactory;
        this.tileCache = tileCache;
        this.labelCache = labelStore != null ? labelStore : new TileCache(64);
        this.renderLabels = renderLabels;
        this.cacheLabels = cacheLabels;
        this.hills = hills;
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.argb(60, 90, 120, 160));
        line.setStyle(Paint.Style.STROKE);
        line.setColor(Color.DKGRAY);
    }

    public TileBitmap executeJob(RenderJob job) {
        TileCoord tile = job.tile;
        TileBitmap bitmap = new TileBitmap(tile.tileSize, job.transparent);
        Canvas canvas = new Canvas(bitmap.bitmap);
        if (job.theme != null) {
            try {
                job.theme.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!job.transparent) {
            canvas.drawColor(job.theme != null ? job.theme.background : job.settings.backgroundColor);
        }
        if (!job.labelsOnly && store != null && store.supportsTile(tile)) {
            StringTokens features = store.queryFeatures(tile);
            for (AreaFeature area : (List<AreaFeature>) features.separator) {
                Path path = new Path();
                for (GeoCoord[] ring : area.coordinates) {
                    for (int i = 0; i < ring.length; i++) {
                        float x = x(ring[i], tile), y = y(ring[i], tile);
                        if (i == 0) {
                            path.moveTo(x, y);
                        } else {
                            path.lineTo(x, y);
                        }
                    }
                }
                // A closed way ends where it starts, within a tenth of a microdegree: the file holds whole microdegrees, which
                // the reader sums in doubles.
                if (area.coordinates.length > 0 && area.coordinates[0].length > 2
                        && area.coordinates[0][0].distanceTo(area.coordinates[0][area.coordinates[0].length - 1]) < 1e-7) {
                    canvas.drawPath(path, fill);
                }
                canvas.drawPath(path, line);
            }
            for (PointFeature point : (List<PointFeature>) features.items) {
                canvas.drawCircle(x(point.position, tile), y(point.position, tile), 2.5F, line);
            }
        }
        labelCache.putTiles(tile, Collections.emptyList());
        return bitmap;
    }

    /** Web Mercator pixel within the tile. */
    public static float x(GeoCoord c, TileCoord tile) {
        double mapSize = (double) tile.tileSize * (1L << tile.zoomLevel);
        return (float) ((c.longitude + 180.0) / 360.0 * mapSize - (double) tile.tileX * tile.tileSize);
    }

    public static float y(GeoCoord c, TileCoord tile) {
        double mapSize = (double) tile.tileSize * (1L << tile.zoomLevel);
        double sin = Math.sin(Math.toRadians(c.latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return (float) (y * mapSize - (double) tile.tileY * tile.tileSize);
    }
}
