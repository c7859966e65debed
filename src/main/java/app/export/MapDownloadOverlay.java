/*
 * Draws a draggable rectangle over the main map, shows an estimated download size for it, and
 * fetches every tile inside it from zoom 10 up to the renderer's maximum zoom into the tile cache
 * database. The two corners are held as GeoPoints (topLeft, bottomRight). drawMarker projects them
 * to screen handles on every draw, and onMapTouch turns a dragged handle back into a geographic
 * position. The "+" button calls getDownload, which opens the cache database and a modal progress
 * dialog and starts TileDownloadTask. That task queues cached files or network downloads on a
 * TileDownloader, whose DownloadHandler counts results, stores tile bytes, and closes the database
 * and dialog once doneTiles reaches totalTiles, while TimeoutChecker dismisses the dialog after 20
 * seconds without a result.
 */
package app.export;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.views.MapView;
import de.dortetia.synovia.sailtimer.R;

import app.dock.PaintStrokeUtils;
import app.files.Logger2;
import app.files.StoragePaths;
import app.geo.GeoPoint;
import app.tiles.MercatorUtils;
import app.tiles.TileSource;
import app.tiles.store.CacheDirectories;
import app.tiles.store.TileDatabase;
import app.ui.OrientationLockProgressDialog;
import synovia.tiles.TileDownloader;
import synovia.tiles.TileFileLoader;
import synovia.tiles.TrackData;
import geo.projection.Projection;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

public class MapDownloadOverlay extends AbstractMapOverlay {

    /**
     * Zoom bounds, source name and geographic area of one download; area holds longitudes in
     * left/right and latitudes in top/bottom, in degrees.
     */
    public static class TileRange {

        public int minZoom;
        public int maxZoom;
        public String mapName=""; //Name of the map
        public RectF area = new RectF();

        public TileRange(){
            new RectF();
        }
    }

    public Context context;

    public MapFragmentBase mainMapFragment = SynoVia.mapFragment; //reference to main map fragment
    public MapFragmentBase mapFragment; //reference to the layer map fragment in the map tab
    public double scale; //The current scale factor applied to the main map view
    /**
     * Geographic corners of the download region; dragging updates them in place with copyFrom, and
     * the handle Points are derived from them on each draw.
     */
    public GeoPoint topLeft;
    public GeoPoint bottomRight;

    public Projection projection;
    public int centerX; //the center of the top overlay view in its coordinates
    public int centerY;
    public int halfWidth; //half width and height of the main overlay view
    public int halfHeight;
    public View buttonsView;
    public TextView sizeLabel;
    /**
     * Set at construction and after each drag ends; drawMarker clears it once it has recomputed
     * the size label.
     */
    public boolean needsSizeUpdate;

    /**
     * Starts at 30 and is multiplied by the display density in the constructor, e.g. 60 px at
     * density 2.0; it also sizes the default box and the drawn handle circles.
     */
    public int touchRadius = 30; // Touch area for draggable points
    public RectF overlayRect; //rectangle to define the area for download

    public Paint redPaint;
    public Paint blackPaint;
    public Paint fillPaint;

    public ViewGroup parentView;
    /**
     * Screen positions of the corner handles, reused by locationToPoint on every draw and moved
     * directly while dragging.
     */
    public Point topHandle = null;
    public Point bottomHandle = null;
    public boolean dragging;
    /**
     * 0 while the top-left handle is dragged, 1 for the bottom-right one.
     */
    public int dragIndex;
    /**
     * Stays true until the first touch, so until then every draw rebuilds the default box around
     * the view centre.
     */
    public boolean positionsNeedUpdate = true;
    public int zoom; // The current zoom level of the overlay view

    public TileDownloader downloadManager;
    public TileDatabase cacheDb;

    /**
     * totalTiles is written by the background task, doneTiles and failedTiles by DownloadHandler;
     * getDownload resets all three.
     */
    public int totalTiles;
    public int doneTiles;
    public int failedTiles;

    public OrientationLockProgressDialog progressDialog;
    public TileRange tileRange;
    /**
     * Time of the last tile result; 0 means no download has started yet, which is the only case in
     * which getDownload schedules a TimeoutChecker.
     */
    public long lastProgressTime=0;

    /**
     * Constructor.
     *
     * @param context View context.
     */
    public MapDownloadOverlay(final Context context, MapFragmentBase layerMap, ViewGroup parent) {
        super(context);

        this.context = context;
        this.mapFragment =layerMap;
        this.parentView =parent;

        // Set up paint objects for drawing
        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setAntiAlias(true);
        redPaint.setStyle(Paint.Style.STROKE);

        // Derived from redPaint with a stroke width of 3, then given its own colour and style.
        blackPaint = PaintStrokeUtils.withStrokeWidth(redPaint, 3);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setAntiAlias(true);
        blackPaint.setStyle(Paint.Style.STROKE);

        fillPaint = PaintStrokeUtils.withStrokeWidth(blackPaint, 2);
        // 0x33000000 is black with alpha 0x33, about 20% opacity.
        fillPaint.setColor(0x33000000);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(2);

        // Layout parameters for the buttons view
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Inflate the buttons layout and attach to the parent view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent so that the RelativeLayout params built above apply when it is
        // added to parentView below.
        buttonsView=inflater.inflate(R.layout.add_mapdownload_buttons, null);
        buttonsView.setVisibility(View.INVISIBLE);

// Download button "+"
        ImageView btnSave = buttonsView.findViewById(R.id.adddownload);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDownload();
            }
        });

// Delete downloaded tiles of the current map
        ImageView btnEdit = buttonsView.findViewById(R.id.deletedownload);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deleting needs the renderer's source name, so nothing happens without a map
                // view.
                if (MapFragmentBase.mapView == null) return;
                cacheDb = new TileDatabase(SynoVia.getAppContext(),
                        StoragePaths.dbDir + "filecache.db");
                cacheDb.open();

// Get the map name from map renderer
                String mapName = MapFragmentBase.mapView.getRenderer().getSourceName();
                // Removes every cached row whose name equals the current source name, which is the
                // name DownloadHandler stores with each tile.
                Cursor c=TileDatabase.openDatabase.rawQuery("delete from tiles where name=? ", new String[]{mapName});
                c.moveToFirst();
                c.close();

                cacheDb.close();
                }
        });

// Close the overlay
        ImageView btnClose = buttonsView.findViewById(R.id.closedownload);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing undoes what getDownload set up (the downloader, the cache database and
                // the keep-screen-on flag), then returns to the map tab and refreshes it.
                if (downloadManager != null)
                    downloadManager.shutdown();
                if (cacheDb != null)
                    cacheDb.close();
                parentView.setKeepScreenOn(false);
                buttonsView.setVisibility(View.INVISIBLE);
                SynoVia.forwardToMap(0);
                MapFragmentBase.refreshMap();
            }
        });

        sizeLabel = buttonsView.findViewById(R.id.add_label);
        parent.addView(buttonsView, layoutParams);
        buttonsView.setVisibility(View.VISIBLE);

        // Adjust touch radius based on screen density
        float densityFactor = Resources.getSystem().getDisplayMetrics().density;
        // Scales the 30 px default to device pixels; the int field truncates the result, e.g. 30 *
        // 1.5 = 45.
        touchRadius *= densityFactor;

        needsSizeUpdate = true;

    }

    /**
     * Draw the draggable download region.
     *
     * @param canvas  The canvas to draw on.
     * @param overlay The overlay to use.
     */
    @Override
    public void drawMarker(Canvas canvas, View overlay) {
        // Re-fetched only when the fragment hands out a different projection object.
        if ( projection != mainMapFragment.getProjection()) {
            projection = mainMapFragment.getProjection();
        }

        zoom = mainMapFragment.getZoomScale();

        // Get the scale factor of the main map
        scale = mainMapFragment.getScale();
        // Map offset passed to locationToPoint below so that the handles follow panning.
        Point offset=mainMapFragment.getScreenCoords();

        // Calculate half width and height if not done already
        if (positionsNeedUpdate) {
            Location topLocation = new Location("top");
            Location bottomLocation = new Location("bot");

            centerX = mainMapFragment.getProjection().getWidth() / 2;
            centerY = mainMapFragment.getProjection().getHeight() / 2;

            halfWidth = overlay.getWidth() / 2;
            halfHeight = overlay.getHeight() / 2;

            topLeft=projection.screenToLatLon(centerX-touchRadius*2,centerY-touchRadius);
            bottomRight=projection.screenToLatLon(centerX+touchRadius*2,centerY+touchRadius);
        }

        if (needsSizeUpdate) {
            //estimate number of tiles to download and show size
            if (topLeft != null && bottomRight != null && mapFragment != null) {
                MapView mapView = MapFragmentBase.mapView;
                if (mapView != null && mapView.getRenderer() != null) {
                    // Get the bounding area coordinates of the map
                    RectF area=new RectF();
                    // Degrees come from the E6 integers, e.g. a latitudeE6 of 53550000 gives
                    // 53.55; left and top are the longitude and latitude of the top-left corner.
                    area.set((float) (topLeft.longitudeE6 / 1E6), (float) (topLeft.latitudeE6 / 1E6),
                             (float) (bottomRight.longitudeE6 / 1E6), (float) (bottomRight.latitudeE6 / 1E6));


                    // The label shows the tile count times 0.015 MB, e.g. 200 tiles show as
                    // ~3.0MB, over the same zoom range (10 to the renderer maximum) that
                    // getDownload uses.
                    int maxZoom = MapFragmentBase.mapView.getRenderer().getMaxZoom();
                    int minZoom = 10;
                    int numTiles = 0;
                    for (int zoom = minZoom; zoom < maxZoom + 1; zoom++) {
                        // Convert coordinates to tile numbers for the current zoom level
                        int left=MercatorUtils.lonToTileX(zoom,area.left);
                        int top=MercatorUtils.latToTileY(zoom,area.top);
                        int right=MercatorUtils.lonToTileX(zoom,area.right);
                        int bottom=MercatorUtils.latToTileY(zoom,area.bottom);


                        int tilesInXdirection = right + 1 - left;
                        int tilesInYdirection = bottom + 1 - top;
                        numTiles = tilesInXdirection * tilesInYdirection;
                    }

                    //~15kB per tile
                    if (sizeLabel!=null)
                        sizeLabel.setText(String.format("~%3.1fMB", 0.015*numTiles));
                }
            }

            // Cleared even when no renderer was available, so the label is next recomputed only
            // after a drag ends.
            needsSizeUpdate=false;
        }

        // Handles are projected from the geographic corners on every draw, so the box stays on the
        // same ground area as the map pans or zooms.
        topHandle = projection.locationToPoint(topLeft, zoom, offset,topHandle);
        bottomHandle = projection.locationToPoint(bottomRight, zoom, offset,bottomHandle);

        //draw the rectangle to show region to be downloaded
        if (overlayRect == null) overlayRect = new RectF();// For drawing the bounding box
        overlayRect.set(topHandle.x,topHandle.y, bottomHandle.x,bottomHandle.y);

        canvas.drawRect(overlayRect, redPaint);

        // Draw draggable handles
        canvas.drawCircle(topHandle.x, topHandle.y, touchRadius/3, redPaint);
        canvas.drawCircle(bottomHandle.x, bottomHandle.y, touchRadius/3, redPaint);

    }

    /**
     * Get list of tiles and download to the cache
     */
    public void getDownload() {
        // Counters are reset before the map view check, so a previous run's numbers are cleared
        // even when nothing starts.
        totalTiles = 0; //reset down load counters
        doneTiles = 0;
        failedTiles=0;

        if (MapFragmentBase.mapView == null) return;
        // The screen stays on until the last tile result or the close button switches this off.
        parentView.setKeepScreenOn(true);
        progressDialog = new OrientationLockProgressDialog(context);
        progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(100); //100%
        progressDialog.show();

        // Scheduled only on the first download; it then checks every 2 seconds after an initial
        // 2-second delay.
        if (lastProgressTime==0){
            Timer timer = new Timer();
            timer.schedule (new TimeoutChecker(), 2000, 2000);
        }
        // Starting the clock here gives the first tile 20 seconds before TimeoutChecker dismisses
        // the dialog.
        lastProgressTime=System.currentTimeMillis();

        // get coordinates of the map area to download
        RectF area=new RectF();

        area.set((float) (topLeft.longitudeE6 / 1E6),
                (float) (topLeft.latitudeE6 / 1E6),
                (float) (bottomRight.longitudeE6 / 1E6),
                (float) (bottomRight.latitudeE6 / 1E6));

        tileRange=new TileRange();
        tileRange.maxZoom = MapFragmentBase.mapView.getRenderer().getMaxZoom();
        // Tiles are fetched for every zoom from 10 to the renderer's maximum, both inclusive.
        tileRange.minZoom = 10;
        tileRange.area = area;

        // Get the tile cache database (file names are stored in)
        cacheDb = new TileDatabase(SynoVia.getAppContext(),
                StoragePaths.dbDir+ "filecache.db");
        cacheDb.open();

        // The task constructor runs here on the calling thread, so the DownloadHandler it creates
        // is bound to this thread's Looper and handles its messages there.
        new TileDownloadTask().execute(new String[0]); //run tile downloads in background

    }


    /**
     * Runs the counting and queueing loops off the UI thread; tile data itself arrives later
     * through DownloadHandler.
     */
    public class TileDownloadTask extends AsyncTask {
        public TileDownloadTask() {
            // Each task gets a new downloader, replacing any earlier one the close button may have
            // shut down.
            downloadManager = new TileDownloader(new DownloadHandler());
        }

        @Override
        public void onPreExecute() {

        }
        @Override
        public void onProgressUpdate(Object[] args){
            // Expects the first argument to be a percentage string, e.g. "42".
            String[] argst= (String[]) args;
            progressDialog.setProgress(Integer.parseInt(argst[0]));
        }

        @Override
        public void onPostExecute(Object r) {
            String result = (String) r;

        }

        @Override
        public Object doInBackground(Object[] params) {
            String[] sparam = (String[]) params;

            Thread.currentThread().setName("AsyncDownloader");
            if (MapFragmentBase.mapView == null) {
                return "";
            }

            // Copied to a local so that a later getDownload replacing tileRange does not change
            // the range in the middle of the loops.
            TileRange range = tileRange;
            if (range == null) return "";

            // Get the cache directories
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
            String cachedDir = sharedPreferences.getString("cachedir", StoragePaths.cacheDir);

            // Cached tile files are looked up in the "online" subdirectory under the key returned
            // by getTileCacheKey.
            String dirName = CacheDirectories.getSubdir(SynoVia.getAppContext(), "online");

            TileSource mapRenderer = MapFragmentBase.mapView.getRenderer();
            // The source name becomes each tile's title and later its database name column, which
            // the delete button matches.
            range.mapName = mapRenderer.getSourceName();

            //** Estimate total tiles
            int count = 0;
            // Counting comes first so totalTiles is set before any tile is queued; Math.max keeps
            // an inverted range at zero, and e.g. left 100, right 101, top 50, bottom 52 gives 2 *
            // 3 = 6 tiles.
            for (int zoom = range.minZoom; zoom < range.maxZoom + 1; zoom++) {
                int left = MercatorUtils.lonToTileX(zoom, range.area.left);
                int top = MercatorUtils.latToTileY(zoom, range.area.top);
                int right = MercatorUtils.lonToTileX(zoom, range.area.right);
                int bottom = MercatorUtils.latToTileY(zoom, range.area.bottom);
                count += Math.max(0, right + 1 - left) * Math.max(0, bottom + 1 - top);
            }
            totalTiles = count;

            //** Download tiles for region and save
            for (int zoom = range.minZoom; zoom < range.maxZoom + 1; zoom++) {
                int left = MercatorUtils.lonToTileX(zoom, range.area.left);
                int top = MercatorUtils.latToTileY(zoom, range.area.top);
                int right = MercatorUtils.lonToTileX(zoom, range.area.right);
                int bottom = MercatorUtils.latToTileY(zoom, range.area.bottom);


                //Loop through tiles in area
                for (int x = left; x < right + 1; x++) {
                    for (int y = top; y < bottom + 1; y++) {

                        TrackData data = new TrackData();
                        // url is where the tile is fetched from, tags the cache key used as file
                        // name and database key, and title the source name.
                        String tilename=mapRenderer.getTileUrl(x, y, zoom);
                        data.url = tilename;

                        String mapname = mapRenderer.getTileCacheKey(x, y, zoom);
                        data.tags=mapname; //used as unique file id
                        data.title =range.mapName;

                        //if already downloaded, increase count and load the file, else arrange download
                        File tmpf=new File(dirName, mapname);
                        if (tmpf.exists()) {
                            // Every tile in range was counted above, whether cached or new, so
                            // progress is doneTiles out of all tiles.
                            TileDownloader loader = downloadManager;
                            boolean queued = false;
                            // Locks the downloader so its shutdown flag and active-load count are
                            // read together. A cached file is only queued while at most 5 loads
                            // are active, otherwise it is downloaded again.
                            synchronized (loader) {
                                if (!loader.ioExecutor.isShutdown() && loader.httpExecutor.getActiveCount() <= 5) {
                                    String path = "" + data.tags;
                                    File file = new File(dirName, path);
                                    if (file.exists()) {
                                        try {
                                            loader.ioExecutor.execute(new TileFileLoader(loader, file, data));
                                            queued = true;
                                        } catch (RejectedExecutionException ex) {
                                            Logger2.logError("SynoVia SE", "Error execute: " + ex.getMessage());
                                        }
                                    }
                                }
                            }
                            // Falls back to a network download when the loader is shut down or too
                            // busy, the file is gone, or the executor rejected the task.
                            if (!queued)
                                loader.tryDownload(data);

                        } else {
                            downloadManager.tryDownload(data);
                        }

                    }
                }

            }

            return "";
        }

    }

    /**
     * Dismiss the progress dialog when no download progress
     * was seen for 20 seconds
     */
    public class TimeoutChecker extends TimerTask {
        @Override
        public void run() {

            long t=System.currentTimeMillis();
            // A result older than 20000 ms, e.g. the last one at t and this check at t+22000,
            // dismisses the dialog; nothing is cancelled here.
            if ((t-lastProgressTime)>20000){
                if (progressDialog!=null)
                    progressDialog.dismiss();
            }
        }

    }
    
    /**
     * Monitor and store the download, update progress dialog, count total downloads.
     */
    public class DownloadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // what values -1 and 1 both count as a finished tile; a result without content is then
            // also counted as failed.
            if (msg.what == -1 || msg.what == 1) {

                try {
                    TrackData trackData = (TrackData) msg.obj;

                    doneTiles++;

                    //show progress on progress dialog
                     if (progressDialog != null && doneTiles % 10 == 0) //update every 10 tiles
                        mapFragment.getActivity().runOnUiThread ( new Runnable() {
                            @Override
                            public void run() {
                                // Integer division gives the percentage, e.g. 30 done of 120 shows
                                // 25%.
                                progressDialog.setMessage(String.valueOf(getResources().getText(R.string.waiting_while_loading)) + " " + (100 * doneTiles / totalTiles) + "%");
                            }
                        });

                     // Every result, successful or not, resets the timeout.
                     lastProgressTime=System.currentTimeMillis();

                    //store new tile in cache
                    if (trackData != null && trackData.content != null) {
                        if (TileDatabase.openDatabase != null) {
                            ContentValues values = new ContentValues();
                            values.put("name", trackData.title);
                            values.put("key", trackData.tags);
                            values.put("data", trackData.content);
                            // On a constraint conflict the existing row is replaced instead of the
                            // insert failing.
                            long dbResult = TileDatabase.openDatabase.insertWithOnConflict("tiles", null, values,
                                    SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    } else //count failed downloads
                        failedTiles++;


                    // Using >= still ends the download if more results arrive than were counted.
                    if (doneTiles >= totalTiles ) //check progress

                    {
                        //close the database and progress dialog
                        if (progressDialog != null)
                            mapFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The database is closed on the UI thread together with
                                    // dismissing the dialog, and only when a dialog exists.
                                    cacheDb.close();
                                    parentView.setKeepScreenOn(false);
                                    progressDialog.dismiss();
                                }
                            });

                        //every download failed
                        if (failedTiles == doneTiles) {
                            // Shown only when every result lacked content, i.e. failedTiles equals
                            // doneTiles.
                            Toast.makeText(mapFragment.getActivity().getApplicationContext(),
                                    "Download problem, nothing saved", Toast.LENGTH_LONG).show();

                        }
                    }
                } catch (
                        Exception ex) {
                    //ignored
                }
            }
        }
    }

    //Drag the corner handles of the download region
    @Override
    public boolean onMapTouch(MotionEvent event, View view) {
        int touchX = (int)event.getX();
        int touchY = (int)event.getY();
        // Any touch stops drawMarker from rebuilding the default box, so the user's region is kept
        // from then on.
        positionsNeedUpdate=false;

        // ACTION_MASK drops the pointer index bits before the action is matched.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                float x = touchX;
                float y = touchY;

                // The top handle is tested first, so it wins where the two circles overlap.
                if (isWithinRadius(x, y, topHandle.x, topHandle.y, touchRadius)) {
                    dragIndex=0;
                    dragging = true;
                    return true;
                } else if (isWithinRadius(x, y, bottomHandle.x, bottomHandle.y, touchRadius)) {
                    dragIndex=1;
                    dragging = true;
                    return true;
                }

                // Touches outside both handles are not consumed.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {

//convert touch position to map pixel
                    Point mapPixel;
                    GeoPoint pp;

                    if (dragIndex==0){
                        // The handle follows the finger directly; the corner is converted back
                        // through map pixels so that the next draw reprojects it to the same
                        // place.
                        topHandle.set(touchX, touchY);
                        mapPixel=toMapPoint(topHandle,null);
                        pp = projection.screenToLatLon(mapPixel.x,mapPixel.y);
                        topLeft.copyFrom(pp);
                    }
                    else{
                        bottomHandle.set(touchX, touchY);
                        mapPixel=toMapPoint(bottomHandle,null);
                        pp = projection.screenToLatLon(mapPixel.x,mapPixel.y);
                        bottomRight.copyFrom(pp);
                    }

                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    // Resets the projection's pan offset, and the size label is recomputed on the
                    // next draw.
                    projection.setPanOffset(0,0);
                    needsSizeUpdate=true;
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Check if the touch event is within the radius of the circle.
     */
    public final boolean isWithinRadius(float x1, float y1, float x2, float y2, float radius) {
        // Strictly inside only: dx 3, dy 4 and radius 5 give 25 < 25, which is false.
        double dxSquared = Math.pow(x1 - x2, 2);
        double dySquared = Math.pow(y1 - y2, 2);
        double radiusSquared = Math.pow(radius, 2);
        return (dxSquared + dySquared) < radiusSquared;
    }

    /**
     * Convert view touch coordinates to a map pixel Point
     */
    public final Point toMapPoint(Point touchPoint, Point mapPoint) {
        Point pp = new Point();
        // Undoes the main map scale around the centre, e.g. centerX 540, halfWidth 540, scale 2
        // and touch x 300 give 540 - 270 + 150 = 420.
        pp.x = (int)(centerX - (halfWidth / scale) + (touchPoint.x / scale));
        pp.y = (int)(centerY - (halfHeight / scale) + (touchPoint.y / scale));
        return pp;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing goes through drawMarker with this view as the overlay, so halfWidth and
        // halfHeight come from this view's size.
        drawMarker(canvas, this);
    }

    @Override
    public void setMode(int mode) {
        // Any mode change only refreshes the map.
        MapFragmentBase.refreshMap();
    }

    @Override
    public void setVisibility(int mode) {

        // Whatever value is passed, only the button bar is hidden.
        buttonsView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void updateReadout() {

    }
}
