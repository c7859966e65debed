/*
 * Shows one raster chart file as a map layer. A BitmapSource is picked by file extension (BSB
 * KAP/EAP, tiled MPR, KMZ, GeoTIFF or plain image), calibration points come from the chart's own
 * header or from a sidecar file beside it, and a ProjectionView converts between
 * latitude/longitude and image pixels. supportsFile probes and validates a file, while
 * containsFile opens it, resets the tile cache and, for BSB charts, runs calculateScale.
 * setBounds, setViewSize, setCenter and setAlpha fill the fields that drawTiles reads. Decoded MPR
 * tiles come back through TileHandler into tileCache, and load() frees the chart and the cached
 * bitmaps.
 */
package de.dortetia.synovia.map.direct;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.sailtimer.R;

import app.track.MapManager;
import app.track.MapPoint;
import app.track.NvChartRecord;
import app.track.NvChartSet;
import app.track.NvDataManager;

import app.dock.MapLayer;

import app.files.Logger2;

import app.geo.DeviceId;
import app.geo.GeoFormat;
import app.geo.GeoPoint;
import app.geo.DestinationPoint;

import app.tiles.TileSource;

import app.geo2.TileMath;

import geo.projection.Projection;
import geo.projection.ProjectionView;

import map.bitmap.BitmapCache;
import map.bitmap.BitmapSource;
import map.bitmap.CachedBitmap;
import map.bitmap.FileBitmap;
import map.bitmap.KmzBitmap;
import map.bitmap.MapPosition;
import map.bitmap.RecycleThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirectMap extends MapLayer {
    /**
     * Pixel size of the chart image. It is taken from the loaded bitmap and then overwritten by
     * header values: RA= in BSB text, or w= and h= in MPR and GeoTIFF calibration text. A 1 by 1
     * bitmap makes both supportsFile and containsFile fail.
     */
    public int imageWidth;
    public int imageHeight;
    /** map data loaded */
    public boolean loaded;
    /** map skew */
    public float skew;
    public String copyright;
    /**
     * Datum token from the GD= header value, cut at the first comma. parseBsbHeader tests it for
     * both WGS and 84 when choosing datumCode.
     */
    public String datum;
    /**
     * 100 when the datum reads as WGS84 and -1 otherwise. Only -1 lets DTM/ offsets shift the REF
     * and PLY coordinates, and the value is handed on as projector.datumValue.
     */
    public int datumCode;
    /**
     * Suffix built from the UN= header value: a leading space, the localized depth_unit string, a
     * space and the unit token. It stays empty until a UN= value is seen.
     */
    public String depthUnit;
    /** calibration points */
    public ArrayList<MapPoint> calibrationPoints;
    /**
     * PLY outline vertices paired with their image-pixel positions. It is null until
     * parseBsbHeader succeeds. calculateScale then uses it to rebuild boundaryPath when the
     * polynomial calibration is dropped. Each entry shares its DestinationPoint object with
     * plyPoints.
     */
    public ArrayList<MapPoint> screenPoints;
    /**
     * REF/ pairs of image pixel and latitude/longitude from the BSB header, after DTM shifts;
     * calculateScale may add 360 to their western longitudes. Entries are only ever added here, so
     * parsing a second header on the same instance adds to the existing list.
     */
    public ArrayList<MapPoint> refPoints;
    /**
     * Chart outline vertices from PLY/ lines, in header order. parseBsbHeader shifts them by the
     * DTM/ offsets and, across the antimeridian, by 360 before projecting them into boundaryPath.
     */
    public ArrayList<DestinationPoint> plyPoints;
    public ArrayList<DestinationPoint> errPoints;
    /**
     * Coefficient sets from the WPX/, WPY/, PWX/ and PWY/ headers plus their indented continuation
     * lines. Each array has 12 slots, so one set, header and continuation lines together, holds at
     * most 12 values. When all four sets are present they go to the projector as is; otherwise
     * they may be replaced by the chart's getGeoRef arrays.
     */
    public double[] wpxCoeffs;
    public double[] wpyCoeffs;
    public double[] pwxCoeffs;
    public double[] pwyCoeffs;
    /**
     * Counts of values read into each coefficient set. parseBsbHeader only tests whether all four
     * are above zero to decide on polyMode 1.
     */
    public int wpxCount;
    public int wpyCount;
    public int pwxCount;
    public int pwyCount;
    /**
     * Next slot to write while continuation lines follow a coefficient header. coeffSet names the
     * active set: 0 none, 1 WPX, 2 WPY, 3 PWX, 4 PWY. REF/, PLY/ and ERR/ lines set coeffSet back
     * to 0, so indented lines after them are not read as coefficients.
     */
    public int coeffIndex;
    public int coeffSet;
    /**
     * Value of the CPH/ header, 0 when it is missing or unparsable. It is copied to
     * projector.wrapOffset. When a polynomial is inverted in calculateScale, that offset is added
     * to a negative raw longitude and subtracted from any other.
     */
    public double cph;
    /**
     * Projection code from the PR= header: 2 is Mercator (the default), 3 transverse Mercator and
     * 4 polyconic. It selects the forward projection calculateScale uses for pixelScale and
     * decides where projectionParam is copied.
     */
    public int projection;
    /**
     * First PP= value. It is copied into mercatorParam for projection 2 and into polyParam for
     * projections 3 and 4, both on this layer and on the projector.
     */
    public double projectionParam;
    public double mercatorParam;
    public double polyParam;
    /**
     * View center in microdegrees (degrees times 1,000,000), set through setViewSize or
     * setViewport. drawTiles projects it into image pixels to place the chart.
     */
    public int centerLatE6;
    public int centerLonE6;
    /**
     * Zoom handed to projector.setCenterAndZoom whenever the center changes. It starts at 13 and
     * getSampleSize clamps it to 2..22.
     */
    public int zoomLevel;
    /**
     * View size in pixels from setBounds. drawTiles uses half of each to put the center point in
     * the middle of the view.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Image pixels per projected unit, computed in calculateScale from the two REF points farthest
     * apart and copied to projector.pixelScale. It is 1 until then.
     */
    public double pixelScale;
    /**
     * Tile grid size of an MPR chart, from its tx= and ty= header values. tileRect spans columns
     * 0..tileCols-1 and rows 0..tileRows-1, because Rect.contains excludes the right and bottom
     * edges; drawTiles skips grid cells outside it.
     */
    public int tileCols;
    public int tileRows;
    public Rect tileRect;
    /**
     * Pixel size of one MPR tile, from tw= and th=. drawTiles divides the center pixel by it, so
     * the starting value of 1 keeps that integer division from throwing before a header sets it.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * True when the header supplied all four coefficient sets. calculateScale clears it, and sets
     * projector.polyMode to 0, when the fit misses the REF points by more than the allowed error.
     * While it is true, parseBsbHeader skips the getGeoRef path.
     */
    public boolean polyCalibrated;
    /**
     * Scale denominator from SC=. A value of 0, or one that does not parse, becomes 100,000,000;
     * the error test in calculateScale then needs an error above 100 km before it drops the
     * polynomial.
     */
    public double scaleDenominator;
    /**
     * Canvas scale factor for drawTiles, set through setAlpha. At 1.0 the chart draws at image
     * resolution. Below 1, drawTiles undoes the canvas scale around each bitmap draw and scales
     * the draw position instead.
     */
    public float zoomScale;
    /**
     * Number of grid cells drawTiles visits for MPR charts; 49 covers the 7 by 7 block its k and j
     * counters walk.
     */
    public int tileSearchSize;
    /**
     * Tile grid cells requested from the MPR decoder and not yet delivered. drawTiles adds a cell
     * before queueing it, so each cell is requested once. TileHandler removes it on delivery, and
     * containsFile and load clear the set. A delivered tile whose cell is no longer pending is not
     * cached.
     */
    public HashSet<Point> pendingTiles;
    public Rect srcRect;
    public Rect dstRect;
    /**
     * Copy of projector.crossesAntimeridian, taken after the BSB header is applied. When it is
     * true, PLY longitudes below 0 were moved past 180.
     */
    public boolean wrapsDateline;
    /**
     * VER/ value up to its first comma, or "2.0" when absent.
     */
    public String fileVersion;
    /**
     * Pan offset in pixels from setCenter, added to the chart's draw position. While either value
     * is nonzero, drawTiles draws the full bitmap instead of requesting a view-sized scaled one.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Projection shared with other map code through getCanvasLayer. The loaders hand it their
     * control points, and it supplies the bounds, the scale and the lat/lon-to-pixel conversions
     * used by drawTiles and parseBsbHeader.
     */
    public ProjectionView projector;
    /**
     * Display name. It starts as the file name and is replaced by the BSB/NA= or MPR n= value, or
     * by setSource.
     */
    public String chartName;
    public String filePath;
    /**
     * File modification time recorded by supportsFile; 0 until then.
     */
    public long lastModified;
    /**
     * Image source for the open file, chosen by extension in supportsFile or containsFile.
     * chartType tells drawTiles and the loaders which subclass it is before they cast it.
     */
    public BitmapSource chart;
    public BitmapCache tileCache;
    /**
     * 0 plain image, 1 BSB KAP/EAP, 2 MPR tiles, 3 KMZ, 4 GeoTIFF. drawTiles has its own branches
     * for 1, 2 and 4, and draws 0 and 3 as a single bitmap at left, top.
     */
    public int chartType;
    /**
     * Passed to each BSB3Image. drawTiles clips BSB charts to their outline only when this is 0.
     */
    public int colorMode;
    /**
     * True until one EAP chart on this instance succeeds with a key record. After that, EAP files
     * opened through the same instance skip initNvcChart.
     */
    public boolean needsEapInit;
    /**
     * Closed outline of the chart in image pixels, built from PLY/ vertices. drawTiles copies it
     * into clipPath and shifts the copy, so this path itself is never offset.
     */
    public Path boundaryPath;
    /**
     * Reused on each BSB draw instead of being allocated per frame: offsetPoint holds the chart
     * origin and clipPath the shifted outline.
     */
    public Point offsetPoint;
    public Path clipPath;
    /**
     * Key records tried in order by initNvcChart when an EAP chart is opened. They come from
     * MapManager.tileSources, or from a fallback list of two records when that is null.
     */
    public List<NvChartRecord> eapKeys;
    public Context context;
    public final Paint paint;
    /**
     * Outer handler for tile events. TileHandler forwards what 2 to it and sends what 1000, with
     * the tile column and row in arg1 and arg2.
     */
    public Handler handler;

    /**
     * Starts with no chart, loaded false, Mercator projection, zoom 13 and a scale of 1.
     * color_mode is kept for BSB charts, and handler receives tile notifications. Nothing is read
     * from disk until supportsFile or containsFile is called.
     */
    public DirectMap(Context ctx, int color_mode, Handler handler) {
        centerLatE6 = 0;
        centerLonE6 = 0;
        zoomLevel = 13;
        imageWidth = 0;
        imageHeight = 0;
        paint = new Paint();
        chart = null;
        loaded = false;
        skew = 0;
        depthUnit = "";
        calibrationPoints = new ArrayList<MapPoint>();
        screenPoints = null;
        refPoints = new ArrayList<MapPoint>();
        plyPoints = new ArrayList<DestinationPoint>();
        errPoints = new ArrayList<DestinationPoint>();
        wpxCoeffs = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        wpyCoeffs = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        pwxCoeffs = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        pwyCoeffs = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        wpxCount = 0;
        wpyCount = 0;
        pwxCount = 0;
        pwyCount = 0;
        coeffIndex = 0;
        coeffSet = 0;
        cph = 0;
        projection = 2;
        projectionParam = 0;
        mercatorParam = 0;
        polyParam = 0;
        pixelScale = 1;
        tileWidth = 1;
        tileHeight = 1;
        tileSearchSize = 49;
        pendingTiles = new HashSet<Point>();
        needsEapInit = true;
        boundaryPath = new Path();
        offsetPoint = new Point();
        clipPath = new Path();
        chartName = "None";
        filePath = "None";
        lastModified = 0L;
        this.handler = handler;
        colorMode = color_mode;
        projector = new ProjectionView();
        context = ctx;
        offsetX = 0;
        offsetY = 0;
        copyright = "";
        zoomScale = 1.0F;
        tileCache = new BitmapCache();
        srcRect = new Rect();
        dstRect = new Rect();
        paint.setAntiAlias(true);
    }

    /**
     * Returns the projector's nauticalScale. containsFile also writes this value into the stored
     * map record when it falls back to stored points.
     */
    @Override
    public double getExtent() {
        return projector.nauticalScale;
    }

    /**
     * Draws the chart with the view center in the middle of the canvas. The center is projected to
     * an image pixel, and the chart's top-left is placed at half the view size minus that pixel,
     * plus the pan offset. The canvas is saved first and restored last, so the zoomScale scaling,
     * skew rotation and BSB clip do not reach later layers.
     */
    @Override
    public void drawTiles(Canvas canvas) {
        long paintStartTs = System.currentTimeMillis();
        int width = viewWidth;
        int height = viewHeight;
        int curLat = centerLatE6;
        int curLon = centerLonE6;
        float density = getDensity();
        float scale = zoomScale;
        canvas.save();
        canvas.scale(scale, scale);
        // The canvas is rotated by 360 minus skew around the view center, against the chart's
        // skew; a skew of 5 rotates by 355 degrees.
        if (skew != 0) {
            canvas.translate(0, 0);
            canvas.rotate(360 - skew, width / 2, height / 2);
        }
        // Image pixel under the current center, from the projector.
        Point centerPoint = projector.latLonToFixed(centerLatE6, centerLonE6, null);
        int subScreenCenterX = centerPoint.x;
        int subScreenCenterY = centerPoint.y;
        // Half the view divided by 1.3, the same factor getDensity returns. For a 1300 by 780 view
        // this gives halfWidth 500 and halfHeight 300. With the center at image pixel (2000, 1500)
        // and no pan, left is -1500 and top is -1200.
        int halfWidth = (int) ((width / 1.3F) / 2);
        int clipLeft = halfWidth - subScreenCenterX;
        int left = clipLeft + offsetX;
        int halfHeight = (int) ((height / 1.3F) / 2);
        int clipTop = halfHeight - subScreenCenterY;
        int top = clipTop + offsetY;
        // A canvas whose class is exactly android.graphics.Canvas, not a subclass, uses the full
        // half view instead. In the example, left becomes 650 - 2000 = -1350 and top becomes 390 -
        // 1500 = -1110.
        if (canvas.getClass().getName().equals("android.graphics.Canvas")) {
            left = width / 2 - subScreenCenterX + offsetX;
            top = height / 2 - subScreenCenterY + offsetY;
        }
        if ((chart != null) && (chart.hasBitmap())) {
            int moveLeft;
            int moveTop;
            int bitmapWidth;
            int bitmapHeight;
            // moveLeft and moveTop always use the full half view. bitmapWidth and bitmapHeight are
            // the differences from left and top: 0 on a plain Canvas, and -150 and -90 on other
            // canvases for the 1300 by 780 view above. They are draw offsets, not sizes.
            if (chartType == 1) {
                moveLeft = width / 2 - subScreenCenterX + offsetX;
                moveTop = height / 2 - subScreenCenterY + offsetY;
                bitmapWidth = left - moveLeft;
                bitmapHeight = top - moveTop;
                if ((visible) && (colorMode == 0)) {
                    // boundaryPath is in image pixel coordinates, built from the PLY/ polygon in
                    // parseBsbHeader. Shifting it by the chart's origin (left/top less the pan
                    // offset, which is added below) puts it where the bitmap is drawn, on a plain
                    // Canvas too. Clipping applies only while visible and in color mode 0.
                    offsetPoint.set(left - offsetX, top - offsetY);
                    clipPath.set(boundaryPath);
                    clipPath.offset(offsetPoint.x + offsetX, offsetPoint.y + offsetY);
                    canvas.clipPath(clipPath, Region.Op.INTERSECT);
                }
                // With a pan offset, the whole bitmap is drawn shifted by that offset. Without
                // one, the chart renders a view-sized bitmap starting at moveLeft, moveTop through
                // getScaledBitmap.
                if ((offsetX != 0) || (offsetY != 0)) {
                    try {
                        // Below scale 1 the canvas scale is undone, so the bitmap keeps its own
                        // pixel size and the draw position is multiplied by the scale instead. At
                        // scale 0.5 the canvas goes from 0.5 back to 1, a position of -300 draws
                        // at -150, and the 0.5 scale is put back afterwards.
                        if (scale < 1.0F) {
                            canvas.scale(1.0F / scale, 1.0F / scale);
                        }
                        if (scale < 1.0F) {
                        	canvas.drawBitmap(chart.getBitmap(), (bitmapWidth + offsetX) * scale, (bitmapHeight + offsetY) * scale, paint);
                        } else {
                        	canvas.drawBitmap(chart.getBitmap(), bitmapWidth + offsetX, bitmapHeight + offsetY, paint);
                        }
                        if (scale < 1.0F) {
                            canvas.scale(scale, scale);
                        }
                    } catch (Exception e) {
                        // A failure while fetching or drawing the bitmap is logged with the chart
                        // name and scale. The frame carries on, and the canvas is still rotated
                        // back and restored below.
                        Logger2.logError("DirectMap", "" + this.chartName + " scale " + scale + " " + e.getLocalizedMessage());
                    } 
                } else {
                    try {
                        if (scale < 1.0F) {
                            canvas.scale(1.0F / scale, 1.0F / scale);
                        }
                        if (scale < 1.0F) {
                            canvas.drawBitmap(chart.getScaledBitmap(moveLeft, moveTop, scale), bitmapWidth * scale, bitmapHeight * scale, paint);
                        } else {
                            canvas.drawBitmap(chart.getScaledBitmap(moveLeft, moveTop, scale), bitmapWidth, bitmapHeight, paint);
                        }
                        if (scale < 1.0F) {
                            canvas.scale(scale, scale);
                        }
                    } catch (Exception e) {
                        Logger2.logError("DirectMap", "" + this.chartName + " scale " + scale + " " + e.getLocalizedMessage());
                    } 
                }
            } else if (chartType == 4) {
                // GeoTIFF charts are placed exactly like BSB charts but are not clipped to an
                // outline.
                moveLeft = width / 2 - subScreenCenterX + offsetX;
                moveTop = height / 2 - subScreenCenterY + offsetY;
                bitmapWidth = left - moveLeft;
                bitmapHeight = top - moveTop;
                if ((offsetX != 0) || (offsetY != 0)) {
                    try {
                        if (scale < 1.0F) {
                            canvas.scale(1.0F / scale, 1.0F / scale);
                        }
                        if (scale < 1.0F) {
                            canvas.drawBitmap(chart.getBitmap(), (bitmapWidth + offsetX) * scale, (bitmapHeight + offsetY) * scale, paint);
                        } else {
                        	canvas.drawBitmap(chart.getBitmap(), bitmapWidth + offsetX, bitmapHeight + offsetY, paint);
                        }
                        if (scale < 1.0F) {
                            canvas.scale(scale, scale);
                        }
                    } catch (Exception e) {
                        Logger2.logError("DirectMap", "" + this.chartName + " scale " + scale + " " + e.getLocalizedMessage());
                    } 
                } else {
                    try {
                        if (scale < 1.0F) {
                            canvas.scale(1.0F / scale, 1.0F / scale);
                        }
                        if (scale < 1.0F) {
                            Bitmap tb = chart.getScaledBitmap(moveLeft, moveTop, scale);
                            canvas.drawBitmap(tb, bitmapWidth * scale, bitmapHeight * scale, paint);
                        } else {
                        	canvas.drawBitmap(chart.getScaledBitmap(moveLeft, moveTop, scale), bitmapWidth, bitmapHeight, paint);
                        }
                        if (scale < 1.0F) {
                            canvas.scale(scale, scale);
                        }
                    } catch (Exception e) {
                        Logger2.logError("DirectMap", "" + this.chartName + " scale " + scale + " " + e.getLocalizedMessage());
                    } 
                } 
            } else if (chartType == 2) {
                // MPR charts are drawn as tiles. The center goes from microdegrees to degrees
                // (52,500,000 becomes 52.5), and the chart then reports the image pixel of that
                // point.
                double radLat = curLat;
                radLat /= 1.0E6D;
                double radLon = curLon;
                radLon /= 1.0E6D;
                ((MPRImage)chart).setCenter(radLat, radLon);

                // Integer division finds the tile that holds the center. With 256-pixel tiles, a
                // center at x 1000 lies in column 3, 232 pixels into it.
                int subTileX = (int) ((MPRImage)chart).readCenterX();
                int subTileY = (int) ((MPRImage)chart).readCenterY();
                int tileX = subTileX / this.tileWidth;
                int tileY = subTileY / this.tileHeight;
                // bitmapWidth, bitmapHeight starts as the screen position of image pixel 0,0.
                // Adding tileX and tileY whole tiles moves it to the top-left of the center tile.
                // On a plain 1080-wide canvas with center x 1000 and tileX 3: 540 - 1000 = -460,
                // plus 768 gives 308.
                bitmapWidth = halfWidth - subTileX + offsetX;
                bitmapHeight = halfHeight - subTileY + offsetY;
                if (canvas.getClass().getName().equals("android.graphics.Canvas")) {
                    bitmapWidth = width / 2 - subTileX + offsetX;
                    bitmapHeight = height / 2 - subTileY + offsetY;
                } 
                bitmapWidth += (this.tileWidth * tileX);
                bitmapHeight += (this.tileHeight * tileY);
                // walk a 7 x 7 grid of tiles around the center tile
                int k = -3;
                int j = -3;
                // k runs -3..3 across a row and j advances after each row. Iteration 0 is (-3,-3),
                // iteration 6 is (3,-3), iteration 7 wraps to (-3,-2), and iteration 48 ends at
                // (3,3).
                for (int i = 0; i < tileSearchSize; i++) {
                    // Cells outside the chart's tile range are skipped, so near an edge fewer than
                    // 49 cells are drawn or requested.
                    if (this.tileRect.contains(tileX + k, tileY + j)) {
                        CachedBitmap cb = null;
                        // The lookup reuses tileCache.scratchKey instead of allocating a key per
                        // cell. Holding the tileCache lock keeps other code that locks tileCache
                        // from rewriting the key between setting x, y and zoom and the get.
                        synchronized (tileCache) {
                            tileCache.scratchKey.x = tileX + k;
                            tileCache.scratchKey.y = tileY + j;
                            tileCache.scratchKey.zoom = 0;
                            synchronized (tileCache.cache) {
                                cb = tileCache.cache.get(tileCache.scratchKey);
                            } 
                            // A hit whose stored coordinates differ from the requested cell is
                            // logged; that tile is still drawn below.
                            if ((cb != null) && (
                                cb.x != tileX + k || cb.y != tileY + j)) {
                                    Logger2.logError("SynoVia SE", "Cache tile " + (tileX + k) + " " + (tileY + j) + " != " + cb.x + " " + cb.y + " " + cb.name);
                                    for (Map.Entry<BitmapCache.CacheKey, CachedBitmap> entry : tileCache.cache.entrySet()) {
                                        BitmapCache.CacheKey ck = entry.getKey();
                                        CachedBitmap cbi = entry.getValue();
                                    }  
                            }
                        } 
                        // A missing tile is requested once. Point equality compares x and y, so a
                        // cell already in pendingTiles is left alone until TileHandler delivers
                        // it.
                        if (cb == null) {
                            Point pt = new Point(tileX + k, tileY + j);
                            if (!this.pendingTiles.contains(pt)) {
                                this.pendingTiles.add(pt);
                                // Squared grid distance from the center tile, stored as the
                                // request's sortKey. The cell two columns right and one row up
                                // gets 4 + 1 = 5.
                                double v_dist = j * j + k * k;
                                int pTileX = pt.x;
                                int pTileY = pt.y;
                                // Under the BitmapCache class lock, a CachedBitmap is taken from
                                // the shared recycled list when one exists and reset to the new
                                // cell; otherwise a new one is made. Either way it gets a fresh
                                // 256 by 256 RGB_565 bitmap.
                                synchronized (BitmapCache.class) {
                                    if (BitmapCache.recycled.size() > 0) {
                                        cb = BitmapCache.recycled.get(0);
                                        cb.name = null;
                                        cb.zoom = 0;
                                        cb.x = pTileX;
                                        cb.y = pTileY;
                                        cb.point.set(pTileX, pTileY);
                                        cb.sortKey = v_dist;
                                        cb.bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
                                        BitmapCache.recycled.remove(0);
                                    } else {
                                        cb = new CachedBitmap(null, 0, pTileX, pTileY, v_dist);
                                        cb.bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
                                    } 
                                } 
                                // The request goes onto the chart's tileQueue unless an equal
                                // entry is already queued.
                                if (!((MPRImage)chart).tileQueue.contains(cb)) {
                                	((MPRImage)chart).tileQueue.offer(cb);
                                }
                            } 
                        } else {
                            // A cached tile is drawn at its offset from the center tile: column k
                            // lies tileWidth times k from the center tile's left edge, and row j
                            // lies tileHeight times j from its top edge.
                            canvas.drawBitmap(cb.bitmap, this.tileWidth * k + bitmapWidth, this.tileHeight * j + bitmapHeight, paint);
                        } 
                    }
                    k++;
                    if (k > 3) {
                        k = -3;
                        j++;
                    }
                }
                // The decode task is posted once per frame, after every missing cell has been
                // queued, and only when something is waiting.
                if (((MPRImage)chart).tileQueue.size() != 0) {
                	((MPRImage)chart).mainHandler.post(((MPRImage)chart).tileTask);
                }
                // A RecycleThread is started on every tiled frame, with the center tile and zoom
                // 0, so each MPR draw creates a thread.
                new RecycleThread(tileCache, tileX, tileY, 0).start();
            } else {
                // Plain images and KMZ overlays are drawn whole, with their top-left at left, top.
                canvas.drawBitmap(chart.getBitmap(), left, top, paint);
            }
        } 
        // Rotating back by skew undoes the earlier 360 - skew rotation. restore below returns the
        // matrix and clip saved at the start, which also ends the BSB clip path.
        if (skew != 0) {
            canvas.translate(0, 0);
            canvas.rotate(skew, width / 2, height / 2);
        } 
        paint.setStyle(Paint.Style.STROKE);
        canvas.scale(1 / scale, 1 / scale);
        canvas.restore();
    }

    /**
     * Moves the view center, given in microdegrees, and re-centers the projector at the current
     * zoomLevel. calculateScale calls it to center on the first REF point.
     */
    @Override
    public void setViewSize(int lat_E6, int lon_E6) {
        centerLatE6 = lat_E6;
        centerLonE6 = lon_E6;
        projector.setCenterAndZoom(lat_E6, lon_E6, zoomLevel);
    }

    /**
     * Same as setViewSize, using the GeoPoint's microdegree coordinates.
     */
    @Override
    public void setViewport(GeoPoint gp) {
        setViewSize(gp.latitudeE6, gp.longitudeE6);
    }

    /**
     * Opens a chart for display, whereas supportsFile only probes one. The tile cache is emptied,
     * the chart is built with a TileHandler so decoded tiles come back here, the bitmap is loaded,
     * and georeferencing is read from the chart's header or a sidecar file. It returns false when
     * the bitmap fails to load, is 1 by 1, or no EAP key record is accepted; otherwise loaded
     * tells whether bounds were found.
     */
    @Override
    public boolean containsFile(String filePath) {
        File file = new File(filePath);
        // Clearing pendingTiles first means tiles still being decoded for the previous file are
        // dropped by TileHandler instead of entering the new cache.
        pendingTiles.clear();
        synchronized (tileCache) {
            Iterator<Map.Entry<BitmapCache.CacheKey, CachedBitmap>> iterator = tileCache.cache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<BitmapCache.CacheKey, CachedBitmap> entry = iterator.next();
                CachedBitmap cb = entry.getValue();
                // Each cached tile's bitmap is recycled, and its CachedBitmap moves to the shared
                // recycled list, where drawTiles picks entries up again. iterator.remove leaves
                // the cache empty.
                if ((cb != null) && (cb.bitmap != null)) {
                    cb.bitmap.recycle();
                    cb.bitmap = null;
                }  
                BitmapCache.recycled.add(cb);
                iterator.remove();
            }  
            for (CachedBitmap cb : tileCache.cache.values()) {
                if (cb.bitmap != null) {
                    cb.bitmap.recycle();
                }  
            }  
        } 
        chartName = file.getName();
        this.filePath = filePath;
        // The extension is everything after the last dot. A path without a dot yields the whole
        // path, which matches no branch and falls back to FileBitmap.
        String extension = filePath.substring(filePath.lastIndexOf('.') + 1);
        if (extension.equalsIgnoreCase("kap") || extension.equalsIgnoreCase("eap")) {
            // Only containsFile passes a TileHandler; supportsFile builds the same sources with
            // null.
            chart = new BSB3Image(new TileHandler(), colorMode);
            chart.setSize(viewWidth, viewHeight);
            chartType = 1;
        } else if (extension.equalsIgnoreCase("mph")) {
            chart = new MPRImage(new TileHandler());
            chart.setSize(viewWidth, viewHeight);
            chartType = 2;
        } else if (extension.equalsIgnoreCase("kmz")) {
            chart = new KmzBitmap();
            chartType = 3;
        } else if (extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("tiff")) {
            chart = new GeoTiffImage(null);
            chart.setSize(viewWidth, viewHeight);
            chartType = 4;
        } else {
            chart = new FileBitmap();
            chartType = 0;
        } 
        // On this failure, chartName, filePath and chart already refer to the new file.
        if (!chart.loadBitmap(filePath)) {
            return false;
        }
        if (chart.hasBitmap()) {
            imageWidth = chart.getBitmapWidth();
            imageHeight = chart.getBitmapHeight();
            // A 1 by 1 bitmap counts as a failed load.
            if ((imageWidth == 1) && (imageHeight == 1)) {
                return false;
            }
            projector.imageWidth = imageWidth;
            projector.imageHeight = imageHeight;
            // The path without its extension. Sidecar loaders append their own extension to it, so
            // /charts/bay.kap looks for /charts/bay.map, /charts/bay.kml and so on.
            String chartName = this.filePath;
            String baseFilePath = chartName.substring(0, chartName.lastIndexOf('.'));
            // A KAP or EAP whose header fails parseBsbHeader falls through the branches below to
            // the sidecar search, like a plain image.
            if (((extension.equalsIgnoreCase("kap")) || (extension.equalsIgnoreCase("eap"))) && (parseBsbHeader(((BSB3Image)chart).getCalibration()))) {
                if ((extension.equalsIgnoreCase("eap")) && (needsEapInit)) {
                    // When MapManager has no key list, a fallback list of two records is used.
                    eapKeys = MapManager.tileSources;
                    if (eapKeys == null) {
                        eapKeys = new ArrayList<NvChartRecord>();
                        NvChartRecord nrec = new NvChartRecord("Test 0", "1", "2", "3");
                        eapKeys.add(nrec);
                        nrec = new NvChartRecord("Test", "KEY_PLACEHOLDER_1", "KEY_PLACEHOLDER_2", "KEY_PLACEHOLDER_3");
                        eapKeys.add(nrec);
                    } 
                    // res stays -1 if the list is empty. Type 241 and a null signature are used
                    // unless NvDataManager finds a product with this file name.
                    int res = -1;
                    String h2o_signature = null;
                    int type = 241;
                    NvChartSet cset = NvDataManager.findProductByName(file.getName());
                    if (cset != null) {
                        h2o_signature = cset.callsign;
                        type = cset.type;
                    } 
                    // Records are tried in order until initNvcChart returns 0; if none does, the
                    // file fails to open.
                    Iterator<NvChartRecord> iterator2 = eapKeys.iterator();
                    while (iterator2.hasNext()) {
                        NvChartRecord nrec = iterator2.next();
                        res = ((BSB3Image) this.chart).initNvcChart(type, nrec.url, nrec.name, nrec.type, h2o_signature);
                        if (res == 0) {
                            break;
                        }
                    } 
                    if (res != 0) {
                        return false;
                    }
                    needsEapInit = false;
                } 
                // The image size is set again because parseBsbHeader may have replaced it with the
                // RA= value. calculateScale runs after the bounds and needs at least one REF
                // point, which the successful parse guarantees by requiring two.
                projector.imageWidth = imageWidth;
                projector.imageHeight = imageHeight;
                loaded = projector.computeBoundsFromPoints();
                calculateScale();
            } else if (extension.equalsIgnoreCase("mph") && parseMprHeader(((MPRImage)chart).readCalibration())) {
                // An MPH header must yield exactly three corner points; otherwise the file falls
                // through to the sidecar search.
                projector.imageWidth = imageWidth;
                projector.imageHeight = imageHeight;
                loaded = projector.computeBoundsFromPoints();
            } else if (chartType == 4) {
                // GeoTIFF calibration text is tried first. When it gives no usable points, the
                // world file beside the image is used, and loaded reports whether either one gave
                // bounds.
                if (!parseControlPoints(((GeoTiffImage)chart).getCalibration())) {
                    loadWorldFile(baseFilePath);
                } 
                projector.imageWidth = imageWidth;
                projector.imageHeight = imageHeight;
                loaded = projector.computeBoundsFromPoints();
            } else if (extension.equalsIgnoreCase("kmz")) {
                // KMZ overlays read doc.kml from the archive only when its status is 1. Without
                // that text, no corners are added before the bounds are computed.
                KmzBitmap kmzBitmap = (KmzBitmap)chart;
                String kmlText = null;
                if (kmzBitmap.status == 1) {
                    kmlText = kmzBitmap.kmzArchive.readText("doc.kml");
                }
                parseKmlBoxText(kmlText);
                loaded = projector.computeBoundsFromPoints();
            } else if ((!loadMapFile(baseFilePath)) && 
            		(!loadKmlFile(baseFilePath)) && 
            		(!loadGmiFile(baseFilePath)) && 
            		(!loadJprFile(baseFilePath))) {
                // Reached only when none of .map, .kml, .gmi and .jpr loaded; those are tried in
                // that order, and the first success ends in the final else. Each of them returns
                // true even with fewer than two points, so a sparse file still stops the search.
                // Next come .kal, .cal, .pwm and .log, where a success returns true at once.
                if ((loadKalFile(baseFilePath)) || 
                		(loadCalFile(baseFilePath)) || 
                		(loadPwmFile(baseFilePath)) || 
                		(loadLogFile(baseFilePath))) {
                    loaded = projector.computeBoundsFromPoints();
                    return true;
                }
                // A world file is the last sidecar tried. If none exists, the calibration points
                // stored for the current map are used.
                if (!loadWorldFile(baseFilePath)) {
                    // fall back to the calibration points stored for the current map
                	MapManager.loadPoints(MapManager.currentMap);
                    calibrationPoints = MapManager.currentMap.points;
                    // Two stored points are enough to set control points and compute bounds.
                    if (calibrationPoints.size() >= 2) {
                        projector.setControlPoints(calibrationPoints);
                        loaded = projector.computeBoundsFromPoints();
                        // A stored record whose count is 0 is filled from the projector's bounds,
                        // center and nauticalScale, then saved through mapDatabase.updateMap.
                        if (MapManager.currentMap.count == 0) {
                            MapManager.currentMap.minLat = projector.minLon;
                            MapManager.currentMap.minLon = projector.minLat;
                            MapManager.currentMap.maxLat = projector.maxLon;
                            MapManager.currentMap.maxLon = projector.maxLat;
                            MapManager.currentMap.count = (int) (projector.centerLatitude * 1.0E6D);
                            MapManager.currentMap.visibleCount = (int) (projector.centerLongitude * 1.0E6D);
                            MapManager.currentMap.scale = projector.nauticalScale;
                            MapManager.mapDatabase.updateMap(MapManager.currentMap);
                        } 
                        return true;
                    } 
                    // With too few stored points, the open still reports success, but loaded is
                    // false, so isEnabled returns false.
                    loaded = false;
                    return true;
                } 
                loaded = projector.computeBoundsFromPoints();
            } else {
                loaded = projector.computeBoundsFromPoints();
            } 
        } 
        return true;
    }

    /**
     * Records the view size for drawTiles and the projector. BSB and GeoTIFF charts keep their
     * previous render size while the projector's zoomFactor is below 1; in every other case the
     * chart is resized too.
     */
    @Override
    public void setBounds(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        projector.setSize(viewWidth, viewHeight);
        if (chart != null) {
            if (((chartType == 1) || (chartType == 4)) && 
                (projector.zoomFactor < 1.0F)) {
                return;
            } 
            chart.setSize(width, height);
        } 
    }

    /**
     * Reads a .cal sidecar of numbered keys, taking each value from a fixed column. "c1_x = 7 =
     * 120" has 11 characters before the value, and lat/lon lines have 13. An x line must come
     * before its y line, which creates the point. A lon line fills the point whose number follows
     * the first character: "c2_lon = 7 = 4.5" writes index 1, using the last lat read.
     */
    public final boolean loadCalFile(String filePath) {
        String calFilePath = filePath + ".cal";
        File file = new File(calFilePath);
        if (!file.exists()) {
            return false;
        }
        // The leading c is optional in each pattern, and find() matches anywhere in the line.
        Pattern p0 = Pattern.compile("c?_x = 7 = ");
        Pattern p1 = Pattern.compile("c?_y = 7 = ");
        Pattern p2 = Pattern.compile("c?_lat = 7 = ");
        Pattern p3 = Pattern.compile("c?_lon = 7 = ");
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader insr = new BufferedReader(isr, 8192);
            String textLine = null;
            float lat = 0;
            int x = 0;
            while ((textLine = insr.readLine()) != null) {
                Matcher m = p0.matcher(textLine);
                if (m.find()) {
                    x = Integer.parseInt(textLine.substring(11).trim());
                } 
                m = p1.matcher(textLine);
                if (m.find()) {
                    int y = Integer.parseInt(textLine.substring(11).trim());
                    calibrationPoints.add(new MapPoint(new Point(x, y), new DestinationPoint(0, 0)));
                } 
                m = p2.matcher(textLine);
                if (m.find()) {
                    lat = Float.parseFloat(textLine.substring(13).trim());
                } 
                m = p3.matcher(textLine);
                if (m.find()) {
                    float lon = Float.parseFloat(textLine.substring(13).trim());
                    int pos = Integer.parseInt(textLine.substring(1, textLine.indexOf('_')));
                    DestinationPoint destPoint = (calibrationPoints.get(pos - 1)).destination;
                    destPoint.latitude = lat;
                    destPoint.longitude = lon;
                } 
            }
            is.close();
            // Points are appended to what calibrationPoints already holds, and the projector gets
            // them only when there are two or more. The method still returns true with fewer.
            if (calibrationPoints.size() >= 2) {
                projector.setControlPoints(calibrationPoints);
            }
            return true;
        }
        catch (IOException e) {
            Logger2.logErrorWithException("SynoVia SE", "IO exception.", e);
        }
        catch (NullPointerException e) {
            Logger2.logErrorWithException("SynoVia SE", "Null exception.", e);
        }
        catch (OutOfMemoryError me) {
            Logger2.logErrorWithException("SynoVia SE", "OutOfMemoryError exception.", me);
        }
        catch (NumberFormatException e) {
            Logger2.logErrorWithException("SynoVia SE", "NumberFormat exception.", e);
        }
        finally {
            // The stream is closed again on every path, and any IOException from that close is
            // ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Probes whether a file can be shown. It builds a chart without a tile handler, loads the
     * bitmap and checks that georeferencing can be found, recording the file name, path and
     * modification time on the way. BSB probes and failed probes recycle the chart, so a later
     * containsFile builds a fresh one.
     */
    @Override
    public boolean supportsFile(String filePath) {
        String extension;
        File file = new File(filePath);
        lastModified = file.lastModified();
        chartName = file.getName();
        this.filePath = filePath;
        extension = filePath.substring(filePath.lastIndexOf('.') + 1);
        if (extension.equalsIgnoreCase("kap") || extension.equalsIgnoreCase("eap")) {
            chart = new BSB3Image(null, colorMode);
            chart.setSize(viewWidth, viewHeight);
            chartType = 1;
        } else if (extension.equalsIgnoreCase("mph")) {
            // An MPH header needs its .mpr image beside it: the path up to and including the last
            // dot, plus mpr. For example, chart.mph needs chart.mpr.
            File imgFile = new File(filePath.substring(0, filePath.lastIndexOf('.') + 1) + "mpr");
            if (!imgFile.exists()) {
                imgFile.getAbsolutePath();
                return false;
            } 
            chart = new MPRImage(null);
            chart.setSize(viewWidth, viewHeight);
            chartType = 2;
        } else if (extension.equalsIgnoreCase("kmz")) {
            chart = new KmzBitmap();
            chartType = 3;
        } else if (extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("tiff")) {
            chart = new GeoTiffImage(null);
            chart.setSize(viewWidth, viewHeight);
            chartType = 4;
        } else {
            chart = new FileBitmap();
            chartType = 0;
        } 
        if (!chart.loadBitmap(filePath)) {
            return false;
        }
        if (chart.hasBitmap()) {
            imageWidth = chart.getBitmapWidth();
            imageHeight = chart.getBitmapHeight();
            if ((imageWidth == 1) && (imageHeight == 1)) {
                return false;
            }
            projector.imageWidth = imageWidth;
            projector.imageHeight = imageHeight;
            String chartName = this.filePath;
            String baseFilePath = chartName.substring(0, chartName.lastIndexOf('.'));
            // Here the bounds are computed before the EAP key check. The decoded BSB image is
            // recycled at the end whether or not the file is EAP.
            if (((extension.equalsIgnoreCase("kap")) || (extension.equalsIgnoreCase("eap"))) && (parseBsbHeader(((BSB3Image)chart).getCalibration()))) {
                projector.imageWidth = imageWidth;
                projector.imageHeight = imageHeight;
                loaded = projector.computeBoundsFromPoints();
                if ((extension.equalsIgnoreCase("eap")) && (needsEapInit)) {
                    eapKeys = MapManager.tileSources;
                    if (eapKeys == null) {
                        eapKeys = new ArrayList<NvChartRecord>();
                        NvChartRecord nrec = new NvChartRecord("Test 0", "1", "2", "3");
                        eapKeys.add(nrec);
                        nrec = new NvChartRecord("Test", "KEY_PLACEHOLDER_1", "KEY_PLACEHOLDER_2", "KEY_PLACEHOLDER_3");
                        eapKeys.add(nrec);
                    } 
                    int res = -1;
                    String h2o_signature = null;
                    int type = 241;
                    NvChartSet cset = NvDataManager.findProductByName(file.getName());
                    if (cset != null) {
                        h2o_signature = cset.callsign;
                        type = cset.type;
                    } 
                    DeviceId.getHashedDeviceId(context);
                    Iterator<NvChartRecord> iterator2 = eapKeys.iterator();
                    while (iterator2.hasNext()) {
                        NvChartRecord nrec = iterator2.next();
                        res = ((BSB3Image) this.chart).initNvcChart(type, nrec.url, nrec.name, nrec.type, h2o_signature);
                        if (res == 0) {
                            break;
                        }
                    } 
                    if (res != 0) {
                    	((BSB3Image)chart).recycle();
                        return false;
                    }
                    needsEapInit = false;
                } 
                ((BSB3Image)chart).recycle();
            } else if (extension.equalsIgnoreCase("mph") && parseMprHeader(((MPRImage)chart).readCalibration())) {
                projector.imageWidth = imageWidth;
                projector.imageHeight = imageHeight;
                loaded = projector.computeBoundsFromPoints();
                // An MPH probe fails, and frees the chart, when the three corner points give no
                // bounds.
                if (!loaded) {
                    chart.recycle();
                    return false;
                } 
                return true;
            } else if (chartType == 4) {
                // A GeoTIFF needs control points from its own calibration or from a world file;
                // otherwise the chart is freed and the probe fails.
                if ((!parseControlPoints(((GeoTiffImage)chart).getCalibration())) && 
                    (!loadWorldFile(baseFilePath))) {
                    chart.recycle();
                    return false;
                } 
                projector.imageWidth = imageWidth;
                projector.imageHeight = imageHeight;
                loaded = projector.computeBoundsFromPoints();
                if (!loaded) {
                	((GeoTiffImage)chart).recycle();
                    return false;
                } 
                return true;
            } else if (extension.equalsIgnoreCase("kmz")) {
                KmzBitmap kmzBitmap = (KmzBitmap)chart;
                String kmlText = null;
                if (kmzBitmap.status == 1) {
                    kmlText = kmzBitmap.kmzArchive.readText("doc.kml");
                }
                parseKmlBoxText(kmlText);
                loaded = projector.computeBoundsFromPoints();
            } else if ((loadMapFile(baseFilePath)) || 
            		(loadKmlFile(baseFilePath)) || 
            		(loadGmiFile(baseFilePath)) || 
            		(loadJprFile(baseFilePath))) {
                // The sidecar order is the same as in containsFile. A .map, .kml, .gmi or .jpr
                // success returns loaded at the end.
                loaded = projector.computeBoundsFromPoints();
            } else if ((loadKalFile(baseFilePath)) || 
            		(loadCalFile(baseFilePath)) || 
            		(loadPwmFile(baseFilePath)) || 
            		(loadLogFile(baseFilePath)) || 
            		(loadWorldFile(baseFilePath))) {
                // The second group, which here includes the world file, returns true at once.
                loaded = projector.computeBoundsFromPoints();
                return true;
            } 
        } 
        // loaded is assigned only on branches that compute bounds; a file that reaches here by
        // another path returns the value left by an earlier call.
        return loaded;
    }

    /**
     * Reads a six-line world file and turns it into corner calibration points. The first of .tfw,
     * .pfw, .jfw, .jgw and .wld that exists beside the image is used. Unlike most loaders, it
     * clears calibrationPoints first, so a world file replaces points from earlier loaders.
     */
    public final boolean loadWorldFile(String filePath) {
        String waFilePath = filePath + ".tfw";
        File file = new File(waFilePath);
        if (!file.exists()) {
            waFilePath = filePath + ".pfw";
            file = new File(waFilePath);
            if (!file.exists()) {
                waFilePath = filePath + ".jfw";
                file = new File(waFilePath);
                if (!file.exists()) {
                    waFilePath = filePath + ".jgw";
                    file = new File(waFilePath);
                    if (!file.exists()) {
                        waFilePath = filePath + ".wld";
                        file = new File(waFilePath);
                        if (!file.exists()) {
                            return false;
                        }
                    } 
                } 
            } 
        } 
        try {
            InputStream is = new FileInputStream(file);
            this.calibrationPoints.clear();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader insr = new BufferedReader(isr, 8192);
            String textLine = null;
            double pixelWidth = 0;
            double pixelHeight = 0;
            double px = 0;
            double py = 0;
            // Lines are read in world-file order: pixel width, two rotation terms, pixel height,
            // then the x and y of the top-left pixel. A missing line leaves its value at 0.
            textLine = insr.readLine();
            if (textLine != null) {
                pixelWidth = Float.parseFloat(textLine.trim());
            } 
            // the two rotation terms are read but not used
            textLine = insr.readLine();
            if (textLine != null) {
                Float.parseFloat(textLine.trim());
            } 
            textLine = insr.readLine();
            if (textLine != null) {
                Float.parseFloat(textLine.trim());
            } 
            textLine = insr.readLine();
            if (textLine != null) {
                pixelHeight = Float.parseFloat(textLine.trim());
            } 
            textLine = insr.readLine();
            if (textLine != null) {
                px = Float.parseFloat(textLine.trim());
            } 
            textLine = insr.readLine();
            if (textLine != null) {
                py = Float.parseFloat(textLine.trim());
            } 
            PointF out0 = new PointF(0, 0);
            insr.close();
            double lonDegrees = MapFragmentBase.getLastLocation().getLongitude() * 180.0D / Math.PI;
            Math.floor((lonDegrees + 180.0D) / 6.0D);
            // The UTM zone comes from the current map center, MapView.mapLatE6 and mapLonE6, not
            // from the file, and it is used for every UTM conversion below.
            double lat = MapView.mapLatE6 / 1000000.0D;
            double lon = MapView.mapLonE6 / 1000000.0D;
            Bundle data = GeoFormat.latLonToUtm(lat, lon);
            String txZone = data.getString("UTM_ZONE");
            PointF out = GeoFormat.utmToLatLon((float) data.getDoubleArray("UTM_VALUES")[0], (float) data.getDoubleArray("UTM_VALUES")[1], txZone, out0);
            // Values that fit degree ranges (x at most 180, y at most 90) are taken as longitude
            // and latitude, and two corners are added. With x 10, y 55, pixel width 0.001, pixel
            // height -0.0005 and a 2000 by 1000 image, (0,0) maps to 55, 10 and (2000,1000) maps
            // to 54.5, 12.
            if (!(px > 180.0D) && !(py > 90.0D)) {
                // the world file holds geographic coordinates
                this.calibrationPoints.add(new MapPoint(new Point(0, 0), new DestinationPoint(py, px)));
                float fcol = (float) (this.chart.getBitmapWidth() * pixelWidth + px);
                float frow = (float) (this.chart.getBitmapHeight() * pixelHeight + py);
                this.calibrationPoints.add(new MapPoint(new Point(this.chart.getBitmapWidth(), this.chart.getBitmapHeight()), new DestinationPoint(frow, fcol)));
            } else {
                // the world file holds UTM coordinates
                PointF topLeft = GeoFormat.utmToLatLon(py, px, txZone, out);
                // Three corners are added: top-left, bottom-right and bottom-left. Each conversion
                // receives the previous corner's PointF as its output argument, after that
                // corner's values were already copied into a DestinationPoint.
                this.calibrationPoints.add(new MapPoint(new Point(0, 0), new DestinationPoint(topLeft.y, topLeft.x)));
                float fcol = (float) (this.chart.getBitmapWidth() * pixelWidth + px);
                double frow = (float) (this.chart.getBitmapHeight() * pixelHeight + py);
                PointF bottomRight = GeoFormat.utmToLatLon(frow, fcol, txZone, topLeft);
                this.calibrationPoints.add(new MapPoint(new Point(this.chart.getBitmapWidth(), this.chart.getBitmapHeight()), new DestinationPoint(bottomRight.y, bottomRight.x)));
                frow = (float) (this.chart.getBitmapHeight() * pixelHeight + py);
                PointF bottomLeft = GeoFormat.utmToLatLon(frow, px, txZone, bottomRight);
                this.calibrationPoints.add(new MapPoint(new Point(0, this.chart.getBitmapHeight()), new DestinationPoint(bottomLeft.y, bottomLeft.x)));
            }
            // Both branches add at least two points, so the projector receives them whenever the
            // file was read.
            if (this.calibrationPoints.size() >= 2) {
                this.projector.setControlPoints(this.calibrationPoints);
            }
            insr.close();
            is.close();
            return true;
        }
        catch (IOException e) {
            Logger2.logErrorWithException("SynoVia SE", "IO exception.", e);
        }
        catch (NullPointerException e) {
            Logger2.logErrorWithException("SynoVia SE", "Null exception.", e);
        }
        catch (OutOfMemoryError me) {
            Logger2.logErrorWithException("SynoVia SE", "OutOfMemoryError exception.", me);
        }
        return false;
    }

    /**
     * Releases the chart and the bitmaps this layer holds. Pending requests are forgotten,
     * recycled CachedBitmaps lose their bitmaps, the shared recycled list and the tile cache are
     * emptied, and the chart is recycled and dropped. On API levels below 21, a garbage collection
     * is also requested.
     */
    @Override
    public void load() {
        pendingTiles.clear();
        BitmapCache cache = tileCache;
        synchronized (cache) {
            for (int i = 0; i < BitmapCache.recycled.size(); i++) {
                if (BitmapCache.recycled.get(i).bitmap != null) {
                    BitmapCache.recycled.get(i).bitmap.recycle();
                    BitmapCache.recycled.get(i).bitmap = null;
                }
            }
            BitmapCache.recycled.clear();
            cache.cache.clear();
        }
        if (chart != null) {
            chart.recycle();
            chart = null;
        }
        if (Build.VERSION.SDK_INT < 21) {
            System.gc();
        }
    }

    /**
     * Parses BSB header text into reference points, outline, coefficient sets and chart
     * attributes. With at least two REF points it then applies datum shifts, fills
     * calibrationPoints, configures the projector and projects the outline into boundaryPath. It
     * returns false with fewer than two REF points, or when a REF/, PLY/, ERR/, RA= or DTM/ value
     * does not parse; attributes read before that line stay set.
     */
    public final boolean parseBsbHeader(String bsbText) {
        String[] bsbLines = bsbText.split("\n");
        fileVersion = "2.0";
        float tDeltaLat = 0;
        float tDeltaLon = 0;
        for (int i = 0; i < bsbLines.length; i++) {
		  // A REF/ line is split on commas, and fields 1 to 4 are pixel x, pixel y, latitude and
		  // longitude. "REF/1,120,340,52.5,4.25" adds pixel (120,340) at 52.5, 4.25. The line also
		  // ends any coefficient continuation.
		  if (bsbLines[i].startsWith("REF/")) {
            coeffSet = 0;
            String[] refs = bsbLines[i].split(",");
            int xp = 0;
            int yp = 0;
            float lat = 0;
            float lon = 0;
            try {
              xp = Integer.parseInt(refs[1].trim());
              yp = Integer.parseInt(refs[2].trim());
              lat = Float.parseFloat(refs[3].trim());
              lon = Float.parseFloat(refs[4].trim());
            }
            catch (NumberFormatException nfe) {
              return false;
            } 
            this.refPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lat, lon)));
          } else if (bsbLines[i].startsWith("WPX/")) {
            // After the prefix, the first token is parsed as an integer and not stored; the rest
            // fill wpxCoeffs from slot 0, with unparsable tokens stored as 0. "WPX/2,1.5,2.5"
            // fills slots 0 and 1, sets wpxCount to 2, and leaves coeffIndex at 2 for continuation
            // lines.
            String[] refs = bsbLines[i].substring(4).split(",");
            this.coeffIndex = 0;
            this.coeffSet = 1;
            Integer.parseInt(refs[0]);
            for (int r = 1; r < refs.length; r++) {
              double coeffValue = 0.0D;
              try {
                coeffValue = Double.valueOf(refs[r]).doubleValue();
              }
              catch (NumberFormatException nfe) {}
              this.wpxCoeffs[this.coeffIndex] = coeffValue;
              this.coeffIndex++;
            } 
            this.wpxCount = this.coeffIndex;
          } else if (bsbLines[i].startsWith("WPY/")) {
            // WPY/, PWX/ and PWY/ follow the same layout into their own arrays.
            String[] refs = bsbLines[i].substring(4).split(",");
            this.coeffIndex = 0;
            this.coeffSet = 2;
            Integer.parseInt(refs[0]);
            for (int r = 1; r < refs.length; r++) {
              double coeffValue = 0.0D;
              try {
                coeffValue = Double.valueOf(refs[r]).doubleValue();
              }
              catch (NumberFormatException nfe) {}
              this.wpyCoeffs[this.coeffIndex] = coeffValue;
              this.coeffIndex++;
            } 
            this.wpyCount = this.coeffIndex;
          } else if (bsbLines[i].startsWith("PWX/")) {
            String[] refs = bsbLines[i].substring(4).split(",");
            this.coeffIndex = 0;
            this.coeffSet = 3;
            Integer.parseInt(refs[0]);
            for (int r = 1; r < refs.length; r++) {
              double coeffValue = 0.0D;
              try {
                coeffValue = Double.valueOf(refs[r]).doubleValue();
              }
              catch (NumberFormatException nfe) {}
              this.pwxCoeffs[this.coeffIndex] = coeffValue;
              this.coeffIndex++;
            } 
            this.pwxCount = this.coeffIndex;
          } else if (bsbLines[i].startsWith("PWY/")) {
            String[] refs = bsbLines[i].substring(4).split(",");
            this.coeffIndex = 0;
            this.coeffSet = 4;
            Integer.parseInt(refs[0]);
            for (int r = 1; r < refs.length; r++) {
              double coeffValue = 0.0D;
              try {
                coeffValue = Double.valueOf(refs[r]).doubleValue();
              }
              catch (NumberFormatException nfe) {}
              this.pwyCoeffs[this.coeffIndex] = coeffValue;
              this.coeffIndex++;
            } 
            this.pwyCount = this.coeffIndex;
          } else if (bsbLines[i].startsWith("   ") && this.coeffSet != 0) {
            // continuation line of the current coefficient set
            String[] refs = bsbLines[i].trim().split(",");
            // An indented line continues the active set from coeffIndex. After the WPX example, "
            // 3.5,4.5" writes slots 2 and 3.
            for (int r = 0; r < refs.length; r++) {
              double coeffValue = 0.0D;
              try {
                coeffValue = Double.valueOf(refs[r]).doubleValue();
              }
              catch (NumberFormatException nfe) {}
              if (this.coeffSet == 1) {
                this.wpxCoeffs[this.coeffIndex] = coeffValue;
                this.wpxCount = this.coeffIndex;
              } else if (this.coeffSet == 2) {
                this.wpyCoeffs[this.coeffIndex] = coeffValue;
                this.wpyCount = this.coeffIndex;
              } else if (this.coeffSet == 3) {
                this.pwxCoeffs[this.coeffIndex] = coeffValue;
                this.pwxCount = this.coeffIndex;
              } else if (this.coeffSet == 4) {
                this.pwyCoeffs[this.coeffIndex] = coeffValue;
                this.pwyCount = this.coeffIndex;
              } 
              this.coeffIndex++;
            } 
          } else if (bsbLines[i].startsWith("CPH/")) {
            // CPH/ holds one number; a value that does not parse becomes 0.
            String cph = bsbLines[i].substring(4).trim();
            double coeffValue = 0.0D;
            try {
              coeffValue = Double.valueOf(cph).doubleValue();
            }
            catch (NumberFormatException nfe) {}
            this.cph = coeffValue;
          } else if (bsbLines[i].startsWith("PLY/")) {
            // Each PLY/ line gives one outline vertex from fields 1 and 2, latitude then
            // longitude; a bad number aborts the parse.
            this.coeffSet = 0;
            String[] plys = bsbLines[i].split(",");
            float lat = 0;
            float lon = 0;
            try {
              lat = Float.parseFloat(plys[1].trim());
              lon = Float.parseFloat(plys[2].trim());
            }
            catch (NumberFormatException nfe) {
              return false;
            } 
            this.plyPoints.add(new DestinationPoint(lat, lon));
          } else {
		    // ERR/ lines keep fields 3 and 4 as a point, and a bad number aborts the parse.
		    if (bsbLines[i].startsWith("ERR/")) {
		    this.coeffSet = 0;
		    String[] errs = bsbLines[i].split(",");
		    float lat = 0;
		    float lon = 0;
		    try {
		      lat = Float.parseFloat(errs[3].trim());
		      lon = Float.parseFloat(errs[4].trim());
		    }
		    catch (NumberFormatException nfe) {
		      return false;
		    } 
          	this.errPoints.add(new DestinationPoint(lat, lon));
		    } else {
    		if (bsbLines[i].startsWith("!Copyright")) {
		          this.copyright = bsbLines[i].substring(11);
		          if (this.copyright.contains(" All")) {
		            this.copyright = this.copyright.substring(0, this.copyright.indexOf(" All"));
		          } 
		    } else if (bsbLines[i].startsWith("CRR/") && bsbLines[i].contains("USA-NOAA/NOS")) {
		          // A few known producer markers in CRR/ or comment lines set fixed credit
		          // strings. Within one line the first matching branch wins, and a later matching
		          // line overwrites an earlier credit.
		          this.copyright = "USA-NOAA/NOS";
		    } else if (bsbLines[i].startsWith("CRR/") && bsbLines[i].contains("DHN")) {
		          this.copyright = "DHN Brazil";
		    } else if (bsbLines[i].startsWith("CRR/") && bsbLines[i].contains("NZMariner")) {
		          this.copyright = "NZ Crown Copyright";
		    } else if (bsbLines[i].startsWith("! Created") && bsbLines[i].contains("makeBiGmap")) {
		          this.copyright = "OpenStreetMap contributors";
		    } else if (bsbLines[i].startsWith("! MAPCPR Data from Land Information New Zealand")) {
		          this.copyright = "NZ Crown Copyright";
		    } else if (bsbLines[i].startsWith("BSB/NA=")) {
		          // The chart name is the NA= value up to its first comma, so "BSB/NA=Harbour
		          // Approach,NU=12" gives "Harbour Approach".
		          this.chartName = bsbLines[i].substring(7);
		          if (this.chartName.contains(",")) {
		            this.chartName = this.chartName.substring(0, this.chartName.indexOf(',')).trim();
		          } 
		    } else if (bsbLines[i].startsWith("VER/")) {
		          this.fileVersion = bsbLines[i].substring(4);
		          if (this.fileVersion.contains(",")) {
		            this.fileVersion = this.fileVersion.substring(0, this.fileVersion.indexOf(',')).trim();
		          } 
		    } 
	      } 
      }  
      // The keyed values below are searched for anywhere in every line, whatever its prefix, so
      // they are found inside multi-value header lines. "BSB/NA=X,RA=10000,8000" sets the image
      // size to 10000 by 8000, overriding the bitmap's own size.
      if (bsbLines[i].contains("RA=")) {
        String[] raValues = bsbLines[i].substring(bsbLines[i].indexOf("RA=") + 3).split(",");
        try {
          this.imageWidth = Integer.parseInt(raValues[0].trim());
          this.imageHeight = Integer.parseInt(raValues[1].trim());
        }
        catch (NumberFormatException nfe) {
          return false;
        } 
      } 
      // The skew goes both to this layer, for canvas rotation, and to the projector as its
      // heading.
      if (bsbLines[i].contains("SK=")) {
        String[] sk = bsbLines[i].substring(bsbLines[i].indexOf("SK=") + 3).split(",");
        this.skew = Float.parseFloat(sk[0].trim());
        this.projector.heading = this.skew;
      } 
      if (bsbLines[i].contains("GD=")) {
        this.datum = bsbLines[i].substring(bsbLines[i].indexOf("GD=") + 3).split(",")[0];
      } 
      // Any failure reading PP= keeps the previous projectionParam.
      if (bsbLines[i].contains("PP=")) {
        String[] pps = bsbLines[i].substring(bsbLines[i].indexOf("PP=") + 3).split(",");
        try {
          this.projectionParam = Float.parseFloat(pps[0].trim());
        }
        catch (Exception exception) {}
      } 
      // TRANSVERSE is tested first, so "TRANSVERSE MERCATOR" becomes 3 rather than 2; a name
      // containing TM becomes 3 only when no earlier word matched. An unrecognised name is logged
      // and projection keeps its value, 2 by default.
      if (bsbLines[i].contains("PR=")) {
        String[] projectionToken = bsbLines[i].substring(bsbLines[i].indexOf("PR=") + 3).split(",");
        if (projectionToken[0].toUpperCase().contains("TRANSVERSE")) {
          this.projection = 3;
        } else if (projectionToken[0].toUpperCase().contains("MERCATOR")) {
          this.projection = 2;
        } else if (projectionToken[0].toUpperCase().contains("POLYCONIC")) {
          this.projection = 4;
        } else if (projectionToken[0].toUpperCase().contains("TM")) {
          this.projection = 3;
        } else {
          Logger2.logError("", "other proj " + projectionToken[0] + " " + this.filePath);
        } 
      } 
      // A scale of 0, or one that does not parse, becomes 100,000,000.
      if (bsbLines[i].contains("SC=")) {
        String[] scaleDenominator = bsbLines[i].substring(bsbLines[i].indexOf("SC=") + 3).split(",");
        try {
          this.scaleDenominator = Float.parseFloat(scaleDenominator[0].trim());
          if (0.0D == this.scaleDenominator) {
            this.scaleDenominator = 100000000.0D;
          }
        }
        catch (NumberFormatException nfe) {
          this.scaleDenominator = 100000000.0D;
        } 
      } 
      // UN=FATHOMS produces " <depth_unit> FATHOMS" with the localized label. This reads resources
      // through context, so context must be non-null.
      if (bsbLines[i].contains("UN=")) {
        String[] depthTokens = bsbLines[i].substring(bsbLines[i].indexOf("UN=") + 3).split(",");
        this.depthUnit = " " + this.context.getResources().getText(R.string.depth_unit) + " " + depthTokens[0].trim();
      } 
      // DTM/ gives latitude and longitude offsets, applied below after dividing by 3600; a bad
      // number aborts the parse.
      if (bsbLines[i].startsWith("DTM/")) {
        String[] dtms = bsbLines[i].substring(4).split(",");
        try {
          tDeltaLat = Float.parseFloat(dtms[0].trim());
          tDeltaLon = Float.parseFloat(dtms[1].trim());
        }
        catch (NumberFormatException nfe) {
          return false;
        } 
      } 
    } 
    this.fileVersion.startsWith("1.1");
    // Everything below needs two or more REF points; with fewer, the calibration steps are skipped
    // and the parse returns false.
    if (this.refPoints.size() >= 2) {
      int latList;
      this.datumCode = -1;
      if ((this.datum.toUpperCase().contains("WGS")) && 
        (this.datum.contains("84"))) {
        this.datumCode = 100;
      }
      if ((tDeltaLat != 0.0D) || (tDeltaLon != 0.0D)) {
        // shift by the datum offsets given in arc seconds
        for (latList = 0; latList < this.refPoints.size(); latList++) {
          // Offsets apply only to non-WGS84 charts. DTM/3.6,-7.2 moves every REF and PLY point by
          // +0.001 degrees latitude and -0.002 degrees longitude.
          if (this.datumCode == -1) {
            double lat0 = this.refPoints.get(latList).destination.latitude;
            double dLat = tDeltaLat;
            dLat /= 3600.0D;
            this.refPoints.get(latList).destination.latitude = lat0 + dLat;
            double lon0 = this.refPoints.get(latList).destination.longitude;
            double dLon = tDeltaLon;
            dLon /= 3600.0D;
            this.refPoints.get(latList).destination.longitude = lon0 + dLon;
          } 
        } 
        if (this.plyPoints != null) {
          for (latList = 0; latList < this.plyPoints.size(); latList++) {
            if (this.datumCode == -1) {
              double lat0 = this.plyPoints.get(latList).latitude;
              double dLat = tDeltaLat;
              dLat /= 3600.0D;
              this.plyPoints.get(latList).latitude = lat0 + dLat;
              double lon0 = this.plyPoints.get(latList).longitude;
              double dLon = tDeltaLon;
              dLon /= 3600.0D;
              this.plyPoints.get(latList).longitude = lon0 + dLon;
            } 
          } 
        } 
      } 
      // The projection parameter goes to mercatorParam for Mercator charts and to polyParam for
      // the other two, here and on the projector below.
      if (this.projection == 2) {
        this.mercatorParam = this.projectionParam;
      } else if ((this.projection == 3) || (this.projection == 4)) {
        this.polyParam = this.projectionParam;
      } 
      // calibrationPoints is replaced by new copies of the REF points, so calculateScale's later
      // +360 changes to refPoints leave these copies as they are.
      this.calibrationPoints.clear();
      for (MapPoint point : this.refPoints) {
        this.calibrationPoints.add(new MapPoint(new Point(point.point.x, point.point.y), new DestinationPoint(point.destination.latitude, point.destination.longitude)));
      }
      // The projector gets the raw DTM/ offsets, still in arc seconds, together with the datum
      // code.
      this.projector.deltaWgsLat = tDeltaLat;
      this.projector.deltaWgsLon = tDeltaLon;
      this.projector.datumValue = this.datumCode;
      if (this.projection == 2) {
        this.projector.mercatorParam = this.projectionParam;
      } else if ((this.projection == 3) || (this.projection == 4)) {
        this.projector.polyParam = this.projectionParam;
      }
      // Complete WPX, WPY, PWX and PWY sets from the header select polyMode 1. Otherwise, if the
      // chart can supply its own georeference, the four arrays are replaced in the order
      // getGeoRef(0) wpx, (1) pwx, (2) wpy, (3) pwy, and polyMode follows projection.
      if ((this.wpxCount > 0) && (this.wpyCount > 0) && (this.pwxCount > 0) && (this.pwyCount > 0)) {
        this.polyCalibrated = true;
        this.projector.wrapOffset = this.cph;
        this.projector.wpxRefs = this.wpxCoeffs;
        this.projector.wpyRefs = this.wpyCoeffs;
        this.projector.pwxRefs = this.pwxCoeffs;
        this.projector.pwyRefs = this.pwyCoeffs;
        this.projector.polyMode = 1;
      } else if ((!this.polyCalibrated) && 
        (((BSB3Image)this.chart).applyGeoRef())) {
        this.wpxCoeffs = ((BSB3Image)this.chart).getGeoRef(0);
        this.pwxCoeffs = ((BSB3Image)this.chart).getGeoRef(1);
        this.wpyCoeffs = ((BSB3Image)this.chart).getGeoRef(2);
        this.pwyCoeffs = ((BSB3Image)this.chart).getGeoRef(3);
        this.projector.wrapOffset = this.cph;
        this.projector.wpxRefs = this.wpxCoeffs;
        this.projector.wpyRefs = this.wpyCoeffs;
        this.projector.pwxRefs = this.pwxCoeffs;
        this.projector.pwyRefs = this.pwyCoeffs;
        this.projector.polyMode = this.projection;
      } 
      // Control points are set and bounds computed before the boundary is projected, since the
      // projection below reads crossesAntimeridian after computeBoundsFromPoints.
      this.projector.setControlPoints(this.calibrationPoints);
      this.projector.computeBoundsFromPoints();
      // screenPoints and boundaryPath are rebuilt on every successful parse, so reopening a chart
      // does not add to the old outline.
      this.screenPoints = new ArrayList<MapPoint>();
      this.wrapsDateline = this.projector.crossesAntimeridian;
      if (this.plyPoints != null) {
        if (this.boundaryPath == null) {
          this.boundaryPath = new Path();
        } else {
          this.boundaryPath.reset();
        } 
        if (this.clipPath == null) {
          this.clipPath = new Path();
        } else {
          this.clipPath.reset();
        } 
        for (DestinationPoint dp : this.plyPoints) {
          // When the chart crosses the antimeridian, western outline longitudes move past 180, so
          // -179.5 becomes 180.5. The change is made in plyPoints itself.
          if ((this.projector.crossesAntimeridian) && (dp.longitude < 0.0D)) {
            dp.longitude = dp.longitude + 360.0D;
          } 
          // Each vertex is projected to an image pixel; the first one starts the path, the rest
          // extend it, and the path is closed back to the first.
          Point xy = this.projector.latLonToFixed((int) (dp.latitude * 1.0E6D), (int) (dp.longitude * 1.0E6D), null);
          this.screenPoints.add(new MapPoint(xy, dp, 1));
          if (this.boundaryPath.isEmpty()) {
            this.boundaryPath.moveTo(xy.x, xy.y);
          } else {
            this.boundaryPath.lineTo(xy.x, xy.y);
          } 
        } 
        this.boundaryPath.close();
      } 
      return true;
    } 
    return false;
  }

    /**
     * Derives pixelScale from the REF points, centers the projector on the first REF point, and
     * checks how well the calibration reproduces every REF point. When the header polynomial
     * misses by more than the chart scale allows, the layer falls back to projection-based
     * placement and rebuilds the outline. It needs at least one REF point, which containsFile
     * ensures by calling it only after parseBsbHeader succeeds.
     */
    public final void calculateScale() {
        int refVer = 0;
        int refHor = 0;
        double maxLon = -1000.0D;
        double minLon = 1000.0D;
        double maxLat = -90.0D;
        double minLat = 90.0D;
        // refHor ends as the index of the largest longitude and refVer as the index of the
        // smallest; equal values keep the first index.
        for (int i = 0; i < refPoints.size(); i++) {
          if (refPoints.get(i).destination.longitude > maxLon) {
            maxLon = refPoints.get(i).destination.longitude;
            refHor = i;
          } 
          if (refPoints.get(i).destination.longitude < minLon) {
            minLon = refPoints.get(i).destination.longitude;
            refVer = i;
          } 
          if (refPoints.get(i).destination.latitude < minLat) {
            minLat = refPoints.get(i).destination.latitude;
          } 
          if (refPoints.get(i).destination.latitude > maxLat) {
            maxLat = refPoints.get(i).destination.latitude;
          } 
        } 
        // chart crosses the antimeridian: move western longitudes past 180
        if (minLon * maxLon < 0.0D && refPoints.get(refVer).point.x > refPoints.get(refHor).point.x) {
            for (int i = 0; i < refPoints.size(); i++) {
              if (refPoints.get(i).destination.longitude < 0.0D) {
                refPoints.get(i).destination.longitude += 360.0D;
              } 
            } 
            maxLon = -1000.0D;
            minLon = 1000.0D;
            maxLat = -90.0D;
            minLat = 90.0D;
            for (int ii = 0; ii < refPoints.size(); ii++) {
              if (refPoints.get(ii).destination.longitude > maxLon) {
                maxLon = refPoints.get(ii).destination.longitude;
              } 
              if (refPoints.get(ii).destination.longitude < minLon) {
                minLon = refPoints.get(ii).destination.longitude;
              } 
              if (refPoints.get(ii).destination.latitude < minLat) {
                minLat = refPoints.get(ii).destination.latitude;
              } 
              if (refPoints.get(ii).destination.latitude > maxLat) {
                maxLat = refPoints.get(ii).destination.latitude;
              } 
            } 
        } 
        double distance = 0.0D;
        double maxDistance = 0.0D;
        int p1 = 0;
        int p2 = 0;
        // find the two reference points farthest apart
        for (int j = 0; j < refPoints.size(); j++) {
            for (int m = j + 1; m < refPoints.size(); m++) {
                // Squared pixel distances are compared, which keeps the order without a square
                // root; the first pair reaching the maximum wins.
                double dx = refPoints.get(j).point.x - refPoints.get(m).point.x;
                double dy = refPoints.get(j).point.y - refPoints.get(m).point.y;
                distance = (dy * dy + dx * dx);
                if (distance > maxDistance) {
                    maxDistance = distance;
                    p2 = m;
                    p1 = j;
                } 
            } 
        } 
        // With header polynomials, only the x components are compared. Points 800 pixels apart
        // over a projected x difference of 0.02 give pixelScale 40000, made positive by abs.
        if (polyCalibrated) {
          double[] ptAv = projector.projectMercatorPoint(refPoints.get(p1).destination.latitude, refPoints.get(p1).destination.longitude, mercatorParam, polyParam);
          double x0 = ptAv[0];
          ptAv = projector.projectMercatorPoint(refPoints.get(p2).destination.latitude, refPoints.get(p2).destination.longitude, mercatorParam, polyParam);
          double x1 = ptAv[0];
          double dxPix = refPoints.get(p2).point.x - refPoints.get(p1).point.x;
          distance = (dxPix / (x1 - x0));
          pixelScale = Math.abs(distance);
        } else if (projection == 2) {
          // Mercator charts divide the straight pixel distance by the projected distance. Pixels
          // (0,0) and (3000,4000) are 5000 apart, and over a projected 0.1 that gives 50000.
          double[] ptAv = projector.projectMercatorPoint(refPoints.get(p1).destination.latitude, refPoints.get(p1).destination.longitude, mercatorParam, polyParam);
          double x0 = ptAv[0];
          double y0 = ptAv[1];
          ptAv = projector.projectMercatorPoint(refPoints.get(p2).destination.latitude, refPoints.get(p2).destination.longitude, mercatorParam, polyParam);
          double x1 = ptAv[0];
          double y1 = ptAv[1];
          double dxPix = (refPoints.get(p2).point.x - refPoints.get(p1).point.x) * (refPoints.get(p2).point.x - refPoints.get(p1).point.x);
          double dyPix = (refPoints.get(p2).point.y - refPoints.get(p1).point.y) * (refPoints.get(p2).point.y - refPoints.get(p1).point.y);
          double dx = x1 - x0;
          double dy = y1 - y0;
          distance = Math.sqrt(dxPix + dyPix);
          double deltaMercDistance = Math.sqrt(dy * dy + dx * dx);
          distance /= deltaMercDistance;
          pixelScale = distance;
        } else if (projection == 3) {
          // Transverse Mercator and code 4 use the same ratio with their own forward projection;
          // any other projection code leaves pixelScale as it was.
          double[] ptAv = projector.projectTransverseMercator(refPoints.get(p1).destination.latitude, refPoints.get(p1).destination.longitude, mercatorParam, polyParam);
          double x0 = ptAv[0];
          double y0 = ptAv[1];
          ptAv = projector.projectTransverseMercator(refPoints.get(p2).destination.latitude, refPoints.get(p2).destination.longitude, mercatorParam, polyParam);
          double x1 = ptAv[0];
          double y1 = ptAv[1];
          double dxPix = (refPoints.get(p2).point.x - refPoints.get(p1).point.x) * (refPoints.get(p2).point.x - refPoints.get(p1).point.x);
          double dyPix = (refPoints.get(p2).point.y - refPoints.get(p1).point.y) * (refPoints.get(p2).point.y - refPoints.get(p1).point.y);
          double dx = x1 - x0;
          double dy = y1 - y0;
          distance = Math.sqrt(dxPix + dyPix);
          double deltaMercDistance = Math.sqrt(dy * dy + dx * dx);
          distance /= deltaMercDistance;
          pixelScale = distance;
        } else if (projection == 4) {
          double[] ptAv = projector.projectPolar(refPoints.get(p1).destination.latitude, refPoints.get(p1).destination.longitude, mercatorParam, polyParam);
          double x0 = ptAv[0];
          double y0 = ptAv[1];
          ptAv = projector.projectPolar(refPoints.get(p2).destination.latitude, refPoints.get(p2).destination.longitude, mercatorParam, polyParam);
          double x1 = ptAv[0];
          double y1 = ptAv[1];
          double dxPix = (refPoints.get(p2).point.x - refPoints.get(p1).point.x) * (refPoints.get(p2).point.x - refPoints.get(p1).point.x);
          double dyPix = (refPoints.get(p2).point.y - refPoints.get(p1).point.y) * (refPoints.get(p2).point.y - refPoints.get(p1).point.y);
          double dx = x1 - x0;
          double dy = y1 - y0;
          distance = Math.sqrt(dxPix + dyPix);
          double deltaMercDistance = Math.sqrt(dy * dy + dx * dx);
          distance /= deltaMercDistance;
          pixelScale = distance;
        } 
        // A virtual 1000 by 1000 screen is anchored on the first REF point at pixelScale, and the
        // view is centered on that point before the calibration is tested.
        projector.pixelScale = pixelScale;
        MapPosition mapPosition = new MapPosition();
        mapPosition.column = 1000;
        mapPosition.row = 1000;
        mapPosition.latitude = refPoints.get(0).destination.latitude;
        mapPosition.longitude = refPoints.get(0).destination.longitude;
        mapPosition.scale = pixelScale;
        projector.applyPosition(mapPosition);
        setViewSize((int) (refPoints.get(0).destination.latitude * 1.0E6D), (int) (refPoints.get(0).destination.longitude * 1.0E6D));
        PointF anchorLatLon = new PointF();
        int vX = refPoints.get(0).point.x;
        int vY = refPoints.get(0).point.y;
        if (polyCalibrated) {
          projector.projectLatLon(refPoints.get(0).destination.latitude, refPoints.get(0).destination.longitude);
          ProjectionView view = projector;
          double[] rawPoint = { 0.0D, 0.0D };
          double rawLon = view.evaluatePolynomial(view.pwxRefs, vX, vY);
          rawPoint[1] = rawLon < 0.0D ? rawLon + view.wrapOffset : rawLon - view.wrapOffset;
          rawPoint[0] = view.evaluatePolynomial(view.pwyRefs, vX, vY);
        } else {
          // Without header polynomials, the first REF pixel is converted back to latitude and
          // longitude according to projector.polyMode; an unknown mode gives 0, 0. The longitude
          // is then folded into -180..180, so 181.2 becomes -178.8, and stored in anchorLatLon
          // with x as latitude and y as longitude.
          projector.latLonToFixed((int) (refPoints.get(0).destination.latitude * 1.0E6D), (int) (refPoints.get(0).destination.longitude * 1.0E6D), null);
          ProjectionView view = projector;
          double pixelX = refPoints.get(0).point.x;
          double pixelY = refPoints.get(0).point.y;
          double ptLat;
          double ptLon;
          // convert the anchor pixel back to latitude and longitude
          if (view.polyMode == 1) {
            double rawLon = view.evaluatePolynomial(view.pwxRefs, pixelX, pixelY);
            ptLon = (rawLon < 0.0D ? rawLon + view.wrapOffset : rawLon - view.wrapOffset) - view.lonOffset;
            ptLat = view.evaluatePolynomial(view.pwyRefs, pixelX, pixelY) - view.latOffset;
          } else if (view.polyMode == 2) {
            double[] ptBsb = view.inverseMercator(view.evaluatePolynomial(view.pwxRefs, pixelX, pixelY), view.evaluatePolynomial(view.pwyRefs, pixelX, pixelY), view.mercatorParam, view.polyParam);
            ptLon = ptBsb[1] - view.lonOffset;
            ptLat = ptBsb[0] - view.latOffset;
          } else if (view.polyMode == 3) {
            double[] ptBsb = view.inverseTransverseMercator(view.evaluatePolynomial(view.pwxRefs, pixelX, pixelY), view.evaluatePolynomial(view.pwyRefs, pixelX, pixelY), view.mercatorParam, view.polyParam);
            ptLon = ptBsb[1] - view.lonOffset;
            ptLat = ptBsb[0] - view.latOffset;
          } else if (view.polyMode != 4) {
            ptLat = 0.0D;
            ptLon = 0.0D;
          } else {
            double[] ptBsb = view.inversePolar(view.evaluatePolynomial(view.pwxRefs, pixelX, pixelY), view.evaluatePolynomial(view.pwyRefs, pixelX, pixelY), view.mercatorParam, view.polyParam);
            ptLon = ptBsb[1] - view.lonOffset;
            ptLat = ptBsb[0] - view.latOffset;
          }
          anchorLatLon.x = (float) ptLat;
          if (ptLon < -180.0D) {
            ptLon += 360.0D;
          } else if (ptLon > 180.0D) {
            ptLon -= 360.0D;
          } 
          anchorLatLon.y = (float) ptLon;
        } 
        double maxLatError = 0.0D;
        double maxLonError = 0.0D;
        // Each REF pixel is placed on the virtual screen relative to the first REF point, which
        // sits at (500, 500). With REF 0 at (120,340) and REF k at (920,1140), the screen point is
        // (1300,1300). screenToPosition turns it into latitude and longitude, and the largest
        // latitude and longitude errors are kept with their signs.
        for (int k = 0; k < refPoints.size(); k++) {
          int ptX = mapPosition.column / 2 + refPoints.get(k).point.x - vX;
          int ptY = mapPosition.row / 2 + refPoints.get(k).point.y - vY;
          anchorLatLon = projector.screenToPosition(mapPosition, ptX, ptY, anchorLatLon);
          double screenLat = anchorLatLon.x;
          double screenLon = anchorLatLon.y;
          double latError = screenLat - refPoints.get(k).destination.latitude;
          double lonError = screenLon - refPoints.get(k).destination.longitude;
          // Longitude errors beyond 180 degrees are wrapped, so 359.9 counts as -0.1.
          if (Math.abs(lonError) > 180.0D) {
            if (lonError > 0.0D) {
              lonError -= 360.0D;
            } else if (lonError < 0.0D) {
              lonError += 360.0D;
            } 
          }
          if (Math.abs(latError) > Math.abs(maxLatError)) {
            maxLatError = latError;
          } 
          if (Math.abs(lonError) > Math.abs(maxLonError)) {
            maxLonError = lonError;
          } 
        } 
        // Degrees become meters at 60 nautical miles of 1852 meters each per degree, so 0.001
        // degrees is 111.12 meters.
        double errM = Math.max(Math.abs(maxLonError * 60.0D * 1852.0D), Math.abs(maxLatError * 60.0D * 1852.0D));
        // error in map units at chart scale too large: drop the polynomial calibration
        if (errM * 4000.0D / this.scaleDenominator > 4 && 
          polyCalibrated) {
          // The test is errM times 4000 over the scale denominator being above 4, which means errM
          // above a thousandth of the denominator. At 1:50000 the limit is 50 meters, so an error
          // of 111.12 meters (8.9 against 4) drops the polynomial.
          polyCalibrated = false;
          projector.polyMode = 0;
          // the PLY/ outline was placed by the polynomial: place it again by the REF/ points
          boundaryPath.reset();
          for (MapPoint sp : screenPoints) {
            // sp.point is passed as the output argument, and the path is then built from it.
            projector.latLonToFixed((int) (sp.destination.latitude * 1.0E6D), (int) (sp.destination.longitude * 1.0E6D), sp.point);
            if (boundaryPath.isEmpty()) {
              boundaryPath.moveTo(sp.point.x, sp.point.y);
            } else {
              boundaryPath.lineTo(sp.point.x, sp.point.y);
            }
          }
          boundaryPath.close();
          // The projector is positioned again in polyMode 0, and the REF points are checked a
          // second time in the same way.
          projector.applyPosition(mapPosition);
          double maxLatError2 = 0.0D;
          double maxLonError2 = 0.0D;
          for (int k = 0; k < refPoints.size(); k++) {
            int ptX = mapPosition.column / 2 + refPoints.get(k).point.x - vX;
            int ptY = mapPosition.row / 2 + refPoints.get(k).point.y - vY;
            anchorLatLon = projector.screenToPosition(mapPosition, ptX, ptY, anchorLatLon);
            double screenLat = anchorLatLon.x;
            double screenLon = anchorLatLon.y;
            double latError = screenLat - refPoints.get(k).destination.latitude;
            double lonError = screenLon - refPoints.get(k).destination.longitude;
            if (Math.abs(lonError) > 180.0D) {
              if (lonError > 0.0D) {
                lonError -= 360.0D;
              } else if (lonError < 0.0D) {
                lonError += 360.0D;
              } 
            }
            if (Math.abs(latError) > Math.abs(maxLatError2)) {
              maxLatError2 = latError;
            } 
            if (Math.abs(lonError) > Math.abs(maxLonError2)) {
              maxLonError2 = lonError;
            } 
          } 
        } 
    }

	/**
	 * Returns a fixed factor of 1.3, the same divisor drawTiles applies to the view size on
	 * canvases other than a plain Canvas.
	 */
	@Override
	public float getDensity() {
		return 1.3F;
	}

	@Override
	public int getMinZoom() {
		return imageWidth;
	}

	/**
	 * Only renames the layer; no file is loaded.
	 */
	@Override
	public void setSource(String source) {
		chartName = source;
	}

	/**
	 * Tile listeners are not kept; tile events go to the handler given to the constructor.
	 */
	@Override
	public void setListener(TileSource listener) {
	}

	/**
	 * The value becomes zoomScale, the canvas scale factor drawTiles applies.
	 */
	@Override
	public void setAlpha(float alpha) {
		zoomScale = alpha;
	}

	/**
	 * Stores the pan offset in pixels that is added to the chart's draw position; the geographic
	 * center is set through setViewSize.
	 */
	@Override
	public void setCenter(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Clamps the requested zoom to 2..22, then stores and returns it: 25 gives 22 and 0 gives 2.
	 * The projector receives it on the next center change.
	 */
	@Override
	public int getSampleSize(int sampleSize) {
        zoomLevel = Math.max(2, Math.min(22, sampleSize));
        return zoomLevel;
	}

    /**
     * Delegates to the chart, or returns null when no chart is open.
     */
    public Bitmap getBitmapRegion(Rect rect, float zoomFactor) {
        if (chart == null) {
            return null;
        }
        return chart.getBitmapRegion(rect, zoomFactor);
    }

    public boolean isWrapsDateline() {
        return wrapsDateline;
    }

    public ArrayList<MapPoint> getScreenPoints() {
        return screenPoints;
    }

    /**
     * Reads a .gmi sidecar whose first line names version 3.0 or 2.0; both are parsed the same
     * way. Up to four point lines follow, each with semicolon-separated fields x;y;a;b. The third
     * and fourth point lines stop at a "Border and Scale" line. Any other first line adds nothing,
     * but the method still returns true, which ends the sidecar search in the callers.
     */
    public final boolean loadGmiFile(String filePath) {
        String calFilePath = filePath + ".gmi";
        File file = new File(calFilePath);
        if (!file.exists()) {
            return false;
        }
        try {
            InputStream is = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader insr = new BufferedReader(isr, 8192);
            String textLine = null;
            textLine = insr.readLine();
            if (textLine != null) {
                if (textLine.equalsIgnoreCase("Map Calibration data file v3.0")) {
                    // Four reads keep the fourth line after the header, so the first point line is
                    // the fifth line of the file.
                    textLine = insr.readLine();
                    textLine = insr.readLine();
                    textLine = insr.readLine();
                    textLine = insr.readLine();
                    if (textLine != null) {
                        String[] tokens = textLine.split(";");
                        if (tokens.length > 1) {
                            int xp = Integer.parseInt(tokens[0].trim());
                            int yp = Integer.parseInt(tokens[1].trim());
                            float lat = Float.parseFloat(tokens[2].trim());
                            float lon = Float.parseFloat(tokens[3].trim());
                            calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lon, lat)));
                        } 
                    } 
                    textLine = insr.readLine();
                    if (textLine != null) {
                        String[] tokens = textLine.split(";");
                        if (tokens.length > 1) {
                            int xp = Integer.parseInt(tokens[0].trim());
                            int yp = Integer.parseInt(tokens[1].trim());
                            float lat = Float.parseFloat(tokens[2].trim());
                            float lon = Float.parseFloat(tokens[3].trim());
                            calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lon, lat)));
                        } 
                    } 
                    
                    textLine = insr.readLine();
                    if ((textLine != null) && (!textLine.equalsIgnoreCase("Border and Scale"))) {
                        String[] tokens = textLine.split(";");
                        if (tokens.length > 1) {
                            int xp = Integer.parseInt(tokens[0].trim());
                            int yp = Integer.parseInt(tokens[1].trim());
                            float lat = Float.parseFloat(tokens[2].trim());
                            float lon = Float.parseFloat(tokens[3].trim());
                            calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lon, lat)));
                        } 
                        textLine = insr.readLine();
                        if ((textLine != null) && (!textLine.equalsIgnoreCase("Border and Scale"))) {
                            tokens = textLine.split(";");
                            if (tokens.length > 1) {
                                int xp = Integer.parseInt(tokens[0].trim());
                                int yp = Integer.parseInt(tokens[1].trim());
                                float lat = Float.parseFloat(tokens[2].trim());
                                float lon = Float.parseFloat(tokens[3].trim());
                                calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lon, lat)));
                            } 
                        } 
                    } 
                } else if (textLine.equalsIgnoreCase("Map Calibration data file v2.0")) {
                    textLine = insr.readLine();
                    textLine = insr.readLine();
                    textLine = insr.readLine();
                    textLine = insr.readLine();
                    if (textLine != null) {
                        String[] tokens = textLine.split(";");
                        if (tokens.length > 1) {
                            int xp = Integer.parseInt(tokens[0].trim());
                            int yp = Integer.parseInt(tokens[1].trim());
                            float lat = Float.parseFloat(tokens[2].trim());
                            float lon = Float.parseFloat(tokens[3].trim());
                            calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lon, lat)));
                        } 
                    } 
                    textLine = insr.readLine();
                    if (textLine != null) {
                        String[] tokens = textLine.split(";");
                        if (tokens.length > 1) {
                            int xp = Integer.parseInt(tokens[0].trim());
                            int yp = Integer.parseInt(tokens[1].trim());
                            float lat = Float.parseFloat(tokens[2].trim());
                            float lon = Float.parseFloat(tokens[3].trim());
                            calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lon, lat)));
                        } 
                    } 
                    textLine = insr.readLine();
                    if ((textLine != null) && (!textLine.equalsIgnoreCase("Border and Scale"))) {
                        String[] tokens = textLine.split(";");
                        if (tokens.length > 1) {
                            int xp = Integer.parseInt(tokens[0].trim());
                            int yp = Integer.parseInt(tokens[1].trim());
                            float lat = Float.parseFloat(tokens[2].trim());
                            float lon = Float.parseFloat(tokens[3].trim());
                            calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lon, lat)));
                        } 
                        textLine = insr.readLine();
                        if ((textLine != null) && (!textLine.equalsIgnoreCase("Border and Scale"))) {
                            tokens = textLine.split(";");
                            if (tokens.length > 1) {
                                int xp = Integer.parseInt(tokens[0].trim());
                                int yp = Integer.parseInt(tokens[1].trim());
                                float lat = Float.parseFloat(tokens[2].trim());
                                float lon = Float.parseFloat(tokens[3].trim());
                                calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lon, lat)));
                            } 
                        } 
                    } 
                } 
            } 
            if (calibrationPoints.size() >= 2) {
                projector.setControlPoints(calibrationPoints);
            }
            is.close();
            return true;
        }
        catch (IOException e) {
            Logger2.logErrorWithException("SynoVia SE", "IO exception.", e);
        }
        catch (NullPointerException e) {
            Logger2.logErrorWithException("SynoVia SE", "Null exception.", e);
        }
        catch (OutOfMemoryError me) {
            Logger2.logErrorWithException("SynoVia SE", "OutOfMemoryError exception.", me);
        }
        return false;
    }

    /**
     * Reads a .jpr sidecar, where every line starting with rp adds a point. The first field loses
     * its first four characters, so "rp1=4.25,52.5,120,340" gives 4.25 and 52.5 at pixel
     * (120,340). The two numbers go into the DestinationPoint in the order they appear.
     */
    public final boolean loadJprFile(String filePath) {
        String calFilePath = filePath + ".jpr";
        File file = new File(calFilePath);
        if (!file.exists()) {
            return false;
        }
        try {
            InputStream is = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader insr = new BufferedReader(isr, 8192);
            String textLine = null;
            while ((textLine = insr.readLine()) != null) {
                if (textLine.startsWith("rp")) {
                    String[] tokens = textLine.split(",");
                    if (tokens.length > 1) {
                        float lon = Float.parseFloat(tokens[0].trim().substring(4));
                        float lat = Float.parseFloat(tokens[1].trim());
                        int xp = Integer.parseInt(tokens[2].trim());
                        int yp = Integer.parseInt(tokens[3].trim());
                        calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lon, lat)));
                    } 
                }
            }
            is.close();
            if (calibrationPoints.size() >= 2) {
                projector.setControlPoints(calibrationPoints);
            }
            return true;
        }
        catch (IOException e) {
            Logger2.logErrorWithException("SynoVia SE", "IO exception.", e);
        }
        catch (NullPointerException e) {
            Logger2.logErrorWithException("SynoVia SE", "Null exception.", e);
        }
        catch (OutOfMemoryError me) {
            Logger2.logErrorWithException("SynoVia SE", "OutOfMemoryError exception.", me);
        }
        return false;
    }

    /**
     * Reads a .kal sidecar in groups of three lines: Longitude = , Latitude = , then Pixel =
     * POINT(x, y). "Pixel = POINT(120, 340)" gives 120 from the first field and 340 from the
     * second, cut at the closing parenthesis. A Latitude line that does not match leaves latitude
     * at 0, and a file ending inside a group returns false.
     */
    public final boolean loadKalFile(String filePath) {
        String calFilePath = filePath + ".kal";
        File file = new File(calFilePath);
        if (!file.exists()) {
            return false;
        }
        try {
            InputStream is = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader insr = new BufferedReader(isr, 8192);
            String textLine = null;
            while ((textLine = insr.readLine()) != null) {
                int px;
                int py;
                float lon = 0;
                float lat = 0;
                if (textLine.startsWith("Longitude = ")) {
                    lon = Float.parseFloat(textLine.trim().substring(12));
                    textLine = insr.readLine();
                    if (textLine.startsWith("Latitude = ")) {
                        lat = Float.parseFloat(textLine.trim().substring(11));
                    } 
                    textLine = insr.readLine();
                    if (!textLine.startsWith("Pixel = POINT(")) continue;
                    String[] pixels = textLine.trim().substring(14).split(",");
                    px = Integer.parseInt(pixels[0].trim());
                    py = Integer.parseInt(pixels[1].trim().substring(0, pixels[1].trim().indexOf(')')));
                    calibrationPoints.add(new MapPoint(new Point(px, py), new DestinationPoint(lat, lon)));
                    continue;
                } 
            }
            is.close();
            if (calibrationPoints.size() >= 2) {
                projector.setControlPoints(calibrationPoints);
            }
            return true;
        }
        catch (IOException e) {
            Logger2.logErrorWithException("SynoVia SE", "IO exception.", e);
        }
        catch (NullPointerException e) {
            Logger2.logErrorWithException("SynoVia SE", "Null exception.", e);
        }
        catch (OutOfMemoryError me) {
            Logger2.logErrorWithException("SynoVia SE", "OutOfMemoryError exception.", me);
        }
        return false;
    }

    /**
     * Reads the LatLonBox of a .kml sidecar through parseKmlBox, and returns true only when that
     * parse succeeds.
     */
    public final boolean loadKmlFile(String filePath) {
        String kmlFilePath = filePath + ".kml";
        File file = new File(kmlFilePath);
        if (!file.exists()) {
            return false;
        }
        try {
            InputStream is = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader insr = new BufferedReader(isr, 8192);
            if (parseKmlBox(insr)) {
                insr.close();
                is.close();
                return true;
            } 
            insr.close();
            is.close();
        }
        catch (IOException e) {
            Logger2.logErrorWithException("SynoVia SE", "IO exception.", e);
        }
        catch (NullPointerException e) {
            Logger2.logErrorWithException("SynoVia SE", "Null exception.", e);
        }
        catch (OutOfMemoryError me) {
            Logger2.logErrorWithException("SynoVia SE", "OutOfMemoryError exception.", me);
        }
        return false;
    }

    /**
     * Reads top-left and bottom-right coordinates from a .log sidecar. The ypos value goes first
     * into the DestinationPoint and the xpos value second; the top-left maps to pixel (0,0) and
     * the bottom-right to the full image size. Its result is the projector's answer, and false
     * with fewer than two points.
     */
    public final boolean loadLogFile(String filePath) {
        String calFilePath = filePath + ".log";
        File file = new File(calFilePath);
        if (!file.exists()) {
            return false;
        }
        try {
            InputStream is = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader insr = new BufferedReader(isr, 8192);
            String textLine = null;
            while ((textLine = insr.readLine()) != null) {
                if (textLine.startsWith("KoordLTxpos=")) {
                    float minX = Float.parseFloat(textLine.trim().substring(12));
                    textLine = insr.readLine();
                    if (textLine.startsWith("KoordLTypos=")) {
                        float minY = Float.parseFloat(textLine.trim().substring(12));
                        calibrationPoints.add(new MapPoint(new Point(0, 0), new DestinationPoint(minY, minX)));
                    } 
                } 
                if (textLine.startsWith("KoordRBxpos=")) {
                    float maxX = Float.parseFloat(textLine.trim().substring(12));
                    String nextLine = insr.readLine();
                    if (nextLine.startsWith("KoordRBypos=")) {
                        float maxY = Float.parseFloat(nextLine.trim().substring(12));
                        calibrationPoints.add(new MapPoint(new Point(this.chart.getBitmapWidth(), this.chart.getBitmapHeight()), new DestinationPoint(maxY, maxX)));
                    } 
                } 
            }
            is.close();
            if (calibrationPoints.size() >= 2) {
                return projector.setControlPoints(calibrationPoints);
            }
            return false;
        }
        catch (IOException e) {
            Logger2.logErrorWithException("SynoVia SE", "IO exception.", e);
        }
        catch (NullPointerException e) {
            Logger2.logErrorWithException("SynoVia SE", "Null exception.", e);
        }
        catch (OutOfMemoryError me) {
            Logger2.logErrorWithException("SynoVia SE", "OutOfMemoryError exception.", me);
        }
        return false;
    }

    /**
     * Reads calibration points from a .map sidecar of comma-separated Point lines. Only lines
     * whose first field starts with Point0 and whose pixel x field is nonempty count. Degrees and
     * minutes combine as degrees plus minutes over 60, and S or W makes the value negative.
     */
    public final boolean loadMapFile(String filePath) {
        String calFilePath = filePath + ".map";
        File file = new File(calFilePath);
        if (!file.exists()) {
            return false;
        }
        try {
            InputStream is = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader insr = new BufferedReader(isr, 8192);
            String textLine = null;
            while ((textLine = insr.readLine()) != null) {
                String[] tokens = textLine.split(",");
                // "Point01,xy, 120, 340,in, deg, 52, 30.0,N, 4, 15.0,E" gives pixel (120,340) at
                // latitude 52.5 and longitude 4.25; with S and W instead it would give -52.5 and
                // -4.25.
                if (tokens[0].startsWith("Point0") && 
                    (tokens[2].trim().length() > 0)) {
                    int xp = Integer.parseInt(tokens[2].trim());
                    int yp = Integer.parseInt(tokens[3].trim());
                    float latDeg = Float.parseFloat(tokens[6].trim());
                    float latMin = Float.parseFloat(tokens[7].trim());
                    double dLat = latMin;
                    dLat /= 60.0D;
                    float lat = (float) (dLat + latDeg);
                    if (tokens[8].trim().equalsIgnoreCase("S")) {
                        lat *= -1;
                    }
                    float lonDeg = Float.parseFloat(tokens[9].trim());
                    float lonMin = Float.parseFloat(tokens[10].trim());
                    double dLon = lonMin;
                    dLon /= 60.0D;
                    float lon = (float) (dLon + lonDeg);
                    if (tokens[11].trim().equalsIgnoreCase("W")) {
                        lon *= -1;
                    }
                    calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lat, lon)));
                } 
            }
            insr.close();
            if (calibrationPoints.size() >= 2) {
                projector.setControlPoints(calibrationPoints);
            }
            is.close();
            return true;
        }
        catch (IOException e) {
            Logger2.logErrorWithException("SynoVia SE", "IO exception ", e);
            return false;
        }
        catch (NullPointerException e) {
            Logger2.logErrorWithException("SynoVia SE", "Null exception ", e);
            return false;
        }
        catch (NumberFormatException e) {
            Logger2.logErrorWithException("SynoVia SE", "NumberFormat exception ", e);
            return false;
        }
        catch (OutOfMemoryError me) {
            Logger2.logErrorWithException("SynoVia SE", "OutOfMemoryError exception ", me);
            return false;
        } 
    }

    /**
     * Reads latitudeTL, longitudeTL, latitudeBR and longitudeBR from a .pwm sidecar, each from the
     * text after its key. Two corner points are always added, top-left at (0,0) and bottom-right
     * at the image size; a missing key leaves its value at 0.
     */
    public final boolean loadPwmFile(String filePath) {
        String calFilePath = filePath + ".pwm";
        File file = new File(calFilePath);
        if (!file.exists()) {
            return false;
        }
        try {
            InputStream is = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader insr = new BufferedReader(isr, 8192);
            String textLine = null;
            float topLat = 0;
            float topLon = 0;
            float bottomLat = 0;
            float bottomLon = 0;
            while ((textLine = insr.readLine()) != null) {
              if (textLine.startsWith("latitudeTL=")) {
                  topLat = Float.parseFloat(textLine.substring(11).trim());
              } 
              if (textLine.startsWith("longitudeTL=")) {
                  topLon = Float.parseFloat(textLine.substring(12).trim());
              } 
              if (textLine.startsWith("latitudeBR=")) {
                  bottomLat = Float.parseFloat(textLine.substring(11).trim());
              } 
              if (textLine.startsWith("longitudeBR=")) {
                  bottomLon = Float.parseFloat(textLine.substring(12).trim());
              }
            }
            calibrationPoints.add(new MapPoint(new Point(0, 0), new DestinationPoint(topLat, topLon)));
            calibrationPoints.add(new MapPoint(new Point(this.chart.getBitmapWidth(), this.chart.getBitmapHeight()), new DestinationPoint(bottomLat, bottomLon)));
            if (calibrationPoints.size() >= 2) {
                projector.setControlPoints(calibrationPoints);
            }
            is.close();
            return true;
        }
        catch (IOException e) {
            Logger2.logErrorWithException("SynoVia SE", "IO exception.", e);
        }
        catch (NullPointerException e) {
            Logger2.logErrorWithException("SynoVia SE", "Null exception.", e);
        }
        catch (OutOfMemoryError me) {
            Logger2.logErrorWithException("SynoVia SE", "OutOfMemoryError exception.", me);
        }
        return false;
    }

	/**
	 * Reports whether the last load found bounds for the chart.
	 */
	@Override
	public boolean isEnabled() {
		return loaded;
	}

    /**
     * Parses GeoTIFF calibration text, replacing calibrationPoints. Up to three points are read as
     * t<n>x and t<n>y for the pixel, p<n>x for longitude and p<n>y for latitude. A point is added
     * when its p<n>y line arrives, using the latest pixel and longitude values. n= lines are
     * skipped, and cr=, w= and h= set the credit and image size.
     */
    public boolean parseControlPoints(String bsbText) {
        String[] bsbLines = bsbText.split("\n");
        calibrationPoints.clear();
        double lon = 0;
        int xp = 0;
        int yp = 0;
        for (int i = 0; i < bsbLines.length; i++) {
            if (!bsbLines[i].startsWith("n=")) {
	            if (bsbLines[i].startsWith("cr=")) {
	                copyright = bsbLines[i].substring(3);
	            } else if (bsbLines[i].startsWith("w=")) {
		            imageWidth = Integer.parseInt(bsbLines[i].substring(2).trim());
	            } else if (bsbLines[i].startsWith("h=")) {
	                imageHeight = Integer.parseInt(bsbLines[i].substring(2).trim());
	            } else if (bsbLines[i].startsWith("t1x=")) {
	                xp = Integer.parseInt(bsbLines[i].substring(4).trim());
	            } else if (bsbLines[i].startsWith("t1y=")) {
	                yp = Integer.parseInt(bsbLines[i].substring(4).trim());
	            } else if (bsbLines[i].startsWith("p1x=")) {
	                lon = Float.parseFloat(bsbLines[i].substring(4).trim());
	            } else if (bsbLines[i].startsWith("p1y=")) {
	                double lat = Float.parseFloat(bsbLines[i].substring(4).trim());
	                calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lat, lon)));
	            } else if (bsbLines[i].startsWith("t2x=")) {
	                xp = Integer.parseInt(bsbLines[i].substring(4).trim());
	            } else if (bsbLines[i].startsWith("t2y=")) {
	                yp = Integer.parseInt(bsbLines[i].substring(4).trim());
	            } else if (bsbLines[i].startsWith("p2x=")) {
	                lon = Float.parseFloat(bsbLines[i].substring(4).trim());
	            } else if (bsbLines[i].startsWith("p2y=")) {
	                double lat = Float.parseFloat(bsbLines[i].substring(4).trim());
	                calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lat, lon)));
	            } else if (bsbLines[i].startsWith("t3x=")) {
	                xp = Integer.parseInt(bsbLines[i].substring(4).trim());
	            } else if (bsbLines[i].startsWith("t3y=")) {
	                yp = Integer.parseInt(bsbLines[i].substring(4).trim());
	            } else if (bsbLines[i].startsWith("p3x=")) {
	                lon = Float.parseFloat(bsbLines[i].substring(4).trim());
	            } else if (bsbLines[i].startsWith("p3y=")) {
	                double lat = Float.parseFloat(bsbLines[i].substring(4).trim());
	                calibrationPoints.add(new MapPoint(new Point(xp, yp), new DestinationPoint(lat, lon)));
	            } 
            } 
        } 
        if (calibrationPoints.size() >= 2) {
            return projector.setControlPoints(calibrationPoints);
        }
        return false;
    }

	/**
	 * Midpoint of the projector's minLon and maxLon in integer arithmetic: 5000000 and 3000000
	 * give 4000000.
	 */
	@Override
	public int getZoomOffset() {
        final ProjectionView canvasView = projector;
        int startX = canvasView.maxLon;
        startX -= (canvasView.maxLon - canvasView.minLon) / 2;
        return startX;
	}

    /**
     * Scans a KML stream for the LatLonBox values north, south, east, west and rotation, stops at
     * </LatLonBox>, then adds the box corners. Each value is the text between the tag and the next
     * '<', so "<north>52.5</north>" gives 52.5. A missing tag leaves 0. It returns false when a
     * value fails to parse or reading fails.
     */
    public final boolean parseKmlBox(BufferedReader insr) {
        String textLine = null;
        try {
            float latN = 0;
            float latW = 0;
            float latE = 0;
            float latS = 0;
            float srollAng = 0;
            while ((textLine = insr.readLine()) != null) {
		        // Each line is split on commas, and only its first field is examined.
		        String[] kmlTuple = textLine.split(",");
                if (kmlTuple[0].trim().startsWith("<north>")) {
                  kmlTuple[0] = kmlTuple[0].trim().substring(7);
                  latN = Float.parseFloat(kmlTuple[0].substring(0, kmlTuple[0].indexOf('<')));
                  continue;
                } 
                if (kmlTuple[0].trim().startsWith("<south>")) {
                  kmlTuple[0] = kmlTuple[0].trim().substring(7);
                  latS = Float.parseFloat(kmlTuple[0].substring(0, kmlTuple[0].indexOf('<')));
                  continue;
                } 
                if (kmlTuple[0].trim().startsWith("<east>")) {
                  kmlTuple[0] = kmlTuple[0].trim().substring(6);
                  latE = Float.parseFloat(kmlTuple[0].substring(0, kmlTuple[0].indexOf('<')));
                  continue;
                } 
                if (kmlTuple[0].trim().startsWith("<west>")) {
                  kmlTuple[0] = kmlTuple[0].trim().substring(6);
                  latW = Float.parseFloat(kmlTuple[0].substring(0, kmlTuple[0].indexOf('<')));
                  continue;
                } 
                if (kmlTuple[0].trim().startsWith("<rotation>")) {
                  kmlTuple[0] = kmlTuple[0].trim().substring(10);
                  srollAng = Float.parseFloat(kmlTuple[0].substring(0, kmlTuple[0].indexOf('<')));
                  continue;
                } 
                if (kmlTuple[0].trim().startsWith("</LatLonBox>")) {
                  break;
                }
            }
            addKmlCorners(latS, latN, latE, latW, srollAng);
            if (calibrationPoints.size() >= 2) {
                projector.setControlPoints(calibrationPoints);
            }
            return true;
        }
        catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        } 
        return false;
    }

	/**
	 * Midpoint of the projector's minLat and maxLat, computed the same way as getZoomOffset.
	 */
	@Override
	public int getLayerIndex() {
        return (projector.maxLat - projector.minLat) / 2 + projector.minLat;
	}

    /**
     * Runs the same scan as parseKmlBox on text already read, such as doc.kml from a KMZ archive.
     * It returns false in every case, even after adding corners; the callers in this class ignore
     * the result and compute bounds from the points.
     */
    public final boolean parseKmlBoxText(String kmlText) {
        if (kmlText == null) return false;
        String[] kmlLines = kmlText.split("\n");
        float latN = 0;
        float latW = 0;
        float latE = 0;
        float latS = 0;
        float srollAng = 0;
        for (int i = 0; i < kmlLines.length; i++) {
            String[] kmlTuple = kmlLines[i].split(",");
            if (kmlTuple[0].trim().startsWith("<north>")) {
              kmlTuple[0] = kmlTuple[0].trim().substring(7);
              latN = Float.parseFloat(kmlTuple[0].substring(0, kmlTuple[0].indexOf('<')));
              continue;
            } 
            if (kmlTuple[0].trim().startsWith("<south>")) {
              kmlTuple[0] = kmlTuple[0].trim().substring(7);
              latS = Float.parseFloat(kmlTuple[0].substring(0, kmlTuple[0].indexOf('<')));
              continue;
            } 
            if (kmlTuple[0].trim().startsWith("<east>")) {
              kmlTuple[0] = kmlTuple[0].trim().substring(6);
              latE = Float.parseFloat(kmlTuple[0].substring(0, kmlTuple[0].indexOf('<')));
              continue;
            } 
            if (kmlTuple[0].trim().startsWith("<west>")) {
              kmlTuple[0] = kmlTuple[0].trim().substring(6);
              latW = Float.parseFloat(kmlTuple[0].substring(0, kmlTuple[0].indexOf('<')));
              continue;
            } 
            if (kmlTuple[0].trim().startsWith("<rotation>")) {
              kmlTuple[0] = kmlTuple[0].trim().substring(10);
              srollAng = Float.parseFloat(kmlTuple[0].substring(0, kmlTuple[0].indexOf('<')));
              continue;
            } 
            if (kmlTuple[0].trim().startsWith("</LatLonBox>")) {
              break;
            }
        }
        addKmlCorners(latS, latN, latE, latW, srollAng);
        if (calibrationPoints.size() >= 2) {
            projector.setControlPoints(calibrationPoints);
        }
        return false;
    }

    /**
     * Turns a LatLonBox into calibration points. Without rotation, the north-west corner maps to
     * pixel (0,0) and the south-east corner to the full image size. With rotation, the top-left,
     * bottom-right and bottom-left corners are each projected around the box center with
     * TileMath.projectPoint, have their y reduced by the rotation, and are projected back with
     * inversePoint, giving three points.
     */
    private void addKmlCorners(float latS, float latN, float latE, float latW, float srollAng) {
      if (srollAng == 0.0D) {
          calibrationPoints.add(new MapPoint(new Point(0, 0), new DestinationPoint(latN, latW)));
          calibrationPoints.add(new MapPoint(new Point(chart.getBitmapWidth(), chart.getBitmapHeight()), new DestinationPoint(latS, latE)));
      } else {
          // rotate the box corners around its center
          PointF cCenter = new PointF(0.0F, 0.0F);
          // Box center: the mean of north and south and the mean of the two longitude bounds, so
          // 52 and 53 give 52.5.
          float routeW = (latN + latS) / 2.0F;
          double cRouteCtr = (latW + latE) / 2.0F;
          PointF cTopLeft = TileMath.projectPoint(routeW, cRouteCtr, latN, latW, cCenter);
          float x = cTopLeft.x;
          float y = cTopLeft.y;
          PointF cTopLeftB = TileMath.inversePoint(routeW, cRouteCtr, y - srollAng, x, cTopLeft);
          float longitude = cTopLeftB.x;
          float latitude = cTopLeftB.y;
          calibrationPoints.add(new MapPoint(new Point(0, 0), new DestinationPoint(latitude, longitude)));
          PointF cBottomRight = TileMath.projectPoint(routeW, cRouteCtr, latS, latE, cTopLeftB);
          x = cBottomRight.x;
          y = cBottomRight.y;
          PointF cBottomRightB = TileMath.inversePoint(routeW, cRouteCtr, y - srollAng, x, cBottomRight);
          longitude = cBottomRightB.x;
          latitude = cBottomRightB.y;
          calibrationPoints.add(new MapPoint(new Point(chart.getBitmapWidth(), chart.getBitmapHeight()), new DestinationPoint(latitude, longitude)));
          cCenter = TileMath.projectPoint(routeW, cRouteCtr, latS, latW, cBottomRightB);
          x = cCenter.x;
          y = cCenter.y;
          PointF cBL = TileMath.inversePoint(routeW, cRouteCtr, y - srollAng, x, cCenter);
          longitude = cBL.x;
          latitude = cBL.y;
          calibrationPoints.add(new MapPoint(new Point(0, chart.getBitmapHeight()), new DestinationPoint(latitude, longitude)));
      } 
    }

	@Override
	public String getName2() {
		return copyright;
	}

    /**
     * Parses MPH header text into image size, tile size, tile grid and three corner points: p1 at
     * pixel (0,0), p2 at (imageWidth-1, imageHeight-1) and p3 at (imageWidth-1, 0). Each point is
     * added when its p<n>y line arrives, with the latest p<n>x value as its longitude. w= and h=
     * must come before p2y and p3y, and tx= before ty=.
     */
    public final boolean parseMprHeader(String bsbText) {
        String[] bsbLines = bsbText.split("\n");
        float latD = 0;
        for (int i = 0; i < bsbLines.length; i++) {
          if (bsbLines[i].startsWith("n=")) {
              chartName = bsbLines[i].substring(2);
          } else if (bsbLines[i].startsWith("w=")) {
              imageWidth = Integer.parseInt(bsbLines[i].substring(2).trim());
          } else if (bsbLines[i].startsWith("h=")) {
              imageHeight = Integer.parseInt(bsbLines[i].substring(2).trim());
          } else if (bsbLines[i].startsWith("tw=")) {
              tileWidth = Integer.parseInt(bsbLines[i].substring(3).trim());
          } else if (bsbLines[i].startsWith("th=")) {
              tileHeight = Integer.parseInt(bsbLines[i].substring(3).trim());
          } else if (bsbLines[i].startsWith("tx=")) {
              tileCols = Integer.parseInt(bsbLines[i].substring(3).trim());
          } else if (bsbLines[i].startsWith("ty=")) {
              tileRows = Integer.parseInt(bsbLines[i].substring(3).trim());
              // tileRect is created on first use and set to the whole grid once ty= is read.
              if (tileRect == null) {
                  tileRect = new Rect();
              }
              tileRect.set(0, 0, tileCols, tileRows);
          } else if (bsbLines[i].startsWith("p1x=")) {
              latD = Float.parseFloat(bsbLines[i].substring(4).trim());
          } else if (bsbLines[i].startsWith("p1y=")) {
              float lat = Float.parseFloat(bsbLines[i].substring(4).trim());
              calibrationPoints.add(new MapPoint(new Point(0, 0), new DestinationPoint(lat, latD)));
          } else if (bsbLines[i].startsWith("p2x=")) {
              latD = Float.parseFloat(bsbLines[i].substring(4).trim());
          } else if (bsbLines[i].startsWith("p2y=")) {
              float lat = Float.parseFloat(bsbLines[i].substring(4).trim());
              calibrationPoints.add(new MapPoint(new Point(this.imageWidth - 1, this.imageHeight - 1), new DestinationPoint(lat, latD)));
          } else if (bsbLines[i].startsWith("p3x=")) {
              latD = Float.parseFloat(bsbLines[i].substring(4).trim());
          } else if (bsbLines[i].startsWith("p3y=")) {
              float lat = Float.parseFloat(bsbLines[i].substring(4).trim());
              calibrationPoints.add(new MapPoint(new Point(this.imageWidth - 1, 0), new DestinationPoint(lat, latD)));
          } 
        } 
        // Exactly three points are required. calibrationPoints is not cleared first, so points
        // left by an earlier loader change the count and the header is rejected.
        if (calibrationPoints.size() == 3) {
            projector.setControlPoints(calibrationPoints);
            return true;
        } 
        return false;
    }

	@Override
	public String getDescription() {
		return depthUnit;
	}

	@Override
	public long getSize() {
		return lastModified;
	}

	@Override
	public String getTitle() {
		return filePath;
	}

	@Override
	public int getPadding() {
		return imageHeight;
	}

	@Override
	public GeoPoint getCurrentPosition() {
		return new GeoPoint(centerLatE6, centerLonE6);
	}

	public int getCenterLatE6() {
		return centerLatE6;
	}

	public int getCenterLonE6() {
		return centerLonE6;
	}

	@Override
	public int getZoomLevel() {
		return zoomLevel;
	}

	@Override
	public String getUrl() {
		return chartName;
	}

	/**
	 * The projector's bounds serve as the layer's start and offset values: getStartX and getStartY
	 * return maxLon and maxLat, and getOffsetX and getOffsetY return minLon and minLat.
	 */
	@Override
	public int getStartX() {
		return projector.maxLon;
	}

	@Override
	public int getStartY() {
		return projector.maxLat;
	}

	@Override
	public int getTileCount() {
		return 1;
	}

	@Override
	public int getOffsetX() {
		return projector.minLon;
	}

	@Override
	public int getOffsetY() {
		return projector.minLat;
	}

	@Override
	public int getStep() {
		return 1;
	}

	@Override
	public int getFlags() {
		return calibrationPoints.size();
	}

	/**
	 * Exposes the projector itself, so callers share its state with this layer.
	 */
	@Override
	public Projection getCanvasLayer() {
		return projector;
	}

    /**
     * Receives decoder messages for the open chart. what 2 is passed on to the outer handler as a
     * new what 2 message, what 0 and 1000 carry a finished CachedBitmap, and every other code is
     * ignored. A finished tile is cached only while its cell is still in pendingTiles, so tiles
     * requested before containsFile or load cleared the set are discarded.
     */
    private class TileHandler extends Handler {
        private TileHandler() {}

        @Override
		public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 2:
                    Message message = new Message();
                    message.what = 2;
                    // handleMessage is called directly, so the outer handler runs at once on this
                    // handler's thread instead of through its message queue.
                    handler.handleMessage(message);
                    return;
                case 0:
                case 1000:
                    break;
                default:
                    return;
            }
            // The tile object itself is the lock for the pending check, the removal and the
            // caching.
            synchronized (msg.obj) {
	            Point tile = new Point(((CachedBitmap)msg.obj).x, ((CachedBitmap)msg.obj).y);
	            if (pendingTiles.contains(((CachedBitmap)msg.obj).point)) {
	                pendingTiles.remove(((CachedBitmap)msg.obj).point);
	                CachedBitmap cb = (CachedBitmap)msg.obj;
	                synchronized (tileCache) {
	                    // The tile is keyed by its own zoom, x and y, so the drawTiles lookup with
	                    // zoom 0 and the same cell finds it on the next frame.
	                    tileCache.cache.put(new BitmapCache.CacheKey(cb.zoom, cb.x, cb.y), cb);
	                }
	                // The outer handler learns which cell arrived from arg1 (column) and arg2
	                // (row), with what 1000.
	                Message message = new Message();
	                message.what = 1000;
	                message.arg1 = tile.x;
	                message.arg2 = tile.y;
	                handler.handleMessage(message);
	            } 
            }
        }
    }
}
