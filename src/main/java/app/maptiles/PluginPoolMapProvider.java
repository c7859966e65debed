/*
 * Map layer that delegates to plugin maps held in a PluginMapTileServer shared through
 * MapManager.tileCacheManager. containsFile loads or reuses the TileMap named by a
 * "package/name.pkg" source, moves its PoolEntry to the front of the pool and copies zoom range,
 * bounds and center from the RouteArea that sourceMode selects. Center, size, bounds, alpha, zoom
 * and drawing calls are forwarded to every pooled TileMap, while zoom and source changes also
 * reset local tile bookkeeping and the pool. IncomingHandler, installed as the pool's handler,
 * accepts tile messages only for keys in requestedTiles and notifies the constructor's handler.
 */
package app.maptiles;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.dortetia.synovia.SynoVia;

import app.geo2.TileMath;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import app.track.MapManager;
import app.track.RouteArea;

import app.dock.MapLayer;

import app.settings.AppSettings;

import app.geo.GeoPoint;

import app.tiles.Tile;
import app.tiles.TileSource;

import geo.projection.MapProjection;
import geo.projection.Projection;

/**
 * Map layer that draws the plugin maps held in the shared plugin pool.
 */
public class PluginPoolMapProvider extends MapLayer
{
	public String mapId;
	public int minZoom;
	public int maxZoom;
	public String tileName = "";
	public float scaleX;
	public int lastScaleX;
	public int lastScaleY;
	public int maxWidth = 256;
	public int maxHeight = 256;
	public int centerLatE6=0;
	public int centerLonE6=0;
	public float centerLat;
	public float centerLon;
	public int zoom = 13;
	public String filePath = "/data/local/tmp/None.osz";
    /**
     * Zoom last applied by getSampleSize; containsFile sets it to maxZoom. A request matching it
     * skips the pool reset.
     */
    public int currentZoom = 0;
    /**
     * In containsFile 0 selects MapManager.currentMap, 1 the next overlay and 2 the map at index
     * mapType; only mode 0 reads usePluginCache from settings.
     */
    public int sourceMode = 0;
	public String copyright = "";
	public int mapType = -1;
	public long lastModified;
	/**
	 * Bounds copied from the RouteArea: minX and maxX from its latitudes, minY and maxY from its
	 * longitudes.
	 */
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	public int mapCenterLatE6;
	public int mapCenterLonE6;

	public PluginMapTileServer pool;
	public Handler handler;

	// communication with the shared map server (PluginMapTileServer)
	public IncomingHandler localProvider;
	/**
	 * Wraps the handler passed to the constructor; IncomingHandler sends message 1000 through it.
	 */
	public Messenger replyMessenger;
	
	// tiles delivered by the pool
	public ArrayList<Tile> loadedTiles;
	
	// remember what we already asked for 
	public HashSet<String> requestedTiles;

	// remember what we need to cancel
	public HashSet<String> cancelledTiles;

	public HashMap<Object, Tile> tileMap;

	public MapProjection tileCache;

	/**
	 * Only mode 0 can set it; it gates cancelled-tile cleanup in IncomingHandler and calls to
	 * pool.updateLocation.
	 */
	public boolean usePluginCache = false;

	public PluginPoolMapProvider(Context context, int mode, int tileId, int tileZoom, Handler handler)
	{
		new Paint();
		new Point(0, 0);
        this.handler = handler;
	    if (context.getClass().getName().equalsIgnoreCase("android.app.Application")) {
	        sourceMode = 1;
        }
		if (context instanceof Application) {
			sourceMode = 1;
		}
        zoom = tileZoom;
		sourceMode = mode;
        mapType = tileId;
		mapId = "None";
		tileCache=new MapProjection(zoom);

		if (loadedTiles == null) {
			loadedTiles = new ArrayList<>();
		}
		if (requestedTiles == null) {
			requestedTiles = new HashSet<>();
		}
		if (cancelledTiles == null) {
			cancelledTiles = new HashSet<>();
		}
		if (tileMap == null) {
			tileMap = new HashMap<>();
		}
		localProvider = new IncomingHandler();
		this.replyMessenger = new Messenger(this.handler);

		// use the pool
		if (pool == null) {
			// The pool is created once and shared; each later provider only points the existing
			// pool's handler at its own IncomingHandler.
			if (MapManager.tileCacheManager == null) {
				MapManager.tileCacheManager = new PluginMapTileServer(context, false,localProvider);
			} else {
				MapManager.tileCacheManager.handler = localProvider;
			}
			pool = MapManager.tileCacheManager;
		}
		// Each new provider overwrites the shared default zoom that containsFile gives to newly
		// built TileMaps.
		pool.defaultZoom = zoom;

		this.alpha = 1.0f;
		// Default zoom range until containsFile copies one from a RouteArea.
		minZoom = 2;
		maxZoom = 22;

		if (sourceMode == 0) {
            usePluginCache = AppSettings.isAutoMap(context);
        }
	}

    /**
     * Loads the plugin map named by the source path ("package/name.pkg")
     * into the pool and takes over its map info.
     *
     * @return  true if the map was put at the front of the pool
     */
    @Override
	public boolean containsFile(String source)
	{
		int rc = -1;
		filePath = source;

        RouteArea tp;
	    if (sourceMode == 1) {
            tp = MapManager.getNextOverlay();
        } else if (sourceMode == 2) {
            tp = MapManager.getMapAt(mapType);
        } else {
            tp = MapManager.currentMap;
        }
        // Continues only for a ".pkg" source (any case) with a selected RouteArea; e.g.
        // "com.example.charts/topo.pkg" gives package "com.example.charts" and map name "topo".
        if (source != null && tp != null
                && source.substring(source.lastIndexOf('.') + 1).equalsIgnoreCase("pkg")) {
            PoolEntry entry = null;
            // An existing entry is matched by the RouteArea's name and removed, so the insert at
            // index 0 moves it to the front without a duplicate.
            for (PoolEntry e : pool.plugins) {
                if (e.pluginId.equals(tp.name)) {
                    entry = e;
                    break;
                }
            }
            boolean ready = true;
            if (entry != null) {
                pool.plugins.remove(entry);
            } else {
                entry = new PoolEntry();
                int slash = source.indexOf('/');
                String packageName = source.substring(0, slash);
                String name = source.substring(slash + 1, source.indexOf(".pkg"));
                Context pluginContext = null;
                try {
                    // include code, ignore security
                    pluginContext = SynoVia.getAppContext().createPackageContext(packageName, 3);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // A missing package leaves ready false: nothing is added and containsFile
                    // returns false.
                    ready = false;
                }
                if (ready) {
                    TileMap provider = new TileMap(pluginContext, packageName, name, pool.handler);
                    provider.getSampleSize(pool.defaultZoom);
                    provider.loader = pool;
                    provider.applySettings(tp);
                    entry.provider = provider;
                    entry.info = tp;
                    entry.pluginId = tp.name;
                    entry.pluginName = tp.source;
                }
            }
            if (ready) {
                entry.provider.getSampleSize(pool.defaultZoom);
                pool.plugins.add(0, entry);
                TileMap provider = entry.provider;
                CopyOnWriteArrayList<TileMap> children = provider.availableMaps;
                // Child maps load asynchronously only when the list exists and is empty.
                if (children != null && children.size() == 0) {
                    provider.loadMapsAsync();
                }
                pool.pluginName = entry.pluginId;
                rc = 0;
            }
        }

        if (rc == -1) {
            return false;
        }

        pool.defaultZoom = zoom;
        mapId = pool.pluginName;

        // The RouteArea is looked up again; in mode 0 without a current map, or in a mode above 2,
        // the bounds stay as before and the projection uses the previous map center.
        tp = null;
        if (sourceMode == 0) {

            tp = MapManager.currentMap;
            if (tp == null) {
                tileCache.setCenterAndZoom( mapCenterLatE6,  mapCenterLonE6, zoom);
                return true;
            }
        } else if (sourceMode == 1) {
            tp = MapManager.getNextOverlay();
        } else if (sourceMode == 2) {
            tp = MapManager.getMapAt(mapType);
        }
        // Setting currentZoom to maxZoom means a later getSampleSize(maxZoom) returns without
        // resetting the pool.
        if (tp != null) {
            minZoom = tp.minZoom;
            maxZoom = tp.maxZoom;
            currentZoom = maxZoom;
            maxX = tp.maxLat;
            minY = tp.minLon;
            minX = tp.minLat;
            maxY = tp.maxLon;
            mapCenterLatE6 = tp.count;
            mapCenterLonE6 = tp.visibleCount;
            mapId = tp.name;
            tileName = tp.label;
        }

        tileCache.setCenterAndZoom( mapCenterLatE6,  mapCenterLonE6, zoom);

        return true;
	}

    /**
     * Records the file's modification time for getSize (0 when the file is absent, as
     * File.lastModified does) and always returns false.
     */
    @Override
    public boolean supportsFile(String source) {
	    filePath = source;
	    File file = new File(source);
        lastModified = file.lastModified();

	    return false;
    }

    @Override
	public double getExtent()
	{
		return tileCache.getMetersPerPixel();
	}

	@Override
	public float getDensity()
	{
		return 1.3f;
	}

	/**
	 * Clears local requests, cancellations and delivered tiles and the pool caches; unlike
	 * setSource it does not purge the pool.
	 */
	@Override
	public void load()
	{
		requestedTiles.clear();
		cancelledTiles.clear();
		loadedTiles.clear();
		tileMap.clear();
		pool.clearCaches();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            System.gc();
        }
	}

    @Override
    public void reset() {
        Runtime.getRuntime().freeMemory();
		pool.refresh();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            System.gc();
        }
    }

    /**
     * Besides clearing local tile state, purges, clears and refreshes the shared pool.
     */
    @Override
    public void setSource(String source)
	{
		mapId = source;
		requestedTiles.clear();
		cancelledTiles.clear();
		loadedTiles.clear();
		tileMap.clear();
		pool.purgePool();
		pool.clearCaches();
		pool.refresh();
	}

    @Override
	public void setListener(TileSource listener)
	{
		RouteArea tp = MapManager.currentMap;
	}

	@Override
	public void setViewSize(int w, int h)
	{
		updateCenter(w, h);
	}

    @Override
	public void setViewport(GeoPoint point)
	{
		updateCenter(point.latitudeE6, point.longitudeE6);
	}

    /**
     * Above alpha 1 the size is scaled first, e.g. 400x300 at alpha 1.5 becomes 600x450; the
     * compound assignment truncates to int.
     */
    @Override
	public void setCenter(int mWidth, int mHeight)
	{

        if (this.alpha > 1.0f) {
            mWidth *= this.alpha;
            mHeight *= this.alpha;
        }
		for (PoolEntry e : pool.plugins) {
			e.provider.setCenter(mWidth, mHeight);
		}
	}

    @Override
    public void setRotation(int level)
	{
    }

    /**
     * Local requests and tiles are cleared only for a nonzero new width that differs while the
     * height also differs; 256x256 to 512x256 keeps them. Every plugin then gets the new bounds
     * before they are stored.
     */
    @Override
	public void setBounds(int maxW, int maxH)
	{
        if (maxW != 0 && maxW != maxWidth && maxH != maxHeight) {
            synchronized (loadedTiles) {
                requestedTiles.clear();
                loadedTiles.clear();
            }
        }
        for (PoolEntry e : pool.plugins) {
            e.provider.setBounds(maxW, maxH);
        }
        maxWidth = maxW;
        maxHeight = maxH;
	}

    @Override
	public boolean isZoomAllowed(int zoom)
	{
        if (minZoom==1 && maxZoom==1) return false;
		return zoom >= minZoom && zoom <= maxZoom;
	}

    /**
     * Lets every plugin map in the pool draw its tiles.
     */
	@Override
	public void drawTiles(Canvas canvas)
	{
	    System.currentTimeMillis();
        // Entries draw in pool order, so the one containsFile put at index 0 draws first.
        Iterator<PoolEntry> y = pool.plugins.iterator();
        while (y.hasNext()) {
            PoolEntry p = y.next();
            p.provider.drawTiles(canvas);
        }
	}

	@Override
	public void flush()
	{
        loadedTiles.clear();

		pool.refresh();
		pool.clearCaches();
		tileMap.clear();
	}


	/**
	 * Created with Handler(), so it runs on the looper of the thread that constructed the
	 * provider.
	 */
	public class IncomingHandler extends Handler
    {
       @Override
		public void handleMessage(Message msg)
       {
    	   switch (msg.what) {
			// Code 1 carries a Tile in obj. A tile whose key is not in requestedTiles, because it
			// was never asked for or a later clear dropped it, is ignored; an accepted tile leaves
			// both key sets, joins loadedTiles and its x and y go out as message 1000.
			case 1:
	    	   {
	    		   Point tilePoint = new Point(((Tile)msg.obj).x, ((Tile)msg.obj).y);
	    		if (!requestedTiles.contains(((Tile)msg.obj).key))
	    		{
					 break;
	    		}
	    		requestedTiles.remove(((Tile)msg.obj).key);
	    		cancelledTiles.remove(((Tile)msg.obj).key);
	    		loadedTiles.add((Tile)msg.obj);

				   Message m = new Message();
				   m.what = 1000;
				   m.arg1=tilePoint.x;
				   m.arg2=tilePoint.y;

				   try {
					   replyMessenger.send(m);
				   } catch (RemoteException e) {
					   e.printStackTrace();
				   }

				   break;
    	   }
			// Code 2 drops the key from cancelledTiles only with usePluginCache on and once the
			// tile's waiting count is zero.
			case 2:
                if (!usePluginCache) break;
				if (((Tile) msg.obj).getWaitingCount() == 0) {
                    if (cancelledTiles.contains(((Tile)msg.obj).key)) {
                        cancelledTiles.remove(((Tile)msg.obj).key);
                    }
                }

				break;
			case 3 :
				SynoVia.refreshDisplay();
				return;
    	   }
        }
    }	

    /**
     * Returns true when the integer part of either TileMath value differs from the last recorded
     * one, updating the record; updateCenter calls pool.updateLocation only then.
     */
    public boolean updateScale() {
        scaleX = TileMath.lonToTileX(zoom, centerLon);
        float scaleY = TileMath.latToTileY(zoom, centerLat);
        if ((lastScaleX != (int) scaleX) || (lastScaleY != (int) scaleY)) {
            lastScaleX = (int) scaleX;
            lastScaleY = (int) scaleY;
        } else {
            return false;
        }
        TileMath.lonToTileCol(zoom, centerLon);
        TileMath.latToTileRow(zoom, centerLat);
        return true;

    }

	/**
	 * Takes microdegrees (47500000 is 47.5 degrees). Each plugin gets the new center, and the last
	 * one with a positive tileCount supplies mapId and tileName. An exception stops the loop for
	 * later plugins but is only printed, so the scale check still runs.
	 */
	public void updateCenter(int lat, int lon)
    {
        centerLatE6 = lat;
        centerLonE6 = lon;
		centerLat = (float) (lat / 1E6);
		centerLon = (float) (lon / 1E6);
        tileCache.setCenterAndZoom(lat, lon, zoom);
        try {
            for (PoolEntry e : pool.plugins) {
                e.provider.setCenterE6(lat, lon);
                if (e.provider.tileCount > 0) {
                    mapId = e.provider.mapName;
                    tileName = e.provider.description;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (zoom != 0) if(updateScale()) {
            if (usePluginCache) {
                if (sourceMode == 0) {
                    pool.updateLocation(centerLatE6, centerLonE6, zoom);
                }
            }
        }

    }

    /**
     * setCenter later uses the stored alpha to scale sizes.
     */
    @Override
    public void setAlpha(float a)
	{
        this.alpha = a;
        Iterator<PoolEntry> y = pool.plugins.iterator();
        while (y.hasNext()) {
            PoolEntry p = y.next();
            p.provider.setAlpha(a);
        }
    }

    @Override
    public String getUrl() {
        return mapId;
    }

    @Override
    public int getTileCount() {
        return maxZoom;
    }

    @Override
    public int getMinZoom() {
        return minZoom;
    }

    @Override
    public int getStartX() {
        return maxX;
    }

    @Override
    public int getStartY() {
        return maxY;
    }
    @Override
    public int getOffsetX() {
        return minX;
    }

    @Override
    public int getOffsetY() {
        return minY;
    }

    /**
     * Midpoint between maxX and minX, e.g. 48000000 and 47000000 give 47500000.
     */
    @Override
    public int getZoomOffset() {
        return maxX - (maxX - minX) / 2;
    }

    @Override
    public int getLayerIndex() {
        return minY + (maxY - minY) / 2;
    }

    @Override
    public int getZoomLevel() {
        return centerLatE6 ;
    }

    @Override
    public String getName2() {
        return tileName;
    }

    @Override
    public String getDescription() {
        return copyright;
    }

    @Override
    public int getMaxZoom() {
        return centerLonE6 ;
    }

    @Override
    public String getFileType() {
        return "pluginpool";
    }

    @Override
    public String getTitle() {
        return filePath;
    }

    @Override
    public GeoPoint getCurrentPosition() {
        return new GeoPoint(centerLatE6, centerLonE6);
    }

    @Override
    public Projection getCanvasLayer() {
        return tileCache;
    }

    /**
     * Always stores the clamped zoom. If the raw or clamped request equals currentZoom it returns
     * at once; otherwise it clears local tile state, purges and refreshes the pool and passes the
     * zoom to each plugin. With range 2..22 and currentZoom 15, a request of 25 resets and returns
     * 22; repeating it returns 22 at once.
     */
    @Override
    public int getSampleSize(int newZoom)
    {
        int clampedZoom = Math.max(minZoom, Math.min(maxZoom, newZoom));
        zoom = clampedZoom;
        int lastZoom = currentZoom;
        if (newZoom == lastZoom) return newZoom;
        if (clampedZoom == lastZoom) return clampedZoom;
        currentZoom = clampedZoom;
        requestedTiles.clear();
		cancelledTiles.clear();
		loadedTiles.clear();
		pool.purgePool();
		pool.refresh();

        updateScale();
        // pass the new zoom on to every provider
        Iterator<PoolEntry> y = pool.plugins.iterator();
	    while (y.hasNext()) {
            PoolEntry p = y.next();
            p.provider.getSampleSize(zoom);
		}
        if (usePluginCache) {
            if (sourceMode == 0) {
                pool.updateLocation(centerLatE6, centerLonE6, zoom);
            }
        }
        return zoom;
    }

   /**
    * Modification time recorded by supportsFile, 0 before it runs.
    */
   @Override
   public long getSize()
   {
	   return lastModified;
	   
   }
}
