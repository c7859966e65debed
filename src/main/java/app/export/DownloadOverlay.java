/*
 * Lets the user drag a selection rectangle over the map, draws the chart regions a map plugin
 * reports, and queues tile downloads for each region whose screen rectangle overlaps the
 * selection. The constructor builds the paints and adds a button panel to the container.
 * setPluginDataList fills maps from plugin JSON. drawMarker projects every region and both
 * selection corners to pixels on each frame, and onMapTouch drags a corner by turning touch pixels
 * back into a geographic point. getDownload starts DownloadTask, which counts and queues tiles in
 * the background, while TileResultHandler saves each result through the plugin and runs the
 * teardown once queuing has ended.
 */
package app.export;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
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
import de.dortetia.synovia.map.direct.BSB3Image;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import app.track.MapManager;
import app.track.RouteArea;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.OrientationLockProgressDialog;
import app.dock.PaintStrokeUtils;
import app.geo.GeoPoint;
import geo.projection.Projection;
import app.geo2.TileMath;
import app.files.Logger2;
import synovia.tiles.TrackData;
import synovia.tiles.TileDownloader;
import plugin.map.MapService;

public class DownloadOverlay extends AbstractMapOverlay {
   /**
    * Regions parsed from plugin JSON. Each is projected and drawn on every frame, and DownloadTask
    * walks the same list to choose what to queue.
    */
   public ArrayList<DownloadOverlay.MapRegion> maps;
   /**
    * Geographic corners of the selection. While boundsDirty is set they are recomputed around the
    * screen centre on each draw, and after a drag starts only onMapTouch moves them.
    */
   public GeoPoint topLeft;
   public GeoPoint bottomRight;
   public Paint fillPaint;
   public Paint outlinePaint;
   public Paint selectionPaint;
   public MapFragmentBase mapFragment;
   public MapFragmentBase mainMapFragment;
   /**
    * Starts in density-independent units and is scaled to pixels in the constructor. It is the
    * touch hit radius, while the drawn corner circles use a third of it.
    */
   public int handleRadius = 30;
   public boolean dragging;
   public boolean downloadCancelled;
   public int zoom;
   public String pluginName;
   public RectF selectionRect;
   /**
    * 0 while the top-left corner is being dragged, 1 for the bottom-right one.
    */
   public int dragIndex;
   public OrientationLockProgressDialog progressDialog;
   public ViewGroup container;
   public Projection projection;
   /**
    * Pixel positions of the selection corners, written by drawMarker and reused as output points.
    * They stay null until the first draw, and both onMapTouch and DownloadTask read them.
    */
   public Point topLeftPixel = null;
   public Point bottomRightPixel = null;
   public Context context;
   /**
    * doneTiles counts every tile result reported, failed ones included; failedTiles counts results
    * that were not saved; totalTiles counts tiles queued. getDownload resets all three.
    */
   public int doneTiles;
   public int totalTiles;
   public int failedTiles;
   /**
    * Time of the last tile result, read by DialogTimeoutTask. While it is zero no watchdog timer
    * has been started.
    */
   public long lastUpdate = 0L;
   public boolean boundsDirty = true;
   /**
    * Half the projection size and half the overlay view size, captured in drawMarker and used by
    * toViewPoint to map view pixels onto projection pixels.
    */
   public int centerX;
   public int centerY;
   public int viewCenterX;
   public int viewCenterY;
   public double scale;
   public TileDownloader tileDownloader;
   public View panelView;
   /**
    * Set only in onPostExecute. Teardown waits for it, because tile results can catch up with
    * totalTiles while tiles are still being queued.
    */
   private boolean queuingDone;

   public DownloadOverlay(Context context, MapFragmentBase mf, ViewGroup container) {
      super(context);
      this.context = context;
      this.mapFragment = mf;
      this.container = container;
      this.maps = new ArrayList();
      this.selectionPaint = new Paint();
      // The fill below uses 855638016, translucent black.
      this.selectionPaint.setColor(Color.RED);
      this.selectionPaint.setAntiAlias(true);
      this.selectionPaint.setStyle(Paint.Style.STROKE);
      // withStrokeWidth builds outlinePaint from selectionPaint with a width of 3, and colour,
      // anti-aliasing and style are then set on the result. fillPaint is built the same way from
      // outlinePaint.
      this.outlinePaint = PaintStrokeUtils.withStrokeWidth(this.selectionPaint, 3.0F);
      this.outlinePaint.setColor(Color.BLACK);
      this.outlinePaint.setAntiAlias(true);
      this.outlinePaint.setStyle(Paint.Style.STROKE);
      this.fillPaint = PaintStrokeUtils.withStrokeWidth(this.outlinePaint, 2.0F);
      this.fillPaint.setColor(855638016);
      this.fillPaint.setAntiAlias(true);
      this.fillPaint.setStyle(Paint.Style.FILL);
      this.fillPaint.setStrokeWidth(2.0F);
      this.mainMapFragment = SynoVia.mapFragment;
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.panelView = inflater.inflate(R.layout.add_mapdownload_buttons, null);
      // The panel is made visible once it has been added to the container.
      this.panelView.setVisibility(View.INVISIBLE);
      RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParameters.setMargins(0, 0, 0, 0);
      layoutParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      ImageView bt = (ImageView)this.panelView.findViewById(R.id.adddownload);
      // The add button only asks for confirmation. getDownload runs only from the positive button,
      // so dismissing the dialog queues nothing.
      bt.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            (new AlertDialog.Builder(context))
                    .setMessage(R.string.msg_download)
                    .setPositiveButton(R.string.start, new android.content.DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dlg, int which) {
                          DownloadOverlay.this.getDownload();
                       }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
         }
      });
      bt = (ImageView)this.panelView.findViewById(R.id.deletedownload);
      // The delete button takes no space.
      bt.setVisibility(View.GONE);
      bt = (ImageView)this.panelView.findViewById(R.id.closedownload);
      // The close button stops any running downloader, hides the panel and returns to the map. If
      // any tile result came in for a named plugin, it selects the first map area whose name
      // contains that plugin name, and passes -1 when none matches.
      bt.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            if (DownloadOverlay.this.tileDownloader != null) {
               DownloadOverlay.this.tileDownloader.shutdown();
            }
            DownloadOverlay.this.panelView.setVisibility(View.INVISIBLE);
            SynoVia.forwardToMap(0);
            if (DownloadOverlay.this.doneTiles > 0 && DownloadOverlay.this.pluginName != null) {
               long id = -1L;
               Iterator<RouteArea> iterator = MapManager.maps.iterator();

               while(iterator.hasNext()) {
                  RouteArea ma = iterator.next();
                  if (ma.name.contains(DownloadOverlay.this.pluginName)) {
                     id = ma.routeId;
                     break;
                  }
               }

               DownloadOverlay.this.mapFragment.applyMapSelection(id);
            }

            // The shared UI handler can be null, so message 111 is only posted when it exists.
            if (SynoVia.uiHandler != null) {
               Message.obtain(SynoVia.uiHandler, 111).sendToTarget();
            }

            MapFragmentBase.refreshMap();
         }
      });
      TextView tv = (TextView)this.panelView.findViewById(R.id.add_label);
      tv.setVisibility(View.INVISIBLE);
      container.addView(this.panelView, layoutParameters);
      this.panelView.setVisibility(View.VISIBLE);
      float density = Resources.getSystem().getDisplayMetrics().density;
      // Converts the radius to pixels, for example 30 at density 2.0 gives 60 pixels.
      this.handleRadius = (int)((float)this.handleRadius * density);
   }

   public void setMode(int mode) {
      MapFragmentBase.refreshMap();
   }

   @Override
   public void setVisibility(int visibility) {
      this.panelView.setVisibility(View.INVISIBLE);
   }

   @Override
   public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      this.drawMarker(canvas, this);
   }

   public void updateReadout() {
   }

   public void drawMarker(Canvas canvas, final View mapView) {
      float density = Resources.getSystem().getDisplayMetrics().density;
      Projection mapViewProjection = this.mainMapFragment.getProjection();
      if (this.projection != mapViewProjection) {
         this.projection = mapViewProjection;
      }

      this.zoom = this.mainMapFragment.getZoomScale();
      this.scale = this.projection.getScale();
      Point panOffset = this.mainMapFragment.getScreenCoords();
      // While no drag has happened, the selection is reset on every frame to a box four handle
      // radii wide and two tall around the projection centre. For example, radius 60 and centre
      // (540, 960) give corners at (420, 900) and (660, 1020), converted to geographic points.
      if (this.boundsDirty) {
         new Location("top");
         new Location("bot");
         this.centerX = this.mainMapFragment.getProjection().getWidth() / 2;
         this.centerY = this.mainMapFragment.getProjection().getHeight() / 2;
         this.viewCenterX = mapView.getWidth() / 2;
         this.viewCenterY = mapView.getHeight() / 2;
         this.topLeft = this.projection.screenToLatLon(this.centerX - this.handleRadius * 2, this.centerY - this.handleRadius);
         this.bottomRight = this.projection.screenToLatLon(this.centerX + this.handleRadius * 2, this.centerY + this.handleRadius);
      }

      if (this.maps.size() > 0 && this.maps.size() > 0) {
         // Region corners are projected at the current zoom and pan so their rectangles follow the
         // map. The screenRect written here is also what DownloadTask tests against the selection.
         for (DownloadOverlay.MapRegion r : this.maps) {
            r.topLeftPixel = this.projection.locationToPoint(r.topLeft, this.zoom, panOffset, r.topLeftPixel);
            r.bottomRightPixel = this.projection.locationToPoint(r.bottomRight, this.zoom, panOffset, r.bottomRightPixel);
            r.screenRect.set((float)r.topLeftPixel.x, (float)r.topLeftPixel.y, (float)r.bottomRightPixel.x, (float)r.bottomRightPixel.y);
         }
      }

      Iterator<DownloadOverlay.MapRegion> iterator = this.maps.iterator();

      while(iterator.hasNext()) {
         DownloadOverlay.MapRegion r = iterator.next();
         // Regions marked downloaded are filled before being outlined, and every region gets an
         // outline.
         if (r.downloaded) {
            canvas.drawRect(r.screenRect, this.fillPaint);
         }

         canvas.drawRect(r.screenRect, this.outlinePaint);
      }

      // The corner pixels are computed after the regions are drawn and are passed back in as
      // output points. They are kept for hit tests and for DownloadTask.
      this.topLeftPixel = this.projection.locationToPoint(this.topLeft, this.zoom, panOffset, this.topLeftPixel);
      this.bottomRightPixel = this.projection.locationToPoint(this.bottomRight, this.zoom, panOffset, this.bottomRightPixel);
      if (this.selectionRect == null) {
         this.selectionRect = new RectF();
      }

      this.selectionRect.set((float)this.topLeftPixel.x, (float)this.topLeftPixel.y, (float)this.bottomRightPixel.x, (float)this.bottomRightPixel.y);
      canvas.drawRect(this.selectionRect, this.selectionPaint);
      // Handle circles are drawn at a third of the hit radius, for example 20 pixels for a
      // 60-pixel hit radius.
      canvas.drawCircle((float)this.topLeftPixel.x, (float)this.topLeftPixel.y, (float)(this.handleRadius / 3), this.selectionPaint);
      canvas.drawCircle((float)this.bottomRightPixel.x, (float)this.bottomRightPixel.y, (float)(this.handleRadius / 3), this.selectionPaint);
   }

   public boolean onMapTouch(MotionEvent event, View v) {
      int x = (int)event.getX();
      int y = (int)event.getY();
      GeoPoint corner = null;
      // True is returned only while a handle is held, so other touches reach the map.
      switch(event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
         // The top-left handle is tested first, so when both handles lie within reach of a touch,
         // the top-left one is taken.
         if (this.isWithinRadius((float)x, (float)y, (float)this.topLeftPixel.x, (float)this.topLeftPixel.y, this.handleRadius)) {
            this.dragIndex = 0;
            // Clearing boundsDirty stops drawMarker from re-centring the selection, so the dragged
            // corner stays where it is put.
            this.boundsDirty = false;
            this.dragging = true;
            return true;
         }

         if (this.isWithinRadius((float)x, (float)y, (float)this.bottomRightPixel.x, (float)this.bottomRightPixel.y, this.handleRadius)) {
            this.dragIndex = 1;
            this.boundsDirty = false;
            this.dragging = true;
            return true;
         }

         return false;
      case MotionEvent.ACTION_UP:
         if (this.dragging) {
            this.dragging = false;
            // The pan offset is reset once the finger lifts after a drag.
            this.projection.setPanOffset(0, 0);
            return true;
         }

         return false;
      case MotionEvent.ACTION_MOVE:
         if (this.dragging) {
            if (this.dragIndex == 0) {
               // The touched pixel becomes the corner's screen position. It is converted into
               // projection pixels with toViewPoint, then to latitude and longitude, and copied
               // into the existing corner object.
               this.topLeftPixel.set(x, y);
               Point p = this.toViewPoint(this.topLeftPixel, null);
               corner = this.projection.screenToLatLon(p.x, p.y);
               this.topLeft.copyFrom(corner);
            } else {
               this.bottomRightPixel.set(x, y);
               Point p = this.toViewPoint(this.bottomRightPixel, null);
               corner = this.projection.screenToLatLon(p.x, p.y);
               this.bottomRight.copyFrom(corner);
            }

            return true;
         }

         return false;
      default:
         return false;
      }
   }

   public final boolean isWithinRadius(float x, float y, float cx, float cy, float radius) {
      // Compares squared distances, so no square root is taken. The test is strict: with radius
      // 60, a touch 36 and 48 pixels away gives 1296 + 2304 = 3600, which is not below 3600, so a
      // point exactly on the edge misses.
      double distanceSquared = Math.pow((double)(x - cx), 2.0D) + Math.pow((double)(y - cy), 2.0D);
      return distanceSquared < Math.pow((double)radius, 2.0D);
   }

   /**
    * Each entry needs name, url, downloaded and coordinates, and a missing one throws
    * JSONException. Entries parsed before the failure are already in the list. maxzoom defaults to
    * 20 and minzoom to 2.
    */
   public final void parseMaps(ArrayList<DownloadOverlay.MapRegion> maps, String json) throws JSONException {
      JSONObject root = new JSONObject(json);
      JSONArray arr = root.getJSONArray("maps");
      int i = 0;

      while(true) {
         while(i < arr.length()) {
            JSONObject elem = arr.getJSONObject(i);
            DownloadOverlay.MapRegion m = new DownloadOverlay.MapRegion();
            m.name = elem.getString("name");
            m.url = elem.getString("url");
            m.downloaded = elem.getBoolean("downloaded");
            m.maxZoom = elem.optInt("maxzoom", 20);
            m.minZoom = elem.optInt("minzoom", 2);
            JSONArray coords = elem.getJSONArray("coordinates");
            // coordinates are read as top latitude, left longitude, bottom latitude, right
            // longitude: bounds keeps longitudes in left and right and latitudes in top and
            // bottom, which is how DownloadTask passes them to TileMath. Missing entries become 0.
            m.bounds.set((float)coords.optDouble(1, 0.0D), (float)coords.optDouble(0, 0.0D), (float)coords.optDouble(3, 0.0D), (float)coords.optDouble(2, 0.0D));
            m.topLeft = new GeoPoint(coords.optDouble(0, 0.0D), coords.optDouble(1, 0.0D));
            m.bottomRight = new GeoPoint(coords.optDouble(2, 0.0D), coords.optDouble(3, 0.0D));
            maps.add(m);
            ++i;
         }

         maps.size();
         return;
      }
   }

   /**
    * Returns a new Point on each call. It uses x' = centerX - viewCenterX/scale + x/scale. For
    * example, centerX 500, viewCenterX 540, scale 2 and x 600 give 500 - 270 + 300 = 530, and y
    * works the same way.
    */
   public final Point toViewPoint(Point p, Point out) {
      Point outPoint = new Point();
      outPoint.x = (int)((double)this.centerX - (double)this.viewCenterX / this.scale + (double)p.x / this.scale);
      outPoint.y = (int)((double)this.centerY - (double)this.viewCenterY / this.scale + (double)p.y / this.scale);
      return outPoint;
   }

   /**
    * The argument is parsed as JSON text. The plugin name is refreshed first whenever a plugin
    * connection exists.
    */
   public void setPluginDataList(String url) {
      if (SynoVia.mapPluginConnection != null) {
         this.pluginName = SynoVia.mapPluginConnection.getName();
      }

      try {
         JSONObject json = new JSONObject(url);
         // getString throws when "name" is absent. In that case the outer catch logs the text, and
         // maps keeps its previous regions because clear has not run yet.
         json.getString("name");
         boolean b = json.has("maps");
         // The list is cleared before parsing, so a new plugin answer replaces the region set. An
         // answer without "maps" leaves it empty.
         this.maps.clear();
         if (b) {
            try {
               this.parseMaps(this.maps, url);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      } catch (JSONException e) {
         e.printStackTrace();
         Logger2.logError("SailTimerDownload", "json data: " + url);
      }

   }

   /**
    * Resets the counters, keeps the screen on and shows a cancellable progress dialog. Its cancel
    * button only sets downloadCancelled, which DownloadTask and TileResultHandler check.
    */
   public void getDownload() {
      this.totalTiles = 0;
      this.doneTiles = 0;
      this.failedTiles = 0;
      this.container.setKeepScreenOn(true);
      this.downloadCancelled = false;
      this.queuingDone = false;
      this.progressDialog = new OrientationLockProgressDialog(this.context);
      this.progressDialog.setMessage(this.getResources().getText(R.string.waiting_while_loading));
      this.progressDialog.setIndeterminate(true);
      this.progressDialog.setCancelable(true);
      this.progressDialog.setCanceledOnTouchOutside(false);
      this.progressDialog.setButton(-2, this.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            DownloadOverlay.this.downloadCancelled = true;
         }
      });
      this.progressDialog.setMax(100);
      this.progressDialog.show();
      // Only the first call starts the watchdog, because lastUpdate is non-zero after it. That
      // timer then checks every 2 seconds.
      if (this.lastUpdate == 0L) {
         Timer timer = new Timer();
         timer.schedule(new DownloadOverlay.DialogTimeoutTask(), 2000L, 2000L);
      }

      // Stamping the start time here makes the watchdog's 20 seconds count from the start of this
      // download, not from an earlier one.
      this.lastUpdate = System.currentTimeMillis();
      RectF bounds = new RectF();
      bounds.set((float)((double)this.topLeft.longitudeE6 / 1000000.0D), (float)((double)this.topLeft.latitudeE6 / 1000000.0D), (float)((double)this.bottomRight.longitudeE6 / 1000000.0D), (float)((double)this.bottomRight.latitudeE6 / 1000000.0D));
      Iterator<DownloadOverlay.MapRegion> iterator = this.maps.iterator();

      while(iterator.hasNext()) {
         DownloadOverlay.MapRegion r = iterator.next();
         if (RectF.intersects(bounds, r.bounds)) {
            ;
         }
      }

      (new DownloadOverlay.DownloadTask(this.context)).execute(new String[0]);
   }

   /**
    * Created in the DownloadTask constructor, so it is bound to the looper of the thread that
    * calls getDownload. Tile results are therefore counted on that thread.
    */
   public class TileResultHandler extends Handler {
      public void handleMessage(Message msg) {
         if (msg.what == -1 || msg.what == 1 || msg.what == 2) {
            // With no plugin connection, every message is dropped, including the teardown check.
            if (SynoVia.mapPluginConnection == null) {
               return;
            }

            // Code 2 comes from onPostExecute and carries no tile. It skips counting and only runs
            // the teardown check, so the download still finishes when every tile reported before
            // queuing ended. The other codes carry a TrackData in msg.obj.
            if (msg.what != 2) {
            TrackData data = (TrackData)msg.obj;
            ++DownloadOverlay.this.doneTiles;
            // The progress text is refreshed on every tenth result, for example at 10, 20 and 30.
            if (DownloadOverlay.this.progressDialog != null && DownloadOverlay.this.doneTiles % 10 == 0) {
               DownloadOverlay.this.updateProgress();
            }

            if (DownloadOverlay.this.downloadCancelled) {
               ;
            }

            // Every counted result pushes back the watchdog's 20-second limit.
            DownloadOverlay.this.lastUpdate = System.currentTimeMillis();
            boolean ok = false;
            // A result counts as failed when it has no data, no content or no plugin service, or
            // when saveTile returns false or throws.
            if (data != null) {
               byte[] content = data.content;
               if (content != null) {
                  MapService service = SynoVia.mapPluginConnection.mapPlugin;
                  if (service != null) {
                     try {
                        ok = service.saveTile(data.title, "", data.filePath, content);
                     } catch (RemoteException e) {
                        e.printStackTrace();
                        ok = false;
                     }
                  }
                  if (!ok) {
                     ++DownloadOverlay.this.failedTiles;
                  }
               } else {
                  ++DownloadOverlay.this.failedTiles;
               }
            } else {
               ++DownloadOverlay.this.failedTiles;
            }

            // give up when more than 250 tiles came back and every one of them failed
            if (DownloadOverlay.this.failedTiles == DownloadOverlay.this.doneTiles && DownloadOverlay.this.doneTiles > 250) {
               DownloadOverlay.this.downloadCancelled = true;
            }
            }

            // Teardown runs once queuing has finished and the download is cancelled or every
            // queued tile has reported back. tileDownloader is set to null so the plugin
            // notification and map cleanup happen once. Later messages skip them.
            if (DownloadOverlay.this.queuingDone && (DownloadOverlay.this.downloadCancelled || DownloadOverlay.this.doneTiles >= DownloadOverlay.this.totalTiles)) {
               // The dialog changes go through runOnUiThread, so they are posted to the activity's
               // UI thread.
               if (DownloadOverlay.this.progressDialog != null) {
                  DownloadOverlay.this.mapFragment.getActivity().runOnUiThread(new Runnable() {
                     public void run() {
                        DownloadOverlay.this.progressDialog.setMessage("scanning ...");
                     }
                  });
               }

               // Teardown clears tileDownloader, so the plugin notification and map cleanup run
               // only for the first message that meets the condition.
               if (DownloadOverlay.this.tileDownloader != null) {
                  DownloadOverlay.this.tileDownloader.purgeQueue();
                  DownloadOverlay.this.tileDownloader.shutdown();
                  DownloadOverlay.this.tileDownloader = null;
                  MapService mp = SynoVia.mapPluginConnection.mapPlugin;
                  if (mp != null) {
                     try {
                        mp.downloadFinished();
                     } catch (RemoteException e) {
                        e.printStackTrace();
                     }
                  }

                  MapManager.removeMissingMaps(DownloadOverlay.this.context);
                  DownloadOverlay.this.container.setKeepScreenOn(false);
               }

               if (DownloadOverlay.this.progressDialog != null) {
                  DownloadOverlay.this.mapFragment.getActivity().runOnUiThread(new Runnable() {
                     public void run() {
                        DownloadOverlay.this.container.setKeepScreenOn(false);
                        DownloadOverlay.this.progressDialog.dismiss();
                     }
                  });
               }

               // Shown when no tile at all was saved.
               if (DownloadOverlay.this.failedTiles == DownloadOverlay.this.doneTiles) {
                  Toast.makeText(DownloadOverlay.this.mapFragment.getActivity().getApplicationContext(), "Download problem, nothing saved", Toast.LENGTH_LONG).show();
               }
            }
         }

      }
   }

   /**
    * DownloadTask calls this from its background thread, so the text is built inside
    * runOnUiThread. The percentage uses integer division: 37 of 120 gives 3700 / 120 = 30, shown
    * as "30%" followed by "37/120" on the next line.
    */
   public void updateProgress() {
      if (this.progressDialog != null) {
         this.mapFragment.getActivity().runOnUiThread(new Runnable() {
            public void run() {
               if (DownloadOverlay.this.totalTiles == 0) {
                  DownloadOverlay.this.progressDialog.setMessage(DownloadOverlay.this.getResources().getText(R.string.waiting_while_loading));
               } else {
                  DownloadOverlay.this.progressDialog.setMessage(DownloadOverlay.this.getResources().getText(R.string.waiting_while_loading) + " " + 100 * DownloadOverlay.this.doneTiles / DownloadOverlay.this.totalTiles + "%\n" + DownloadOverlay.this.doneTiles + "/" + DownloadOverlay.this.totalTiles);
               }

            }
         });
      }
   }

   /**
    * bounds holds geographic limits from JSON, and screenRect holds pixel limits that drawMarker
    * refreshes. The pixel points stay null until the first projection.
    */
   public static class MapRegion {
      public String name = "";
      public String url;
      public RectF bounds;
      public RectF screenRect;
      public boolean downloaded;
      public int maxZoom;
      public int minZoom;
      public GeoPoint topLeft;
      public GeoPoint bottomRight;
      public Point topLeftPixel;
      public Point bottomRightPixel;

      public MapRegion() {
         this.bounds = new RectF();
         this.screenRect = new RectF();
      }
   }

   public class DownloadTask extends AsyncTask<String, String, String> {
      public void onPreExecute() {
      }

      /**
       * Runs off the UI thread. It returns early when no plugin is connected and otherwise queues
       * tiles for each region that overlaps the selection.
       */
      public String doInBackground(String... strings) {
         Thread.currentThread().setName("AsyncDownloader");
         if (SynoVia.mapPluginConnection == null) {
            Logger2.logError("SailTimerDownload", "----------- no plugin");
            return "";
         } else {
            RectF screenBounds = new RectF();
            // The selection and each region's screenRect both come from the last drawMarker pass,
            // so they are compared in the same pixel frame.
            screenBounds.set((float)DownloadOverlay.this.topLeftPixel.x, (float)DownloadOverlay.this.topLeftPixel.y, (float)DownloadOverlay.this.bottomRightPixel.x, (float)DownloadOverlay.this.bottomRightPixel.y);
            Iterator<DownloadOverlay.MapRegion> iterator = DownloadOverlay.this.maps.iterator();

            DownloadOverlay.MapRegion map;
            mapLoop:
            do {
               if (!iterator.hasNext()) {
                  return "";
               }

               map = iterator.next();
               // setViewport with flag 1 is sent for every region before the overlap test, so
               // regions that are not downloaded are sent too.
               SynoVia.mapPluginConnection.setViewport(map.name, map.url, map.maxZoom, map.minZoom, map.bounds.top, map.bounds.left, map.bounds.bottom, map.bounds.right, 1);
               if (RectF.intersects(screenBounds, map.screenRect)) {
                  BSB3Image image = BSB3Image.getInstance();
                  if (SynoVia.mapPluginConnection != null) {
                     SynoVia.mapPluginConnection.sendMessage(map.name);
                     DownloadOverlay.this.updateProgress();
                     // map.url is cut at the last occurrence of character 47 and then again at the
                     // one before, keeping that earlier character. The result goes to setViewport
                     // with flag 0.
                     String murl = map.url.substring(0, map.url.lastIndexOf(47));
                     murl = murl.substring(0, 1 + murl.lastIndexOf(47));
                     SynoVia.mapPluginConnection.setViewport(map.name, murl, map.maxZoom, map.minZoom, map.bounds.top, map.bounds.left, map.bounds.bottom, map.bounds.right, 0);
                     DownloadOverlay.this.updateProgress();
                     int level = map.minZoom;

                     // Zoom levels run from minZoom to maxZoom inclusive, for example 2 to 4 gives
                     // three levels.
                     while(level < 1 + map.maxZoom) {
                        if (DownloadOverlay.this.downloadCancelled) {
                           // In a do-while, continue jumps to the loop condition. That condition
                           // is false once cancelled, so the loop ends and the region is logged
                           // and sent below.
                           continue mapLoop;
                        }

                        // The tile range is inclusive on both axes. x runs from the left to the
                        // right longitude and y from the top latitude's row to the bottom's.
                        int extremeX = TileMath.longitudeToTileX(level, map.bounds.left);
                        int extremeY = TileMath.latitudeToTileY(level, map.bounds.top);
                        int right = TileMath.longitudeToTileX(level, map.bounds.right);
                        int bottom = TileMath.latitudeToTileY(level, map.bounds.bottom);
                        int max = 1 << level;
                        DownloadOverlay.this.updateProgress();

                        for(int x = extremeX; x < 1 + right; ++x) {
                           for(int y = extremeY; y < 1 + bottom; ++y) {
                              // tile rows are counted from the bottom edge
                              String t = level + "/" + x + "/" + (max - y - 1) + ".png";
                              String tileURL = map.url + t;
                              TrackData trackData = new TrackData();
                              trackData.url = tileURL;
                              String gemfPath = map.name + "/" + t;
                              // The plugin-relative path is region name plus tile name, and the
                              // saved file path is the key the image singleton derives from it.
                              String filePath = image.getTileKey(gemfPath);
                              trackData.tags = gemfPath;
                              trackData.filePath = filePath;
                              trackData.title = map.name;
                              trackData.tags.equals("charts.ca.131301/11/612/1322.png");
                              // totalTiles grows while results may already be arriving, which is
                              // why teardown also waits for queuingDone.
                              DownloadOverlay.this.totalTiles++;
                              DownloadOverlay.this.tileDownloader.tryDownload(trackData);
                           }
                        }

                        // The region is marked downloaded after each level is queued, not when its
                        // tiles are saved, so drawMarker fills it from then on.
                        map.downloaded = true;
                        ++level;
                     }

                     DownloadOverlay.this.updateProgress();
                     // Goes to the loop condition and, unless cancelled, on to the next region.
                     continue;
                  }

                  // Reached when the plugin connection is lost between the two checks. The region
                  // is skipped.
                  Logger2.logError("SailTimerDownload", "----------- no plugin");
               }
            } while(!DownloadOverlay.this.downloadCancelled);

            // map is the last region visited when cancellation ended the loop.
            Logger2.logError("SailTimerDownload", "----------- drop on break " + map.name);
            SynoVia.mapPluginConnection.sendMessage(map.name);
            return "";
         }
      }

      public void onProgressUpdate(String... progress) {
         DownloadOverlay.this.progressDialog.setProgress(Integer.parseInt(progress[0]));
      }

      /**
       * Runs after doInBackground returns. queuingDone is set before message 2 is sent, so the
       * handler's teardown check sees it.
       */
      public void onPostExecute(String file_url) {
         DownloadOverlay.this.queuingDone = true;
         this.resultHandler.sendEmptyMessage(2);
      }

      private final TileResultHandler resultHandler;

      public DownloadTask(Context context) {
         // Each task gets a new handler and replaces tileDownloader, so results are counted by the
         // handler of the download that queued them.
         this.resultHandler = DownloadOverlay.this.new TileResultHandler();
         DownloadOverlay.this.tileDownloader = new TileDownloader(this.resultHandler);
      }
   }

   public class DialogTimeoutTask extends TimerTask {
      /**
       * Runs on the Timer's thread every 2 seconds. It only dismisses the dialog when no tile
       * result has arrived for over 20 seconds; for example, a last result at 0 s is dismissed at
       * the 22 s check. The download itself is not stopped.
       */
      public void run() {
         long now = System.currentTimeMillis();
         if (now - DownloadOverlay.this.lastUpdate > 20000L && DownloadOverlay.this.progressDialog != null) {
            DownloadOverlay.this.progressDialog.dismiss();
         }

      }
   }
}
