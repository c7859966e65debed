/*
 * Serves map tiles from whichever source field is set. getTileBitmap, isAvailable, draw,
 * getGridJson and applyPreferences each test the fields in a fixed order and act on the first
 * non-null one, so any later source that is also set is ignored. The per-zoom tile bounds come
 * from the RouteArea passed to setConfig, which intersectsTile, isInBounds and containsRect
 * dereference, so setConfig must run first. close sets the closed flag, which makes getTileBitmap
 * return null, and then calls a method on each source that is set. getGridJson overwrites the
 * shared tilePoint field, while getTileBitmap works on its own local point.
 */
package app.map2;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.RemoteException;

import app.bitmap.BitmapHolder;
import app.bitmap.TileBitmap;
import app.chart.ChartDbReader;
import app.display.DisplayScale;
import app.files.Logger2;
import app.geodata.ChartHolder;
import app.geodata.ChartLoader;
import app.geodata.S57MapDataStore;
import app.graphics.Recyclable;
import app.androidgraphics.AndroidTileCanvas;
import app.map.MapView2;
import app.map.TileMapView;
import app.map3.ZipMapLayer;
import app.map5.MapSource;
import app.map5.MultiMapSource;
import app.geo2.TileMath;
import app.maptiles.OszMapProvider;
import app.maptiles.TileMap;
import app.render.ZipBitmapReader;
import app.render3.RenderJob;
import app.zalmelin.TileDatabase;
import app.tiles.Tile;
import app.track.ErrorLog;
import app.track.MapManager;
import app.track.NvDataManager;
import app.track.RouteArea;
import app.geo.GeoBounds;
import geo.GeoCoord;
import geo.PixelSize;
import geo.TileCoord;
import geo.TileDrawState;
import geo.ViewPosition;
import mbtiles.MbTilesHolder;
import mbtiles.UtfGrid;
import ocharts.ipc.OchartsService;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.MapPrefs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * tile layer backed by one of several tile sources
 *
 */
public class TileLayer {

	/**
	 * closed is set by close, and getTileBitmap checks it first.
	 */
	public boolean active,
			closed;
	/**
	 * Copied from the config's name and source by setConfig.
	 */
	public String title,
			summary;

	// tile sources
	public ZipMapLayer urlTileSource;
	/**
	 * getTileBitmap and isAvailable check bitmapSource first, then urlTileSource, then the rest in
	 * the order declared here, ending with tileService.
	 */
	public ZipBitmapReader bitmapSource;
	public TileMap remoteSource;
	public MbTilesHolder mbTiles;
	public TileDatabase tilesDb;
	public MapSource mapsforgeLayer;
	public MultiMapSource mapsforgeRenderer;
	public ChartHolder renderedLayer;
	public ChartLoader overlayLayer;
	public ChartDbReader pngDb;
	public MapView2 gridSource;
	public TileMapView infoSource;
	public OszMapProvider tileService;

	/**
	 * Holds tileBounds keyed by zoom level; it must not be null when the bounds methods are
	 * called.
	 */
	public RouteArea config;

	/**
	 * Scratch point that getGridJson overwrites and replaces with the converted point.
	 */
	public Point tilePoint = new Point();

	/**
	 * check if viewport intersects with tile_rect
	 *
	 * @param _viewport    tile viewport on current zoom level
	 * @param _zoomLevel   current zoom level
	 * @return             true if _viewport and _tile_bounds intersects, false if not
	 */
	public boolean intersectsTile(Rect _viewport, int _zoomLevel) {
		// The comparisons are strict, so rectangles that only share an edge do not intersect: a
		// viewport spanning 10 to 20 and bounds starting at left 20 fail the test 20 < 20. A zoom
		// level missing from the map gives false.
		return 	(config.tileBounds.containsKey(_zoomLevel)) &&
				(
						_viewport.left < config.tileBounds.get(_zoomLevel).right &&
								config.tileBounds.get(_zoomLevel).left < _viewport.right &&
								_viewport.top < config.tileBounds.get(_zoomLevel).bottom &&
								config.tileBounds.get(_zoomLevel).top < _viewport.bottom
				);
	}

	/**
	 * close and release tile sources
	 */
	public void close() {
		// Set before any source is released, so getTileBitmap calls that start afterwards return
		// null instead of reaching a source that is closing.
		closed = true;
		if (bitmapSource != null) {
			bitmapSource.close();
		}
		if (mbTiles != null) {
			mbTiles.close();
		}
		if (tilesDb != null) {
			tilesDb.close();
		}
		if (urlTileSource != null) {
			urlTileSource.recycle();
		}
		if (remoteSource != null) {
			remoteSource.recycle();
		}
		if (mapsforgeLayer != null) {
			mapsforgeLayer.refreshReader();
		}
		if (mapsforgeRenderer != null){
			mapsforgeRenderer.release();
		}
		if (renderedLayer != null) {
			renderedLayer.close();
		}
		if (overlayLayer != null) {
			// Only the overlay's catalog is closed, and its renderer's thread ended.
			if (overlayLayer.catalog != null) {
				overlayLayer.catalog.dispose();
			}
			if (overlayLayer.engine != null) {
				overlayLayer.engine.destroy();
			}
		}
		if (pngDb != null) {
			pngDb.close();
		}
		if (gridSource != null) {
			gridSource.load();
		}
		if (infoSource != null) {
			infoSource.recycle();
		}
		if (tileService != null) {
			tileService.recycle();
		}
	}

	/**
	 * Only the three vector sources draw here, and each draws its label overlay only when that
	 * overlay exists and its labels or tracking flag is on; the other sources draw nothing.
	 */
	public void draw(double viewportX, double viewportY, byte level, int width, int height, int paddingLeft, int paddingTop, Canvas canvas) {
		if (this.mapsforgeLayer != null) {
			if (mapsforgeLayer.canvasLayer != null && mapsforgeLayer.labels) {
				// Dividing by 1.1 shrinks the area used for the bounds: a 1100 by 550 view gives a
				// 1000 by 500 size.
				PixelSize size = new PixelSize((int) (width / 1.1f), (int) (height / 1.1f));
				ViewPosition mapview = new ViewPosition(new GeoCoord(viewportX, viewportY), level);
				GeoBounds bb = TileMath.getBounds(mapview, size, mapsforgeLayer.tileSize);
				TileDrawState tileClip = TileMath.getTopLeft(mapview, size, mapsforgeLayer.tileSize);
				// Shifts the top-left tile origin by the view padding, so the overlay lines up
				// with the padded canvas area.
				tileClip = tileClip.offset(-paddingLeft, -paddingTop);
				this.mapsforgeLayer.canvasLayer.draw(bb, level, new AndroidTileCanvas(canvas), tileClip);
			}
		} else if (mapsforgeRenderer != null){
			if (mapsforgeRenderer.overlay != null && mapsforgeRenderer.labels) {
				PixelSize size = new PixelSize((int) (width / 1.1f), (int) (height / 1.1f));
				ViewPosition mapview = new ViewPosition(new GeoCoord(viewportX, viewportY), level);
				GeoBounds bb = TileMath.getBounds(mapview, size, mapsforgeRenderer.tileSize);
				TileDrawState tileClip = TileMath.getTopLeft(mapview, size, mapsforgeRenderer.tileSize);
				tileClip = tileClip.offset(-paddingLeft, -paddingTop);
				this.mapsforgeRenderer.overlay.draw(bb, level, new AndroidTileCanvas(canvas), tileClip);
			}
		} else if (this.renderedLayer != null) {
			if (renderedLayer.overlay != null && renderedLayer.trackingEnabled) {
				PixelSize size = new PixelSize((int) (width / 1.1f), (int) (height / 1.1f));
				ViewPosition mapview = new ViewPosition(new GeoCoord(viewportX, viewportY), level);
				GeoBounds bb = TileMath.getBounds(mapview, size, renderedLayer.tileSize);
				TileDrawState tileClip = TileMath.getTopLeft(mapview, size, renderedLayer.tileSize);
				tileClip = tileClip.offset(-paddingLeft, -paddingTop);
				this.renderedLayer.overlay.draw(bb, level, new AndroidTileCanvas(canvas), tileClip);
			}
		}
	}

	/**
	 * get tile bitmap
	 *
	 * @param tile  tile to load
	 * @return  bitmap or null
	 */
	@SuppressLint("NewApi")
	public Bitmap getTileBitmap(Tile tile, double scale) {
		// Returns null when the layer is closed, when no source is set, or when the chosen source
		// finds or renders nothing; scale is used only by the infoSource branch.
		Bitmap bitmap = null;
		if (closed) {
			return null;
		}

		// tilePoint is this call's own, as the loader's threads load tiles of one layer at once.
		// Some branches replace it with flipped coordinates.
		Point tilePoint = new Point(tile.x, tile.y);
		if (this.bitmapSource != null) {
			bitmap = this.bitmapSource.decodeBitmap(tile.sourceId);
		} else if (this.urlTileSource != null) {
			// sourceId must have the form zoom/x/y; y is flipped to TMS numbering. For "3/5/2":
			// zoom becomes 1<<3 = 8 and y becomes 8-2-1 = 5, giving "3/5/5".
			String name = tile.sourceId;
			int pos = name.indexOf('/');
			int pos2 = name.lastIndexOf('/')+1;
			int zoom = 1 << Integer.valueOf(name.substring(0, pos));
			int y = Integer.valueOf(name.substring(pos2));
			name = name.substring(0, pos2)+(zoom-y-1);

			// Tiles inside the zip are stored under the map name as a folder prefix.
			String tilename = this.urlTileSource.mapName+"/"+name;
			bitmap = this.urlTileSource.zipReader.decodeBitmap(tilename);
		} else if (this.remoteSource != null) {
			bitmap = this.remoteSource.decodeTile(tile.sourceId);
		} else if (this.mbTiles != null) {
			// MBTiles rows use TMS numbering, so y is flipped; at zoom 2, y 0 becomes 3.
			Point p = toTmsCoords(tilePoint.x, tilePoint.y, tile.zoom, tilePoint);
			tilePoint = p;
			SQLiteDatabase db = this.mbTiles.database;
			// A closed or missing database leaves the result null.
			if (db != null && db.isOpen()) {
				byte[] data = this.mbTiles.getTile(p.x, p.y, tile.zoom);
				// If no stored tile exists, getScaledTile is asked to build one from the
				// neighbouring level given by its last argument.
				if (data == null) {
					bitmap = this.mbTiles.getScaledTile(p.x, p.y, tile.zoom, 1);
				} else {
					// RGB_565 has no alpha channel and uses half the memory of ARGB_8888, which
					// suits opaque base tiles.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					options.inDither = false;
					options.inInputShareable = true;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				}
			}
		} else if (this.tilesDb != null) {
			String x = Integer.toString(tilePoint.x);
			String y = Integer.toString(tilePoint.y);
			// This table stores zoom inverted from 17, so zoom 12 is queried as z=5; x and y stay
			// in XYZ numbering, and only rows with s=0 match.
			String z = Integer.toString(17 - tile.zoom);
			SQLiteDatabase db = this.tilesDb.db;
			if (db != null && db.isOpen()) {
				Cursor cursor = this.tilesDb.db.rawQuery("select image from tiles where x=? and y=? and z=? and s=0 LIMIT 1",
						new String[]{x, y, z});
				// No matching row leaves bitmap null; the cursor is closed on both paths.
				if (!cursor.moveToFirst()) {
					cursor.close();
				} else {
					byte[] blob = cursor.getBlob(cursor.getColumnIndex("image"));
					cursor.close();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					options.inDither = false;
					options.inInputShareable = true;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
				}
			}
		} else if (this.mapsforgeLayer != null) {
			// Renders vector tiles through a shared tile cache, falling back to a fresh render job
			// on a miss.
			MapSource source = this.mapsforgeLayer;
			int x = tilePoint.x;
			int y = tilePoint.y;
			int zoom = tile.zoom;
			if (source.mapReader != null) {
				TileCoord coord;
				try {
					coord = new TileCoord(x, y, (byte) zoom, source.tileSize);
				} catch (Exception e) {
					e.printStackTrace();
					return bitmap;
				}
				RenderJob job = new RenderJob(coord, source.mapReader, MapSource.renderer, source.mapRenderer.settings, source.scale, false, false);
				// Only counts a hit or a miss; the cache is queried again below.
				if (source.tileSource != null && source.tileSource.contains(job)) {
					TileStats.cacheHits++;
				} else {
					TileStats.cacheMisses++;
				}
				Recyclable cached;
				BitmapHolder holder;
				if (source.tileSource != null && source.tileSource.contains(job) && (cached = source.tileSource.get(job)) != null) {
					// A cache hit still re-runs the job with refreshLabels set when labels are on;
					// that job's result is discarded and the cached bitmap is returned.
					if (source.labels) {
						job.refreshLabels = true;
						source.layer.executeJob(job);
					}
					holder = (BitmapHolder) cached;
				} else {
					// The renderer is a static field shared by all MapSource instances; without it
					// no tile can render.
					if (MapSource.renderer == null) {
						Logger2.logError("MapsForge060Holder", "mapsforge: no render theme");
						return bitmap;
					}
					System.currentTimeMillis();
					TileBitmap rendered;
					try {
						// Nothing is rendered once the app's exiting flag is set.
						if (SynoVia.exiting) {
							return bitmap;
						}
						rendered = source.layer.executeJob(job);
						holder = rendered;
						if (holder == null) {
							return bitmap;
						}
					} catch (OutOfMemoryError | Exception e) {
						return bitmap;
					}
					// drop the result if the active map changed while rendering
					String currentPath = MapManager.getCurrentMapPath();
					File mapFile = source.mapFile;
					// When mapFile is null the map was opened from a document, so that document's
					// URI string is compared instead.
					if (!currentPath.equals(mapFile == null ? source.doc.getUri().toString() : mapFile.getAbsolutePath())) {
						return bitmap;
					}
					// A tile is cached only once the label cache is ready for its coordinate;
					// until then each request renders it again.
					if (source.tileSource != null && source.layer.labelCache.isReady(coord)) {
						source.tileSource.put(job, rendered);
					}
				}
				bitmap = holder.bitmap;
			}
		} else if (this.mapsforgeRenderer != null){
			// Works like the branch above, but without hit counting or label refresh, and it
			// stores every rendered tile whenever a cache exists.
			MultiMapSource source = this.mapsforgeRenderer;
			int x = tilePoint.x;
			int y = tilePoint.y;
			int zoom = tile.zoom;
			if (source.multiReader != null) {
				TileCoord coord;
				try {
					coord = new TileCoord(x, y, (byte) zoom, source.tileSize);
				} catch (Exception e) {
					e.printStackTrace();
					return bitmap;
				}
				RenderJob job = new RenderJob(coord, source.multiReader, source.database, source.renderer.settings, source.scale, false, false);
				Recyclable cached;
				BitmapHolder holder;
				if (source.tileSource != null && source.tileSource.contains(job) && (cached = source.tileSource.get(job)) != null) {
					holder = (BitmapHolder) cached;
				} else {
					// source.database takes the renderer's place in RenderJob; without it nothing
					// can render.
					if (source.database == null) {
						return bitmap;
					}
					holder = null;
					TileBitmap rendered;
					try {
						rendered = source.layer.executeJob(job);
						holder = rendered;
					} catch (OutOfMemoryError | Exception e) {
						rendered = null;
					}
					if (holder == null) {
						return bitmap;
					}
					if (source.tileSource != null) {
						source.tileSource.put(job, rendered);
					}
				}
				bitmap = holder.bitmap;
			}
		} else if (this.renderedLayer != null) {
			bitmap = renderedLayer.renderTile(tilePoint.x, tilePoint.y, tile.zoom);
		} else if (this.overlayLayer != null) {
			// Overlay tiles are always 512 pixels. A cached bitmap is returned directly, while a
			// newly rendered one is not stored in the cache here.
			ChartLoader source = this.overlayLayer;
			int x = tilePoint.x;
			int y = tilePoint.y;
			int zoom = tile.zoom;
			if (source.catalog != null) {
				TileCoord coord;
				try {
					coord = new TileCoord(x, y, (byte) zoom, 512);
				} catch (Exception e) {
					e.printStackTrace();
					return bitmap;
				}
				RenderJob job = new RenderJob(coord, source.catalog, source.settings, source.engine.settings, source.scale, false, false);
				if (source.cache != null && source.cache.contains(job)) {
					Recyclable cached = source.cache.get(job);
					if (cached != null) {
						return ((BitmapHolder) cached).bitmap;
					}
				}
				if (source.settings != null) {
					BitmapHolder holder = null;
					try {
						holder = source.renderer.executeJob(job);
					} catch (OutOfMemoryError | Exception e) {
						// render failure leaves the tile empty
					}
					if (holder != null) {
						bitmap = holder.bitmap;
					}
				}
			}
		} else if (this.pngDb != null) {
			// Falls back to parent tiles: each miss moves one zoom up and lowers sub, for at most
			// five tries, plus one extra try at sub 0 when that step lands on zoom 3. The passed
			// tile is changed in place to the level that was read, and sub*100 is added to its
			// refCount; for example, a hit on the second try adds 400.
			int sub = 5;
			int zoom = tile.zoom;
			while (bitmap == null && (sub > 0 || zoom == 3)) {
				String zyx = ChartDbReader.buildKey(tile.x, tile.y, zoom, sub);
				SQLiteDatabase db = pngDb.database;
				if (db != null && db.isOpen()) {
					try {
						Cursor cursor = pngDb.database.rawQuery("select png from tiles where zyx=? LIMIT 1", new String[]{zyx});
						if (cursor.moveToFirst()) {
							byte[] blob = cursor.getBlob(cursor.getColumnIndex("png"));
							cursor.close();
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPurgeable = true;
							options.inDither = false;
							options.inInputShareable = true;
							options.inPreferredConfig = Bitmap.Config.ARGB_8888;
							bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
						} else {
							cursor.close();
							bitmap = null;
						}
					} catch (OutOfMemoryError e) {
						// After running out of memory, a collection is requested only below
						// Lollipop, and the loop goes on to the parent tile.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							System.gc();
						}
						bitmap = null;
					} catch (Exception e) {
						ErrorLog.logError(e, new StringBuilder("getTileAsBitmap "), "SynoVia SE");
						bitmap = null;
					}
				} else {
					bitmap = null;
				}
				if (bitmap != null) {
					break;
				}
				// Moves to the parent tile: x 13, y 6 at zoom 10 becomes x 6, y 3 at zoom 9, and
				// sourceId is rebuilt as zoom/x/y.
				sub -= 1;
				zoom -= 1;
				tile.x = (int) Math.floor(tile.x/2);
				tile.y = (int) Math.floor(tile.y/2);
				tile.zoom = zoom;
				tile.sourceId = ""+zoom+"/"+tile.x+"/"+tile.y;
			}
			// set an encoded sub level value
			tile.refCount = (sub*100)+tile.refCount;
		} else if (this.gridSource != null) {
			int x = tilePoint.x;
		} else if (this.infoSource != null) {
			// The only branch that passes scale on.
			bitmap = this.infoSource.getTileBitmap(tile, scale);
		} else if (this.tileService != null) {
			int x = tilePoint.x;
			int y = tilePoint.y;
			int zoom = tile.zoom;
			if (this.tileService.remote != null) {
				// Scheme 3 uses flipped y. Each call converts into its own point.
				if (this.tileService.fileZoom == 3) {
					Point p = toTmsCoords(x, y, zoom, null);
					this.tileService.tileTranslate = p;
					x = p.x;
					y = p.y;
				}
				OchartsService service = this.tileService.remote.service;
				byte[] data;
				// Without a bound remote service, or when the remote call fails, no data arrives
				// and the tile stays null.
				if (service == null) {
					data = null;
				} else {
					try {
						data = service.getTile(x, y, zoom);
					} catch (RemoteException e) {
						e.printStackTrace();
						data = null;
					}
				}
				if (data != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					options.inDither = false;
					options.inInputShareable = true;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				}
			}
		}
		return bitmap;
	}

	/**
	 * get grid as json string
	 *
	 * @param x     horizontal tile number
	 * @param y     vertical tile number
	 * @param zoom  zoom
	 * @return      json string
	 */
	public String getGridJson(int x, int y, int zoom) {
		// Returns the JSON attached to the grid key, or "{}" when there is no grid or any step
		// throws; a key missing from the map gives null. Sources other than mbTiles and infoSource
		// give "".
		if (this.mbTiles != null) {
			this.tilePoint.set(x, y);
			// Both branches flip y to TMS numbering through the shared tilePoint, which is then
			// replaced by the returned point.
			Point p = toTmsCoords(this.tilePoint.x, this.tilePoint.y, zoom, this.tilePoint);
			this.tilePoint = p;
			try {
				byte[] data = this.mbTiles.getGrid(zoom, p.x, p.y);
				if (data != null) {
					UtfGrid.Grid grid = UtfGrid.decode(data);
					Map<String, String> keys = this.mbTiles.getGridData(zoom, p.x, p.y);
					String key = Integer.toString(UtfGrid.getKeyIndex(256, 1, 1, grid, 4));
					return (String) ((HashMap) keys).get(key);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "{}";
		} else if (this.infoSource != null) {
			this.tilePoint.set(x, y);
			Point p = toTmsCoords(this.tilePoint.x, this.tilePoint.y, zoom, this.tilePoint);
			this.tilePoint = p;
			return this.infoSource.getTileInfo(p.x, p.y, zoom);
		}
		return "";
	}

	/**
	 * get tileset load state
	 *
	 * @return  true if tile source is loaded
	 */
	public boolean isAvailable() {
		// For several sources, a state of 1 marks a loaded source. gridSource is never available,
		// and infoSource always is.
		if (this.bitmapSource != null) {
			return (this.bitmapSource.state == 1);
		} else if (this.urlTileSource != null) {
			return (this.urlTileSource.loadState == 1);
		} else if (this.remoteSource != null) {
			return (this.remoteSource.state == 1);
		} else if (this.mbTiles != null) {
			return (this.mbTiles.database != null ? this.mbTiles.database.isOpen() : false);
		} else if (this.tilesDb != null) {
			return (this.tilesDb.db != null ? this.tilesDb.db.isOpen() : false);
		} else if (this.mapsforgeLayer != null) {
			return this.mapsforgeLayer.isLoaded();
		} else if (this.mapsforgeRenderer != null) {
			return (this.mapsforgeRenderer.multiReader != null);

		} else if (this.renderedLayer != null) {
			// primaryChart is preferred, with activeChart as the fallback; the result is that
			// chart's loading flag.
			S57MapDataStore ch = (this.renderedLayer.primaryChart!=null ? this.renderedLayer.primaryChart : this.renderedLayer.activeChart);
			if (ch == null){
				return false;
			}
			return ch.loading;

		} else if (this.overlayLayer != null) {
			return (this.overlayLayer.catalog != null);
		} else if (this.pngDb != null) {
			// Requires both this database to be loaded and the global legacy data flag to be set.
			return (this.pngDb.isLoaded() && NvDataManager.isLegacyLoaded);
		} else if (this.gridSource != null) {
			return false;
		} else if (this.infoSource != null) {
			return true;
		}else if (this.tileService != null) {
				return (this.tileService.state == 1);
		}
		return false;
	}

	/**
	 * convert a tile y number between XYZ and TMS numbering
	 *
	 * @param x      horizontal tile number
	 * @param y      vertical tile number
	 * @param zoom   zoom
	 * @param point  point to reuse, or null
	 * @return       point holding the converted tile numbers
	 */
	public static Point toTmsCoords(int x, int y, int zoom, Point point) {
		// Flips only y between XYZ and TMS numbering; at zoom 3, y 2 becomes 8-2-1 = 5, and
		// applying it again gives 2. A passed point is overwritten and returned.
		if (point == null) {
			point = new Point(0, 0);
		}
		point.set(x, (1 << zoom) - y - 1);
		return point;
	}

	/**
	 * set tile_rect
	 *
	 * @param _config  tile configuration to set
	 */
	public void setConfig(RouteArea _config) {
		config = _config;
		title = _config.name;
		summary = _config.source;
	}

	/**
	 * return true if _x_pos, _y_pos fits in tile bounds and false if it doesn't
	 *
	 * @param _x_pos        horizontal tile number
	 * @param _y_pos        vertical tile number
	 * @param _zoom_level   current zoom level
	 * @return              true in range, false if out_of_range
	 */
	public boolean isInBounds(int _x_pos, int _y_pos, int _zoom_level) {
		// The bounds are inclusive and must not be inverted: with left 4 and right 6, x 6 is
		// accepted, while any bounds with left 7 and right 6 reject every tile.
		return	( config.tileBounds.containsKey(_zoom_level) ) &&
				( config.tileBounds.get(_zoom_level).left <= config.tileBounds.get(_zoom_level).right  ) &&
				( config.tileBounds.get(_zoom_level).top <= config.tileBounds.get(_zoom_level).bottom  ) &&
				( _x_pos >= config.tileBounds.get(_zoom_level).left  ) &&
				( _x_pos <= config.tileBounds.get(_zoom_level).right  ) &&
				( _y_pos >= config.tileBounds.get(_zoom_level).top  ) &&
				( _y_pos <= config.tileBounds.get(_zoom_level).bottom  );
	}

	/**
	 * return true if this tile catalog bounds contain _rect
	 *
	 * @param _rect        rectangle in tile coordinates
	 * @param _zoom_level  current zoom level
	 * @return             true contains, false if not
	 */
	public boolean containsRect(Rect _rect, int _zoom_level) {
		// Needs bounds with a nonzero width and height, because it uses strict checks, while the
		// edges of _rect may touch the bounds: bounds 0..10 contain a rect spanning 2..10.
		return	( config.tileBounds.containsKey(_zoom_level) ) &&
				( config.tileBounds.get(_zoom_level).left <  config.tileBounds.get(_zoom_level).right  ) &&
				( config.tileBounds.get(_zoom_level).top <  config.tileBounds.get(_zoom_level).bottom  ) &&
				( config.tileBounds.get(_zoom_level).left <=  _rect.left  ) &&
				( config.tileBounds.get(_zoom_level).top <=  _rect.top  ) &&
				( config.tileBounds.get(_zoom_level).right >= _rect.right  ) &&
				( config.tileBounds.get(_zoom_level).bottom >=  _rect.bottom  );
	}

	// apply user preferences
	public void applyPreferences() {
		// The language changes only when the reader already holds a different non-null language.
		// The text scale is always copied. DisplayScale.factor is static, so each call overwrites
		// the factor for every layer.
		if (this.mapsforgeLayer != null) {
			if (this.mapsforgeLayer.mapReader != null) {
				String language = MapPrefs.getMapLanguage(SynoVia.getAppContext());
				if (language != null) {
					String current = this.mapsforgeLayer.mapReader.preferredLanguage;
					if (current != null && !language.equals(current)) {
						this.mapsforgeLayer.mapReader.preferredLanguage = language;
					}
				}
			}
			this.mapsforgeLayer.scale = MapPrefs.getTextScale(SynoVia.getAppContext());
			float iconScale = MapPrefs.getIconScale(SynoVia.getAppContext());
			if (this.mapsforgeLayer.mapRenderer != null) {
				DisplayScale.factor = iconScale;
			}
		} else if (this.mapsforgeRenderer != null) {
			if (this.mapsforgeRenderer.multiReader != null) {
				String language = MapPrefs.getMapLanguage(SynoVia.getAppContext());
				if (language != null) {
					String current = this.mapsforgeRenderer.multiReader.preferredLanguage;
					if (current != null && !language.equals(current)) {
						this.mapsforgeRenderer.multiReader.preferredLanguage = language;
					}
				}
			}
			this.mapsforgeRenderer.scale = MapPrefs.getTextScale(SynoVia.getAppContext());
			float iconScale = MapPrefs.getIconScale(SynoVia.getAppContext());
			if (this.mapsforgeRenderer.renderer != null) {
				DisplayScale.factor = iconScale;
			}
		} else if (this.renderedLayer != null) {
			this.renderedLayer.refreshMapPath();
			this.renderedLayer.scale = MapPrefs.getTextScale(SynoVia.getAppContext());
			// This source uses twice the icon scale, so a preference of 1.5 gives a factor of 3.0.
			float iconScale = MapPrefs.getIconScale(SynoVia.getAppContext()) * 2.0f;
			if (this.renderedLayer.engine != null) {
				DisplayScale.factor = iconScale;
			}
		} else if (this.overlayLayer != null) {
			if (this.overlayLayer.catalog != null) {
				String language = MapPrefs.getMapLanguage(SynoVia.getAppContext());
				if (language != null) {
					String current = this.overlayLayer.catalog.preferredLanguage;
					if (current != null && !language.equals(current)) {
						this.overlayLayer.catalog.preferredLanguage = language;
					}
				}
			}
			this.overlayLayer.scale = MapPrefs.getTextScale(SynoVia.getAppContext());
		} else if (this.gridSource != null) {
			MapPrefs.getTextScale(SynoVia.getAppContext());
		}
	}
}
