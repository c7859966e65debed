/*
 * Draws a chart layer either as an image chart or as tiled child maps, picking the mode in
 * containsFile from the map currently chosen in MapManager. For image charts, setBounds sizes an
 * offscreen RGB_565 bitmap. moveTo turns the centre into chart pixels, swaps in the DirectMap
 * whose child area contains the centre, and collects up to three neighbouring charts when the view
 * runs past that chart's edge. drawTiles then renders the chart window and neighbour strips into
 * the bitmap and draws it onto the target canvas, shifted by the pan offset. For tiled maps,
 * mbtiles child sets are opened into TileLayer caches that getTileBitmap and getTileInfo search by
 * tile position, and load releases the bitmap, charts and caches.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.dock.MapLayer;
import app.files.Logger2;
import app.geo.GeoBounds;
import app.geo.GeoPoint;
import app.map2.TileLayer;
import app.tiles.Tile;
import app.tiles.TileSource;
import app.track.MapManager;
import app.track.RouteArea;

import de.dortetia.synovia.map.direct.DirectMap;

import geo.projection.MapProjection;
import geo.projection.Projection;
import geo.projection.ProjectionView;

import map.bitmap.CachedBitmap;

import mbtiles.MbTilesHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TileMapView extends MapLayer {

    public Context context;
    public String title;
    public String mapId;
    public String attribution;
    public String label = "";
    public Projection renderer;
    public int sourceType;
    public int viewWidth;
    public int viewHeight;
    public int offsetX = 0;    // latE6
    public int offsetY = 0;    // lonE6
    public int zoom = 13;
    public int pixelWidth = 0;
    public int pixelHeight = 0;
    /**
     * Pan offset in screen pixels, set by setCenter. While it is non-zero, drawTiles does not
     * re-render and only shifts the existing offscreen bitmap by it.
     */
    public int panX;
    public int panY;
    /**
     * Centre passed to the last moveTo that did work. An equal centre skips the whole update
     * unless ProjectionView.needsRedraw is set.
     */
    public int lastX;
    public int lastY;
    /**
     * View size at the last bitmap allocation in setBounds, compared there to detect a resize.
     */
    public int lastHeight;
    public int lastWidth;
    /**
     * Renderer scale copied in moveTo and overwritten by setAlpha. Above 1, drawTiles enlarges the
     * target canvas; below 1, it multiplies destination rectangles and the pan offset by it.
     */
    public float scale;
    public Handler handler;
    /**
     * In tiled mode these hold the map's minimum and maximum zoom, which getStep and getTileCount
     * report back.
     */
    public int gridCols;
    public int gridRows;
    public final Paint paint = new Paint();
    /**
     * Pixel size of the current DirectMap chart, with its origin at 0,0. It stays null until
     * moveTo first finds a child area containing the centre, and moveTo returns early while it is
     * null.
     */
    public Rect extent;
    public ArrayList<RouteArea> mapSets = new ArrayList<>();
    /**
     * One TileLayer per child set name. It is built only in tiled mode and only for mbtiles
     * sources.
     */
    public Map<String, TileLayer> tileCaches;

    /**
     * Offscreen image that drawTiles renders chart regions into through canvas, before drawing it
     * onto the screen canvas.
     */
    public Bitmap bitmap;
    public Canvas canvas;

    /**
     * Given to each DirectMap that moveTo creates, and relays its messages to the handler passed
     * to the constructor. It calls handleMessage directly, so the relay runs on the delivering
     * thread instead of being queued.
     */
    public class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                case 1000:
                    // A finished bitmap whose point is still in pendingTiles is removed and
                    // reported as what 1000, with its x,y in arg1/arg2. A point that is not
                    // pending is dropped, so a repeated completion is forwarded only once.
                    synchronized(message.obj){
                        Point point = new Point(((CachedBitmap)message.obj).x,((CachedBitmap)message.obj).y);
                        if (pendingTiles.contains(((CachedBitmap)message.obj).point)) {
                            pendingTiles.remove(((CachedBitmap)message.obj).point);
                            Message forward = new Message();	// fwd
                            forward.what = 1000;
                            forward.arg1 = point.x;
                            forward.arg2 = point.y;
                            TileMapView.this.handler.handleMessage(forward);
                        }
                        break;
                    }
                // What 2 is forwarded without a payload.
                case 2:
                    Message forward = new Message();	// fwd
                    forward.what = 2;
                    handler.handleMessage(forward);
                    break;
            }
        }
    }

    /**
     * Cleared by load and by containsFile.
     */
    public HashSet<Point> pendingTiles = new HashSet<>();

    public Rect viewRect;
    public RectF viewRectF;
    public Rect srcRect;
    public RectF destRect;
    /**
     * Chart for the child area containing the centre. moveTo replaces it when the centre enters a
     * set with a different source file.
     */
    public DirectMap directMap;
    /**
     * Charts drawn beside directMap when the view crosses its edge. Each moveTo that does work
     * rebuilds this list, capped at three.
     */
    public ArrayList<DirectMap> neighborMaps;
    /**
     * Reused destination rectangle for each neighbour in drawTiles.
     */
    public RectF neighborRect = new RectF();


    /**
     * Image-chart constructor with a ProjectionView renderer and no map loaded. setBounds (or
     * containsFile) must supply a bitmap, and moveTo a directMap, before drawTiles draws anything.
     */
    public TileMapView(Context context, int sourceType, Handler handler){
        super();
        this.title = "None";
        this.mapId = "None";
        this.sourceType = sourceType;
        this.handler = handler;
        this.renderer = new ProjectionView();

        this.context = context;
        panX = panY = lastX = lastY = lastHeight = lastWidth = 0;
        attribution = "";
        scale = 1.0f;
        gridCols = gridRows = 1;
        this.srcRect = new Rect();
        this.viewRect = new Rect();
        this.viewRectF = new RectF();
        this.destRect = new RectF();
        this.paint.setAntiAlias(true);
        this.neighborMaps = new ArrayList<>();
    }

    /**
     * Tile constructor: loads source at once through containsFile. The renderer is not a
     * ProjectionView, so containsFile takes the tiled branch whenever the map's min and max zoom
     * differ. The rectangles and paint setup from the other constructor are not made here.
     */
    public TileMapView(String source, int type, Handler handler){
        super();
        this.mapId = source;
        this.sourceType = type;
        this.handler = handler;
        this.renderer = new MapProjection(18);
        ((MapProjection)this.renderer).mercator = false;
        this.context = null;
        containsFile(source);
    }

    @Override
    public double getExtent() {
        // Metres per pixel of the current renderer, which moveTo may have switched to a DirectMap
        // projector.
        return renderer.getMetersPerPixel();
    }
    @Override
    public void setViewport(GeoPoint center) {
        moveTo (center.latitudeE6, center.longitudeE6);
    }

    @Override
    public float getDensity() {
        // Fixed factor. drawTiles divides the view size by the same 1.3 when centring on canvases
        // other than a plain android.graphics.Canvas.
        return 1.3f;
    }

    @Override
    public void setBounds(int maxWidth, int maxHeight) {
        this.viewWidth = maxWidth;
        this.viewHeight = maxHeight;
        // A zero size keeps the old bitmap and renderer size.
        if ((viewWidth==0) || (viewHeight==0)) return;
        // The bitmap is reallocated when width or height differs from the last size.
        if ((viewWidth!=lastWidth) || (viewHeight!=lastHeight)) {
            lastWidth = viewWidth;
            lastHeight = viewHeight;
            this.renderer.setSize(viewWidth, viewHeight);
            if (renderer instanceof ProjectionView) {
                // A new bitmap is allocated only while the renderer scale is exactly 1.0. At other
                // scales the previous bitmap is kept, or bitmap stays null if none existed.
                boolean b = !(renderer.getScale()==1.0);
                if (!b) {
                    bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
                    this.viewRectF.set(0,0,viewWidth,viewHeight);
                    canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.LTGRAY);
                }
                this.viewRect.set(0,0,viewWidth,viewHeight);
            }
        }
        // With no pan in progress, a fresh canvas cleared to light grey is attached, so the next
        // drawTiles starts blank. During a pan the contents are kept so they can be shifted.
        if (renderer instanceof ProjectionView) {
            if (this.panX == 0 && this.panY == 0 && bitmap != null) {
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.LTGRAY);
            }
        }
    }

    @Override
    public void setSource(String source) {
        this.title = source;
    }

    @Override
    public void setListener(TileSource listener) {
    }

    @Override
    public void setViewSize(int pX, int pY) {
        // Treats the pair as a new latE6/lonE6 centre, exactly like moveTo.
        moveTo (pX, pY);
    }

    @Override
    public void setCenter(int ptX, int ptY) {
        // Only records the pan and hands it to directMap; nothing is re-rendered until drawTiles
        // runs with the pan back at zero.
        this.panX = ptX;
        this.panY = ptY;
        if (directMap!=null) {
            directMap.offsetX = ptX;
            directMap.offsetY = ptY;
        }
    }

    /**
     * Recentres on a latE6/lonE6 pair. Other renderers only store the offsets. A ProjectionView
     * renderer selects the DirectMap for the child area under the centre. If the view reaches past
     * that chart's edge, it then builds neighbour charts with source and destination rectangles
     * for drawTiles.
     */
    public void moveTo(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        if (this.renderer instanceof ProjectionView) {
            // Does nothing when the centre is unchanged, unless a redraw was flagged globally on
            // ProjectionView; the flag is reset here.
            if (lastX != offsetX || lastY != offsetY || ProjectionView.needsRedraw) {
                lastX = offsetX;
                lastY = offsetY;
                ProjectionView.needsRedraw = false;
                scale = this.renderer.getScale();
                this.renderer.setCenterAndZoom(offsetX, offsetY, zoom);
                if (directMap != null) {
                    directMap.centerLatE6 = offsetX;
                    directMap.centerLonE6 = offsetY;
                    directMap.projector.setCenterAndZoom(directMap.centerLatE6,directMap.centerLonE6,directMap.zoomLevel);
                }
                int x = this.offsetX;
                int y = this.offsetY;
                // Takes the first child area whose filter contains the centre. The loop stops
                // there even when that set is already loaded.
                for (RouteArea set : mapSets) {
                    Rect bounds = new Rect(set.minLon, set.minLat, set.maxLon, set.maxLat);
                    if (set.filter.contains(x, y)) {
                        // A chart is rebuilt only when the containing set's source differs from
                        // the loaded file. load is called on the old chart before it is replaced.
                        if ((directMap == null) || (!set.source.equals(directMap.filePath))) {
                            if (directMap!=null) directMap.load();
                            directMap = new DirectMap(context, 0, new MessageHandler());
                            // From here on, the renderer is the chart's projector, and it carries
                            // over the scale saved above.
                            renderer = directMap.projector;
                            renderer.setScale(scale);
                            directMap.setBounds(viewWidth, viewHeight);
                            renderer.setViewport(viewWidth,viewHeight,0, 1,1);
                            directMap.getSampleSize(zoom);
                            directMap.setCenter(this.offsetX,offsetY);
                            directMap.chartName = MapManager.currentName();
                            if (!directMap.containsFile(set.source)) {
                                Logger2.logError("MapSet","no set file");
                            }
                            // Chart size in its own pixels; the view window is tested against it
                            // below.
                            this.extent = new Rect(0,0,renderer.getWidth(),renderer.getHeight());
                        }
                        break;
                    }
                }
                if (extent == null) return;
                // pos is the centre in chart pixels, and bounds becomes the view's window in chart
                // pixels. Example: an 800x600 view centred at chart pixel (1000,700) gives xx -600
                // and yy -400, so bounds is (600,400)-(1400,1000).
                Point pos = ((ProjectionView)renderer).latLonToFixed(offsetX, offsetY, null);
                int xx = viewWidth / 2 - pos.x;
                int yy = viewHeight / 2 - pos.y;
                Rect bounds = new Rect(viewRect);
                bounds.offsetTo(-1 * xx, -1 * yy);
                boolean containsView = extent.contains(bounds);
                Rect inner = new Rect(bounds);
                Rect outer = new Rect();
                inner.intersect(this.extent);
                boolean intersects = Rect.intersects(extent, bounds);
                Rect offsetRect = new Rect(
                        bounds.left < 0 ? extent.left-this.extent.width() : this.extent.left,
                        bounds.top < 0 ? extent.top - this.extent.height() : this.extent.top,
                        bounds.right > this.extent.width() ? extent.right + this.extent.width() : this.extent.right,
                        bounds.bottom > this.extent.height() ? extent.bottom + this.extent.height() : this.extent.bottom);

                Rect mapRect = new Rect();

                // Old neighbours are released before the early returns, so a view lying wholly
                // inside the chart ends up with none.
                for (DirectMap d : this.neighborMaps) d.load();
                this.neighborMaps.clear();
                if (this.directMap == null) return;
                // Neighbours are searched only when the window leaves the chart's extent.
                if (containsView) return;
                for (RouteArea childMap : this.mapSets) {

                    // size of one pixel of the child map, whose row holds its longitudes in minLat/maxLat
                    double widthMeters = (childMap.maxLat - childMap.minLat) / childMap.tileCount;
                    // Per-pixel size along latitude for this child map. innerRect below spans the
                    // view's pixel count times these sizes around the centre.
                    double heightMeters = (childMap.maxLon - childMap.minLon) / childMap.selected;

                    Rect rect = new Rect(
                            (int) ((double) offsetY - (double) viewWidth * widthMeters / 2.0),
                            (int) ((double) offsetX - (double) viewHeight * heightMeters / 2.0),
                            (int) ((double) offsetY + (double) viewWidth * widthMeters / 2.0),
                            (int) ((double) offsetX + (double) viewHeight * heightMeters / 2.0));
                    // area covered by the current view
                    Rect innerRect = new Rect(
                            (int) ((double) offsetY - (double) viewWidth * widthMeters / 2.0),
                            (int) ((double) offsetX - (double) viewHeight * heightMeters / 2.0),
                            (int) ((double) offsetY + (double) viewWidth * widthMeters / 2.0),
                            (int) ((double) offsetX + (double) viewHeight * heightMeters / 2.0)
                    );

                    Rect outerRect = new Rect(childMap.minLon, childMap.minLat, childMap.maxLon, childMap.maxLat);

                    // if its on the same layer then skip

                    if (childMap.name.equals(directMap.chartName))
                        continue;

                    // is it outside or in the current view
                    if ((childMap.filter.west < innerRect.right) &&
                            (childMap.filter.east > innerRect.left) &&
                            (childMap.filter.north > innerRect.top) &&
                            (childMap.filter.south < innerRect.bottom)) {

                        // The neighbour gets no handler and is kept only if its file opens. The
                        // three-neighbour limit is checked for every overlapping set, whether or
                        // not its file opened.
                        DirectMap nextMapSet = new DirectMap(context, 0, null);
                        if (nextMapSet.containsFile(childMap.source)) {

                            // which of 8 directions is the next set in ?

                            int lat0 = this.directMap.getLayerIndex();         // centre lat & lon of the current map,
                            int lon0 = this.directMap.getZoomOffset();         // which the neighbour's slot is beside
                            int lat1 = childMap.visibleCount;     // lat centre of next map
                            int lon1 = childMap.count;

                            // E6 degrees are converted to radians for the initial great-circle
                            // bearing from the current chart's centre to the neighbour's centre.
                            double startLatitude = Math.toRadians(lat0 / 1E6);
                            double startLongitude = Math.toRadians(lon0 / 1E6);
                            double endLatitude = Math.toRadians(lat1 / 1E6);
                            double endLongitude = Math.toRadians(lon1 / 1E6);

                            // Calculate the bearing
                            double bearing = Math.toDegrees(Math.atan2(
                                    Math.sin(endLongitude - startLongitude) * Math.cos(endLatitude),
                                    Math.cos(startLatitude) * Math.sin(endLatitude) -
                                            Math.sin(startLatitude) * Math.cos(endLatitude) * Math.cos(endLongitude - startLongitude)));

                            // Normalize the bearing to be between 0 and 360
                            bearing = (bearing + 360) % 360;

                            // Divide the bearing by 45 and add 0.5 for the center of the segment
                            int segment = (int) ((bearing + 22.5) / 45);    // 0..8, 0 and 8 are North

                            lat0=this.directMap.getCenterLatE6();        // centre lat & lon centre of view
                            lon0=this.directMap.getCenterLonE6();

                            Rect src = new Rect();
                            Rect dest = new Rect();

                            // Example: a bearing of 350 gives (350+22.5)/45 = 8.27, segment 8,
                            // north; a bearing of 100 gives 2.72, segment 2, east. Each helper
                            // clips bounds to the slot one extent away in that direction.
                            switch (segment) {
                                case 0: case 8: {   // N
                                    neighbourAbove(src, dest, bounds, extent);
                                    break;
                                }
                                case 1: {           // NE
                                    neighbourAboveRight(src, dest, bounds, extent);
                                    break;
                                }
                                case 2: {           // E
                                    neighbourRight(src, dest, bounds, extent);
                                    break;
                                }
                                case 3: {           // SE
                                    neighbourBelowRight(src, dest, bounds, extent);
                                    break;
                                }
                                case 4: {           // S
                                    neighbourBelow(src, dest, bounds, extent);
                                    break;
                                }
                                case 5: {           // SW
                                    neighbourBelowLeft(src, dest, bounds, extent);
                                    break;
                                }
                                case 6: {           // W
                                    neighbourLeft(src, dest, bounds, extent);
                                    break;
                                }
                                case 7: {           // NW
                                    neighbourAboveLeft(src, dest, bounds, extent);
                                    break;
                                }
                            }

                            // src is in the neighbour's own pixels and dest in the current chart's
                            // pixels; drawTiles shifts dest to the screen the same way as the main
                            // chart.
                            nextMapSet.srcRect.set(src);
                            nextMapSet.dstRect.set(dest);
                            this.neighborMaps.add(nextMapSet);
                        }
                        if (this.neighborMaps.size() == 3) break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Draws only for ProjectionView renderers, and only when both bitmap and directMap are set.
     * With no pan, it re-renders the chart window and neighbour regions into the offscreen bitmap.
     * It then draws that bitmap onto the given canvas at the pan offset, so a pan shifts the last
     * image without rendering again.
     */
    @Override
    public void drawTiles(Canvas canvas) {
        if (this.renderer instanceof ProjectionView) {
            long time = System.currentTimeMillis();
            int w = this.viewWidth;
            int h = this.viewHeight;
            float stretch = this.renderer.getStretch();
            float scale = this.scale;
            canvas.save();
            // Scales above 1 enlarge everything drawn on the target canvas until the restore
            // below.
            if (scale>1.0f) canvas.scale(scale,scale);
            Point pos = ((ProjectionView)this.renderer).latLonToFixed(offsetX, offsetY, null);
            // x0,y0 put the chart centre at the view centre measured in 1.3-density units. On a
            // plain android.graphics.Canvas they fall back to w/2 and h/2, which makes x0 equal
            // mx, so the extra offset applied below is zero.
            int x0 = (int)(w/1.3f/2f)-pos.x+this.panX;
            int y0 = (int)(h/1.3f/2f)-pos.y+this.panY;
            if (canvas.getClass().getName().equals("android.graphics.Canvas")) {
                x0 = (w/2)-pos.x+this.panX;
                y0 = (h/2)-pos.y+this.panY;
            }
            if ((bitmap!=null) && (this.directMap!=null)) {
                // mx,my turn chart pixels into view pixels; they are the negation of the window
                // origin that moveTo computes.
                int mx = (w / 2) - pos.x + this.panX;
                int my = (h / 2) - pos.y + this.panY;
                if (this.panX == 0 && this.panY == 0) {
                    this.srcRect.set(viewRect);
                    // srcRect becomes the visible window in chart pixels, clipped to the chart. If
                    // it misses the chart, nothing is rendered and the bitmap keeps its old
                    // contents.
                    this.srcRect.offsetTo(-1*mx, -1*my);
                    if (this.srcRect.intersect(this.extent)) {

                        this.destRect.set(this.srcRect);
                        this.destRect.offset((float)mx,(float)my);
                        // Below scale 1 the destination coordinates are multiplied by scale. For
                        // example, scale 0.5 turns (0,0)-(800,600) into (0,0)-(400,300), so the
                        // chart shrinks toward the top-left corner.
                        if (scale<1.0f) {
                            this.destRect.offset((float)(x0-mx),(float)(y0-my));
                            this.destRect.left *= scale;
                            this.destRect.top *= scale;
                            this.destRect.right *= scale;
                            this.destRect.bottom *= scale;
                            // this.canvas is the offscreen canvas on bitmap, not the method's
                            // canvas parameter.
                            this.canvas.drawBitmap(directMap.getBitmapRegion(this.srcRect,scale),null,this.destRect,paint);
                            // draw the neighbour maps
                            for (DirectMap d : this.neighborMaps) {
                                this.neighborRect.set(d.dstRect);
                                this.neighborRect.offset((float) mx, (float) my);
                                this.neighborRect.offset((float) (x0 - mx), (float) (y0 - my));
                                this.neighborRect.left *= scale;
                                this.neighborRect.top *= scale;
                                this.neighborRect.right *= scale;
                                this.neighborRect.bottom *= scale;
                                Bitmap neighborBitmap = d.getBitmapRegion(d.srcRect, scale);
                                // null when the neighbour's part lies outside its chart
                                if (neighborBitmap != null) this.canvas.drawBitmap(neighborBitmap, null, this.neighborRect, paint);
                            }
                        } else {
                            // At scale 1 or above, the destination keeps chart-pixel size; the
                            // target canvas was already scaled up above.
                            this.destRect.offset((float)(x0-mx),(float)(y0-my));
                            this.canvas.drawBitmap(directMap.getBitmapRegion(this.srcRect,scale),null,this.destRect,paint);
                            // draw the neighbour maps
                            for (DirectMap d : this.neighborMaps) {
                                this.neighborRect.set(d.dstRect);
                                this.neighborRect.offset((float) mx, (float) my);
                                this.neighborRect.offset((float) (x0 - mx), (float) (y0 - my));
                                Bitmap neighborBitmap = d.getBitmapRegion(d.srcRect, scale);
                                if (neighborBitmap != null) this.canvas.drawBitmap(neighborBitmap, null, this.neighborRect, paint);
                            }
                        }
                    }
                }
                try {
                    float x = this.panX;
                    float y = this.panY;
                    // The pan is scaled as well, so the shift matches the shrunk image.
                    if (scale < 1.0f) {
                        x = this.panX * scale;
                        y = this.panY * scale;
                    }
                    canvas.drawBitmap(bitmap, x, y, paint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (this.scale>1.0f) canvas.scale(1.0f/scale,1.0f/scale);
            canvas.restore();
        }
    }

    /**
     * Each neighbour helper places a neighbour one extent away in the given direction, here directly
     * above. dest is the part of the view bounds that falls in that slot, and src is the same
     * rectangle shifted into the neighbour's own pixel coordinates. This assumes the neighbour has
     * the same pixel size as the current extent.
     */
    private void neighbourAbove(Rect src, Rect dest, Rect bounds, Rect extent) {
        src.set(0,-extent.height(),extent.width(),0);
        dest.set(bounds);														// dest
        // Rect.intersect leaves dest unchanged when bounds misses the slot, so dest then stays
        // equal to bounds. Example: extent 1000x800 and bounds (-200,-100)-(600,500) give dest
        // (0,-100)-(600,0) and src (0,700)-(600,800), the bottom strip of the neighbour.
        dest.intersect(src);
        src.set(dest);															// and recalc source rect
        src.offset(0,extent.height());
    }
    /**
     * Slot above and to the right, (w,-h)-(2w,0). src moves by (-w,+h) into the neighbour's
     * pixels.
     */
    private void neighbourAboveRight(Rect src, Rect dest, Rect bounds, Rect extent) {
        int xx0=extent.width();
        int yy0=-extent.height();
        int xx1=extent.width()+extent.width();
        int yy1=0;
        Rect d = new Rect(xx0,yy0,xx1,yy1);
        dest.set(bounds);														// dest
        dest.intersect(d);
        src.set(dest);															// and recalc source rect
        src.offset(-extent.width(),extent.height());
    }
    /**
     * Slot to the right, (w,0)-(2w,h). src moves left by one extent width.
     */
    private void neighbourRight(Rect src, Rect dest, Rect bounds, Rect extent) {
        int xx0=extent.width();
        int yy0=0;
        int xx1=extent.width()+extent.width();
        int yy1=extent.height();
        Rect d = new Rect(xx0,yy0,xx1,yy1);
        dest.set(bounds);														// dest
        dest.intersect(d);
        src.set(dest);															// and recalc source rect
        src.offset(-extent.width(),0);
    }

    /**
     * Slot below and to the right, (w,h)-(2w,2h). src moves by (-w,-h).
     */
    private void neighbourBelowRight(Rect src, Rect dest, Rect bounds, Rect extent) {
        int xx0=extent.width();
        int yy0=extent.height();
        int xx1=extent.width()+extent.width();
        int yy1=extent.height()+extent.height();
        Rect d = new Rect(xx0,yy0,xx1,yy1);
        dest.set(bounds);														// dest
        dest.intersect(d);
        src.set(dest);															// and recalc source rect
        src.offset(-extent.width(),-extent.height());
    }
    /**
     * Slot below, (0,h)-(w,2h). src moves up by one extent height.
     */
    private void neighbourBelow(Rect src, Rect dest, Rect bounds, Rect extent) {
        int xx0=0;
        int yy0=extent.height();
        int xx1=extent.width();
        int yy1=extent.height()+extent.height();
        Rect d = new Rect(xx0,yy0,xx1,yy1);
        dest.set(bounds);														// dest
        dest.intersect(d);
        src.set(dest);															// and recalc source rect
        src.offset(0,-extent.height());
    }
    /**
     * Slot below and to the left, (-w,h)-(0,2h). src moves by (+w,-h).
     */
    private void neighbourBelowLeft(Rect src, Rect dest, Rect bounds, Rect extent) {
        int xx0=-extent.width();
        int yy0=extent.height();
        int xx1=0;
        int yy1=extent.height()+extent.height();
        Rect d = new Rect(xx0,yy0,xx1,yy1);
        dest.set(bounds);														// dest
        dest.intersect(d);
        src.set(dest);															// and recalc source rect
        src.offset(extent.width(),-extent.height());
    }
    /**
     * Slot to the left, (-w,0)-(0,h). src moves right by one extent width.
     */
    private void neighbourLeft(Rect src, Rect dest, Rect bounds, Rect extent) {
        int xx0=-extent.width();
        int yy0=0;
        int xx1=0;
        int yy1=extent.height();
        Rect d = new Rect(xx0,yy0,xx1,yy1);
        dest.set(bounds);														// dest
        dest.intersect(d);
        src.set(dest);															// and recalc source rect
        src.offset(extent.width(),0);
    }
    /**
     * Slot above and to the left, (-w,-h)-(0,0). src moves by (+w,+h).
     */
    private void neighbourAboveLeft(Rect src, Rect dest, Rect bounds, Rect extent) {
        int xx0=-extent.width();
        int yy0=-extent.height();
        int xx1=0;
        int yy1=0;
        Rect d = new Rect(xx0,yy0,xx1,yy1);
        dest.set(bounds);														// dest
        dest.intersect(d);
        src.set(dest);															// and recalc source rect
        src.offset(extent.width(),extent.height());
    }

    /**
     * Releases everything the view holds: pending points, the offscreen bitmap, the current and
     * neighbour charts, and the tile caches. drawTiles draws nothing afterwards until a bitmap and
     * a chart exist again.
     */
    @Override
    public void load() {
        pendingTiles.clear();
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (directMap!=null) { directMap.load(); directMap = null; }
        if (neighborMaps!=null) {
            for (DirectMap d : neighborMaps) {
                d.load();
            }
            neighborMaps.clear();
        }
        if (tileCaches!=null) {
            for(Map.Entry<String, TileLayer> cache : tileCaches.entrySet()) {
                cache.getValue().close();
            }
            tileCaches.clear();
        }
        // An explicit collection is requested only on releases before Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) System.gc();
    }

    /**
     * Loads the map chosen by sourceType, 1 for the next overlay and anything else for the current
     * map; mapPath is only stored as mapId. A map whose min and max zoom differ, with a
     * non-ProjectionView renderer, is set up as tiles. Every other case becomes an image chart
     * with an offscreen bitmap and a total pixel size. Returns false only when the bitmap cannot
     * be allocated.
     */
    @Override
    public boolean containsFile(String mapPath) {
        this.mapId = mapPath;
        pendingTiles.clear();
        RouteArea map = null;
        if (this.sourceType == 1) {
            map = MapManager.getNextOverlay();
        }else{
            map = MapManager.currentMap;
        }
        this.title = map.name;
        this.attribution = map.label;
        map.filter = new GeoBounds(
                map.maxLat,
                map.maxLon,
                map.minLat,
                map.minLon);
        if ((map.maxZoom!=map.minZoom) && (!(renderer instanceof ProjectionView))) {
            this.renderer = new MapProjection(zoom);
            this.gridCols = map.minZoom;
            this.gridRows = map.maxZoom;
            mapSets = MapManager.getChildMaps(map.routeId);
            tileCaches = new HashMap<>();
            // Sets with non-mbtiles sources get a filter but no cache, so getTileBitmap and
            // getTileInfo move past them to later sets.
            for (RouteArea set:mapSets) {
                set.filter = new GeoBounds(
                        set.maxLat,
                        set.maxLon,
                        set.minLat,
                        set.minLon);
                if (set.source.toLowerCase().endsWith("mbtiles")) {
                    TileLayer tileCache = new TileLayer();
                    MbTilesHolder mbSrc = new MbTilesHolder(set.source, this.handler);
                    mbSrc.open(false);
                    tileCache.mbTiles = mbSrc;
                    tileCaches.put(set.name, tileCache);
                }
            }
        }else {
            // The renderer's lat fields take the map's lon values and vice versa, matching the
            // swapped layout described for child sets below.
            if (renderer instanceof ProjectionView) {
                ((ProjectionView) renderer).maxLon = map.maxLat;
                ((ProjectionView) renderer).minLon = map.minLat;
                ((ProjectionView) renderer).maxLat = map.maxLon;
                ((ProjectionView) renderer).minLat = map.minLon;
            }
            try {
                // Size is clamped to at least 1x1 because the view size may still be 0 here; a
                // later setBounds with a real size may replace the bitmap.
                this.bitmap = Bitmap.createBitmap(this.viewWidth <= 0 ? 1 : this.viewWidth, this.viewHeight <= 0 ? 1 : this.viewHeight, Bitmap.Config.RGB_565);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (this.bitmap == null) return false;
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.LTGRAY);

            double wx = 0.0d;
            double wy = 0.0d;

            int count = 0;
            int visibleCount = 0;
            mapSets = MapManager.getChildMaps(map.routeId);
            for (RouteArea set : mapSets) {
                // An image's row holds its longitudes in minLat/maxLat and its latitudes in
                // minLon/maxLon (DirectMap.getOffsetX, getStartX).
                set.filter = new GeoBounds(
                        set.maxLon,
                        set.maxLat,
                        set.minLon,
                        set.minLat);
                // Each pass overwrites count, visibleCount and the per-pixel sizes, so the last
                // child set decides them.
                count = set.tileCount;
                visibleCount = set.selected;
                wx = (set.maxLon - set.minLon) / (double) count;
                wy = (set.maxLat - set.minLat) / (double) visibleCount;
            }

            // Total width is rounded to a whole number of the set's tiles. Example: a last set
            // spanning 40000 with count 4 gives wx 10000, and a map spanning 100000 gives
            // 100000/10000/4 = 2.5, rounded to 3, so pixelWidth is 12. With no child sets, count
            // stays 0 and the product is 0.
            double maxSize = (map.maxLon - map.minLon) / wx / (double) count;
            this.pixelWidth = ((int) (maxSize + 0.5d)) * count;

            maxSize = (map.maxLat - map.minLat) / wy / (double) visibleCount;
            this.pixelHeight = ((int) (maxSize + 0.5d)) * visibleCount;

            int bitmapSize = this.pixelWidth;
            this.renderer.setWidth(pixelWidth);
            this.renderer.setHeight(pixelHeight);
            // The viewport and total pixel size are given to the renderer so latLonToFixed can map
            // centres into this chart.
            this.renderer.setViewport(viewWidth, viewHeight, 1, 1, 1);
            if (this.renderer instanceof ProjectionView) {
                ((ProjectionView)this.renderer).initialized = true;
            }
        }
        return true;
    }

    @Override
    public boolean supportsFile(String typeID) {
        return false;
    }

    @Override
    public String getDescription() {
        return this.label;
    }

    /**
     * These interface getters report stored fields under other names. Min zoom is pixelWidth, max
     * zoom is the lon offset, and the zoom level is the lat offset.
     */
    @Override
    public int getMinZoom() {
        return this.pixelWidth;
    }

    @Override
    public int getMaxZoom() {
        return this.offsetY;
    }

    @Override
    public int getZoomLevel() {
        return this.offsetX;
    }

    @Override
    public int getZoomOffset() {
        if (this.renderer instanceof ProjectionView) {
            // Midpoint of the renderer's lon range, found as max minus half the span; 10,000,000
            // and 9,000,000 give 9,500,000.
            return ((ProjectionView)this.renderer).maxLon-(((ProjectionView)this.renderer).maxLon-((ProjectionView)this.renderer).minLon)/2;
        }else{
            return this.offsetX;
        }
    }

    @Override
    public int getSampleSize(int zoomLevel) {
        // Clamps to 2..22, so 25 becomes 22 and 0 becomes 2, and passes the result to the current
        // chart. moveTo uses the stored zoom on its next update.
        zoom = Math.max(2, Math.min(22, zoomLevel));
        if (this.directMap!=null) this.directMap.getSampleSize(zoom);
        return this.zoom;
    }

    @Override
    public int getLayerIndex() {
        if (this.renderer instanceof ProjectionView) {
            // Midpoint of the renderer's lat range, found as half the span added to the minimum.
            return (((ProjectionView)this.renderer).maxLat - ((ProjectionView)this.renderer).minLat)/2 + ((ProjectionView)this.renderer).minLat;
        }else{
            return this.offsetY;
        }
    }

    @Override
    public int getOffsetX() {
        if (this.renderer instanceof ProjectionView) {
            return ((ProjectionView)this.renderer).minLon;
        }else{
            return 0;
        }
    }

    @Override
    public int getOffsetY() {
        if (this.renderer instanceof ProjectionView) {
            return ((ProjectionView)this.renderer).minLat;
        }else{
            return 0;
        }
    }

    @Override
    public int getStartX() {
        if (this.renderer instanceof ProjectionView) {
            return ((ProjectionView)this.renderer).maxLon;
        }else{
            return 0;
        }
    }

    @Override
    public int getStartY() {
        if (this.renderer instanceof ProjectionView) {
            return ((ProjectionView)this.renderer).maxLat;
        }else{
            return 0;
        }
    }

    @Override
    public int getTileCount() {
        return this.gridRows;
    }

    @Override
    public int getStep() {
        return this.gridCols;
    }

    @Override
    public String getUrl() {
        return this.title;
    }

    @Override
    public String getName2() {
        return this.attribution;
    }

    @Override
    public String getTitle() {
        return this.mapId;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public int getPadding() {
        return this.pixelHeight;
    }

    @Override
    public void setAlpha(float alpha) {
        // Stored as the draw scale. moveTo overwrites it from the renderer on its next update.
        this.scale = alpha;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    /**
     * scale is passed unchanged to the TileLayer of the first covering set that has a cache.
     */
    public Bitmap getTileBitmap(Tile t, final double scale) {
        if (this.mapSets!=null) {
            for(RouteArea ty:this.mapSets) {
                // The first set with a cache whose tile bounds at the tile's zoom contain the tile
                // supplies the bitmap. Null is returned when no set covers it.
                if (ty.tileBounds.get(t.zoom).contains(t.x, t.y)) {
                    TileLayer tileCache = this.tileCaches.get(ty.name);
                    if (tileCache != null) return tileCache.getTileBitmap(t, scale);
                }
            }
        }
        return null;
    }

    /**
     * Same first-match lookup as getTileBitmap, returning that cache's grid JSON, or "{}" when no
     * set with a cache covers the tile.
     */
    public String getTileInfo(int indexX, int indexY, int zoomLevel) {
        if (this.mapSets!=null) {
            for(RouteArea ty:this.mapSets) {
                ty.tileBounds.get(zoomLevel).contains(indexX, indexY);
                if (ty.tileBounds.get(zoomLevel).contains(indexX, indexY)) {
                    TileLayer tileCache = this.tileCaches.get(ty.name);
                    if (tileCache != null) return tileCache.getGridJson(indexX, indexY, zoomLevel);
                }
            }
        }
        return "{}";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public GeoPoint getCurrentPosition() {
        // Built from the latE6/lonE6 centre last passed to moveTo.
        return new GeoPoint(this.offsetX, this.offsetY);
    }

    @Override
    public Projection getCanvasLayer() {
        // Once moveTo loads a chart, this is that chart's projector, not the renderer made in the
        // constructor.
        return this.renderer;
    }
}
