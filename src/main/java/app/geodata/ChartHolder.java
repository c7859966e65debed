/*
 * Holds one chart source for tile rendering: either a catalog of S-57 cells, described by a JSON
 * file next to a ".031" path, or a single chart path loaded into a primary store with an empty
 * overlay store. The constructor only reads preferences and attaches the process-wide disk tile
 * cache. open() then builds the renderer engine, the multi-reader, the chart stores and the tile
 * layer, sets state to 1 and sends message 3 to the handler if one was given. updateForPosition()
 * decides which catalog charts hold data for a view box and zoom. renderTile() draws through the
 * layer built in open(), and close() disposes everything and resets state to -1.
 */
package app.geodata;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.documentfile.provider.DocumentFile;

import app.bitmap.BitmapHolder;
import app.bitmap.PixelConfig;
import app.display.DisplayScale;
import app.files.StoragePaths;
import app.files.TLog;
import app.geo.FileUriUtil;
import app.s57.TrackListener;
import app.render3.MapRenderer;
import app.render3.RenderJob;
import app.s57.TrackStore;
import app.storage.TileCacheFactory;
import app.tilecache.TileStore;
import app.tiles.store.CacheDirectories;
import app.track.MapManager;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.MapPrefs;
import de.dortetia.synovia.sailtimer.R;
import geo.BoundingBox;
import geo.TileCoord;
import map.tiles.TileCache;
import map.tiles.TileOverlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartHolder {

	public TrackStore.Bounds bounds;

	public String path;
	public File file;
	public int state = -1; // -1 = not open or failed, 1 = open

	public multimap.MultiMapReader layers;
	public MapRenderer engine;

	public app.render2.RenderJob settings;
	public TrackStore.BoundsMap chartIndex;

	public String[] chartNames;
	public int tileSize = 256;
	public float scale;

	public S57MapDataStore overlayChart;
	public S57MapDataStore primaryChart;
	public S57MapDataStore activeChart;
	public CopyOnWriteArrayList<S57MapDataStore> charts;
	public ArrayList<S57MapDataStore> visibleCharts;
	public TileOverlay overlay;
	public renderlayer.MapTileLayer renderer;
	public TileStore cache;
	public Messenger messenger;
	public int depthUnit;
	public boolean trackingEnabled;


	/**
	 * Nothing is loaded here: layers, engine, renderer and the chart stores stay null until
	 * open(). The depth unit starts at 1, which getDepthUnitLabel() labels as metres.
	 */
	public ChartHolder(String path, int loopCyle, Handler mHandler) {
		if (path != null){
			this.file = new File(path);
		}
		this.path = path;
		if (mHandler != null) {
			this.messenger = new Messenger(mHandler);
		}
		depthUnit =  1;

		tileSize =  MapPrefs.getMapsforgeTileSize(SynoVia.getAppContext());
		trackingEnabled = MapPrefs.isDrawMapLabelExtra(SynoVia.getAppContext());

		// the tile cache is created once and shared
		if (CacheDirectories.diskCache == null) {
			// The cache keeps the tile size read for the first holder that created it; later
			// holders reuse it even if their preference differs.
			CacheDirectories.diskCache = TileCacheFactory.createTileCache(SynoVia.getAppContext(), "x57", 160, tileSize, true);
		}
		cache = CacheDirectories.diskCache;
		this.settings = null;

		this.scale = 1;
		this.bounds = new TrackStore.Bounds();


		this.activeChart = null;
		this.primaryChart = null;
	}


	/**
	 * Without a catalog (charts null) or without reader bounds, only the primary store loads data
	 * around the box centre. In catalog mode nothing changes when the box misses the union of all
	 * chart bounds. Otherwise every chart is either loaded for the box or emptied, and the last
	 * loaded chart becomes activeChart.
	 */
	public void updateForPosition(BoundingBox boundingBox, int zoomLevel) {

		if (this.charts == null || layers.bounds == null) {
			if (primaryChart != null) {
				primaryChart.loadAround( boundingBox.getCenterPoint().latitude, boundingBox.getCenterPoint().longitude, zoomLevel);
				// The overlay store is reloaded only while its own loading flag is set.
				if (overlayChart.loading) {
					overlayChart.loadAround(boundingBox.getCenterPoint().latitude, boundingBox.getCenterPoint().longitude, zoomLevel);
				}
			}
			return;
		}

		if (!layers.bounds.intersects(boundingBox)) {
			return;
		}

		int count = 0;
		if (visibleCharts == null) {
			visibleCharts = new ArrayList<>();
		}
		visibleCharts.clear();
		for (S57MapDataStore chart : this.charts) {
			if (chart.bounds.intersects(boundingBox)) {
				visibleCharts.add(chart);
			}

			// A chart loads only if the zoom lies inside its range and it meets the box; with
			// minZoom 10 and maxZoom 14, zoom 12 loads it, while zoom 15 empties it and counts it.
			if (zoomLevel >= chart.minZoom && zoomLevel <= chart.maxZoom && chart.bounds.intersects(boundingBox)) {

				chart.ensureLoaded(chart.name);
				// Reapplies the current depth unit to all charts before the newly loaded area is
				// read.
				this.setChartLevel(this.depthUnit);
				chart.loadArea(boundingBox, zoomLevel);
				this.activeChart = chart;

			} else {

				// Charts outside the zoom range or the box have their tile listeners started and
				// stopped, then lose their tiles, pois and ways. count therefore reaches
				// charts.size() only when no chart was loaded.
				chart.loading = false;

				if (chart.tiles != null) {
					for (Map.Entry<String, TrackListener> entry : chart.tiles.entrySet()) {
						entry.getValue().onStart();
						entry.getValue().onStop();
					}
					chart.tiles.clear();
				}
				if (chart.pois != null) {
					chart.pois.clear();
				}
				if (chart.ways != null) {
					chart.ways.clear();
				}

				count++;
			}
		}

		// no chart fits this zoom level: show the visible charts over the full zoom range
		if (count == this.charts.size()) {
			if (visibleCharts.size() > 0) {
	        	for (S57MapDataStore chart : visibleCharts) {
	        		String name= chart.name;
	    			// The widened 6–22 range is stored on the chart, so later calls in that range
	    			// load it through the normal branch above.
	    			chart.minZoom = 6;
					chart.maxZoom = 22;
					chart.ensureLoaded(name);
					chart.loadArea(boundingBox, zoomLevel);
					this.activeChart = chart;
	        	}
			}
		}

	}

	/**
	 * Returns null when open() has not built layers, when the tile coordinate cannot be built,
	 * when settings is null, or when rendering throws or runs out of memory.
	 */
	public Bitmap renderTile(int x, int y, int zoom) {

		TileCoord mapTile = null;
		if (layers == null) {
			return null;
		}
		try {
			// zoom is narrowed to a byte, so only values up to 127 keep their value.
			mapTile = new TileCoord(x, y, (byte) zoom, tileSize);
		} catch (Exception t) {
			t.printStackTrace();
			return null;
		}

		RenderJob renderJob = new RenderJob(mapTile, layers, settings,
				engine.settings, scale, true, false);
		if (settings == null) {
			return null;
		}
		BitmapHolder bitmap = null;
		try {
			bitmap = renderer.executeJob(renderJob);
		} catch (OutOfMemoryError | Exception e) {
			bitmap = null;
		}
		if (bitmap != null) {
			return bitmap.bitmap;
		}
		return null;
	}

	/**
	 * Returns at once when already open. Any exception, including a missing or malformed catalog
	 * entry field, leaves state at -1.
	 */
	public void open()  {
		try {
			if (this.state == 1) {
				return;
			}

			String language = MapPrefs.getMapLanguage(SynoVia.getAppContext());

			PixelConfig.init((Application) SynoVia.getAppContext());
			engine = new MapRenderer();
			engine.settings.fixedTileSize = tileSize;
			engine.settings.recalculate();
			// scale is set and recomputed under the lock of the settings so code locking on them
			// never sees scale without the matching recalculate.
			synchronized (engine.settings) {
				engine.settings.scale = 1.0f;
				engine.settings.recalculate();
			}
			DisplayScale.factor = 2.0f;
			engine.overdrawSettings.setOverdrawFactor(1.2);

			layers = new multimap.MultiMapReader(3);

			// A ".031" path selects catalog mode; any other path is opened as a single chart.
			if (path.endsWith(".031")) {
				this.charts = new CopyOnWriteArrayList<S57MapDataStore>();

				// The catalog is looked up first next to the path itself, then under the maps root
				// in a folder named like the chart file's parent folder. If both fail, open()
				// returns without setting state to 1.
				JSONArray catalog = ChartHolder.this.loadCatalog(this.path);
				if (catalog == null) {
					catalog = ChartHolder.this.loadCatalog(StoragePaths.mapsRootDir + "/" +
									 this.file.getParentFile().getName() + "/" +
									 this.file.getName());
					if (catalog == null) {
						TLog.e( "S57MapsForge060Holder", "no json 031 " + this.file.getAbsolutePath());
						return;
					}
				}


				// Starting min at 99 and max at 0 lets the first chart's zoom range replace both.
				byte max = 0;
				byte min = 99;
				for (int i = 0; i < catalog.length(); i++) {
					JSONObject entry = catalog.getJSONObject(i);

					String name = (String) entry.get("name");
					// Only entries whose name ends in ".000" become charts; all others are
					// skipped.
					if (!name.endsWith(".000")) {
						continue;
					}
					String desc = (String) entry.get("desc");
					double lat0 = entry.getDouble("lat0");
					double lat1 = entry.getDouble("lat1");
					double lon0 = entry.getDouble("lon0");
					double lon1 = entry.getDouble("lon1");
					int scale = (Integer) entry.get("scale");

					S57MapDataStore region = new S57MapDataStore(name, true);
					region.preferredLanguage = language;
					// lat1 is used as the southern edge and lat0 as the northern one, matching
					// addChart().
					region.bounds = new BoundingBox(lat1, lon0, lat0, lon1);
					this.chartNames = region.getLanguages();
					layers.addReader(region, false, false);
					this.charts.add(region);

					this.addChart(name, lat0, lat1, lon0, lon1, scale);

					this.chartNames = region.getLanguages();
					MapManager.findNearestScaleIndex((double) scale);

					// zoom range of the chart derived from its scale
					byte minZoom = (byte) MapManager.findNearestScaleIndex(scale * 2L);
					// Twice the scale number sets the lower zoom bound and one eighth of it sets
					// the upper bound; for scale 50000 the lookups use 100000 and 6250.
					byte maxZoom = (byte) MapManager.findNearestScaleIndex((long) (scale * 0.125));
					region.minZoom = minZoom;
					region.maxZoom = maxZoom;
					min = (byte) Math.min(minZoom, min);
					max = (byte) Math.max(maxZoom, max);
				}
				// Every chart whose range reaches the smallest minZoom or the largest maxZoom of
				// the catalog is stretched to 6 or 22. The coarsest and finest charts thus cover
				// the ends of the zoom range.
				for (S57MapDataStore region : this.charts) {
					if (region.maxZoom == max) {
						region.maxZoom = 22;
					}
					if (region.minZoom == min) {
						region.minZoom = 6;
					}
				}
			} else {

				// In single-chart mode both stores are registered with the reader, but only the
				// primary one is loaded; with a null path it stays empty.
				this.primaryChart = new S57MapDataStore(null, true);
				this.overlayChart = new S57MapDataStore(null, true);
				layers.addReader(this.primaryChart, true, true);
				layers.addReader(this.overlayChart, false, false);

				if (path != null) {
					this.primaryChart.ensureLoaded(path);
					this.primaryChart.maxZoom = 22;
					this.primaryChart.minZoom = 6;
				}
				this.chartNames = this.primaryChart.getLanguages();
			}

			this.depthUnit = 1;
			this.setChartLevel(1);
			layers.preferredLanguage = language;

			MapManager.extensions = this.chartNames;

			// With tracking enabled, a separate in-memory cache the size of the disk cache feeds
			// both the tile layer and the TileOverlay. Otherwise the layer gets no overlay cache
			// and overlay stays null.
			TileCache overlayCache = null;
			if (this.trackingEnabled) {
				overlayCache = new TileCache(this.cache.getCacheSize());
			}

			this.renderer = new renderlayer.MapTileLayer(this.layers, PixelConfig.instance, this.cache, overlayCache,
					!this.trackingEnabled,
					this.trackingEnabled, null);
			if (this.trackingEnabled) {
				this.overlay = new TileOverlay(PixelConfig.instance, overlayCache);
				this.overlay.setViewPosition(this.engine.settings);
			}
			else {
				this.overlay = null;
			}

			this.state = 1;

			if (messenger != null) {
				Message msg = Message.obtain();
				msg.what = 3;
				try {
					messenger.send(msg);
				}
				catch (RemoteException e1) {
					TLog.e( "SynoVia SE", e1.toString());
				}
			}

		} catch (Exception e) {
			this.state = -1;
			e.printStackTrace();
		}
	}

	/**
	 * Copies the current language preference into the reader only when it differs and both values
	 * are non-null; before open() it does nothing.
	 */
	public void refreshMapPath() {
		if (layers != null){
	    	String lang = MapPrefs.getMapLanguage( SynoVia.getAppContext());
	    	if (lang != null && layers.preferredLanguage != null) {
		    	if (!lang.equals(layers.preferredLanguage)) {
		    		layers.preferredLanguage = lang;
		    	}
	    	}
		}
	}

	/**
	 * Disposes catalog charts, the reader, both single-chart stores and the engine, then marks the
	 * holder closed. A later open() builds all of them again.
	 */
	public void close() {
		if (charts != null) {
			for (S57MapDataStore chart : this.charts) {
				chart.dispose();
			}
		}
		if (layers != null) {
			layers.dispose();
		}
		if (primaryChart != null) {
			primaryChart.dispose();
			primaryChart = null;
		}
		if (overlayChart != null) {
			overlayChart.dispose();
			overlayChart = null;
		}
		if (renderer != null) {
            renderer = null;
		}
		if (engine != null) {
			engine.destroy();
		}
		this.state = -1;
	}

	/**
	 * Depth units 1, 2 and 3 give metres, feet and fathoms after the localized prefix; any other
	 * value gives an empty string.
	 */
	public String getDepthUnitLabel() {
		if (this.depthUnit == 1) {
			return SynoVia.getAppContext().getResources().getText(R.string.depth_unit) + " Meter";
		}
		if (this.depthUnit == 2) {
			return SynoVia.getAppContext().getResources().getText(R.string.depth_unit) + " Feet";
		}
		if (this.depthUnit == 3) {
			return SynoVia.getAppContext().getResources().getText(R.string.depth_unit) + " Fathom";
		}
		return "";
	}

	/**
	 * The catalog is the chart path with ".json" appended. For a content URI, the part before the
	 * last slash is opened as a document tree and the last segment plus ".json" is looked up in
	 * it. For example, ".../charts/set.031" looks for "set.031.json". Returns null when the file
	 * is missing or cannot be read or parsed.
	 */
	public final JSONArray loadCatalog(final String mapFile) {
		if (mapFile.startsWith("content:")) {
			// Read chart catalog
			String relPath = mapFile.substring(mapFile.lastIndexOf("/")+1) + ".json";
			Uri startTreeUri = Uri.parse(mapFile.substring(0, mapFile.lastIndexOf("/")));
			DocumentFile fromTreeUri = DocumentFile.fromTreeUri(SynoVia.getAppContext(), startTreeUri);
			fromTreeUri = fromTreeUri.findFile(relPath);
			if (fromTreeUri != null && fromTreeUri.exists()) {
				try {
					String jsonCatalog = FileUriUtil.readTextFromUri(SynoVia.getAppContext(), fromTreeUri.getUri());
					JSONArray jsonArray = new JSONArray(jsonCatalog);
					return jsonArray;
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
		} else {
			File mapDir = new File(mapFile);
			TLog.e( "S57MapsForge060Holder", "decode catalog json " + mapDir);

			// read catalog json file
			java.io.File catalogJsonFile = new java.io.File(mapDir.getAbsoluteFile()+".json");
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(mapDir.getAbsoluteFile()+".json");
				try {
					// The whole file is read with one call into a buffer sized by available().
					byte[] b = new byte[fis.available()];
					fis.read(b);
					String json = new String(b, "UTF-8");
					return new JSONArray(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally {
	                try {
	                    fis.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
				}
			} catch (FileNotFoundException e) {
				// no catalog file
			}
		}
		return null;
	}
	/**
	 * Records one chart's bounds in chartIndex under its name, with the scale as index, and widens
	 * the holder's overall bounds to include it. Names ending in ".031" are not recorded.
	 */
	public void addChart(String name, double lat0, double lat1, double lon0, double lon1, int scale) {

    	if (this.chartIndex == null) {
    		this.chartIndex = new TrackStore.BoundsMap();
    	}
    	if (name.endsWith(".031")) {
    		return;
    	}


    	TrackStore.Bounds b = new TrackStore.Bounds();


    	b.minY = lat1;
    	b.maxY = lat0;
    	b.minX = lon0;
    	b.maxX = lon1;
    	b.index = scale;

		if (lat1 < this.bounds.minY) {
			this.bounds.minY = lat1;
		}
		if (lat0 > this.bounds.maxY) {
			this.bounds.maxY = lat0;
		}
		if (lon0 < this.bounds.minX) {
			this.bounds.minX = lon0;
		}
		if (lon1 > this.bounds.maxX) {
			this.bounds.maxX = lon1;
		}

    	this.chartIndex.put(name,  b);
    }

	/**
	 * Passes the depth unit to every catalog chart, or else to the primary store. Without either
	 * it does nothing.
	 */
	public void setChartLevel(int mode) {
		if (this.charts != null) {
			for (S57MapDataStore chart : this.charts) {
				chart.convertUnits(mode);
			}
		}
		else if (this.primaryChart != null) {
			this.primaryChart.convertUnits(mode);
		}
	}
}
