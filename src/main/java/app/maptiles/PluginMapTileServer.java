/*
 * Serves tiles from plugin maps whose code lives in other installed packages. updateLocation turns
 * a microdegree position into a small pixel square. It drops pool entries whose tile bounds miss
 * that square and loads a TileMap for each unlisted ".pkg" map whose bounds meet it, and the head
 * entry's id becomes pluginName. requestTile tags a tile with that name and queues a TileLoadTask
 * on the thread pool, but only once a provider in state 1 heads the list.
 */
package app.maptiles;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import de.dortetia.synovia.SynoVia;

import app.storage.TileCacheFactory;
import app.geo.HeapLogger;
import app.files.Logger2;
import app.tiles.Tile;
import app.tiles.store.TileCache;
import app.track.RouteArea;
import app.track.MapManager;
import app.geo2.TileMath;
import app.tilecache.TileStore;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PluginMapTileServer {
	/**
	 * Last handled pixel position; an update landing on the same pixel returns before touching the
	 * list.
	 */
	public Point		lastPoint;
	/**
	 * Once this is above 5, the next requestTile recycles the cache, empties the pool queue and
	 * resets this to 0 instead of queuing its tile.
	 */
	public int				gcCounter = 0;
	public int				defaultZoom = 13;
	public boolean 	enabled = true;
	public String	pluginName;
	public TileStore overlay;
	public TileCache	cache;
	public boolean hdEnabled;
	public ThreadPoolExecutor	executor;
	public Handler				handler;
	/**
	 * Square around pixelPoint with half-width touchRadius; at pixel (1000, 500) and radius 2 it
	 * spans (998, 498) to (1002, 502).
	 */
	public Rect		touchBounds = new Rect();
	public Point		pixelPoint = new Point();
	public int touchRadius = 2;

	/**
	 * Entry 0 supplies pluginName and the provider for requestTile; updateLocation changes the
	 * list only while holding its lock.
	 */
	public ArrayList<PoolEntry> plugins;

	// inserts at the head, so the most recently queued task runs first
	public static class FirstInsertDeque<E> extends LinkedBlockingDeque<E> {
		/**
		 * ThreadPoolExecutor queues waiting work through offer and takes it from the head, so
		 * sending every insert path to the head serves waiting tile requests newest first.
		 */
		@Override
		public boolean add(E a) {
			return offerFirst(a);
		}

		@Override
		public boolean offer(E e) {
			return offerFirst(e);
		}

		@Override
		public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
			return offerFirst(e, timeout, unit);
		}

		@Override
		public void put(E e) throws InterruptedException {
			putFirst(e);
		}
	}

	public static Message obtainMessage(Tile tile, int what) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = tile;
		return msg;
	}


	public PluginMapTileServer(Context context, boolean hdTiles, Handler handler) {
		this.handler = handler;
		this.hdEnabled = hdTiles;
		lastPoint = new Point(0,0);
		plugins = new ArrayList<PoolEntry>();

		HeapLogger.logMemoryStats();

		int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
		int KEEP_ALIVE_TIME = 10;
		final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

		// With 4 cores this gives 8 core threads and a maximum raised from 10 to 16; with 12 cores
		// it gives 24 and 26. Idle threads above core size end after 10 seconds.
		int numPoolThreads = NUMBER_OF_CORES * 2;
		int maxThreads = numPoolThreads + 2;
		if (maxThreads < 16)
			maxThreads = 16;

		executor = new ThreadPoolExecutor(NUMBER_OF_CORES*2, maxThreads, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, new FirstInsertDeque());
		cache = new TileCache();
		overlay = TileCacheFactory.createTileCache(SynoVia.getAppContext(), "plugin", 160, 256, false);

		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}



	/**
	 * Overlap is strict, so shared edges do not count: a square ending at x 1002 misses bounds
	 * that start at 1002. No bounds for this zoom also means false. On false the provider, if any,
	 * gets load() before the entry is dropped or, for a new one, not added.
	 */
	public final boolean keepPlugin(Rect touchBounds, int zoom, PoolEntry pe) {
		boolean overlapsTileBounds =
				pe.info.tileBounds.containsKey(zoom) &&
						(touchBounds.left < pe.info.tileBounds.get(zoom).right &&
								pe.info.tileBounds.get(zoom).left < touchBounds.right &&
								touchBounds.top < pe.info.tileBounds.get(zoom).bottom &&
								pe.info.tileBounds.get(zoom).top < touchBounds.bottom);

		if (!overlapsTileBounds) {
				if (pe.provider != null)
					pe.provider.load();
				return false;
			}
		return true;
	}

	public void updateLocation(int lat_e6, int lon_e6, int zoomLevel) {
		// Dividing by 1E6 turns microdegrees into degrees: lat_e6 48137000 is 48.137.
		pixelPoint.set(TileMath.longitudeToPixelX((float) (lon_e6 / 1E6), zoomLevel), TileMath.latitudeToPixelY((float) (lat_e6 / 1E6), zoomLevel));

		if (pixelPoint.equals(lastPoint.x, lastPoint.y))
			return;

		lastPoint.set(pixelPoint.x, pixelPoint.y);

		touchBounds.set(pixelPoint.x - touchRadius, pixelPoint.y - touchRadius,
						pixelPoint.x + touchRadius, pixelPoint.y + touchRadius);

		synchronized (plugins) {
			if (plugins.size() > 0 && plugins.get(0).coversRect(touchBounds, zoomLevel))
			{ // quick check if the lowest layer still covers the target area
				pluginName = plugins.get(0).pluginId;
				return;
			}
		}

		synchronized (plugins) {
			// Walks backwards with a ListIterator so iter.remove can drop entries mid-loop without
			// skipping any.
			for (ListIterator<PoolEntry> iter = plugins.listIterator(plugins.size()); iter.hasPrevious(); ) {
				PoolEntry pe = iter.previous();
				if(!keepPlugin(touchBounds,zoomLevel, pe))
					iter.remove();
			}
		}

		synchronized (plugins) {
			try {
				for (RouteArea map : MapManager.maps) {
					if (map.source.toLowerCase().endsWith(".pkg")) {
						String pluginName = map.source;
						boolean exists = false;

						for (PoolEntry pe : plugins) {
							if (pe.pluginName.equals(pluginName)) {
								exists = true;
								break;
							}
						}

						if (!exists) {
							// plugin map
							PoolEntry newEntry = new PoolEntry();
							newEntry.info = map;
							newEntry.pluginId = map.name;
							newEntry.pluginName = map.source;

							if (keepPlugin(touchBounds,zoomLevel, newEntry)) {
									// load the plugin's code from its own package
									int markerIndex = map.source.indexOf('/');
									// The source has the form package/Class.pkg:
									// "org.sample.tiles/Topo.pkg" gives package "org.sample.tiles"
									// and class "Topo".
									String pkg = map.source.substring(0, markerIndex);
									String className = map.source.substring(markerIndex + 1, map.source.indexOf(".pkg"));
									Context context;
									try {
										// CONTEXT_INCLUDE_CODE makes the other package's classes
										// loadable through this context; if the package is not
										// installed, this map is skipped and the scan goes on.
										context = SynoVia.getAppContext().createPackageContext(pkg, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
										continue;
									}
									TileMap tileMap = new TileMap(context, pkg, className, this.handler);
									tileMap.loader = this;
									tileMap.applySettings(map);

									newEntry.provider = tileMap;
									plugins.add(newEntry);
							}
						}
					}
				}
			} catch (Exception ignored) {}
		}

		if (plugins.size() > 0 && plugins.get(0).coversRect(touchBounds, zoomLevel))
		{
			pluginName = plugins.get(0).pluginId;
		}

	}

	public void requestTile(TileMap renderer, Messenger target, int zoomLevel, int tileX, int tileY, String key, int refs) {
		Tile tile;
		tile = TileCache.obtain(key, key, pluginName, zoomLevel, tileX, tileY, hdEnabled);
		tile.refCount = refs;

		if (gcCounter > 5) {
			cache.recycleAll();
			purgePool();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				System.gc();
			gcCounter = 0;
			return;
		}

		if (plugins.size() == 0) {
			return;
		}

		TileMap provider = plugins.get(0).provider;
		// Only a provider whose state is 1 gets tiles queued; any other state drops the request.
		if (provider == null || provider.state != 1) {
			return;
		}

		if (this.hdEnabled)
		{
			this.hdEnabled = true;
		}

		try {
			executor.execute(new TileLoadTask(this, target, tile, renderer));
		} catch (RejectedExecutionException e) {
			// A rejected tile is logged and not retried; the executor is replaced by a new pool of
			// the same sizing so later requests can be queued.
			Logger2.logError("PluginPoolMapTileServer", "Pool execute: " + plugins.get(0).pluginId +  " " + e.toString());
			executor = null;
			int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
			int KEEP_ALIVE_TIME = 10;
			final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

			int numPoolThreads = NUMBER_OF_CORES * 2;
			int maxThreads = numPoolThreads + 2;
			if (maxThreads < 16)
				maxThreads = 16;

			executor = new ThreadPoolExecutor(NUMBER_OF_CORES*2, maxThreads, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, new FirstInsertDeque());
		}
	}

	public void purgePool() {
		executor.purge();
		executor.getQueue().clear();
	}

	public void clearCaches() {
		cache.recycleAll();
		TileStore o = overlay;
		if(o != null)
			o.release();
	}


	public void refresh() {
		if(enabled)
		{
			enabled = false;
			enabled = true;
		}
	}

}
